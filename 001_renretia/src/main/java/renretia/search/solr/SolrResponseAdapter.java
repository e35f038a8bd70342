/*
 * Converts a SolrJ QueryResponse into the platform's Response model, covering hit count, page
 * number, result documents, facets and spelling suggestions. Each override reads from the engine
 * response. When a non-empty "groupField" parameter is set and the response carries group
 * commands, hits, page and results come from the first group command instead of the flat document
 * list. processResult turns one SolrDocument into a Result: it types each field by the class of
 * its first value and merges highlighting, looked up by the id read from the "resultIDField"
 * parameter. Facet mapping is handed to a legacy adapter and a JSON facet adapter.
 */
package renretia.search.solr;

import com.google.inject.Inject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.solr.client.solrj.response.Group;
import org.apache.solr.client.solrj.response.GroupCommand;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Field;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Result;
import renretia.model.messages.QuerySuggestion;
import renretia.platform.AbstractResponseAdapter;
import renretia.search.QueryFactory;
import renretia.search.solr.facet.json.SolrJsonFacetAdapter;
import renretia.search.solr.facet.legacy.SolrLegacyFacetAdapter;
import renretia.util.HighlightingUtils;

public class SolrResponseAdapter extends AbstractResponseAdapter<QueryResponse> {

    private static final Logger logger = LoggerFactory.getLogger(SolrResponseAdapter.class);
    public static final String FACET_QUERIES = "FACET_QUERIES";
    /**
     * Group 1 takes everything before the first colon and group 2 takes the rest, excluding any
     * '$'. For example, "price:[0 TO 10]" gives "price" and "[0 TO 10]". Both groups must be
     * non-empty for a match.
     */
    public static final Pattern FACET_QUERY_PATTERN = Pattern.compile("([^:]+):([^$]+)");
    private static final String SCORE_FIELD = "score";
    public static final String QUERY_FACET_PREFIX = "fq_";

    /**
     * Writes a four-digit year, month, day, a literal 'T', the time, and a literal 'Z' character.
     */
    public static final SimpleDateFormat SOLR_RANGE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Injected by Guice. It is used only to clone the user's query when building a spelling
     * suggestion.
     */
    @Inject
    private QueryFactory queryFactory;

    /**
     * In grouped mode this returns the number of distinct groups (ngroups), not the number of
     * matching documents; only the document count is logged. It returns 0 when the response has no
     * result list.
     */
    @Override
    public long getHits(QueryResponse engineResponse) {
        if(isGrouping() && hasGroupResponse(engineResponse)) {
            logger.debug("Found {} groups", getGroupResponse(engineResponse).getMatches());
            return getGroupResponse(engineResponse).getNGroups();
        } else {
            if (engineResponse.getResults() != null) {
                return engineResponse.getResults().getNumFound();
            }
        }
        return 0L;
    }

    @Override
    public long getQueryTime(QueryResponse engineResponse) {
        return engineResponse.getElapsedTime();
    }

    /**
     * Without grouping, the page is derived from the start offset using integer division, plus
     * one. For example, start 20 with 10 rows per page gives 20/10+1 = 3. The rows > 0 check
     * avoids division by zero and yields 0 instead. In grouped mode the requested page is echoed
     * back unchanged.
     */
    @Override
    public long getPage(Query query, QueryResponse engineResponse) {
        if(isGrouping() && hasGroupResponse(engineResponse)) {
            return query.getPage();
        } else {
            if (engineResponse.getResults() != null && query.getResultsPerPage() > 0L) {
                return (engineResponse.getResults().getStart() / query.getResultsPerPage()) + 1L;
            }
        }
        return 0L;
    }

