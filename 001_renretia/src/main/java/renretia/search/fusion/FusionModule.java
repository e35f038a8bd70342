/*
 * Guice module, loaded at the lowest priority, that binds the Platform type and the query,
 * response and content adapter types, all under the Fusion annotation. These bindings let
 * FusionPlatform's annotated constructor arguments resolve. Both request builders are bound
 * directly so they can be injected into FusionPlatform's fields.
 */
package renretia.search.fusion;

import com.google.inject.TypeLiteral;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.RenreTiaModule;
import renretia.platform.ContentAdapter;
import renretia.platform.Platform;
import renretia.platform.QueryAdapter;
import renretia.platform.ResponseAdapter;
import renretia.search.solr.SolrContentAdapter;

public class FusionModule extends AbstractRenreTiaModule {

    private static final Logger logger = LoggerFactory.getLogger(FusionModule.class);

    public FusionModule() {
        super(RenreTiaModule.Priority.LOWEST);
    }

    @Override
    protected void configure() {
        bind(Platform.class).annotatedWith(Fusion.class).to(FusionPlatform.class);
        bind(new TypeLiteral<QueryAdapter<SolrQuery>>(){}).annotatedWith(Fusion.class).to(FusionQueryAdapter.class);
        bind(new TypeLiteral<ResponseAdapter<QueryResponse>>() {}).annotatedWith(Fusion.class).to(FusionResponseAdapter.class);
        // Content is converted by the plain Solr content adapter, so documents are indexed exactly
        // as for Solr.
        bind(new TypeLiteral<ContentAdapter<SolrInputDocument>>() {}).annotatedWith(Fusion.class).to(SolrContentAdapter.class);
        bind(QueryPipelineApiRequestBuilder.class);
        bind(QueryProfileApiRequestBuilder.class);
        logger.info("Fusion Platform Module loaded!");
    }

}
