/*
 * Builds the URL extension for a query-profile signals request. It takes the query-profile
 * extension from the superclass, adds "/signals", then adds the optional query parameters that
 * SignalsApiOptionalQueryParametersBuilder derives from the same parameters.
 */
package renretia.message.service.fusion.util;

import com.google.inject.Inject;

import renretia.fig.Fig;
import renretia.model.Parameters;
import renretia.search.fusion.QueryProfileApiRequestBuilder;

public class QueryProfileSignalsApiRequestBuilder extends QueryProfileApiRequestBuilder {

    public static final String SIGNALS_ENDPOINT = "signals";

    @Inject
    public QueryProfileSignalsApiRequestBuilder(Fig fig) {
        super(fig);
    }

    @Override
    protected String getExtension(Parameters params) throws IllegalArgumentException {
        StringBuilder sb = new StringBuilder();
        // The parent part comes first, so the signals segment always follows the query-profile
        // path.
        sb.append(super.getExtension(params));
        sb.append("/").append(SIGNALS_ENDPOINT);
        sb.append(SignalsApiOptionalQueryParametersBuilder.build(params));
        return sb.toString();
    }
}