    /**
     * In grouped mode each group becomes one Result whose id is the group value, with "field",
     * "name" and "hits" fields. Each member document is converted by processResult. Its fields are
     * copied onto the group result in document order, and the document itself is attached as a
     * related result.
     */
    @Override
    public void setResults(Response response, QueryResponse engineResponse) {

        if(isGrouping() && hasGroupResponse(engineResponse)) {
            GroupCommand command = getGroupResponse(engineResponse);
            for(Group group : command.getValues()) {
                Result result = new Result();
                result.addField(new Field<String>("field", command.getName()));
                result.addField(new Field<String>("name", group.getGroupValue()));
                result.addField(new Field<Long>("hits", group.getResult().getNumFound()));
                result.setId(group.getGroupValue());
                for(SolrDocument doc : group.getResult()) {
                    Result related = processResult(engineResponse, doc);
                    for(Field relatedField : related.getFields().values()) {
                        result.addField(relatedField);
                    }
                    result.addRelated(related);
                }
                response.addResult(result);
            }
        } else {
            if (engineResponse.getResults() != null) {
                for (SolrDocument doc : engineResponse.getResults()) {
                    response.addResult(processResult(engineResponse, doc));
                }
            }
        }

    }

    /**
     * The id read from the configured id field serves as the key into the highlighting map. If the
     * document lacks that field, or its value is null, no id is set on the result and the
     * highlighting lookups below will not match.
     */
    @SuppressWarnings("unchecked")
    protected Result processResult(QueryResponse engineResponse, SolrDocument doc) {
        Result result = new Result();
        String idField = platform.getParameterStringValue("resultIDField");
        String id = "";
        if(doc.getFieldNames().contains(idField) && doc.getFieldValue(idField) != null) {
            id = doc.getFieldValue(idField).toString();
            result.setId(id);
        }
        result.setPlatform(platform);

        // The cast assumes the score is a Float or an Integer. Any other type throws
        // ClassCastException.
        if(doc.getFieldNames().contains(SCORE_FIELD)) {
            result.setScore((doc.getFieldValue(SCORE_FIELD) instanceof Float)
                    ? ((Float)doc.getFieldValue(SCORE_FIELD)).floatValue() : ((Integer)doc.getFieldValue(SCORE_FIELD)).intValue());
        }

        for(String fieldName : doc.getFieldNames()) {

             // getFirstValue yields the first element of a collection, or the value itself when
             // single-valued. A null first value falls back to String.class, so nulls take the
             // String branch.
             boolean isMultiValued = doc.getFieldValue(fieldName) instanceof Collection;
             Class clazz = doc.getFirstValue(fieldName) != null ? doc.getFirstValue(fieldName).getClass() : String.class; // class of the first value, which also detects byte[]
             Object fieldValue = doc.getFieldValue(fieldName);

             if(clazz == String.class) {
                 if(isMultiValued) {
                     // Highlighting replaces the stored values only when the response has
                     // fragments for this document id and for this field.
                     if(engineResponse.getHighlighting() != null && engineResponse.getHighlighting().containsKey(id) && engineResponse.getHighlighting().get(id).containsKey(fieldName)) {
                         List<String> highlights = engineResponse.getHighlighting().get(id).get(fieldName);
                         List<String> values = (List<String>)(Collection)doc.getFieldValues(fieldName);
                         // Two fields are built from the fragments: a snippet field and a
                         // highlighted version of the stored values.
                         result.addField(HighlightingUtils.createHighlightSnippetField(highlights, fieldName));
                         result.addField(HighlightingUtils.createHighlightedField(highlights, values, fieldName));
                     } else {
                         Collection<String> values = (Collection<String>)(Collection)doc.getFieldValues(fieldName);
                         result.addField(new Field<String>(fieldName, values.toArray(new String[values.size()])));
                     }
                 } else {
                     if(engineResponse.getHighlighting() != null && engineResponse.getHighlighting().containsKey(id) && engineResponse.getHighlighting().get(id).containsKey(fieldName)) {
                         // Fragments are joined with "...". For example, fragments "a" and "b"
                         // become "a...b", stored as a single value in place of the original field
                         // value.
                         StringBuffer buf = new StringBuffer();
                         Iterator<String> highlighting = engineResponse.getHighlighting().get(id).get(fieldName).iterator();
                         while(highlighting.hasNext()) {
                             buf.append(highlighting.next());
                             if(highlighting.hasNext()) {
                                 buf.append("...");
                             }
                         }
                         result.addField(new Field<String>(fieldName, new String[] { buf.toString() }));
                     } else {
                         result.addField(new Field<String>(fieldName, new String[] { (String)fieldValue }));
                     }
                 }
             } else if (clazz == Integer.class) {
                 if(isMultiValued) {
                     Collection<Integer> values = (Collection<Integer>)(Collection)doc.getFieldValues(fieldName);
                     result.addField(new Field<Integer>(fieldName, values.toArray(new Integer[values.size()])));
                 } else {
                     result.addField(new Field<Integer>(fieldName, new Integer[] { (Integer)fieldValue }));
                 }
             } else if (clazz == Long.class) {
                 if(isMultiValued) {
                     Collection<Long> values = (Collection<Long>)(Collection)doc.getFieldValues(fieldName);
                     result.addField(new Field<Long>(fieldName, values.toArray(new Long[values.size()])));
                 } else {
                     result.addField(new Field<Long>(fieldName, new Long[] { (Long)fieldValue }));
                 }
             } else if (clazz == Date.class) {
                 if(isMultiValued) {
                     Collection<Date> values = (Collection<Date>)(Collection)doc.getFieldValues(fieldName);
                     result.addField(new Field<Date>(fieldName, values.toArray(new Date[values.size()])));
                 } else {
                     result.addField(new Field<Date>(fieldName, new Date[] { (Date)fieldValue }));
                 }
             } else if (clazz == Float.class) {
                 if(isMultiValued) {
                     Collection<Float> values = (Collection<Float>)(Collection)doc.getFieldValues(fieldName);
                     result.addField(new Field<Float>(fieldName, values.toArray(new Float[values.size()])));
                 } else {
                     result.addField(new Field<Float>(fieldName, new Float[] { (Float)fieldValue }));
                 }
             } else if (clazz == Boolean.class) {
                 if(isMultiValued) {
                     Collection<Boolean> values = (Collection<Boolean>)(Collection)doc.getFieldValues(fieldName);
                     result.addField(new Field<Boolean>(fieldName, values.toArray(new Boolean[values.size()])));
                 } else {
                     result.addField(new Field<Boolean>(fieldName, new Boolean[] { (Boolean)fieldValue }));
                 }
             } else if (clazz == Double.class) {
                 if(isMultiValued) {
                     Collection<Double> values = (Collection<Double>)(Collection)doc.getFieldValues(fieldName);
                     result.addField(new Field<Double>(fieldName, values.toArray(new Double[values.size()])));
                 } else {
                     result.addField(new Field<Double>(fieldName, new Double[] { (Double)fieldValue }));
                 }
             } else if (clazz == byte[].class) {
                 // Handle binary data as base64
                 if(isMultiValued) {
                     // Each binary value is encoded on its own. For example, bytes 1, 2, 3 become
                     // "AQID".
                     Collection<byte[]> valuesBytes = (Collection<byte[]>)(Collection)doc.getFieldValues(fieldName);
                     List<String> values = new ArrayList();
                     for (byte[] b : valuesBytes) {
                         values.add(Base64.getEncoder().encodeToString(b));
                     }
                     result.addField(new Field<String>(fieldName, values.toArray(new String[values.size()])));
                 } else {
                     result.addField(new Field<String>(fieldName, new String[] { Base64.getEncoder().encodeToString((byte[])fieldValue) }));
                 }
             } else {
                 // Any type not matched above is stored as strings, each value by its toString().
                 if(isMultiValued) {
                     // Null elements in a multi-valued field stay null rather than becoming a
                     // string.
                     List<String> values = new ArrayList();
                     for (Object value : doc.getFieldValues(fieldName)) {
                         values.add(value != null ? value.toString() : null);
                     }
                     result.addField(new Field<String>(fieldName, values.toArray(new String[values.size()])));
                 } else {
                     // fieldValue cannot be null here, because a null first value is routed to the
                     // String branch.
                     result.addField(new Field<String>(fieldName, new String[] { fieldValue.toString() }));
                 }
             }

        }

        // Highlighted fields that are not stored in the document, and so were not seen in the loop
        // above, are added as joined fragment strings. Stored fields were already handled there,
        // so they are skipped.
        if(engineResponse.getHighlighting() != null && engineResponse.getHighlighting().containsKey(id)) {
            for(Map.Entry<String, List<String>> highlighting : engineResponse.getHighlighting().get(id).entrySet()) {
                if(!doc.getFieldNames().contains(highlighting.getKey())) {
                    StringBuffer buf = new StringBuffer();
                    Iterator<String> h = engineResponse.getHighlighting().get(id).get(highlighting.getKey()).iterator();
                    while(h.hasNext()) {
                        buf.append(h.next());
                        if(h.hasNext()) {
                            buf.append("...");
                        }
                    }
                    result.addField(new Field<String>(highlighting.getKey(), new String[] { buf.toString() }));
                }
            }
        }

        return result;
    }

