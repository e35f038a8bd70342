/*
 * Walks the response's results in order and keeps the response and the current result in fields,
 * so a subclass can reach them from helper methods while processResult runs.
 */
package renretia.search.processors;

import renretia.model.Response;
import renretia.model.Result;
import renretia.processor.ResponseProcessor;

/**
 * Abstract response processor that hands each {@link Result} of the response, in order, to
 * {@link #processResult(int, Result)}. The response and the current result stay reachable through
 * {@link #getResponse()} and {@link #getResult()}, the response also in {@link #done()}.
 */
public abstract class AbstractResultProcessor extends ResponseProcessor {

    private Response response;
    private Result result;

    @Override
    public void process(Response response) {
        // Stored before the loop, so getResponse already works in the first processResult call.
        this.response = response;
        int index = 0;
        for (Result result : response.getResults()) {
            // Set before processResult so that getResult returns the same result; after the loop
            // it keeps the last result, or its earlier value when there are no results.
            this.result = result;
            processResult(index++, result);
        }
    }

    /**
     * @param index the position of the result in the response, from 0
     */
    public abstract void processResult(int index, Result result);

    public Response getResponse() {
        return response;
    }

    public Result getResult() {
        return result;
    }
}
