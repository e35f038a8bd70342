/*
 * A JSP platform tag that swaps whatever platform it is given for a CachedPlatform built from the
 * injected cache provider and query factory. As a result, searches made through the tag go through
 * the cache. execute hands off to the parent's execute with the flag set to true.
 */
package renretia.cache.ui.jsp.tag;

import com.google.inject.Inject;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.cache.platform.CachedPlatform;
import renretia.cache.platform.PlatformCacheProvider;
import renretia.platform.Platform;
import renretia.search.QueryFactory;
import renretia.ui.jsp.tag.platform.GenericPlatformTag;

public class CachedPlatformTag extends GenericPlatformTag {

    private static final Logger logger = LoggerFactory.getLogger(CachedPlatformTag.class);

    @Inject
    private PlatformCacheProvider cacheProvider;

    @Inject
    private QueryFactory queryFactory;

    @Override
    public void execute() throws JspException, IOException {
        super.execute(true);
    }

    @Override
    public void setPlatform(Platform platform) {
        //Wrap the platform object with a CachedPlatform
        if (logger.isDebugEnabled()) {
            logger.debug("Wrapping platform [" + platform.getName() + "] with CachedPlatform");
        }
        // Each call wraps the platform it receives, so passing in a CachedPlatform wraps it a
        // second time.
        super.setPlatform(new CachedPlatform(cacheProvider, platform, queryFactory));
    }
}
