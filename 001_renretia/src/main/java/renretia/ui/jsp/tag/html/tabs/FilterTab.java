/*
 * A tab whose URL comes from a query that gets one optional VALUE filter per pipe-separated value,
 * or from the plain action when there is no query.
 */
package renretia.ui.jsp.tag.html.tabs;

import java.io.Serializable;

import renretia.model.Filter;
import renretia.model.Query;
import renretia.search.QueryFactory;

public class FilterTab extends Tab {

    private QueryFactory queryFactory;
    private Query query;
    private String action;
    private boolean active = false;

    public FilterTab(String label, boolean alwaysEnabled) {
        super(label, alwaysEnabled);
        active = true; // active by default
    }

    public FilterTab(QueryFactory queryFactory,
                     Query query,
                     String action,
                     String fieldName,
                     String value,
                     String label,
                     boolean isActive,
                     boolean alwaysEnabled) {
        this(label, alwaysEnabled);
        // Replaces the default set by the chained constructor.
        this.active = isActive;
        this.queryFactory = queryFactory;
        this.action = action;
        if (value != null) {
            this.query = queryFactory.cloneAndReset(query);
            // Example: "UK|US" adds two optional filters on fieldName, so results match either
            // value.
            for (String actual : value.split("\\|")) {
                Filter<Serializable> filter = new Filter<>(fieldName, actual, label);
                filter.setOptional(Filter.Optional.VALUE);
                this.query.addFilter(filter);
            }
        } else {
            // With no value the query is used as given; if it is also null, getURL returns the
            // action.
            this.query = query;
        }
    }


    @Override
    public String getURL() {
        return (query != null) ? queryFactory.getQueryURL(query) : action;
    }


    @Override
    public boolean isActive() {
        return active;
    }
}
