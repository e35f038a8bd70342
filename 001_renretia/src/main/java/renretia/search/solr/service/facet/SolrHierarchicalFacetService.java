/*
 * Lists the children of a node in a hierarchical facet stored in Solr as level-encoded paths,
 * where a value like 2/books/fiction is the node /books/fiction at depth 2. Each call runs two
 * facet searches. One fetches the values one level below the given path. The other fetches the
 * values two levels below, whose parent paths show which children have further children. Children
 * are returned with their display cut to the last path segment and sorted with the alphabetical
 * comparator.
 */
package renretia.search.solr.service.facet;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.conf.ConfiguredPlatformProvider;
import renretia.model.FacetFilter;
import renretia.model.Query;
import renretia.model.Response;
import renretia.platform.Platform;
import renretia.search.QueryFactory;
import renretia.service.facet.HierarchicalFacetService;

public class SolrHierarchicalFacetService extends HierarchicalFacetService {

    private static final Logger logger = LoggerFactory.getLogger(SolrHierarchicalFacetService.class);
    /**
     * Group 1 is the level number and group 2 the path after it; the parent pattern also splits
     * off the last segment, so its group 2 is the parent's path.
     */
    protected static final Pattern PATH_PATTERN = Pattern.compile("^([0-9]+)(/.*)$");
    protected static final Pattern PATH_PARENT_PATTERN = Pattern.compile("^([0-9]+)(/.*)/([^/]*)$");
    public static final String SOLR_FACET_FIELD_PARAMETER = "facet.field";
    public static final String SOLR_MINCOUNT_PARAMETER = "facet.mincount";
    public static final String LEVEL_SEPARATOR = "levelSeparator";

    public static final String DEFAULT_LEVEL_SEPARATOR = "/";

    protected String delimiter = hasParameter(LEVEL_SEPARATOR) ?
            getParameterStringValue(LEVEL_SEPARATOR) : DEFAULT_LEVEL_SEPARATOR;

    @Inject
    protected QueryFactory queryFactory;

    @Inject
    protected ConfiguredPlatformProvider provider;

    @Override
    public List<FacetFilter> children(Query query, String facetName, String path) {
        // The platform is looked up by the platform parameter on every call.
        return children(provider.get(getParameterStringValue("platform")), query, facetName, path);
    }

    protected List<FacetFilter> children(Platform platform, Query query, String aliasedFacetName, String path) {
        String facetName = translateFacetName(aliasedFacetName, platform);

        Query currentLevelQuery = queryFactory.cloneAndReset(query);
        currentLevelQuery.addCustomParameter(SOLR_FACET_FIELD_PARAMETER, facetName);
        currentLevelQuery.addCustomParameter(SOLR_MINCOUNT_PARAMETER, "1");

        // The next-level query is cloned after the field and mincount are set, so both searches
        // share them and differ only in their prefix.
        Query nextLevelQuery = queryFactory.clone(currentLevelQuery);

        if (!path.equals("0/")) {
            Matcher m = PATH_PATTERN.matcher(path);
            if (!m.find()) {
                return Collections.emptyList();
            }
            int level = Integer.valueOf(m.group(1));
            String p = m.group(2);
            // For path 1/books the current query gets prefix 2/books/ and the next query 3/books/,
            // and both get a raw fq on 1/books; the root 0/ uses prefixes 0/ and 1/ with no fq.
            addPrefixToQuery(currentLevelQuery, facetName, level, 1, p);
            addPrefixToQuery(nextLevelQuery, facetName, level, 2, p);

        } else {
            currentLevelQuery.addCustomParameter("f." + facetName + ".facet.prefix", "0/");
            nextLevelQuery.addCustomParameter("f." + facetName + ".facet.prefix", "1/");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Firing next-level-down facet query {}", queryFactory.getQueryURL(nextLevelQuery));
        }

        Collection<FacetFilter> nextLevelFilters = getFilters(nextLevelQuery, platform, aliasedFacetName);
        Collection<String> childrenFilterValues = new HashSet<String>(nextLevelFilters.size());

        for (FacetFilter ff : nextLevelFilters) {
            Matcher m = PATH_PARENT_PATTERN.matcher(ff.getValue().getDisplay());
            // For 3/books/fiction/crime group 2 is /books/fiction, the path of its parent without
            // the level.
            if (m.find()) {
                String filterValue = m.group(2);
                childrenFilterValues.add(filterValue);
                logger.debug("Adding next-level-down filter with value {}", filterValue);
            } else {
                logger.debug("Filter value {} does not expected pattern {}", ff.getValue().getDisplay(), PATH_PATTERN);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Firing current-level facet query {}", queryFactory.getQueryURL(currentLevelQuery));
        }

        List<FacetFilter> filters = new ArrayList<FacetFilter>();

        for (FacetFilter filter : getFilters(currentLevelQuery, platform, aliasedFacetName)) {
            String filterPath = filter.getValue().getDisplay();
            filter.getValue().setDisplay(filterPath.substring(filter.getValue().getDisplay().lastIndexOf("/") + 1));
            Matcher m = PATH_PATTERN.matcher(filterPath);
            if (m.find()) {
                String filterValue = m.group(2);
                // Current-level value 2/books/fiction gives /books/fiction, which matches the
                // parent path found above, so fiction is flagged as having children.
                if (childrenFilterValues.contains(filterValue)) {
                    logger.debug("Filter {} has child nodes in the filter hierarchy", filterValue);
                    filter.setMoreRelatedFilters(true);
                } else {
                    logger.debug("Filter {} doesn't have any child nodes in the filter hierarchy", filterValue);
                }
            }
            filters.add(filter);
        }
        Collections.sort(filters, FacetFilter.getAlphabeticalComparator());
        return filters;
    }

    /**
     * Runs the search and returns the facet's filters, or an empty set when the response has no
     * facet under that name.
     */
    private static Collection<FacetFilter> getFilters(Query query, Platform platform, String facetName) {
        Response response = platform.search(query);
        if (response.getFacets().containsKey(facetName)) {
            return response.getFacets().get(facetName).getFilters();
        } else {
            return Collections.emptySet();
        }
    }

    protected void addPrefixToQuery(Query query, String facetName, int level, int levelStep, String p) {
        query.addCustomParameter("f." + facetName + ".facet.prefix", addTrailingSlash(level + levelStep + p));
        // A raw filter query on the node keeps only documents under it; level 0 relies on the
        // prefix alone.
        if (level > 0) {
            query.addCustomParameter("fq", "{!raw f=" + facetName + "}" + level + p);
        }
    }

    /**
     * The trailing slash keeps the prefix from matching siblings that only share leading text:
     * 2/books/ excludes 2/booksale/x, which 2/books would match. Null or empty input yields a bare
     * slash.
     */
    protected String addTrailingSlash(String path) {
        if (path == null || path.length() == 0) {
            return "/";
        }

        return path.endsWith("/") ? path : path + "/";
    }
}
