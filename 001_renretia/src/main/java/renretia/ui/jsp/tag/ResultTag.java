package renretia.ui.jsp.tag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.JspTag;

import renretia.model.Field;
import renretia.model.Result;
import renretia.model.Value;
import renretia.ui.jsp.util.CssClassAggregator;

/**
 * This tag represents a result in a list of ordered results. Each of these result tags is added to a result
 * list using a {@link ResultListTag}, unless this tag is used within the context of a {@link ResultListTag}
 * 
 */
public class ResultTag extends AbstractTag implements DynamicAttributes {

    @BodyVariable private Result result;
    @BodyVariable private long position;
    @BodyVariable private long offset;
    @BodyVariable private boolean first;
    @BodyVariable private boolean last;
    private boolean hasParent;
    private ResultListTag parent;
    private final List<renretia.model.Filter> filters = new ArrayList<renretia.model.Filter>();

    /**
     * Constructor with default CSS class name
     */
    public ResultTag() {
        this("result", ResultTag.class);
    }

    public ResultTag(String defaultCssClass, Class context) {
        super(defaultCssClass, context);
    }

    /**
     * Within a list it renders only while the current item is unclaimed and, when filters are set,
     * one of them matches. On its own it renders whenever a result is set.
     */
    @Override
    public boolean shouldRender() {

        if (result != null) {

            // A later ResultTag for an item already rendered is skipped, so sibling ResultTags
            // with different filters act as alternatives and the first match wins.
            if (parent != null && !parent.isResultRendered()) {

                if (filters.size() > 0) {

                    // Filters are alternatives: a single match is enough.
                    for (renretia.model.Filter filter : filters) {
                        
                        if (filter.matches(result)) {
                            return true;
                        }
                    }
                    return false;
                }
                return true;
            }

            // A parent that has already rendered the item falls through to false.
            if (parent == null) {
                // We only have the result, no JSP context
                return true;
            }

        }

        return false;
    }

    @Override
    public void open() throws JspException, IOException {

        if (parent != null) {
            // Claiming the item here makes further ResultTags for the same item skip it.
            parent.setResultRendered(true);
        }

        CssClassAggregator css = getCssClassAggregator();

        if (first) {
            css.addCssClass("first");
        }

        if (last) {
            css.addCssClass("last");
        }

        // hasParent is true only when the values came from the list's current item; such results
        // render as li inside its ol, all others as div.
        container = custom(hasParent ? "li" : "div", cls(css.getAggregated()));
    }

    @Override
    public void html() throws JspException, IOException {

        // Each field is rendered by a FieldTag labelled with the field's name.
        for (Field field : result.getFields().values()) {
            addField(field);
        }
    }

    @Override
    public void close() throws JspException, IOException {

        // Related results are listed automatically only when the tag has no body. This runs before
        // the container closes, so the nested list sits inside this result's element.
        if (getJspBody() == null && result.getRelated() != null && !result.getRelated().isEmpty()) {

            ResultListTag relatedResultsTag = new ResultListTag();
            relatedResultsTag.setAddCssClass("related-result-list");
            relatedResultsTag.setResults(result.getRelated());
            relatedResultsTag.invokeFrom(this);
        }

        container.close();
    }

    private void addField(Field field) throws JspException, IOException {

        FieldTag tag = new FieldTag();
        tag.setField(field);
        tag.setLabel(field.getName());
        tag.setStyle("label-left");
        tag.invokeFrom(this);
    }

    @Override
    public void setParent(JspTag parent) {

        super.setParent(parent);

        // When the direct parent is not a ResultListTag, the nearest enclosing one is used.
        if (parent != null && !(parent instanceof ResultListTag)) {
            parent = findAncestorWithClass(this, ResultListTag.class);
        }

        if (parent != null && parent instanceof ResultListTag) {

            this.parent = (ResultListTag) parent;

            // Values from the list's current item replace any set earlier. Without a current item
            // the parent is still kept, so the claim check in shouldRender applies.
            if (this.parent.getCurrentItem() != null && this.parent.getCurrentItem().result != null) {

                result = this.parent.getCurrentItem().result;
                first = this.parent.getCurrentItem().first;
                last = this.parent.getCurrentItem().last;
                position = this.parent.getCurrentItem().position;
                offset = this.parent.getCurrentItem().offset;
                hasParent = true;
            }
        }
    }

    /**
     * Returns the result for this tag as an instance of {@link Result}
     * 
     * @return The {@link Result}
     */
    public Result getResult() {
        return result;
    }
    
    /**
     * Sets the result for this tag as an instance of {@link Result}. This is used where this tag is used
     * without a parent {@link ResultListTag}
     * 
     * @param result The {@link Result}
     */
    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * Returns the position of this tag in the parent {@link ResultListTag} as a long
     * 
     * @return The position of this tag in the parent {@link ResultListTag}
     */
    public long getPosition() {
        return position;
    }

    /**
     * Sets the position of this tag in the parent {@link ResultListTag} as a long
     * 
     * @param position The position of this tag in the parent {@link ResultListTag}
     */
    public void setPosition(long position) {
        this.position = position;
    }

    /**
     * Sets the offset for this tags position in the parent result list. Used where this tag is used without
     * a parent {@link ResultListTag}
     * 
     * @param offset The offset for this tags position in the parent result list as a long
     */
    public void setOffset(long offset) {
        this.offset = offset;
    }

    /**
     * Returns the offset for this tags position in the parent result list. Used where this tag is used
     * without a parent {@link ResultListTag}
     * 
     * @return The offset for this tags position in the parent result list as a long
     */
    public long getOffset() {
        return offset;
    }

    /**
     * Returns whether this result is first in the parent list as a boolean. Used where this tag is used
     * without a parent {@link ResultListTag}
     * 
     * @return Whether this result is first in the list
     */
    public boolean isFirst() {
        return first;
    }

    /**
     * Sets whether this result is first in the parent list as a boolean. Used where this tag is used without
     * a parent {@link ResultListTag}
     * 
     */
    public void setFirst(boolean first) {
        this.first = first;
    }

    /**
     * Returns whether this result is last in the parent list as a boolean. Used where this tag is used
     * without a parent {@link ResultListTag}
     * 
     * @return Whether this result is last in the list
     */
    public boolean isLast() {
        return last;
    }

    /**
     * Sets whether this is the last tag. Used where this tag is used without a parent {@link ResultListTag}
     *
     * @param last Whether this is the last tag
     */
    public void setLast(boolean last) {
        this.last = last;
    }

    @Override
    public void setDynamicAttribute(String uri, String name, Object value) throws JspException {
        // Each dynamic attribute adds one Filter from its name and value; the namespace is ignored
        // and repeated names add separate filters.
        filters.add(new renretia.model.Filter(name, new Value(value)));
    }

}
