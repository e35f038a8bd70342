/*
 * Gathers what a platform returns for one query and derives the page count from the query's
 * results per page and the hit total. Results, facets and messages are mutable collections, filled
 * through the add methods or replaced by the setters, and the getters return them live. The
 * platform reference is transient and ignored for JSON and XML, so it is lost when a response is
 * serialised.
 */
package renretia.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

import renretia.model.messages.Message;
import renretia.platform.Platform;

/**
 * The outcome of a search: the query that ran, its hits, one page of results, the facets in the
 * order they were added, and messages such as spelling suggestions.
 */
public class Response implements Serializable {

    private Query query;
    /**
     * Starts at 0 so getLastPage gives 0 before hits are set.
     */
    private Value<Long> hits = new Value<Long>(0L);
    private long page = 1;
    private long queryTime;
    private List<Result> results = new ArrayList<Result>();
    private Map<String, Facet> facets = new LinkedHashMap<String, Facet>();
    // getMessages takes types, so it is no bean getter: the field itself is written out.
    @JsonProperty("messages")
    private List<Message> messages = new ArrayList<Message>();
    /**
     * Created here and never replaced, since there is no setter.
     */
    private Facts facts = new Facts();
    /**
     * Java serialisation skips transient fields, so a deserialised response has no platform.
     */
    private transient Platform platform;

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    /**
     * @return the total number of hits, as a Long
     */
    public Value<Long> getHits() {
        return hits;
    }

    public void setHits(Value<Long> hits) {
        this.hits = hits;
    }

    public long getPage() {
        return page;
    }

    public void setPage(long page) {
        this.page = page;
    }

    /**
     * @return the hits divided by the query's results per page, rounded up; 0 without a query or
     * without results per page
     */
    public long getLastPage() {
        if (query == null || query.getResultsPerPage() <= 0) {
            return 0;
        }
        long resultsPerPage = query.getResultsPerPage();
        // Rounds up by adding resultsPerPage - 1 first: 25 hits at 10 per page give 34 / 10 = 3,
        // and 20 hits give 29 / 10 = 2.
        return (hits.getActual() + resultsPerPage - 1) / resultsPerPage;
    }

    public long getQueryTime() {
        return queryTime;
    }

    public void setQueryTime(long queryTime) {
        this.queryTime = queryTime;
    }

    public List<Result> getResults() {
        return results;
    }

    public void setResults(List<Result> results) {
        this.results = results;
    }

    public void addResult(Result result) {
        results.add(result);
    }

    /**
     * @return the facets by id, in the order they were added
     */
    public Map<String, Facet> getFacets() {
        return facets;
    }

    public void setFacets(Map<String, Facet> facets) {
        this.facets = facets;
    }

    public Facet getFacet(String id) {
        // Gives null for an unknown id.
        return facets.get(id);
    }

    /**
     * Adds the facet under its id, replacing one with the same id.
     */
    public void addFacet(Facet facet) {
        // A replaced id keeps its original position, as LinkedHashMap does on a repeated key.
        facets.put(facet.getId(), facet);
    }

    /**
     * @return the messages of the given types, or all messages when no type is given; never null
     */
    public List<Message> getMessages(String... types) {
        if (types == null || types.length == 0) {
            // With no types this is the live list, so adding to it adds to the response; with
            // types it is a new list.
            return messages;
        }
        List<String> wanted = Arrays.asList(types);
        List<Message> selected = new ArrayList<Message>();
        for (Message message : messages) {
            // A message whose type is null matches only when null is among the types given.
            if (wanted.contains(message.getType())) {
                selected.add(message);
            }
        }
        return selected;
    }

    public boolean hasMessages() {
        return !messages.isEmpty();
    }

    public void addMessage(Message message) {
        messages.add(message);
    }

    public Facts getFacts() {
        return facts;
    }

    /**
     * The platform that answered. It is not serialised, since platforms hold their engine
     * clients and event bus.
     */
    @JsonIgnore
    @XmlTransient
    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }
}
