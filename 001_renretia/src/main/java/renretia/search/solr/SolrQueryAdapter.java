/*
 * Translates a platform Query into a SolrJ SolrQuery by filling the hooks that
 * AbstractQueryAdapter calls: init builds the query with paging, grouping and highlighting, and
 * the other hooks add text, fields, facets, filters, sorts and extra parameters. Settings come
 * from getPlatform(), so the defaults seeded by SolrPlatform shape every mapped query.
 * getMergedQueryAndFilterString works without an instance. It produces a single query string for
 * SolrPlatform.delete, because deleteByQuery takes one string and cannot receive separate filter
 * queries.
 */
package renretia.search.solr;

import java.util.Date;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Fields;
import renretia.model.Filter;
import renretia.model.Parameter;
import renretia.model.Query;
import renretia.model.Sort;
import renretia.platform.AbstractQueryAdapter;
import renretia.platform.Platform;
import renretia.search.solr.util.SolrQueryRewriter;
import renretia.search.solr.util.query.SolrQueryExpressionBuilder;
import renretia.util.query.QueryUtils;

public class SolrQueryAdapter extends AbstractQueryAdapter<SolrQuery> {

    private static final Logger logger = LoggerFactory.getLogger(SolrQueryAdapter.class);

    private static final String SHARD_PARAMETER = "shards";
    private static final String SPELLCHECK_PARAMETER = "spellcheck";
    private static final String EXCLUDE_FACET = "excludeFacet";

    public SolrQueryAdapter() {
    }

    /**
     * Creates the SolrQuery that the other hooks fill. With a group field set, results collapse to
     * one per distinct value, and ngroups asks Solr to report how many groups exist.
     */
    @Override
    protected SolrQuery init(Query query) {

        SolrQuery mappedQuery = new SolrQuery();

        if (getPlatform().hasParameter(SolrPlatform.GROUP_FIELD)) {

            logger.debug("Grouping by unique value in field [{}]", getPlatform().getParameterStringValue(SolrPlatform.GROUP_FIELD));
            mappedQuery.set("group", true);
            mappedQuery.set("group.field", getPlatform().getParameterStringValue(SolrPlatform.GROUP_FIELD));
            mappedQuery.set("group.ngroups", true);

        }

        mappedQuery.setStart((int) query.getOffset());

        // Use maxResults as rows when it exceeds the results per page
        if (query.getMaxResults() > query.getResultsPerPage()) {
            mappedQuery.setRows((int) query.getMaxResults());
        } else {
            mappedQuery.setRows((int) query.getResultsPerPage());
        }

        mappedQuery.setHighlight(getPlatform().getParameterBooleanValue(SolrPlatform.HIGHLIGHT));

        return mappedQuery;

    }

    @Override
    protected void setQuery(Query query, SolrQuery mappedQuery, boolean isDefaultQuery) {
        // Only the text of the query rewritten by SolrQueryRewriter is used; isDefaultQuery is not
        // consulted here.
        mappedQuery.setQuery(new SolrQueryRewriter().rewrite(query).getValue().getActualAsString());
    }

    @Override
    protected void setFields(Fields fields, SolrQuery mappedQuery) {

        // score is always requested. An explicit field list gets it appended, and the default asks
        // for every field plus score.
        if (fields != null && fields.hasFields()) {
            mappedQuery.setFields(fields.getFieldsAsArray());
            mappedQuery.addField("score");
        } else {
            mappedQuery.setFields("*", "score");
        }

    }

    @Override
    protected void setFacets(Query query, SolrQuery mappedQuery, boolean isDefaultFacets) {
        // Facet names come as a comma-separated list. A facet whose own field carries an optional
        // filter is tagged for exclusion unless the excludeFacet parameter is false. For example,
        // color with an optional color filter becomes {!ex=color}color, so Solr leaves out filters
        // tagged color when counting that facet.
        mappedQuery.setFacet(query.isFacetsEnabled());
        if (query.isFacetsEnabled() && query.getFacets() != null && query.getFacets().length() > 0) {
            String[] requestedFacets = query.getFacets().split(",");

            Boolean excludeFacet = Boolean.TRUE;
            if (query.getOtherParameters().hasParameter(EXCLUDE_FACET)) {

                logger.trace("Setting exclusion facet flag to {}", query.getOtherParameters().getParameterBooleanValue(EXCLUDE_FACET));
                excludeFacet = query.getOtherParameters().getParameterBooleanValue(EXCLUDE_FACET);

            }

            for (String facet: requestedFacets) {

                List<Filter> filtersForFacet = QueryUtils.getFiltersForField(query.getFilters(), facet);

                boolean hasOptional = false;

                for (Filter f: filtersForFacet) {
                    if (f.getOptional() == Filter.Optional.VALUE)  {
                        hasOptional = true;
                        break;
                    }

                }

                if (hasOptional && excludeFacet) {
                    logger.trace("Adding exclusion facet filtering for facet {}", facet);
                    facet = "{!ex=" + facet + "}" + facet;
                }

                mappedQuery.addFacetField(facet);

            }
        }
    }

    private static String valueToString(Object o) {

        if (o instanceof Date) {
            return SolrPlatform.dateFormat().format((Date) o);
        } else {
            return o.toString().replaceAll("[\\\\+\\-!\\(\\):\\^\\]\\{\\}~\\*\\?]", "\\\\$0");
        }
    }

