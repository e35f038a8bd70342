/*
 * Writes form pieces for filter lists: a hidden submit button and hidden inputs carrying a query's
 * parameters. addQueryToFilterListForm takes a query from queryFactory.cloneAndReset and removes
 * the filters to exclude, with FacetFilters removed together with their related filters, depth
 * first. It then writes the rest as hidden inputs through queryFactory.toParameters. For grouping
 * queries it also adds the original query's filters on each facet's field as hidden "f" inputs.
 */
package renretia.ui.jsp.tag;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;

import renretia.html.helper.HtmlSimpleTagSupport;
import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.search.QueryFactory;
import renretia.util.ESAPIEncoder;
import renretia.util.Encoder;
import renretia.util.query.QueryUtils;

public class FilterFormBuilder extends HtmlSimpleTagSupport {

    public static final String FILTER = "filter";
    public static final String QUERY = "filterQuery";
    public static final String EXCLUDE_QUERY = "excludeQuery";
    public static final String FIRST = "first";
    public static final String LAST = "last";
    public static final String EVEN = "event";

    public static final String CLICK = "click";
    public static final String CHECKBOX = "checkbox";

    protected QueryFactory queryFactory;

    /**
     * Select types used by the facet tags; FacetListTag defaults to CLICK.
     */
    public static enum SelectType {
        CLICK, CHECKBOX
    }

    protected FilterFormBuilder(Writer writer, Class context, QueryFactory queryFactory) {
        super(writer, context);
        this.queryFactory = queryFactory;

    }

    /**
     * Writes nothing itself; callers use the add methods directly.
     */
    @Override
    public void doTagHtml() throws JspException, IOException {

    }

    /**
     * The submit input is in the form but hidden by an inline display:none style.
     */
    public void addSubmitButton(String buttonLabel) throws JspException, IOException {
        input(
                attr("type", "submit"),
                attr("value", buttonLabel),
                cls("submit"),
                attr("style", "display:none;"))
                .close();
    }

    public void addQueryToFilterListForm(Query query,Facet facet, Collection<Filter> filtersToExclude)
            throws JspException, IOException {
    
    	// Wraps the single facet in a one-element list and delegates.
    	addQueryToFilterListForm(query, Arrays.asList(facet), filtersToExclude);
    	
    }

    public void addQueryToFilterListForm(Query query,Collection<Facet> facets, Collection<Filter> filtersToExclude)
            throws JspException, IOException {

        Query multiSelectQuery = queryFactory.cloneAndReset(query);

        // FacetFilters go through the recursive removal so their related filters go too; other
        // filters are removed singly.
        for (Filter filter : filtersToExclude) {
            if (filter instanceof FacetFilter) {
                removeRelatedFilterRecursively(multiSelectQuery, (FacetFilter) filter);
            } else {
                multiSelectQuery.removeFilter(filter);
            }
        }

        Map<String,String[]> params = queryFactory.toParameters(multiSelectQuery, false);

        Encoder encoder = new ESAPIEncoder();
        
        // A key with several values yields one hidden input per value, all sharing the name; names
        // and values are HTML-encoded.
        for (Map.Entry<String, String[]> param : params.entrySet()) {
            for (String val : param.getValue()) {
                input(attr("type", "hidden"),attr("name", encoder.encodeForHTML(param.getKey())),attr("value", encoder.encodeForHTML(val))).close();
            }
        }        

        // Filters are read from the original query, not the stripped one, so filters on these
        // facets' fields are posted as f even when they were excluded above.
        if (query.isGrouping() && facets!=null) {
           
        	for(Facet facet : facets) {
        		for(Filter existingFilter : QueryUtils.getFiltersForField(query.getFilters(), facet.getField())) {
        			input(attr("type", "hidden"), attr("name","f"), attr("value",encoder.encodeForHTML(existingFilter.toString()))).close();
                }

        	}
        }

    }

    
    
    /**
     * Removes related filters before the filter itself: if A relates to B and B to C, the order is
     * C, B, A.
     */
    private void removeRelatedFilterRecursively(Query multiSelectQuery, FacetFilter facetFilter) {
        if (facetFilter.hasRelatedFilters()) {
            for (Iterator it = facetFilter.getRelatedFilters().listIterator(); it.hasNext(); ) {
                removeRelatedFilterRecursively(multiSelectQuery, (FacetFilter) it.next());
            }
        }

        multiSelectQuery.removeFilter(facetFilter);
    }


}
