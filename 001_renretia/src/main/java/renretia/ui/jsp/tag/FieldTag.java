/*
 * Renders one field of a search result as a JSP tag by handing all the work to a FieldPattern. The
 * page sets attributes through the setters, and setParent fills in the result, position and offset
 * from an enclosing ResultTag or ResultListTag. html then packs the tag's state into three
 * holders: services (class aggregator, localizer, formatter, link decoration and request URI
 * resolution), the model (what is rendered) and the parameters (how it is rendered). Nothing is
 * written here directly; FieldPattern.render writes to the writer.
 */
package renretia.ui.jsp.tag;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.JspTag;

import renretia.model.Field;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.model.Result;
import renretia.ui.jsp.tag.html.field.FieldPattern;
import renretia.ui.jsp.tag.html.field.FieldPatternModel;
import renretia.ui.jsp.tag.html.field.FieldPatternParameters;
import renretia.ui.jsp.tag.html.field.FieldPatternServices;
import renretia.ui.jsp.util.RequestURIResolver;
import renretia.ui.jsp.util.URLDecorator;

/**
 * Renders a field of a result: a div with an optional label and the value, or a list of the
 * values of a multivalued field. A value links to its URL (url or urlField), or, with a query,
 * to the query filtered on the value. Inside a ResultTag or a ResultListTag the result and its
 * place in the list come from there; the field is given or named by fieldName.
 */
public class FieldTag extends AbstractTag {

    private Field field;
    private String fieldName;
    private Result result;
    /**
     * Position and offset have no setters, so they stay 0 unless setParent copies them from an
     * enclosing tag.
     */
    private long position;
    private long offset;
    private Query query;
    private Filter filter;
    private String label;
    private String labelElement = "span";
    private String valueElement = "span";
    private boolean multivalued;
    private String separator;
    private String defaultValue;
    private boolean escape = true;
    private String toolTip;
    /**
     * -1 stands for all values, and setShow maps "all" to it.
     */
    private int show = -1;
    private String target;
    /**
     * Prefix and suffix start as empty strings, so a page that sets neither passes no nulls to the
     * parameters.
     */
    private String prefix = "";
    private String suffix = "";
    private String format;
    private int maxCharacters;
    private String urlField;
    private String url;
    private String action;
    private boolean track;

    public FieldTag() {
        super("field", FieldTag.class);
    }

    @Override
    public void html(Writer writer) throws JspException, IOException {
        // A fresh set of services is built for each render: the track flag goes to URLDecorator,
        // and action goes with the current request into the URI resolver.
        FieldPatternServices services = new FieldPatternServices(getCssClassAggregator(),
                getLocalizer(),
                getFormatter(),
                new URLDecorator(track),
                new RequestURIResolver(getRequest(), action));

        // The tag itself goes into the model, so the pattern can reach back to it.
        FieldPatternModel model = new FieldPatternModel(field, result, query, filter, position, offset, this);

        // The resolved getFieldName is passed, not the raw fieldName, so a tag given only a Field
        // object still passes that field's name.
        FieldPatternParameters parameters = new FieldPatternParameters(getFieldName(),
                multivalued,
                separator,
                defaultValue,
                label,
                labelElement,
                escape,
                valueElement,
                toolTip,
                show,
                target,
                prefix,
                suffix,
                format,
                maxCharacters,
                urlField,
                url);

        new FieldPattern(writer, services, model, parameters).render();
    }

    /**
     * The result and its position and offset come from the nearest ResultTag, or else from the
     * current item of the nearest ResultListTag, unless a result was given.
     */
    @Override
    public void setParent(JspTag parent) {
        super.setParent(parent);

        // An enclosing ResultTag wins over any ResultListTag. Once a ResultTag is found the list
        // is never consulted, even when this tag was given its own result.
        ResultTag resultTag = (ResultTag) findAncestorWithClass(this, ResultTag.class);
        if (resultTag != null) {
            if (result == null) {
                result = resultTag.getResult();
                position = resultTag.getPosition();
                offset = resultTag.getOffset();
            }
            return;
        }

        ResultListTag resultListTag = (ResultListTag) findAncestorWithClass(this, ResultListTag.class);
        // When the list has no current item, nothing is copied and position and offset stay as
        // they were.
        if (resultListTag != null && resultListTag.getCurrentItem() != null && result == null) {
            result = resultListTag.getCurrentItem().result;
            position = resultListTag.getCurrentItem().position;
            offset = resultListTag.getCurrentItem().offset;
        }
    }

    /**
     * @return the name of the field rendered: fieldName, or else the given field's name
     */
    public String getFieldName() {
        // Example: fieldName "title" with a Field named "body" gives "title"; no fieldName and no
        // field gives null.
        return fieldName != null ? fieldName : (field != null ? field.getName() : null);
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * @param query the query a value links to, filtered on the value; no such links without it
     */
    public void setQuery(Query query) {
        this.query = query;
    }

    /**
     * @param filter the filter a value links to instead of one on the field and the value
     */
    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLabelElement(String labelElement) {
        this.labelElement = labelElement;
    }

    public void setValueElement(String valueElement) {
        this.valueElement = valueElement;
    }

    public void setMultivalued(boolean multivalued) {
        this.multivalued = multivalued;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setEscape(boolean escape) {
        this.escape = escape;
    }

    public void setToolTip(String toolTip) {
        this.toolTip = toolTip;
    }

    /**
     * @param show how many values of a multivalued field to show; "all" (the default) for all
     */
    public void setShow(String show) {
        // The match ignores case, so "ALL" also gives -1. Any other text must be an integer, or
        // Integer.parseInt throws NumberFormatException.
        this.show = show.equalsIgnoreCase("all") ? -1 : Integer.parseInt(show);
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setMaxCharacters(int maxCharacters) {
        this.maxCharacters = maxCharacters;
    }

    public void setUrlField(String urlField) {
        this.urlField = urlField;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * @param track true to send the value links through the click-tracking redirect
     */
    public void setTrack(boolean track) {
        this.track = track;
    }
}
