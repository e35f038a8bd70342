/*
 * Hooks activity tracking into every web request and onto the event bus. configure binds a
 * cookie-based session service and puts three filters on the all-requests pattern read from the
 * application config. Once the injector exists, afterInjectorInitialised reads the
 * activity/tracking/tracker config and, unless tracking is switched off there, builds one
 * subscriber per configured event name, all sharing one encryptor, message producer, processor
 * service and sequence provider. getEventsToRegister turns the comma-separated events setting into
 * that name list, falling back to all five default names.
 */
package renretia.activity;

import com.google.inject.Injector;
import com.google.inject.servlet.ServletModule;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.RenreTiaModule;
import renretia.activity.filter.SessionFilter;
import renretia.activity.filter.TransitionFilter;
import renretia.activity.filter.UserAgentFilter;
import renretia.activity.session.CookieBasedSessionService;
import renretia.activity.session.SessionService;
import renretia.activity.subscribers.AnnotationEventSubscriber;
import renretia.activity.subscribers.ClickEventSubscriber;
import renretia.activity.subscribers.LoginSubscriber;
import renretia.activity.subscribers.RequestEventSubscriber;
import renretia.activity.subscribers.ResponseSubscriber;
import renretia.crypto.TextEncryptor;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.http.RequestPathPatterns;
import renretia.message.MessageProducer;
import renretia.processor.ConfiguredSequenceProvider;
import renretia.processor.ProcessorService;
import renretia.util.FigUtils;

/**
 * Sets up session, user agent and transition filters
 *
 * This module also registers the configured activity event subscribers on the event bus
 *
 */
public class ActivityTrackerModule extends AbstractRenreTiaModule {

    private static Logger logger = LoggerFactory.getLogger(ActivityTrackerModule.class);

    private final  String EVENT_LOGIN       = "login";
    private final  String EVENT_REQUEST     = "request";
    private final  String EVENT_RESPONSE    = "response";
    private final  String EVENT_CLICK       = "click";
    private final  String EVENT_ANNOTATION  = "annotation";
    /**
     * Used when the config has no events entry or an empty one, so all five subscribers are
     * registered.
     */
    private final  String[] DEFAULT_EVENTS  = { EVENT_LOGIN, EVENT_REQUEST, EVENT_RESPONSE, EVENT_CLICK, EVENT_ANNOTATION };
    private final  String EVENTS  = "events";


    public ActivityTrackerModule() {
        super(RenreTiaModule.Priority.HIGHEST);
    }

    @Override
    protected void configure() {

        // Eager singleton: the cookie session service is created when the injector is built, not
        // on first use.
        bind(SessionService.class).to(CookieBasedSessionService.class).asEagerSingleton();

        RequestPathPatterns requestPathPatterns = new RequestPathPatterns(Fig.getInstance(FigUtils.getApplicationLoader()));

        install(new ServletModule() {
            @Override
            protected void configureServlets() {
                // Guice servlet filters run in the order they are declared, so on each request the
                // session filter runs before the user agent and transition filters.
                filter(requestPathPatterns.getAllRequestsPattern()).through(SessionFilter.class);
                filter(requestPathPatterns.getAllRequestsPattern()).through(UserAgentFilter.class);
                filter(requestPathPatterns.getAllRequestsPattern()).through(TransitionFilter.class);
            }
        });

        logger.info("Activity tracker module loaded. All outbound field URLs are intercepted by default.");
    }

    @Override
    public void afterInjectorInitialised(Injector injector) {

        Config config = Fig.getInstance(FigUtils.getApplicationLoader()).get("activity", "tracking", "tracker");

        // Tracking is only disabled by an explicit, non-empty false "enabled" setting
        if (config == null || !config.has(ActivityModule.ENABLED) || config.value(ActivityModule.ENABLED).as_string().isEmpty() || config.value(ActivityModule.ENABLED).as_boolean()) {

            // Looked up once here and passed to every subscriber, so all registered subscribers
            // share these instances.
            MessageProducer messageProducer = injector.getInstance(MessageProducer.class);
            TextEncryptor encryptor = injector.getInstance(TextEncryptor.class);
            ConfiguredSequenceProvider sequenceProvider = injector.getInstance(ConfiguredSequenceProvider.class);
            ProcessorService processorService = injector.getInstance(ProcessorService.class);

            List<String> events = getEventsToRegister(config);

            for (String event : events) {

                // Names match exactly and case-sensitively; an unknown name falls through with no
                // default case and is ignored, and a name listed twice registers two subscribers
                // of that kind.
                switch(event) {

                    case EVENT_LOGIN:
                        eventBus.register(new LoginSubscriber(encryptor, messageProducer, processorService, sequenceProvider));
                        break;

                    case EVENT_REQUEST:
                        eventBus.register(new RequestEventSubscriber(encryptor, messageProducer, processorService, sequenceProvider));
                        break;

                    case EVENT_RESPONSE:
                        eventBus.register(new ResponseSubscriber(encryptor, messageProducer, processorService, sequenceProvider));
                        break;

                    case EVENT_CLICK:
                        eventBus.register(new ClickEventSubscriber(encryptor, messageProducer, processorService, sequenceProvider));
                        break;

                    case EVENT_ANNOTATION:
                        eventBus.register(new AnnotationEventSubscriber(encryptor, messageProducer, processorService, sequenceProvider));
                        break;
                }
            }

        } else {
            logger.info("Tracker activity tracking disabled.");
        }
    }

    public List getEventsToRegister(Config config) {

        List<String> events = null;

        // Example: events set to "login, click" gives [login, click], while a blank entry such as
        // " " gives [""], which matches no case, so no subscriber is registered.
        if(config != null && config.has(EVENTS)) {
            String configuredEvents = config.value(EVENTS).as_string();
            if (!configuredEvents.isEmpty()) {
                events = Arrays.asList(configuredEvents.split(","));
                // Trimming in place works on the fixed-size list from Arrays.asList because
                // replaceAll only sets elements and never adds or removes any.
                events.replaceAll(String::trim);
            }
        }

        if ( events == null ) {
            events = Arrays.asList(DEFAULT_EVENTS);
        }

        return events;
    }
}
