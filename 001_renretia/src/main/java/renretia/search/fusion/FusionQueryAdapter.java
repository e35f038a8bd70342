package renretia.search.fusion;

import org.apache.solr.client.solrj.SolrQuery;

import renretia.http.model.RenretiaContext;
import renretia.model.Query;
import renretia.platform.Platform;
import renretia.search.fusion.util.FusionUtils;
import renretia.search.solr.SolrQueryAdapter;

/**
 * Decorates the {@link SolrQueryAdapter} to allow for appending the local search user name and session ID to the
 * query.
 */
public class FusionQueryAdapter extends SolrQueryAdapter {

    @Override
    protected void setSecurity(final Query query, final SolrQuery mappedQuery) {
        // Base Solr security is applied first, then the user name and the session ID from the
        // current RenretiaContext.
        super.setSecurity(query, mappedQuery);
        FusionUtils.appendUsernameToQuery(getPlatform(), query, mappedQuery);
        FusionUtils.appendSessionIDToQuery(RenretiaContext.get(), mappedQuery);
    }

    @Override
    protected void setRequestHandler(final Query query, final SolrQuery mappedQuery) {
        Platform platform = getPlatform();
        // Only a FusionPlatform with a non-blank query profile sets the handler to "/". Every
        // other case keeps the Solr adapter's handler.
        if(platform instanceof FusionPlatform && ((FusionPlatform)platform).useQueryProfile()) {
            mappedQuery.setRequestHandler("/");
        } else {
            super.setRequestHandler(query, mappedQuery);
        }
    }
}
