package renretia.util.alias;

import renretia.model.Response;

/**
 * Maps field names between a platform's own names and the aliases the application uses.
 */
public interface AliasMapper {

    /**
     * @return the mapped field name, or the name itself when it has no mapping
     */
    String map(String fieldName);

    /**
     * Maps the field names of the response's results and facets.
     *
     * @return the mapped response
     */
    Response map(Response response);
}
