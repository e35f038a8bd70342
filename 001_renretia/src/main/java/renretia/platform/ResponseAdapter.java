package renretia.platform;

import renretia.model.Query;
import renretia.model.Response;

/**
 * Fills a platform-neutral {@link Response} from the response of a search engine.
 *
 * @param <T> the engine's response type
 */
public interface ResponseAdapter<T> {

    /**
     * @param platform       the platform that answered
     * @param query          the query that was sent
     * @param response       the response to fill
     * @param engineResponse the engine's response
     */
    void map(Platform platform, Query query, Response response, T engineResponse) throws Exception;

}
