package renretia.search.solr.facet.json.query;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.noggit.ObjectBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.DataObject;
import renretia.util.DateUtils;
import renretia.util.JacksonModule;

/**
 * Simple interpreter to map Solr JSON {@link Map} values
 * to a fully mapped {@link JsonFacetRequest} object.
 */
public class JsonFacetQueryMapper {

    private static final Logger logger = LoggerFactory.getLogger(JsonFacetQueryMapper.class);

    protected ObjectMapper mapper = new ObjectMapper();

    // Constants for identifying data types
    public static final String TYPE_KEY = "type";

    /**
     * Constructor will register RenreTia's {@link JacksonModule}
     * Jackson module. Also ensures date formats are set.
     */
    public JsonFacetQueryMapper() {
        mapper.registerModule(new JacksonModule());
        // Lets a single value stand where an array is expected.
        mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        // Null fields are left out when serializing.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.setDateFormat(DateUtils.getDateFormat());
    }

    /**
     * Takes a raw JSON {@link String} Solr Facet request and generates the equivalent
     * {@link JsonFacetRequest} facet request parameters.
     *
     * @param json The raw JSON {@link String} for the Solr facet
     * @return A {@link Map} of built {@link JsonFacetRequest}s
     * @throws Exception Unable to parse the incoming JSON data
     */
    public Map<String, JsonFacetRequest> map(String json) throws Exception {

        DataObject jsonQuery = objectFromJSON(json);
        Map<String, JsonFacetRequest> facetRequests = new HashMap<>();

        if (jsonQuery != null) {
            jsonQuery.forEach((key, facet) -> {

                // Only object values are facet definitions. E.g.
                // {"cats":{"type":"terms","field":"cat"}} yields one request named "cats", while a
                // non-object value such as a string is logged and skipped.
                if (facet != null && Map.class.isAssignableFrom(facet.getClass())) {
                    Map<String, Object> facetDef = (Map) facet;
                    JsonFacetRequest facetRequest = mapFacetRequest(facetDef);

                    // Definitions of unsupported types come back null and are dropped.
                    if (facetRequest != null) {
                        facetRequests.put(key, facetRequest);
                    }
                } else {
                    logger.warn("Invalid data structure for Solr JSON facet {}", key);
                }
            });
        }

        return facetRequests;
    }

    /**
     * From a mapped Solr JSON facet object, generates the equivalent facet request.
     * {@link JsonTermsFacetRequest} type is currently the only available option.
     *
     * @param dataObject A {@link Map} of facet data objects
     * @return A mapped {@link JsonFacetRequest}
     */
    public JsonFacetRequest mapFacetRequest(Map<String,Object> dataObject) {
        JsonFacetRequest request = null;

        // A definition without a type key yields no request.
        if (dataObject.containsKey(TYPE_KEY)) {
            // The type is matched case-insensitively, so "Terms" also counts.
            String type = dataObject.get(TYPE_KEY).toString().toLowerCase();
            if (type.equals("terms")) {
                request = new JsonTermsFacetRequest();
                // The whole definition is copied into the request, including the type key.
                request.putAll(dataObject);
            }
        }


        return request;
    }

    /**
     * Generates a mapped object from
     * a raw JSON {@link String} representation.
     * @param json A {@link String} of the raw JSON data
     * @return A mapped {@link DataObject}
     * @throws Exception Unable to build the RenreTia {@link DataObject}
     */
    protected DataObject objectFromJSON(String json) throws Exception {
        Object obj = ObjectBuilder.fromJSON(json);
        DataObject object = new DataObject();
        // The top-level JSON must be an object. Anything else fails the cast and the exception
        // reaches the caller.
        object.putAll((Map) obj);
        return object;
    }
}
