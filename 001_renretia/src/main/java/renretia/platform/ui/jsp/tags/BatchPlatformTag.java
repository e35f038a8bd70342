/*
 * JSP tag that wraps any platform given to it in a BatchPlatform before handing it to the generic
 * platform tag. It shares the injected event bus with that wrapper and runs the generic execute
 * with true.
 */
package renretia.platform.ui.jsp.tags;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.platform.BatchPlatform;
import renretia.platform.Platform;
import renretia.ui.jsp.tag.platform.GenericPlatformTag;

public class BatchPlatformTag extends GenericPlatformTag {

    private static final Logger logger = LoggerFactory.getLogger(BatchPlatformTag.class);

    @Inject protected EventBus eventBus;

    @Override
    public void execute() throws JspException, IOException {
        super.execute(true);
    }

    @Override
    public void setPlatform(Platform platform) {
        // eventBus must already be injected when this runs, or the wrapper receives null.
        BatchPlatform blp = new BatchPlatform(platform, eventBus);

        if (logger.isDebugEnabled()) logger.debug("Wrapping platform [" + platform.getName() + "] with BatchPlatform");

        super.setPlatform(blp);

    }
}
