/*
 * Guice module, at MEDIUM priority, that binds the authentication router, JSON message encoder,
 * signals message producer and both URL builders. Once the injector exists, it registers the
 * producer on the EventBus so that configuration reload events reach it.
 */
package renretia.message.service.fusion;

import com.google.common.eventbus.EventBus;
import com.google.inject.Injector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.RenreTiaModule;
import renretia.fusion.api.auth.AuthenticationRouter;
import renretia.fusion.api.auth.AuthenticationRouterImpl;
import renretia.message.MessageProducer;
import renretia.message.encoding.JsonEncoder;
import renretia.message.encoding.MessageEncoder;
import renretia.message.service.fusion.util.QueryProfileSignalsApiRequestBuilder;
import renretia.message.service.fusion.util.SignalsApiRequestBuilder;

public class FusionSignalsMessageProducerModule extends AbstractRenreTiaModule {

    private static Logger logger = LoggerFactory.getLogger(FusionSignalsMessageProducerModule.class);

    public FusionSignalsMessageProducerModule() {

        super(RenreTiaModule.Priority.MEDIUM);
    }

    @Override
    protected void configure() {

        bind(AuthenticationRouter.class).to(AuthenticationRouterImpl.class);
        bind(MessageEncoder.class).to(JsonEncoder.class);
        // FusionSignalsMessageProducer is annotated @Singleton, so the instance fetched in
        // afterInjectorInitialised is the same one injected wherever a MessageProducer is used.
        bind(MessageProducer.class).to(FusionSignalsMessageProducer.class);
        // These untargeted bindings make both builders injectable into the producer's constructor.
        bind(SignalsApiRequestBuilder.class);
        bind(QueryProfileSignalsApiRequestBuilder.class);

        logger.info("Fusion message producer module loaded");
    }

    @Override
    public void afterInjectorInitialised(Injector injector) {

        EventBus eventBus = injector.getInstance(EventBus.class);

        if (eventBus != null) {

            // Registration is what lets FigReloadedEvent reach the @Subscribe method
            // configurationChanged; without it the producer keeps its startup settings.
            eventBus.register(injector.getInstance(MessageProducer.class));
        }
    }
}
