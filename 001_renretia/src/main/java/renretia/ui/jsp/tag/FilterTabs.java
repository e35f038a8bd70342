/*
 * Renders a row of tabs for one field's filter values inside the list that open creates and close
 * ends. html finds any filter already applied on that field and builds a link query with that
 * field's filters removed. When validation is on and a filter is applied, it searches again
 * without those filters, so the tab values and the total count come from the unfiltered result
 * set. FilterTabsPattern then writes the tabs from these values.
 */
package renretia.ui.jsp.tag;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.jsp.JspException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.model.Response;
import renretia.platform.Platform;
import renretia.ui.jsp.tag.html.tabs.FilterTabsPattern;
import renretia.ui.jsp.tag.platform.AbstractPlatformAwareTag;
import renretia.ui.jsp.util.RequestURIResolver;
import renretia.util.ESAPIEncoder;
import renretia.util.QueryFactoryImpl;

public class FilterTabs extends AbstractPlatformAwareTag {

    private static final Logger logger = LoggerFactory.getLogger(FilterTabs.class);

    private Response response;
    private Response unfilteredResponse;
    private Facet facet;
    private Query query;

    private String fieldName;
    private String filters;
    private String allLabel = "";
    /**
     * Comma-separated fields whose filters are all removed from the link queries; empty means only
     * fieldName is removed.
     */
    private String tabbedFields = "";
    private String action = "";
    private boolean clickToRemove = false;
    private boolean validate = true;
    private List<String> alwaysEnabledFilters = null;

    private FacetFilterTag.CountNumber countNumber = FacetFilterTag.CountNumber.FORMATTED;

    public FilterTabs() {
        super("filter-tabs", FilterTabs.class);
    }

    @Override
    public boolean shouldRender() {
        // A response with a query is required, because html falls back to the response's query
        // when no query was set.
        return response != null && response.getQuery() != null;
    }

    @Override
    public void open() throws JspException, IOException {
        container = ol(cls(getCssClassAggregator().getAggregated()));
    }

    @Override
    public void html(Writer writer) throws JspException, IOException {
        boolean facetIsApplied = false;
        Filter appliedFilter = null;
        // The hit count must be a Long, because it is unboxed here.
        long allResultCount = response.getHits().getActual();
        List<FacetFilter> facetFilters = new ArrayList<FacetFilter>();

        if (facet != null && facet.getFilters() != null) {
            facetFilters.addAll(facet.getFilters());
        }

        // check for matching filter
        for (Filter af : (query != null ? query : response.getQuery()).getFilters()) {
            if (af.getField().equals(fieldName) && !af.isExclude() && !af.isHidden()) {
                facetIsApplied = true;
                appliedFilter = af;
                break;
            }
        }

        Query queryForLinks = queryFactory.cloneAndReset(query != null ? query : response.getQuery());
        // The resubmit query always starts from the response's query and asks for no result rows
        // and no sorting, since only counts and facets are read from it.
        Query queryToResubmitWithoutFilters = queryFactory.cloneAndReset(response.getQuery());
        queryToResubmitWithoutFilters.setResultsPerPage(0L);
        queryToResubmitWithoutFilters.getSorts().clear();

        // Example: tabbedFields "type,format" strips filters on both fields from both queries; an
        // empty value strips only fieldName.
        if (tabbedFields != null && !tabbedFields.equals("")) {
            for (String tabbedField : tabbedFields.split(",")) {
                queryToResubmitWithoutFilters.removeFiltersForField(tabbedField);
                queryForLinks.removeFiltersForField(tabbedField);
            }
        } else {
            queryToResubmitWithoutFilters.removeFiltersForField(fieldName);
            queryForLinks.removeFiltersForField(fieldName);
        }

        // If validation turned on and a filter is already applied we have to resubmit the query to get a valid link
        if (validate && facetIsApplied) {
            try {
                // A preset unfilteredResponse is reused, and no search is made.
                if (unfilteredResponse == null) {
                    unfilteredResponse = search(queryToResubmitWithoutFilters);
                }
                if (unfilteredResponse != null) {
                    allResultCount = unfilteredResponse.getHits().getActual();
                    // Tab values come from the unfiltered response's facet with the same id when
                    // it has one; otherwise the original facet filters stay.
                    if (facet != null && unfilteredResponse.getFacets().containsKey(facet.getId())) {
                        facetFilters = unfilteredResponse.getFacets().get(facet.getId()).getFilters();
                    }
                }
            } catch (Exception e) {
                // On any search failure the error is logged, and the filtered counts and filters
                // are used instead.
                logger.error("Failed to get unfiltered Response", e);
            }
        }

        new FilterTabsPattern(writer,
                queryForLinks,
                queryFactory,
                getFormatter(),
                countNumber,
                allLabel,
                fieldName,
                filters,
                facetIsApplied,
                allResultCount,
                appliedFilter,
                facetFilters,
                facet,
                clickToRemove,
                alwaysEnabledFilters,
                validate,
                new RequestURIResolver(getRequest(), action)).html();
    }

    @Override
    public void close() throws JspException, IOException {
        container.close();
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }

    @Override
    public void setPlatform(Platform platform) {
        super.setPlatform(platform);
    }

    public void setResponse(final Response response) {
        this.response = response;
    }

    public void setUnfilteredResponse(final Response unfilteredResponse) {
        this.unfilteredResponse = unfilteredResponse;
    }

    public void setQuery(final Query query) {
        this.query = query;
    }

    public void setFacet(final Facet facet) {
        this.facet = facet;
        // fieldName is derived from the facet here, so a later setFieldName overrides it and an
        // earlier one is overwritten.
        this.fieldName = facet != null ? facet.getField() : null;
    }

    public void setFieldName(final String fieldName) {
        this.fieldName = fieldName;
    }

    public void setAllLabel(final String allLabel) {
        this.allLabel = allLabel;
    }

    public void setTabbedFields(final String tabbedFields) {
        this.tabbedFields = tabbedFields;
    }

    public void setClickToRemove(final boolean clickToRemove) {
        this.clickToRemove = clickToRemove;
    }

    public void setValidate(final boolean validate) {
        this.validate = validate;
    }

    public void setCountNumber(String countNumber) {
        this.countNumber = FacetFilterTag.CountNumber.valueOf(countNumber.trim().toUpperCase());
    }

    public void setAction(final String action) {
        this.action = action;
    }

    public void setAlwaysEnabledFilters(String alwaysEnabledFilters) {
        // Splits on commas without trimming, so spaces around names stay part of each entry; a
        // null argument throws.
        this.alwaysEnabledFilters = Arrays.asList(alwaysEnabledFilters.split(","));
    }

    /**
     * Strips the named fields' filters, the sorts and the result rows from a reset clone, but only
     * when the query filters on the first listed field; otherwise the clone comes back unchanged.
     * Example: "type,format" with only a format filter returns a clone that still holds that
     * filter.
     */
    public static Query toFilterTabQuery(final Query query, final String fieldNames) {
        String[] fields = fieldNames.split(",");

        Query filterTabQuery = new QueryFactoryImpl(new ESAPIEncoder()).cloneAndReset(query);
        if (query.hasFiltersForField(fields[0])) {
            for (String fieldName : fields) {
                filterTabQuery.removeFiltersForField(fieldName);
            }
            filterTabQuery.getSorts().clear();
            filterTabQuery.setResultsPerPage(0L);
        } else {
            return filterTabQuery;
        }
        return filterTabQuery;
    }

}
