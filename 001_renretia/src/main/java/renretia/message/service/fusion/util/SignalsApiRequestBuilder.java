/*
 * Builds Signals API request paths for the Fusion web-service builder. The API segment is always
 * "signals", and the extension is "/" plus the configured collection, followed by optional query
 * parameters from SignalsApiOptionalQueryParametersBuilder.
 */
package renretia.message.service.fusion.util;

import com.google.inject.Inject;

import renretia.fig.Fig;
import renretia.fusion.api.FusionWebserviceRequestBuilder;
import renretia.model.Parameters;

public class SignalsApiRequestBuilder extends FusionWebserviceRequestBuilder {

    public static final String SIGNALS_ENDPOINT = "signals";

    @Inject
    public SignalsApiRequestBuilder(Fig fig) {
        super(fig);
    }

    @Override
    protected String getApi() {
        return SIGNALS_ENDPOINT;
    }

    @Override
    protected String getExtension(Parameters params) {
        StringBuilder sb = new StringBuilder();
        // A collection that is absent, empty or only whitespace is rejected; the trim applies only
        // to this check, and the value appended is the string as configured.
        if (params.hasParameter("collection") && !params.getParameterStringValue("collection").trim().isEmpty()) {
            sb.append("/").append(params.getParameterStringValue("collection"));
            sb.append(SignalsApiOptionalQueryParametersBuilder.build(params));
            return sb.toString();
        } else {
            // Throwing here means no URL is ever built without a collection segment.
            throw new IllegalArgumentException("The Fusion Signals configuration is missing a 'collection' parameter - unable to construct a valid URL to the Signals API");
        }
    }
}
