/*
 * Builds the path suffix for Fusion's query-pipelines API: the pipeline value, then
 * "/collections/", then the collection. A missing or blank collection throws
 * IllegalArgumentException, which FusionPlatform catches and turns into a null URL.
 */
package renretia.search.fusion;

import com.google.inject.Inject;

import renretia.fig.Fig;
import renretia.fusion.api.FusionWebserviceRequestBuilder;
import renretia.model.Parameters;

public class QueryPipelineApiRequestBuilder extends FusionWebserviceRequestBuilder {

    protected static final String PIPELINE_FIELD = "pipeline";

    protected static final String DEFAULT_PIPELINE = "default";

    @Inject
    public QueryPipelineApiRequestBuilder(Fig fig) {
        super(fig);
    }

    @Override
    protected String getApi() {
        return "query-pipelines";
    }

    @Override
    protected String getExtension(Parameters params) {
        // DEFAULT_PIPELINE is passed to getParam with the pipeline key. For example, pipeline "p1"
        // and collection "docs" give "/p1/collections/docs".
        StringBuffer buf = new StringBuffer("/").append(getParam(params, PIPELINE_FIELD, "", DEFAULT_PIPELINE));
        if(params.hasParameter("collection") && !params.getParameterStringValue("collection").trim().isEmpty()) {
            return buf.append("/")
                    .append("collections")
                    .append("/")
                    .append(params.getParameterStringValue("collection")).toString();
        } else {
            throw new IllegalArgumentException("The Fusion Platform configuration is missing a 'collection'"
                    + " parameter - unable to construct a valid URL to the " + "Query Pipelines API");
        }
    }
}
