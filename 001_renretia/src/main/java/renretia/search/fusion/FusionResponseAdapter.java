/*
 * Extends Solr response mapping by reading a "fusion" NamedList from the raw response, mapping it
 * to a data object, and adding messages typed by each key. List and array values are split into
 * one message per element. Fusion tracking information is then appended to every response, whether
 * or not fusion data was present.
 */
package renretia.search.fusion;

import java.util.List;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.DataObject;
import renretia.model.Response;
import renretia.model.messages.Message;
import renretia.search.fusion.util.FusionUtils;
import renretia.search.fusion.util.SolrDataMapper;
import renretia.search.solr.SolrResponseAdapter;

/**
 * Decorates the {@link SolrResponseAdapter} to allow for parsing the Fusion specific data off a response.
 */
public class FusionResponseAdapter extends SolrResponseAdapter {

    private static final Logger logger = LoggerFactory.getLogger(FusionResponseAdapter.class);

    @Override
    public void custom(final Response response, final QueryResponse engineResponse) throws Exception {
        super.custom(response, engineResponse);
        Object fusionData = engineResponse.getResponse().get("fusion");
        // A missing "fusion" entry, or one that is not a NamedList, adds no messages.
        if(fusionData != null && fusionData instanceof NamedList) {
            DataObject dataObject = new SolrDataMapper().map((NamedList)fusionData);
            dataObject.forEach((k, v) -> {
                // For example, a key whose value is a two-element list yields two messages, each
                // typed with that key.
                if(v instanceof List) {
                    ((List)v).forEach(el -> response.addMessage(createMessage(k, el)));
                } else if(v instanceof Object[]) {
                    for(Object o : (Object[])v) {
                        response.addMessage(createMessage(k, o));
                    }
                } else {
                    response.addMessage(createMessage(k, v));
                }
            });
        }
        // Runs for every response, after the base Solr mapping done in super.custom.
        FusionUtils.appendTrackingInformationToResponse(response, engineResponse);
    }

    private Message createMessage(String type, Object value) {
        Message msg = new Message<>();
        msg.setType(type);
        msg.setValue(value);

        logger.debug("Adding message to Fusion response {} = {}", type, value);

        return msg;

    }
}
