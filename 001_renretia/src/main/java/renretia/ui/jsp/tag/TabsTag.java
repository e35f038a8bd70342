/*
 * Renders a row of filter tabs for one field as an ordered list, one FilterTab per entry of the
 * tabs string, and works out which tab the current query has selected. init falls back to the
 * response's query, and shouldRender stops the tag unless a query, a field name and the tabs are
 * all present. prepare does the work: it finds the active tab, records it in the shared tabs map,
 * builds a copy of the query without this field's filters for the links, then writes the list and
 * exposes activeTab to the body.
 */
package renretia.ui.jsp.tag;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;

import renretia.html.ContainerTag;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Value;
import renretia.ui.jsp.tag.html.tabs.FilterTab;

/**
 * Renders tabs over the values of a field, each linking to the query filtered on its values,
 * then its body. The tab whose filter the query holds is the active tab: a ConditionalTag with
 * that tab directly in the body renders, and the active tab is registered in the request's
 * "tabs" context map under the field name, so a ConditionalTag elsewhere on the page can test it.
 * <p/>
 * The tabs are given as <code>v1|v2=Label,v3</code>: each entry's values (pipe-separated) and an
 * optional label, which defaults to the values joined with "/".
 */
public class TabsTag extends AbstractTag {

    public static final String TABS = "tabs";

    private Response response;
    private Query query;
    private String fieldName;
    private String tabs;

    /**
     * Reset to "" on each prepare and exposed to the body by setVariables.
     */
    @BodyVariable
    private String activeTab = "";

    public TabsTag() {
        super("tabs", TabsTag.class);
    }

    @Override
    public void init() {
        if (query == null && response != null) {
            query = response.getQuery();
        }
    }

    @Override
    public boolean shouldRender() {
        return query != null && fieldName != null && tabs != null;
    }

    /**
     * Writes the list of tabs, then runs the body after it.
     */
    @Override
    public void prepare(Writer writer) throws JspException, IOException {
        // Cleared first so a reused tag does not keep an earlier active tab. The first tab holding
        // any value the query filters on wins: with "a=A,a|b=AB" and a filter on a, the active tab
        // is "A", not "AB".
        activeTab = "";
        for (String tab : tabs.split(",")) {
            for (String value : values(tab)) {
                if (activeTab.isEmpty() && query.hasFilter(fieldName, new Value<String>(value))) {
                    activeTab = label(tab);
                }
            }
        }

        // One map is shared through globalSettings under TABS and created by the first tag that
        // needs it; a second tag on the same field replaces that field's entry.
        Map<String, String> registry = (Map<String, String>) globalSettings.get(TABS);
        if (registry == null) {
            registry = new LinkedHashMap<String, String>();
            globalSettings.put(TABS, registry);
        }
        registry.put(fieldName, activeTab);

        // The links start from a copy with every filter on this field removed, so each tab link
        // filters on its own values instead of adding them to the current tab's.
        Query linkQuery = queryFactory.cloneAndReset(query);
        linkQuery.removeFiltersForField(fieldName);

        ContainerTag list = ol(cls(getCssClassAggregator().getAggregated()));
        for (String tab : tabs.split(",")) {
            String label = label(tab);
            // tab.split("=")[0] passes the pipe-separated values without the label.
            new FilterTab(queryFactory, linkQuery, null, fieldName, tab.split("=")[0], label,
                    label.equals(activeTab), false).html();
        }
        list.close();

        // Body variables are set only when there is a body to read them.
        if (getJspBody() != null) {
            setVariables(this);
        }
    }

    /**
     * @return the label of the active tab, or "" when the query holds none of the tabs' filters
     */
    public String getActiveTab() {
        return activeTab;
    }

    private static String[] values(String tab) {
        // split takes a regex, so the pipe must be escaped; "blog|forum=Community" gives blog and
        // forum.
        return tab.split("=")[0].split("\\|");
    }

    private static String label(String tab) {
        String[] parts = tab.split("=");
        // Without "=", the label joins the values: "blog|forum" gives "blog/forum".
        return parts.length > 1 ? parts[1] : String.join("/", values(tab));
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * @param tabs the tabs, e.g. "news=News,blog|forum=Community"
     */
    public void setTabs(String tabs) {
        this.tabs = tabs;
    }
}
