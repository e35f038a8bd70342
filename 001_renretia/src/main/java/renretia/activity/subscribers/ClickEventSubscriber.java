/*
 * Converts click events into click signals carrying the lowercased URL, its host, result offset
 * and position, user identity and encoded query. It then submits them through the click processor
 * sequence. Events that are null or have no URL are ignored.
 */
package renretia.activity.subscribers;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.activity.signals.ClickSignal;
import renretia.activity.signals.QuerySignalEncoder;
import renretia.crypto.TextEncryptor;
import renretia.http.event.ClickEvent;
import renretia.message.MessageProducer;
import renretia.model.Query;
import renretia.model.auth.User;
import renretia.processor.ConfiguredSequenceProvider;
import renretia.processor.ProcessorService;
import renretia.processor.Sequence;

public class ClickEventSubscriber extends EventSubscriber<ClickSignal> {

    private static final Logger logger = LoggerFactory.getLogger(ClickEventSubscriber.class);
    /**
     * Host value used when a URL with "://" cannot be parsed, or when there is no URL.
     */
    public static final String NO_HOST = "_no_host";

    public ClickEventSubscriber(TextEncryptor encryptor, MessageProducer messageProducer, ProcessorService processorService, ConfiguredSequenceProvider sequenceProvider) {
        super(encryptor, messageProducer, processorService, sequenceProvider.get(ACTIVITY_PROCESSING_CONFIG_PREFIX + "click"));
    }

    @Subscribe
    @AllowConcurrentEvents
    public void click(ClickEvent event) {

        if(event == null || event.getUrl() == null) {
            return;
        }

        String url = event.getUrl().toLowerCase();
        ClickSignal signal = new ClickSignal();

        // Context attributes go in first, so the user fields and explicit keys below are written
        // after any context keys of the same name.
        super.addContextAttributes(signal, event);

        if(event.getUser() != null) {
            User user = event.getUser();
            signal.put("user_id",normalise(user.getId()));

            if(StringUtils.isNotBlank(user.getDomain())) {
                signal.put("domain", user.getDomain());
            }
        }

        signal.put("url", url);

        // -1 marks a missing value. Values of 0 and above are kept, so a click at offset or
        // position 0 is still recorded.
        if(event.getOffset() > -1) {
            signal.put("res_offset", event.getOffset());
        }

        if(event.getPos() > -1) {
            signal.put("res_pos", event.getPos());
        }

        signal.put("host", getHost(url));
        signal.put("platform", event.getPlatform());
        signal.put("label", event.getLabel());
        signal.put("doc_id", event.getId());

        Query query = event.getQuery();
        if(query != null) {
            logger.debug("Adding query {} to click signal", query.getValue());
            signal.putAll(QuerySignalEncoder.encode(query));
        }

        super.submit(signal);
    }

    private String getHost(String url) {
        if(url != null) {
            if(url.contains("://")) {
                try {
                    return new URL(url).getHost();
                } catch (MalformedURLException e) {
                    return NO_HOST;
                }
            } else {
                return "localhost";
            }
        }

        return NO_HOST;
    }
}
