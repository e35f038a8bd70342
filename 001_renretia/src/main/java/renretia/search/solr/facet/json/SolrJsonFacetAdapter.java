package renretia.search.solr.facet.json;

import java.util.Map;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Response;
import renretia.search.solr.facet.json.query.JsonFacetQueryMapper;
import renretia.search.solr.facet.json.query.JsonFacetRequest;

/**
 * Adapter that maps the results of the Solr Json Facet API onto the search response.
 */
public class SolrJsonFacetAdapter {

    private static final Logger logger = LoggerFactory.getLogger(SolrJsonFacetAdapter.class);

    /**
     * <p>This method parses the JSON in the <code>json.facet</code> parameter value into instances of {@link JsonFacetRequest}.
     * The response is parsed with these {@link JsonFacetRequest} and
     * attached to the {@link Response} that gets rendered in the view layer.</p>
     *
     * @param response       The RenreTia search {@link Response}
     * @param engineResponse The Solr {@link org.apache.solr.client.solrj.response.QueryResponse}
     */
    public void map(Response response, QueryResponse engineResponse) {
        // Any failure is logged and swallowed, so a bad json.facet leaves the response facets
        // unchanged instead of failing the search.
        try {
            // The facet request is read from the parameters Solr echoes in the response header.
            // Without that echo, nothing is mapped.
            NamedList params = (NamedList) engineResponse.getResponseHeader().get("params");
            if (params != null) {
                String jsonFacetRequest = params.get("json.facet") != null ? params.get("json.facet").toString() : null;

                if (jsonFacetRequest != null) {

                    // build a JsonFacetRequest instance for each of the JSON Facets in the request
                    Map<String, JsonFacetRequest> facetRequests = new JsonFacetQueryMapper().map(jsonFacetRequest);
                    // JSON facet results sit under the top-level "facets" section, keyed by the
                    // request names.
                    NamedList facetResponse = (NamedList)engineResponse.getResponse().get("facets");

                    if (facetRequests != null && facetResponse != null) {
                        logger.debug("Processing {} JSON facets from Solr response", facetRequests.size());
                        // Mapped facets overwrite any existing facet with the same name.
                        response.getFacets().putAll(new FacetListMapper().map(facetRequests, facetResponse));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error when parsing Solr JSON facets", e);
        }
    }
}
