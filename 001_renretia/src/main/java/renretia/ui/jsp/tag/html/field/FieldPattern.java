package renretia.ui.jsp.tag.html.field;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.html.ContainerTag;
import renretia.html.Content;
import renretia.html.attr.Attribute;
import renretia.model.Field;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.model.Result;
import renretia.model.Value;
import renretia.search.rewrite.QueryRewriting;
import renretia.ui.jsp.tag.html.AbstractPattern;
import renretia.ui.jsp.util.CssClassAggregator;
import renretia.ui.jsp.util.FieldSummariser;
import renretia.ui.jsp.util.Functions;
import renretia.ui.jsp.util.RequestURIResolver;
import renretia.ui.jsp.util.URLDecorator;
import renretia.util.FieldUtils;
import renretia.util.html.HTMLCleaner;
import renretia.util.html.Localizer;

/**
 * Renders the snippet for a single document field.
 */
public class FieldPattern extends AbstractPattern {

    private static final Logger logger = LoggerFactory.getLogger(FieldPattern.class);

    private final FieldPatternServices fieldPatternServices;
    private final FieldPatternModel fieldPatternModel;
    private final FieldPatternParameters fieldPatternParameters;

    /**
     * When no field is given, it is looked up by name in the result. A single-valued field, or one
     * requested as multivalued, is then split on the separator.
     */
    public FieldPattern(final Writer writer,
                       final FieldPatternServices fieldPatternServices,
                       final FieldPatternModel fieldPatternModel,
                       final FieldPatternParameters fieldPatternParameters) {
        super(writer, FieldPattern.class);
        this.fieldPatternServices = fieldPatternServices;
        this.fieldPatternModel = fieldPatternModel;
        this.fieldPatternParameters = fieldPatternParameters;

        if (fieldPatternModel.getField() == null &&
                fieldPatternModel.getResult() != null &&
                StringUtils.isNotBlank(fieldPatternParameters.getFieldName())) {

            fieldPatternModel.setField(fieldPatternModel.getResult().getFields().get(fieldPatternParameters.getFieldName()));
        }

        //Split the field value on the separator, unless it is a multivalue field that was not requested as such
        if (!isMultiValueField() || fieldPatternParameters.isMultivalued()) {

            if (StringUtils.isNotBlank(fieldPatternParameters.getSeperator())
                    && this.fieldPatternModel.getField() != null
                    && this.fieldPatternModel.getField().hasValue()) {

                // FieldUtils returns a new field, which replaces the model's field.
                this.fieldPatternModel.setField(FieldUtils.fromField(this.fieldPatternModel.getField(), fieldPatternParameters.getSeperator()));
            }
        }
    }

