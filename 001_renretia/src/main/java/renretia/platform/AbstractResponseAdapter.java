/*
 * Fills a Response as a template method: map stores the platform, then calls the abstract getters
 * and setters in a fixed order against the same engine response. Only setSuggestions and custom
 * declare checked exceptions, and map passes them on to its caller.
 */
package renretia.platform;

import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Value;

/**
 * Fills a response in fixed steps: the query and platform, hits, query time, page, results,
 * facets, suggestions and finally anything engine specific. The query is set first, so the later
 * steps can read it from the response.
 */
public abstract class AbstractResponseAdapter<T> implements ResponseAdapter<T> {

    /**
     * The platform of the mapping in progress.
     */
    protected Platform platform;

    @Override
    public void map(Platform platform, Query query, Response response, T engineResponse) throws Exception {

        // Set before any step so subclasses can read the platform field; it stays set after map
        // returns.
        this.platform = platform;

        response.setPlatform(platform);
        response.setQuery(query);

        response.setHits(new Value<Long>(getHits(engineResponse)));
        response.setQueryTime(getQueryTime(engineResponse));
        response.setPage(getPage(query, engineResponse));

        setResults(response, engineResponse);
        setFacets(response, engineResponse);
        setSuggestions(query, response, engineResponse);
        // Runs last, so it can overwrite anything the earlier steps put in the response.
        custom(response, engineResponse);
    }

    public abstract long getHits(T engineResponse);

    public abstract long getQueryTime(T engineResponse);

    public abstract long getPage(Query query, T engineResponse);

    public abstract void setResults(Response response, T engineResponse);

    public abstract void setFacets(Response response, T engineResponse);

    public abstract void setSuggestions(Query query, Response response, T engineResponse) throws Exception;

    public abstract void custom(Response response, T engineResponse) throws Exception;

}
