package renretia.platform;

import renretia.model.Query;

/**
 * Maps a platform-neutral {@link Query} onto the query object of a search engine.
 *
 * @param <T> the engine's query type
 */
public interface QueryAdapter<T> {

    /**
     * @param platform the platform the query is sent to; its parameters shape the mapping
     * @param query    the query to map
     * @return the engine query
     */
    T map(Platform platform, Query query);

}
