/*
 * A Guice module that binds the platform, the query, response and content adapters and the URL
 * builder to their Solr implementations. Each of these bindings is qualified with the Solr
 * annotation, so they sit alongside other platforms' bindings. It also binds the hierarchical
 * facet service and logs when it loads.
 */
package renretia.search.solr;

import com.google.inject.TypeLiteral;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.http.ResourceUrlBuilder;
import renretia.platform.ContentAdapter;
import renretia.platform.Platform;
import renretia.platform.QueryAdapter;
import renretia.platform.ResponseAdapter;
import renretia.search.solr.builder.SolrUrlBuilder;
import renretia.search.solr.service.facet.SolrHierarchicalFacetService;

public class SolrModule extends AbstractRenreTiaModule {

  private static Logger logger = LoggerFactory.getLogger(SolrModule.class);

  /**
   * @inheritDoc
   */
  @Override
  protected void configure() {
    /*
     * Bind classes
     */
    bind(Platform.class).annotatedWith(Solr.class).to(HttpSolrPlatform.class);
    // A TypeLiteral is needed because the generic adapter types are erased at runtime and a plain
    // class could not tell them apart.
    bind(new TypeLiteral<QueryAdapter<SolrQuery>>() {}).annotatedWith(Solr.class).to(SolrQueryAdapter.class);
    bind(new TypeLiteral<ResponseAdapter<QueryResponse>>() {}).annotatedWith(Solr.class).to(SolrResponseAdapter.class);
    bind(new TypeLiteral<ContentAdapter<SolrInputDocument>>() {}).annotatedWith(Solr.class).to(SolrContentAdapter.class);
    bind(SolrHierarchicalFacetService.class);
    // This gives HttpSolrPlatform's Solr-annotated urlBuilder field the Solr URL builder that
    // produces its request URL.
    bind(ResourceUrlBuilder.class).annotatedWith(Solr.class).to(SolrUrlBuilder.class);

    logger.info("Solr Platform Module loaded!");
  }
}