    public void render() throws IOException {

        Field field = fieldPatternModel.getField();
        String defaultValue = fieldPatternParameters.getDefaultValue();

        // Nothing renders without a value or default. An empty default still passes here but fails
        // the blank check below, so only the wrapper and label render.
        if ((field == null || !field.hasValue()) && defaultValue == null) {

            //No data in this field so skip rendering
            return;
        }

        CssClassAggregator cssClassAggregator = fieldPatternServices.getCssClassAggregator();
        //Add the class for the field
        if (field != null) {

            // The field's own name is lowercased. The parameter name fallback is not.
            cssClassAggregator.addCssClass(Functions.formatAsCssName(field.getName().toLowerCase()));

        } else if (fieldPatternParameters.getFieldName() != null) {

            cssClassAggregator.addCssClass(Functions.formatAsCssName(fieldPatternParameters.getFieldName()));
        }

        //The div wrapper
        ContainerTag div = div(cls(cssClassAggregator.getAggregated()));

        //Render the label if present
        if (StringUtils.isNotBlank(fieldPatternParameters.getLabel())) {

            div.append(custom(fieldPatternParameters.getLabelElement(), cls("label"))
                    .with(text(fieldPatternServices.getLocalizer().getLocalized(fieldPatternParameters.getLabel()), fieldPatternParameters.isEscape())));
        }

        //The element to wrap each value in
        String valueElement = fieldPatternParameters.getValueElement();

        //Get the tooltip
        String toolTip = fieldPatternParameters.getToolTip();

        if (StringUtils.isNotBlank(defaultValue) && (field == null || !field.hasValue())) {

            boolean presentInFilter = queryHasFilter(new Value<>(defaultValue));

            div.append(custom(valueElement, cls("value", "default")).with(getValueAsLink(new Value<>(fieldPatternServices.getLocalizer().getLocalized(defaultValue)), toolTip, presentInFilter)));

        } else if (isMultiValueField()) {

            Iterator<Value<Serializable>> values = field.getValues().iterator();

            //Must wrap multivalued results in a list
            ContainerTag ul = ul(cls("value"));
            int i = 0;

            // A negative show means all values. Only values with a non-empty display count, e.g.
            // show=3 over "a", "", "b", "c", "d" renders a, b, c.
            while (values.hasNext() && (fieldPatternParameters.getShow() < 0 || i < fieldPatternParameters.getShow())) {

                Value<Serializable> value = values.next();

                //Get the query and check to see if we have this filter
                boolean present = queryHasFilter(value);

                if (value != null && value.getDisplay().length() > 0) {

                    i++;

                    ul.append(li().with(custom(valueElement).with(getValueAsLink(value, toolTip, present))));
                }
            }

            ul.close();

        } else if (field != null && field.hasValue()) {

            custom(valueElement, cls("value")).with(getValueAsLink(field.getValue(), toolTip, queryHasFilter(field.getValue())));
        }

        div.close();
    }

    /**
     * @param value the value
     * @return true is the query has the filter
     */
    private boolean queryHasFilter(final Value value) {

        //This particular result doesn't show up in the query, don't allow a link such as 'Add to Filter'
        return fieldPatternModel.getQuery() != null && fieldPatternModel.getQuery().hasFilter(fieldPatternParameters.getFieldName(), value);
    }

    /**
     * Process multivalue field
     *
     * @return true if the field is multivalued and the show option is all or more than one
     */
    private boolean isMultiValueField() {

        // show == 1 forces single-value rendering even for a multivalued field.
        return fieldPatternModel.getField() != null && (fieldPatternModel.getField().isMultiValued() || fieldPatternParameters.isMultivalued()) && fieldPatternParameters.getShow() != 1;
    }

    /**
     * @param value   the value
     * @param tooltip the tool tip
     * @param present boolean flag indicating whether the value is already present in the query
     * @return the containing value
     * @throws java.io.IOException
     */
    private Content getValueAsLink(final Value value, final String tooltip, boolean present) throws IOException {
        String url = getURL(value);

        // A link is rendered only when the value is not already filtered and a URL could be built.
        if (!present && url != null) {

            Attribute[] attributes = getAttributesForLinkContainer(url, tooltip);

            return a(attributes).with(text(getDisplayValue(value), fieldPatternParameters.isEscape()));

        } else {

            //Render text
            return text(getDisplayValue(value), fieldPatternParameters.isEscape());
        }
    }

    /**
     * Gets all attributes to decorate the link container
     *
     * @param url     the full URL the link points to
     * @param tooltip an optional tool tip
     * @return array of tag attributes
     */
    private Attribute[] getAttributesForLinkContainer(final String url, final String tooltip) {

        Attribute[] additionalAttributes = fieldPatternServices.getUrlDecorator().getContainerAttributes(
                url, fieldPatternModel.getResult(), fieldPatternModel.getResultPosition(), fieldPatternModel.getResultOffset());

        // Four slots follow the decorator attributes: href, target, title and class. E.g. 2
        // decorator attributes give an array of 6.
        Attribute[] attributes = new Attribute[additionalAttributes.length + 4];

        int i = 0;
        for (Attribute attribute : additionalAttributes) {
            attributes[i] = attribute;
            i++;
        }

        attributes[additionalAttributes.length] = href(url);
        attributes[additionalAttributes.length + 1] = target(fieldPatternParameters.getTarget());
        attributes[additionalAttributes.length + 2] = title(tooltip);
        // The "track" class is added only when the decorator supplied attributes.
        attributes[additionalAttributes.length + 3] = cls(additionalAttributes.length > 0 ? "track" : "");

        return attributes;
    }