    /**
     * Static so that delete can use it without a mapped query. For example, text a with one
     * include filter and one exclude filter gives +(a), then the include clause prefixed by +,
     * then the exclude clause after a space.
     */
    public static String getMergedQueryAndFilterString(Query query, Platform platform) {

        StringBuilder buffer = new StringBuilder();

        // Every filter must match as well as the query; an exclude filter keeps its own "-".
        buffer.append("+(").append(query.getValue().getActualAsString()).append(")");

        for (Filter f : query.getFilters()) {

            buffer.append(f.isExclude() ? " " : " +");
            buffer.append(SolrQueryExpressionBuilder.filterToString(f, isBackwardsCompatible(platform)));

        }

        return buffer.toString();
    }

    @Override
    protected void setFilters(Query query, final SolrQuery mappedQuery) {

        // The instance is discarded right after construction, so the builder emits its filter
        // strings while being constructed, and each arrives in addFilterQuery as a separate fq.
        new SolrQueryExpressionBuilder(query.getFilters(), isBackwardsCompatible()) {

            @Override
            public void addFilterQuery(String filterQuery) {

                mappedQuery.addFilterQuery(filterQuery);

            }
        };

    }

    @Override
    protected void setSorts(Query query, SolrQuery mappedQuery) {
        if (query.getSorts() != null && query.getSorts().size() > 0) {
            // Sorts are added in list order, so the first is the primary key, and any order other
            // than DESCENDING sorts ascending.
            for (Sort sort : query.getSorts()) {
                mappedQuery.addSort(sort.getField(), (sort.getOrder() == Sort.Order.DESCENDING) ? SolrQuery.ORDER.desc : SolrQuery.ORDER.asc);
            }
        }
    }

    @Override
    protected void setSecurity(Query query, SolrQuery mappedQuery) {
    }

    protected void setRequestHandler(Query query, SolrQuery mappedQuery) {

        // Request handler configured on the platform
        if (getPlatform().hasParameter(SolrPlatform.REQUEST_HANDLER) && getPlatform().getParameterStringValue(SolrPlatform.REQUEST_HANDLER).length() > 0) {
            mappedQuery.setRequestHandler(getPlatform().getParameterStringValue(SolrPlatform.REQUEST_HANDLER));
        }

        // Override regardless if there is a requestHandler setting
        if (query.getView() != null && query.getView().length() > 0) {
            mappedQuery.setRequestHandler(query.getView());
        }

    }

    @Override
    protected void custom(Query query, SolrQuery mappedQuery) {

        // Collation is requested so that SolrPlatform.search can offer a collated correction when
        // autoCorrect is on and nothing matched.
        if (getPlatform().hasParameter("spellCheck") && getPlatform().getParameterBooleanValue("spellCheck")) {
            mappedQuery.setParam(SPELLCHECK_PARAMETER, true);
            mappedQuery.setParam("spellcheck.collate", true);
        }

        // The request handler is set here, before the custom parameters, which are added
        // afterwards.
        setRequestHandler(query, mappedQuery);

        switch (query.getType()) {
            case ALL_WORDS_MUST_MATCH:
                mappedQuery.setParam("q.op", "AND");
                break;
            case ANY_WORD_CAN_MATCH:
                mappedQuery.setParam("q.op", "OR");
                break;
            // Other query types leave q.op unset, so Solr's default operator applies.
            default:
                break;
        }

        // With the combine strategy and a comma-separated host list, the whole list is sent as
        // shards, so one request is spread over all hosts.
        if (getPlatform().hasParameter(SolrPlatform.STRATEGY) && getPlatform().getParameterStringValue(SolrPlatform.STRATEGY).equals(SolrPlatform.STRATEGY_COMBINE) && getPlatform().getParameterStringValue("host").contains(",")) {
            mappedQuery.setParam(SHARD_PARAMETER, getPlatform().getParameterStringValue("host"));
        }

        if (query.getCustomParameters() != null && query.getCustomParameters().getParameterList().size() > 0) {

            for (Parameter customParameter : query.getCustomParameters().getParameterList()) {

                if (customParameter instanceof Parameter) {
                    // fq in any letter case becomes a filter query, and facet.query matched
                    // exactly becomes a facet query. Other names are added with add, so repeated
                    // values accumulate rather than overwrite; for example, two values for bq give
                    // two bq parameters.
                    for (Object value : customParameter.getValues()) {

                        if (customParameter.getName().equalsIgnoreCase("fq")) {
                            mappedQuery.addFilterQuery(value.toString());
                        } else if (customParameter.getName().equals("facet.query")) {
                            mappedQuery.addFacetQuery(value.toString());
                        } else {
                            mappedQuery.add(customParameter.getName(), value.toString());
                        }

                    }
                } else {

                    if (customParameter.getName().equalsIgnoreCase("fq")) {
                        mappedQuery.addFilterQuery(customParameter.getValue().toString());
                    } else if (customParameter.getName().equals("facet.query")) {
                        mappedQuery.addFacetQuery(customParameter.getValue().toString());
                    } else {
                        mappedQuery.setParam(customParameter.getName(), customParameter.getValue().toString());
                    }
                }


            }

        }
        if (logger.isDebugEnabled()) {
            logger.debug("Mapped Solr Query [" + mappedQuery.toString() + "]");
        }

    }

    protected boolean isBackwardsCompatible() {
        return isBackwardsCompatible(getPlatform());
    }

    /**
     * A missing backwardsCompatible parameter counts as false.
     */
    private static boolean isBackwardsCompatible(Platform platform) {
        return platform.hasParameter(SolrPlatform.BACKWARDS_COMPATIBLE) ? platform.getParameterBooleanValue(SolrPlatform.BACKWARDS_COMPATIBLE) : false;
    }

}
