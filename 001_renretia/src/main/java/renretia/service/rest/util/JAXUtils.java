/*
 * Bridges JAX-RS request data to the servlet-style parameter maps that the query code reads.
 */
package renretia.service.rest.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriInfo;

/**
 * Helpers for the JAX-RS resources.
 */
public class JAXUtils {

    /**
     * @param uriInfo the request URI of a resource method
     * @return the decoded URL query parameters in the form of a servlet request's parameter map,
     * which is what QueryFactory.fromParameters reads
     */
    public static Map<String, String[]> getQueryParameters(UriInfo uriInfo) {
        // The LinkedHashMap keeps the parameters in the order JAX-RS gives them. A repeated name
        // such as facet=a&facet=b becomes one key whose array holds both values.
        Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
        for (Map.Entry<String, List<String>> parameter : uriInfo.getQueryParameters().entrySet()) {
            parameters.put(parameter.getKey(), parameter.getValue().toArray(new String[parameter.getValue().size()]));
        }
        return parameters;
    }
}