    /**
     * Date, query, range, interval and JSON facets are mapped only when the query enables facets.
     * Stats and pivot facets are mapped in every case. The "ignoreAppliedFilters" parameter is
     * passed only to the legacy adapter.
     */
    @Override
    public void setFacets(Response response, QueryResponse engineResponse) {
        boolean ignoreAppliedFilters = platform.getParameterBooleanValue("ignoreAppliedFilters");
        SolrLegacyFacetAdapter facetAdapter = new SolrLegacyFacetAdapter(ignoreAppliedFilters);
        SolrJsonFacetAdapter jsonFacetAdapter = new SolrJsonFacetAdapter();

        if(response.getQuery().isFacetsEnabled()) {
            facetAdapter.setDateFacets(response, engineResponse);
            facetAdapter.setFacetQueries(response, engineResponse);
            facetAdapter.setRangeFacets(response, engineResponse);
            facetAdapter.setIntervalFacets(response, engineResponse);
            jsonFacetAdapter.map(response, engineResponse);
        }

        facetAdapter.setStats(response, engineResponse);
        facetAdapter.setPivotFacets(response, engineResponse);
    }

    /**
     * A collated spellcheck result becomes a non-auto-corrected "spelling" suggestion. Its query
     * comes from queryFactory.clone, with its value set to the collation so the client can rerun
     * it.
     */
    @Override
    public void setSuggestions(Query query, Response response, QueryResponse engineResponse) throws Exception {
        if(engineResponse.getSpellCheckResponse() != null && engineResponse.getSpellCheckResponse().getCollatedResult() != null) {
            QuerySuggestion qs = new QuerySuggestion();
            qs.setType("spelling");
            qs.setLabel(engineResponse.getSpellCheckResponse().getCollatedResult());
            qs.setAutoCorrected(false);
            qs.setQuery(queryFactory.clone(query));
            qs.getQuery().setValue(engineResponse.getSpellCheckResponse().getCollatedResult());
            response.addMessage(qs);
        }
    }

    /**
     * Nothing extra is mapped from a Solr response.
     */
    @Override
    public void custom(Response response, QueryResponse engineResponse) throws Exception {
    }

    /**
     * Grouping requires the parameter to be present and non-empty. An empty "groupField" falls
     * back to flat results.
     */
    private boolean isGrouping() {
        return (this.platform.hasParameter("groupField")
                && this.platform.getParameterStringValue("groupField").length() > 0);
    }

    /**
     * True only when at least one group command came back. The callers check this before calling
     * getGroupResponse.
     */
    private boolean hasGroupResponse(QueryResponse engineResponse) {
        return engineResponse != null
                && engineResponse.getGroupResponse() != null
                && engineResponse.getGroupResponse().getValues().size() > 0;
    }

    /**
     * Only the first group command is read. Calling this without hasGroupResponse risks a null or
     * index failure.
     */
    private GroupCommand getGroupResponse(QueryResponse engineResponse) {
        return engineResponse.getGroupResponse().getValues().get(0);
    }

}
