/*
 * Base class for the activity subscribers: it holds their collaborators and processor sequence,
 * copies event context into a signal, and runs the sequence before sending the signal to the
 * message producer. Each subclass here builds a signal in its bus handler, calls
 * addContextAttributes, and then calls submit.
 */
package renretia.activity.subscribers;

import org.apache.commons.lang3.StringUtils;

import renretia.activity.processor.AddRuntimeInformationProcessor;
import renretia.activity.signals.Signal;
import renretia.crypto.TextEncryptor;
import renretia.event.Event;
import renretia.message.MessageProducer;
import renretia.model.auth.User;
import renretia.processor.ProcessorService;
import renretia.processor.Sequence;

public abstract class EventSubscriber<T extends Signal> {

    protected TextEncryptor encryptor;
    protected MessageProducer messageProducer;
    protected ProcessorService processorService;
    protected Sequence<Signal> sequence;

    protected static final String ACTIVITY_PROCESSING_CONFIG_PREFIX = "activity.signal.processing.";

    public EventSubscriber(TextEncryptor encryptor, MessageProducer messageProducer, ProcessorService processorService, Sequence<Signal> sequence) {
        this.encryptor = encryptor;
        this.messageProducer = messageProducer;
        this.processorService = processorService;
        // After construction the sequence is non-null and contains the runtime-information
        // processor added here.
        this.sequence = addStandardProcessors(sequence);
    }

    /**
     * A null signal is ignored. Otherwise the output of the sequence, not the original signal, is
     * what is sent.
     */
    protected void submit(T signal) {
        if(signal != null) {
            Signal processed = signal;
            if(sequence != null) {
                processed = processorService.run(sequence, processed);
            }
            messageProducer.send(processed);
        }
    }

    protected void addContextAttributes(T signal, Event event) {
        try {
            // Each event key is copied as a string except "user". That key adds a normalised
            // user_id, plus the domain if it is not blank, but only when its value is a User. A
            // RuntimeException stops the loop, and keys already copied stay in the signal.
            for(String key : event.keySet()) {
                if(key.equals("user")) {
                    if(event.get("user") instanceof User) {
                        User user = (User) event.get("user");
                        if(user != null) {
                            signal.put("user_id", normalise(user.getId()));
                            if (StringUtils.isNotBlank(user.getDomain())) {
                                signal.put("domain", user.getDomain());
                            }
                        }
                    }
                } else {
                    signal.put(key, event.getAsString(key));
                }
            }
        } catch(RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds the processor to the passed sequence object itself.
     */
    private Sequence<Signal> addStandardProcessors(Sequence<Signal> sequence) {
        if(sequence == null) {
            sequence = new Sequence<Signal>("default");
        }
        sequence.add(new AddRuntimeInformationProcessor());
        return sequence;
    }

    /**
     * For example, " Alice@X " becomes "alice@x", and null becomes an empty string.
     */
    protected String normalise(String s) {
        return s != null ? s.toLowerCase().trim() : "";
    }

}
