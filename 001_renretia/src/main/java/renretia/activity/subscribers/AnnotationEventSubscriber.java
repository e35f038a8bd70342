/*
 * Turns annotation-creation events from the event bus into annotation signals and submits them
 * through the shared subscriber pipeline. The handler copies the common annotation fields and adds
 * fields specific to the event's class. It then adds encoded query fields and the event's context
 * attributes, and passes the signal to submit, which runs the configured processor sequence and
 * sends the result.
 */
package renretia.activity.subscribers;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.activity.signals.AnnotationSignal;
import renretia.activity.signals.QuerySignalEncoder;
import renretia.crypto.TextEncryptor;
import renretia.message.MessageProducer;
import renretia.processor.ConfiguredSequenceProvider;
import renretia.processor.ProcessorService;
import renretia.processor.Sequence;
import renretia.social.event.AnnotationCreated;
import renretia.social.event.BookmarkCreated;
import renretia.social.event.CommentCreated;
import renretia.social.event.LinkCreated;
import renretia.social.model.Annotation;
import renretia.social.model.Bookmark;
import renretia.social.model.Comment;

public class AnnotationEventSubscriber extends EventSubscriber<AnnotationSignal> {

    private static final Logger logger = LoggerFactory.getLogger(AnnotationEventSubscriber.class);

    public AnnotationEventSubscriber(TextEncryptor encryptor, MessageProducer messageProducer, ProcessorService processorService, ConfiguredSequenceProvider sequenceProvider) {
        // Looks up the sequence under the key "activity.signal.processing.annotation". The base
        // constructor adds the standard processors to it, or builds a default sequence if the
        // lookup returns null.
        super(encryptor, messageProducer, processorService, sequenceProvider.get(ACTIVITY_PROCESSING_CONFIG_PREFIX + "annotation"));
    }

    /**
     * Guava's EventBus calls this for every posted AnnotationCreated, including subtypes such as
     * BookmarkCreated. AllowConcurrentEvents lets the bus run it on several threads at once, and
     * the handler keeps all its state in locals.
     */
    @Subscribe
    @AllowConcurrentEvents
    public void annotation(AnnotationCreated event) {
        logger.trace("Received AnnotationCreated {}", event);
        Annotation annotation = event.getAnnotation();
        if (annotation == null) {
            logger.error("Annotation is null");
        } else {
            try {
                AnnotationSignal signal = new AnnotationSignal();
                signal.put("target", annotation.getTarget());

                if (StringUtils.isNotBlank(annotation.getCollection())) {
                    signal.put("collection", annotation.getCollection());
                }

                if (annotation.getTopic() != null) {
                    signal.put("topic", annotation.getTopic().getTitle());
                    signal.put("topic_id", annotation.getTopic().getId());
                }

                if(annotation.getCreator() != null) {
                    signal.put("creator", annotation.getCreator().getUserId());
                }

                signal.put("created", annotation.getCreated());

                // The branch is chosen by the event's class, and each cast assumes the annotation
                // matches it, for example a Bookmark inside a BookmarkCreated. A mismatch throws
                // ClassCastException, which is caught below, and the signal is dropped.
                if (event instanceof BookmarkCreated) {
                    Bookmark bookmark = (Bookmark) annotation;
                    if (StringUtils.isNotBlank(bookmark.getDescription())) {
                        signal.put("description", bookmark.getDescription());
                    }

                    signal.put("title", bookmark.getTitle());
                    signal.put("url", bookmark.getUrl());
                    signal.put("annotation_type", "bookmark");
                } else if (event instanceof CommentCreated) {
                    Comment comment = (Comment) annotation;
                    signal.put("comment", comment.getText());
                    signal.put("annotation_type", "comment");
                } else if (event instanceof LinkCreated) {
                    signal.put("annotation_type", "link");
                }

                if (event.getQuery() != null) {
                    signal.putAll(QuerySignalEncoder.encode(event.getQuery()));
                }

                // Context attributes are put after the fields above, so a context key with the
                // same name is written last.
                super.addContextAttributes(signal, event);
                super.submit(signal);

            } catch(Exception ex) {
                // Any failure while building or submitting is printed and swallowed, so it never
                // reaches the event bus.
                ex.printStackTrace();
            }
        }
    }
}
