package renretia.processor;

import renretia.model.Response;

/**
 * A processor of the response, run after the search.
 */
public abstract class ResponseProcessor extends AbstractProcessor<Response> {
}
