/*
 * Turns login events into login signals made of the event's context attributes plus every entry of
 * the user's details map. It then submits them through the login processor sequence.
 */
package renretia.activity.subscribers;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import java.util.Map;
import java.util.Set;

import renretia.activity.signals.LoginSignal;
import renretia.crypto.TextEncryptor;
import renretia.message.MessageProducer;
import renretia.processor.ConfiguredSequenceProvider;
import renretia.processor.ProcessorService;
import renretia.processor.Sequence;
import renretia.security.event.LoginEvent;

public class LoginSubscriber extends EventSubscriber<LoginSignal> {
    public LoginSubscriber(TextEncryptor encryptor, MessageProducer messageProducer, ProcessorService processorService, ConfiguredSequenceProvider sequenceProvider) {
        super(encryptor, messageProducer, processorService, sequenceProvider.get(ACTIVITY_PROCESSING_CONFIG_PREFIX + "login"));
    }

    @Subscribe
    @AllowConcurrentEvents
    public void userSignIn(LoginEvent event) {
        LoginSignal signal = new LoginSignal();
        super.addContextAttributes(signal, event);

        // Requires event.getUser() and its details map to be non-null. Each detail key gets the
        // prefix "user.", so the key "role" becomes "user.role" and stays apart from the top-level
        // context keys.
        final Set<Map.Entry> entries = event.getUser().getDetails().entrySet();
        for(Map.Entry entry : entries) {
            signal.put("user." + entry.getKey(), entry.getValue());
        }

        super.submit(signal);
    }
}
