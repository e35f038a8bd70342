/*
 * Guice module that binds the request, query and click event REST resources at HIGHEST priority
 * (order 0) and logs once they are bound.
 */
package renretia.activity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.RenreTiaModule;
import renretia.activity.service.rest.ClickEventResource;
import renretia.activity.service.rest.QueryEventResource;
import renretia.activity.service.rest.RequestEventResource;

public class ActivityModule extends AbstractRenreTiaModule {

    private static Logger logger = LoggerFactory.getLogger(ActivityModule.class);

    /**
     * Config key that ActivityTrackerModule reads under activity, tracking, tracker to switch
     * event subscribers off.
     */
    public static final String ENABLED = "enabled";

    public ActivityModule() {
        super(RenreTiaModule.Priority.HIGHEST);
    }

    @Override
    protected void configure() {
        bind(RequestEventResource.class);
        bind(QueryEventResource.class);
        bind(ClickEventResource.class);
        logger.info("Activity tracking framework module loaded.");
    }

}
