/*
 * Turns request events into request signals holding the path, page title and event context, plus
 * the encoded query for query events. It then submits them through the request processor sequence.
 */
package renretia.activity.subscribers;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.activity.signals.QuerySignalEncoder;
import renretia.activity.signals.RequestSignal;
import renretia.crypto.TextEncryptor;
import renretia.event.QueryEvent;
import renretia.event.RequestEvent;
import renretia.message.MessageProducer;
import renretia.model.Query;
import renretia.processor.ConfiguredSequenceProvider;
import renretia.processor.ProcessorService;
import renretia.processor.Sequence;

public class RequestEventSubscriber extends EventSubscriber<RequestSignal> {

    private static final Logger logger = LoggerFactory.getLogger(RequestEventSubscriber.class);

    public RequestEventSubscriber(TextEncryptor encryptor, MessageProducer messageProducer, ProcessorService processorService, ConfiguredSequenceProvider sequenceProvider) {
        super(encryptor, messageProducer, processorService, sequenceProvider.get(ACTIVITY_PROCESSING_CONFIG_PREFIX + "request"));
    }

    @Subscribe
    @AllowConcurrentEvents
    public void request(RequestEvent event) {
        logger.trace("Received RequestEvent {}", event);
        Query query = null;
        // Only the QueryEvent subtype carries a query. A plain RequestEvent leaves query null and
        // skips the query fields.
        if(event instanceof QueryEvent) {
            query = ((QueryEvent) event).getQuery();
        }

        try {
            RequestSignal signal = new RequestSignal();
            signal.put("path", event.getPath());
            signal.put("page_title", event.getPageTitle());

            // Context attributes are put after path and page_title, so a context key with either
            // name is written last.
            super.addContextAttributes(signal, event);

            if(query != null) {
                signal.putAll(QuerySignalEncoder.encode(query));
            }

            super.submit(signal);
        } catch(Exception ex) {
            // Any error is printed and swallowed, so the signal is dropped and the failure never
            // reaches the event bus.
            ex.printStackTrace();
        }
    }
}
