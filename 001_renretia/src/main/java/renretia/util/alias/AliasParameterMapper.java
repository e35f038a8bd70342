/*
 * Builds a name-to-name map from a platform's alias parameter and uses it to rename single field
 * names and, in place, the fields and facets of a search response.
 */
package renretia.util.alias;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Field;
import renretia.model.ParameterSupport;
import renretia.model.Response;
import renretia.model.Result;
import renretia.platform.Platform;

/**
 * An {@link AliasMapper} configured by the parameter {@link Platform#ALIASES} of a platform (or
 * other parameter holder): comma-separated pairs "alias=platform field", for example
 * "title=dc_title_t,author=creator_s". {@link Direction#FROM_ALIASED} maps aliases to the
 * platform's field names, {@link Direction#TO_ALIASED} maps the platform's field names back to
 * aliases.
 */
public class AliasParameterMapper implements AliasMapper {

    /**
     * Picks which side of each "alias=field" pair becomes the key of the mapping.
     */
    public enum Direction {
        TO_ALIASED, FROM_ALIASED
    }

    /**
     * A later pair with the same key replaces an earlier one: in TO_ALIASED, "a=x,b=x" maps x to
     * b.
     */
    private final Map<String, String> mapping = new LinkedHashMap<String, String>();

    public AliasParameterMapper(ParameterSupport parameters, Direction direction) {
        String aliases = parameters.getParameterStringValue(Platform.ALIASES);

        // Only the first "=" splits a pair, so "a=b=c" maps a to "b=c"; a pair without "=" is
        // skipped, and both sides are trimmed.
        for (String pair : aliases.split(",")) {
            int separator = pair.indexOf('=');
            if (separator < 0) {
                continue;
            }
            String alias = pair.substring(0, separator).trim();
            String field = pair.substring(separator + 1).trim();
            if (direction == Direction.FROM_ALIASED) {
                mapping.put(alias, field);
            } else {
                mapping.put(field, alias);
            }
        }
    }

    @Override
    public String map(String fieldName) {
        String mapped = mapping.get(fieldName);
        // A name with no entry is returned unchanged, so unknown fields pass through.
        return mapped != null ? mapped : fieldName;
    }

    /**
     * Renames, in place, the fields of the results and their related results, and the facets
     * with the fields of their filters and related filters. The order of fields and facets is
     * kept.
     */
    @Override
    public Response map(Response response) {
        for (Result result : response.getResults()) {
            mapResult(result);
        }

        // Facets go into a new ordered map because their keys change; when two keys map to the
        // same name, the later facet replaces the earlier one.
        Map<String, Facet> facets = new LinkedHashMap<String, Facet>();
        for (Map.Entry<String, Facet> entry : response.getFacets().entrySet()) {
            Facet facet = entry.getValue();
            // The facet's id, field and map key are each mapped, so all three stay consistent
            // after renaming.
            facet.setId(map(facet.getId()));
            facet.setField(map(facet.getField()));
            mapFilters(facet.getFilters());
            facets.put(map(entry.getKey()), facet);
        }
        response.setFacets(facets);

        return response;
    }

    private void mapResult(Result result) {
        // Field keys are rebuilt in a new ordered map, like the facets; the Field objects are
        // renamed in place.
        Map<String, Field> fields = new LinkedHashMap<String, Field>();
        for (Map.Entry<String, Field> entry : result.getFields().entrySet()) {
            Field field = entry.getValue();
            // A key may map to null.
            if (field != null) {
                field.setName(map(field.getName()));
            }
            fields.put(map(entry.getKey()), field);
        }
        result.setFields(fields);

        // Related results are renamed the same way, to any depth.
        for (Result related : result.getRelated()) {
            mapResult(related);
        }
    }

    private void mapFilters(List<FacetFilter> filters) {
        for (FacetFilter filter : filters) {
            filter.setField(map(filter.getField()));
            if (filter.hasRelatedFilters()) {
                // Related filters are walked to any depth, so nested pivot levels get renamed too.
                mapFilters(filter.getRelatedFilters());
            }
        }
    }
}
