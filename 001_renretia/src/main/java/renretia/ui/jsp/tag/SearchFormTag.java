/*
 * Builds a GET search form: a fieldset holding a legend and a text input named q, followed by a
 * submit button. The input's value shows the current query's display text. Its classes gain
 * "suggest" when a suggest id is set. Its data attributes carry the suggestion service URL and
 * that id. The setters only store values that html() reads when it builds the form.
 */
package renretia.ui.jsp.tag;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspException;

import renretia.model.Query;

/**
 * Deprecated tag that renders a simple search form
 * 
 */
@Deprecated
public class SearchFormTag extends AbstractTag {

    private Query query;
    private String action;
    /**
     * Written into the submit input's value attribute.
     */
    private String buttonLabel = "Search";
    /**
     * Used both as the legend text and as the input's placeholder.
     */
    private String placeholderText;
    /**
     * When null or empty, the input gets no "suggest" class and an empty data-service-id.
     */
    private String suggest;
    /**
     * A null or empty value makes getServiceUrl fall back to a path under the request's context
     * path.
     */
    private String serviceUrl;
    /**
     * Becomes the form's id attribute; null or empty gives an empty id.
     */
    private String addCssId;
    private String addInputCssClass;
    private String addButtonCssClass;

    public SearchFormTag() {
        super("search-form", SearchFormTag.class);
    }

    @Override
    public void html(Writer writer) throws JspException, IOException {

        // Double quotes in the shown query become &#34; before going into the value attribute.
        // Without a query the value is empty.
        String queryValue = query != null && query.hasValue() ? query.getValue().getDisplay().replace("\"", "&#34;") : "";

        // A null or empty action gives action="". When no serviceUrl is set, getServiceUrl reads
        // the current request's context path during this call.
        form(id(!isEmpty(addCssId) ? addCssId : ""), cls(getCssClassAggregator().getAggregated()), attr("action", isEmpty(action) ? "" : action), attr("method", "get"))
                .with(fieldset().with(legend().with(text(placeholderText)), input(attr("type", "text"), attr("name", "q"), cls("query", addInputCssClass, isEmpty(suggest) ? "" : "suggest"),
                attr("data-service-url", getServiceUrl()), attr("data-service-id", isEmpty(suggest) ? "" : suggest), attr("placeholder", placeholderText), attr("value", queryValue), attr("autocomplete", "off"))
                .close()), input(attr("type", "submit"), attr("value", buttonLabel), cls("submit", addButtonCssClass)).close());
    }

    public String getButtonLabel() {
        return buttonLabel;
    }

    public void setButtonLabel(String buttonLabel) {
        this.buttonLabel = buttonLabel;
    }

    public String getPlaceholderText() {
        return placeholderText;
    }

    public void setPlaceholderText(String placeholderText) {
        this.placeholderText = placeholderText;
    }

    public String getSuggest() {
        return suggest;
    }

    public void setSuggest(String suggest) {
        this.suggest = suggest;
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getServiceUrl() {
        // Without a configured URL, suggestions go to the query suggestion service under this
        // application's context path, e.g. /app/renretia/services/query-suggestion-service/.
        if (serviceUrl != null && !serviceUrl.isEmpty()) {
            return serviceUrl;
        } else {
            return getRequest().getContextPath() + "/renretia/services" + "/query-suggestion-service/";
        }
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getAddButtonCssClass() {
        return addButtonCssClass;
    }

    public void setAddButtonCssClass(String addButtonCssClass) {
        this.addButtonCssClass = addButtonCssClass;
    }

    public String getAddInputCssClass() {
        return addInputCssClass;
    }

    public void setAddInputCssClass(String addInputCssClass) {
        this.addInputCssClass = addInputCssClass;
    }

    public String getAddCssId() {
        return addCssId;
    }

    public void setAddCssId(String addCssId) {
        this.addCssId = addCssId;
    }
}
