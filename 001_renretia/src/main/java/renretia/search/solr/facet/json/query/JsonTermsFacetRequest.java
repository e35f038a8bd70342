package renretia.search.solr.facet.json.query;

/**
 * A JSON facet of type "terms": buckets of the field's values with their counts.
 */
public class JsonTermsFacetRequest extends JsonFacetRequest {
}
