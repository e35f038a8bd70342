/*
 * Rewrites the requested facet list so that one hierarchical facet field is asked for as several
 * prefix-restricted facets, one per subtree selected by the query's filters on that field. init
 * must run before change. It resolves the platform, maps the configured aliased field to its
 * native name and fixes the separator, and change uses all three. Each added facet gets a distinct
 * key so its counts come back separately.
 */
package renretia.search.solr.processors;

import com.google.inject.Inject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.conf.ConfiguredPlatformProvider;
import renretia.model.Filter;
import renretia.model.Query;
import renretia.platform.Platform;
import renretia.processor.QueryProcessor;
import renretia.search.solr.facet.hierarchical.HierarchicalFacetNodeEncoder;
import renretia.util.Encoder;
import renretia.util.StringUtils;
import renretia.util.alias.AliasMapper;
import renretia.util.alias.AliasParameterMapper;
import renretia.util.query.QueryUtils;

public class SubtreeFacetPrefixProcessor extends QueryProcessor {

    private static final Logger logger = LoggerFactory.getLogger(SubtreeFacetPrefixProcessor.class);

    public static final String PARAMETER_FIELD = "field";
    public static final String PARAMETER_PLATFORM = "platform";
    public static final String PARAMETER_SEPARATOR = "separator";

    private String facetFieldToProcess;
    private String separator;
    private String nativeFacetField;
    private Platform platform;

    @Inject
    private Encoder encoder;

    @Inject
    private ConfiguredPlatformProvider platformProvider;

    @Override
    public void init() {
        // The platform parameter may hold a Platform instance directly or a name to look up
        // through the provider.
        if (getParameterValue(PARAMETER_PLATFORM) instanceof Platform) {
            platform = (Platform) getParameterValue(PARAMETER_PLATFORM);
        } else {
            String platformName = getParameterStringValue(PARAMETER_PLATFORM);
            platform = platformProvider.get(platformName);
        }

        AliasMapper aliasMapper = new AliasParameterMapper(platform, AliasParameterMapper.Direction.FROM_ALIASED);

        facetFieldToProcess = getParameterStringValue(PARAMETER_FIELD);
        nativeFacetField = aliasMapper.map(facetFieldToProcess);

        if (!facetFieldToProcess.equalsIgnoreCase(nativeFacetField)) {
            logger.trace("Processing native facet field {} (alias: {})", nativeFacetField, facetFieldToProcess);
        }

        separator = getParameterStringValue(PARAMETER_SEPARATOR);

        if (separator == null || separator.isEmpty()) {
            separator = "/";
        }
    }

    @Override
    public Query change(Query query) {
        // Without a configured field the query is returned unchanged.
        if (facetFieldToProcess != null && facetFieldToProcess.length() > 0) {

            List<Filter> filters = QueryUtils.getFiltersForField(query.getFilters(), facetFieldToProcess);

            Set<String> prefixes = SubtreeFacetPrefixUtils.compileSubtreeSelectors(filters,
                new HierarchicalFacetNodeEncoder(separator));

            // Collected into a set, so duplicate facet names collapse and the rebuilt list does
            // not keep the original order.
            Set<String> requestedFacetFields = new HashSet<String>(Arrays.asList(query.getFacets().split(",")));

            // We want to replace the facet field by multiple facet prefixes over the same facet
            // field:
            requestedFacetFields.remove(facetFieldToProcess);

            int facetPrefixIndex = 0;

            // With no compiled prefixes the field ends up dropped from the facet list entirely.
            for (String prefix : prefixes) {
                String facetPrefixParameter = "{!key=" + nativeFacetField + "-" + facetPrefixIndex++
                    + " facet.prefix=\"";
                // For native field cat, index 0 and prefix p the entry is {!key=cat-0
                // facet.prefix="p"}cat; the counter makes each key unique even though all entries
                // facet the same field.
                String facetField = facetPrefixParameter + prefix + "\"}" + nativeFacetField;
                requestedFacetFields.add(facetField);
                logger.trace("Adding facet field {}", facetField);
            }

            query.setFacets(StringUtils.concatenate(requestedFacetFields, ","));
        }

        return query;
    }
}
