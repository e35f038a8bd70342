package renretia.search.solr.facet.json;

import java.util.HashMap;
import java.util.Map;

import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Facet;
import renretia.search.solr.facet.json.query.JsonFacetRequest;

/**
 * Maps each {@link JsonFacetRequest} to the matching
 * facet in the Solr response.
 */
public class FacetListMapper {

    private static final Logger logger = LoggerFactory.getLogger(FacetListMapper.class);

    /**
     * Method to map {@link JsonFacetRequest} for each
     * Solr response. Utilizes {@link FacetMapper} to map
     * a facet request to a facet response.
     *
     * @param facetRequests A {@link Map} of {@link JsonFacetRequest}
     * @param response      A {@link NamedList} holding the Solr response
     * @return A {@link Map} of mapped {@link Facet}
     */
    public Map<String, Facet> map(Map<String, JsonFacetRequest> facetRequests, NamedList response) {

        FacetMapper mapper = new FacetMapper();
        // Results are keyed by the request name, so each facet keeps the name it was requested
        // under.
        Map<String, Facet> facets = new HashMap<>();

        // A request with no entry in the response is skipped. A present entry must be a NamedList,
        // or the cast throws.
        facetRequests.forEach((name, request) -> {
            if (response.get(name) != null) {
                Facet facet = mapper.map(request, name, (NamedList) response.get(name));
                if (facet != null) {
                    logger.debug("Mapped JSON facet {}", name);
                    facets.put(name, facet);
                }
            }
        });

        return facets;
    }
}
