package renretia.search.solr.facet.json;

import java.util.List;

import org.apache.solr.common.util.NamedList;

import renretia.model.Facet;
import renretia.model.FacetFilter;
import renretia.model.Value;
import renretia.search.solr.facet.json.query.JsonFacetRequest;

/**
 * Utilized to Map {@link JsonFacetRequest} used in Solr Queries
 * into tangible facet filters.
 */
public class FacetMapper {

    /**
     * Method to map the incoming Solr response Facet and return Facet.
     *
     * @param facetRequest A {@link JsonFacetRequest} for the facet
     * @param facetName    A {@link String} of the name of the facet response
     * @param response     A {@link NamedList} for the individual facet response
     * @return A {@link Facet} with its filters
     */
    public Facet map(JsonFacetRequest facetRequest, String facetName, NamedList response) {

        Facet facet = new Facet();
        facet.setField(facetRequest.getField());
        facet.setId(facetName);

        // The facet response must hold a "buckets" list, and each bucket needs "count" and "val"
        // entries.
        List<NamedList> buckets = (List<NamedList>)response.get("buckets");
        for (NamedList bucket : buckets) {
            // Any numeric count type is widened to long.
            long count = ((Number) bucket.get("count")).longValue();
            // Bucket values are stored in string form, so numeric or date values lose their type.
            String fieldValue = bucket.get("val").toString();

            FacetFilter filter = new FacetFilter<>();
            filter.setValue(new Value<>(fieldValue));
            filter.setCount(count);
            // Every filter carries the requested field, the same one set on the facet.
            filter.setField(facetRequest.getField());
            facet.addFilter(filter);
        }

        return facet;
    }
}
