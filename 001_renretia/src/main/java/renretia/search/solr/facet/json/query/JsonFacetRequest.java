/*
 * Holds one JSON facet definition as a DataObject; getField reads its "field" entry, and
 * subclasses such as the terms facet share this accessor.
 */
package renretia.search.solr.facet.json.query;

import renretia.model.DataObject;

/**
 * One facet of a Solr JSON facet request, as its definition was sent, e.g.
 * {"type":"terms","field":"category"}.
 */
public class JsonFacetRequest extends DataObject {

    public static final String FIELD_KEY = "field";

    /**
     * @return the faceted field, or null when the definition names none
     */
    public String getField() {
        return getAsString(FIELD_KEY);
    }
}
