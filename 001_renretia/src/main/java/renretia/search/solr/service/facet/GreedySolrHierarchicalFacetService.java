/*
 * Finds the child nodes of a hierarchical facet path with a single search instead of two. It
 * facets both the field and a companion parents field, named with the configured suffix (default
 * _parent), over the same prefix. A child is marked as having more filters when its full path also
 * appears among the parents field values. Paths use the inherited level encoding, where the
 * leading number is the node depth and the rest is the slash-separated node path.
 */
package renretia.search.solr.service.facet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.FacetFilter;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.model.Response;
import renretia.platform.Platform;
import renretia.util.query.QueryUtils;

public class GreedySolrHierarchicalFacetService extends SolrHierarchicalFacetService {

    private static final Logger logger = LoggerFactory.getLogger(GreedySolrHierarchicalFacetService.class);

    public static final String DEFAULT_PARENTS_FACET_SUFFIX = "_parent";
    public static final String PARENTS_SUFFIX = "parents-suffix";

    @Override
    protected List<FacetFilter> children(Platform platform, Query query, String aliasedFacetName, String path) {
        String facetName = translateFacetName(aliasedFacetName, platform);
        String parentsFacetName = facetName + getParentsSuffix();

        Query childFilterQuery = queryFactory.cloneAndReset(query);
        // Any facet.field values carried over from the incoming query are removed so that only the
        // two fields below are faceted.
        childFilterQuery.getCustomParameters().remove(SOLR_FACET_FIELD_PARAMETER);
        childFilterQuery.addCustomParameter(SOLR_FACET_FIELD_PARAMETER, facetName);
        childFilterQuery.addCustomParameter(SOLR_FACET_FIELD_PARAMETER, parentsFacetName);
        childFilterQuery.addCustomParameter(SOLR_MINCOUNT_PARAMETER, "1");
        // Only facet counts are read from the response, so result size and page size are both set
        // to zero.
        childFilterQuery.setResultsPerPage(0L);
        childFilterQuery.setMaxResults(0L);
        childFilterQuery.setFacets(facetName + "," + parentsFacetName);

        List<Filter> filtersForFacet = QueryUtils.getFiltersForField(childFilterQuery.getFilters(), facetName);

        boolean hasOptional = false;

        for (Filter f : filtersForFacet) {
            if (f.getOptional() == Filter.Optional.VALUE) {
                hasOptional = true;
                break;
            }
        }

        // When any filter on this field is optional, every filter on the field is removed, not
        // just the optional ones.
        if (hasOptional) {
            childFilterQuery.removeFiltersForField(facetName);
            logger.debug("Removing filters on the {} field", facetName);
        }

        // For path 1/books the level is 1 and p is /books, so both fields get the prefix 2/books/
        // and a raw fq on 1/books; the root path 0/ gets prefix 0/ and no fq. A path that does not
        // start with digits and a slash yields no children.
        if (!path.equals("0/")) {
            Matcher m = PATH_PATTERN.matcher(path);
            if (!m.find()) {
                return Collections.emptyList();
            }
            int currentLevel = Integer.valueOf(m.group(1));
            String p = m.group(2);
            addPrefixToQuery(childFilterQuery, facetName, currentLevel, p);
            addPrefixToQuery(childFilterQuery, parentsFacetName, currentLevel, p);

        } else {
            childFilterQuery.addCustomParameter("f." + facetName + ".facet.prefix", "0/");
            childFilterQuery.addCustomParameter("f." + parentsFacetName + ".facet.prefix", "0/");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Firing hierarchical facet query {}", queryFactory.getQueryURL(childFilterQuery));
        }
        Response response = platform.search(childFilterQuery);
        Collection<String> grandChildrenPaths = getFilterPaths(response, parentsFacetName);
        List<FacetFilter> children = new ArrayList<FacetFilter>();
        for (FacetFilter filter : getFilters(response, aliasedFacetName)) {
            String filterPath = filter.getValue().getDisplay();
            // The display keeps only the text after the last slash, so 2/books/fiction becomes
            // fiction, while filterPath keeps the full value for the parents lookup.
            filter.getValue().setDisplay(filterPath.substring(filter.getValue().getDisplay().lastIndexOf("/") + 1));
            if (grandChildrenPaths.contains(filterPath)) {
                logger.trace("Filter node {} has children", filterPath);
                filter.setMoreRelatedFilters(true);
            } else {
                logger.trace("Filter node {} doesn't have any children", filterPath);
            }
            children.add(filter);
        }
        Collections.sort(children, FacetFilter.getAlphabeticalComparator());
        return children;
    }

    private Collection<String> getFilterPaths(Response response, String facetName) {
        Collection<FacetFilter> filters = getFilters(response, facetName);
        Collection<String> filterNames = new HashSet<String>(filters.size());
        for (FacetFilter filter : filters) {
            logger.trace("Node {} is a parent", filter.getValue().getDisplay());
            filterNames.add(filter.getValue().getDisplay());
        }
        return filterNames;
    }

    /**
     * A facet missing from the response yields an empty collection rather than null, so callers
     * can iterate without checks.
     */
    private Collection<FacetFilter> getFilters(Response response, String facetName) {
        if (response.getFacets().containsKey(facetName)) {
            return response.getFacets().get(facetName).getFilters();
        } else {
            logger.trace("Response doesn't contain facet {}", facetName);
            return Collections.emptySet();
        }
    }

    /**
     * A level above 0 adds a raw filter on the node itself; at level 0 only the prefix limits the
     * values.
     */
    private void addPrefixToQuery(Query query, String facetName, int level, String p) {
        query.addCustomParameter("f." + facetName + ".facet.prefix", addTrailingSlash(level + 1 + p));
        if (level > 0) {
            query.addCustomParameter("fq", "{!raw f=" + facetName + "}" + level + p);
        }
    }

    private String getParentsSuffix() {
        return hasParameter(PARENTS_SUFFIX) ?
                getParameterStringValue(PARENTS_SUFFIX) : DEFAULT_PARENTS_FACET_SUFFIX;
    }
}
