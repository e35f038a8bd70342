/*
 * Turns search response events into response signals with hit count, query time, page, platform
 * name and encoded query. A signal is submitted only when the response's platform allows tracking.
 * Events with no response or no query send nothing.
 */
package renretia.activity.subscribers;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import renretia.activity.signals.QuerySignalEncoder;
import renretia.activity.signals.ResponseSignal;
import renretia.crypto.TextEncryptor;
import renretia.event.ResponseEvent;
import renretia.message.MessageProducer;
import renretia.model.Response;
import renretia.processor.ConfiguredSequenceProvider;
import renretia.processor.ProcessorService;
import renretia.processor.Sequence;

public class ResponseSubscriber extends EventSubscriber<ResponseSignal> {

    /**
     * Name of the platform parameter whose boolean value can switch tracking off.
     */
    public static final String PARAM_TRACKED = "tracked";

    public ResponseSubscriber(TextEncryptor encryptor, MessageProducer messageProducer, ProcessorService processorService, ConfiguredSequenceProvider sequenceProvider) {
        super(encryptor, messageProducer, processorService, sequenceProvider.get(ACTIVITY_PROCESSING_CONFIG_PREFIX + "response"));
    }

    @Subscribe
    @AllowConcurrentEvents
    public void search(ResponseEvent event) {
        final Response response = event.getResponse();
        try {
            if (response != null && event.getQuery() != null) {

                // Responses are tracked unless their platform explicitly disables it
                boolean tracked = response.getPlatform() == null || !response.getPlatform().hasParameter(PARAM_TRACKED) ||
                        response.getPlatform().getParameterBooleanValue(PARAM_TRACKED);
                // For example, a response with no platform, or with a platform lacking the
                // parameter, is tracked. A platform whose tracked parameter is false is not
                // tracked, and one whose parameter is true is.
                if(tracked) {
                    ResponseSignal signal = new ResponseSignal();
                    super.addContextAttributes(signal, event);
                    signal.put("hits", response.getHits().getActual());
                    signal.put("time", response.getQueryTime());
                    signal.put("page", response.getPage());
                    // The platform key is put with a null value when the response has no platform.
                    signal.put("platform", response.getPlatform() != null ? response.getPlatform().getName() : null);
                    signal.putAll(QuerySignalEncoder.encode(event.getQuery()));
                    super.submit(signal);
                }
            }
        } catch(Exception ex) {
            // Any exception, including one thrown while reading the response fields above, is
            // printed and the signal is not sent.
            ex.printStackTrace();
        }

    }
}
