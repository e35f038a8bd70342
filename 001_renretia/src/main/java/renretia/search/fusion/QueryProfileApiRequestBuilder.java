/*
 * Builds the path suffix for Fusion's query API as a slash followed by the trimmed query-profile
 * value, so " main " becomes "/main". A missing or blank profile throws IllegalArgumentException.
 * FusionPlatform selects this builder only when useQueryProfile has already found a non-blank
 * value.
 */
package renretia.search.fusion;

import com.google.inject.Inject;

import renretia.fig.Fig;
import renretia.fusion.api.FusionWebserviceRequestBuilder;
import renretia.model.Parameters;

public class QueryProfileApiRequestBuilder extends FusionWebserviceRequestBuilder {

    public static final String PROFILE_FIELD = "query-profile";

    @Inject
    public QueryProfileApiRequestBuilder(Fig fig) {
        super(fig);
    }

    @Override
    protected String getApi() {
        return "query";
    }

    @Override
    protected String getExtension(Parameters params) {
        if(params.hasParameter(PROFILE_FIELD) && !params.getParameterStringValue(PROFILE_FIELD).trim().isEmpty()) {
            return "/" + params.getParameterStringValue(PROFILE_FIELD).trim();
        } else {
            throw new IllegalArgumentException("The Fusion Query configuration is missing a '" + PROFILE_FIELD
                    + "' parameter - unable to construct a valid URL to the " + "Query API");
        }
    }
}