    /**
     * @param value the value
     * @return the string form of the field
     */
    private String getDisplayValue(final Value value) {

        StringBuffer buf = new StringBuffer();

        // Prefix and suffix are added only around a non-empty display, so an empty value yields
        // "".
        if (value != null && value.getDisplay().length() > 0) {

            buf.append(fieldPatternParameters.getPrefix());
            buf.append(fieldPatternServices.getLocalizer().getLocalized(fieldPatternServices.getFormatter().format(value, fieldPatternParameters.getFormat())));
            buf.append(fieldPatternParameters.getSuffix());
        }

        if (fieldPatternParameters.getMaxCharacters() > 0) {

            // Cleaned before truncation, so the limit applies to the cleaned text.
            return FieldSummariser.limitLength(HTMLCleaner.clean(buf.toString(), "em"), fieldPatternParameters.getMaxCharacters());
        }

        return buf.toString();
    }

    /**
     * @param value the value
     * @return the URL for the field
     */
    private String getURL(final Value value) {

        URLDecorator urlDecorator = fieldPatternServices.getUrlDecorator();
        RequestURIResolver uriResolver = fieldPatternServices.getUriResolver();

        // Precedence: urlField, then url, then a filter link. A urlField missing from the result
        // returns null without trying the others.
        if (fieldPatternParameters.getUrlField() != null) {

            //Check to see if this field has a url field
            Result result = fieldPatternModel.getResult();

            if (result == null) {

                logger.warn("Field [{}] to use as URL for [{}] was not found", fieldPatternParameters.getUrlField(), fieldPatternModel.getField().getName());

            } else {

                Map<String, Field> fields = result.getFields();

                //Try and get a match on the field name
                if (fields.containsKey(fieldPatternParameters.getUrlField())) {

                    return urlDecorator.rewrite(fields.get(fieldPatternParameters.getUrlField()).getValue().getActualAsString(), result, fieldPatternModel.getResultPosition(), fieldPatternModel.getResultOffset(), uriResolver.getServletRequest(), fieldPatternModel.getFieldTag());
                }
            }

        } else if (fieldPatternParameters.getUrl() != null && fieldPatternModel.getResult() != null) {

            //Try the provided url
            return urlDecorator.rewrite(fieldPatternParameters.getUrl(), fieldPatternModel.getResult(), fieldPatternModel.getResultPosition(), fieldPatternModel.getResultOffset(), uriResolver.getServletRequest(), fieldPatternModel.getFieldTag());

        } else if (fieldPatternModel.getQuery() != null && fieldPatternModel.getField() != null && fieldPatternModel.getField().hasValue()) {

            //Try and build a url based on the field as a filter
            Localizer localizer = fieldPatternServices.getLocalizer();
            // The filter uses the actual value and the localized display.
            return uriResolver.resolveHref(getFilterQuery(value.getActual(), localizer.getLocalized(value.getDisplay())));
        }

        return null;
    }

    /**
     * @param filterValue  the actual value to filter on
     * @param displayValue the display value of the filter
     * @return the query with an extra filter for the provided field and value
     */
    private Query getFilterQuery(final Object filterValue, final String displayValue) {

        if (fieldPatternModel.getQuery() != null && displayValue != null) {

            Filter fieldFilter = fieldPatternModel.getFilter();

            // A filter already in the model is reused as is. Otherwise a new one is built for this
            // field and value.
            if (fieldFilter == null) {
                fieldFilter = new Filter();
                fieldFilter.setField(fieldPatternModel.getField().getName());
                fieldFilter.setValue(new Value(filterValue, displayValue));
            }

            return QueryRewriting.addFilter(fieldPatternModel.getQuery(), fieldFilter);
        }

        return null;
    }
}
