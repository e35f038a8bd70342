/*
 * Searches a platform and stores the response in a context variable. init completes the setup: it
 * takes the query from the request parameters if none was given, the user from the settings if the
 * query has none, and the platform by name if none was set. execute runs the body, then searches,
 * or, inside a parallel RenreTiaTag, queues itself for that tag to run.
 */
package renretia.ui.jsp.tag.platform;

import com.google.inject.Inject;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.conf.ConfiguredPlatformProvider;
import renretia.model.Query;
import renretia.model.Response;
import renretia.platform.Platform;
import renretia.ui.jsp.tag.RenreTiaTag;
import renretia.ui.jsp.tag.TagSupport;
import renretia.ui.jsp.util.JSPQueryFactory;

/**
 * Searches a platform and exposes the response as a variable (var, "response" by default) at
 * the tag's scope. The platform is the configured platform named platformName; the query is the
 * given one, or else the one the request parameters describe, with the user of the context. The
 * body, if any, runs before the search. Inside a parallel RenreTiaTag the search is queued and
 * run by that tag once its body is done.
 */
public class ResponseTag extends TagSupport {

    private static final Logger logger = LoggerFactory.getLogger(ResponseTag.class);

    @Inject
    private ConfiguredPlatformProvider platformProvider;

    @Inject
    private JSPQueryFactory queryFactory;

    private Platform platform;

    private String platformName;

    private Query query;

    private String var = "response";

    public ResponseTag() {
        this(ResponseTag.class);
    }

    protected ResponseTag(Class context) {
        super(context);
    }

    @Override
    public void init() {
        // The request parameters are used only when the page gave no query object.
        if (query == null) {
            query = queryFactory.fromParameters(getRequest().getParameterMap());
        }

        // The query's own user wins; the settings' user is copied in only when the query has none,
        // and this changes the given query object itself.
        if (query.getUser() == null && getSettings().getUser() != null) {
            query.setUser(getSettings().getUser());
        }

        // A platform set directly wins over platformName. The lookup goes through setPlatform, so
        // an override of it also sees configured platforms.
        if (platform == null && platformName != null) {
            setPlatform(platformProvider.get(platformName));
        }
    }

    @Override
    public void execute() throws JspException, IOException {
        if (getJspBody() != null) {
            // invoke(null) writes the body to the page's current output. The body runs before the
            // search, so the variable is set only after the body has run.
            getJspBody().invoke(null);
        }

        execute(false);
    }

    /**
     * @param immediately true to search now; false to leave the search to an enclosing parallel
     *                    RenreTiaTag if there is one
     */
    public void execute(boolean immediately) throws JspException, IOException {
        // true skips the ancestor lookup, so a tag run later by the parallel RenreTiaTag is not
        // queued again.
        if (!immediately) {
            RenreTiaTag renreTiaTag = (RenreTiaTag) findAncestorWithClass(this, RenreTiaTag.class);
            if (renreTiaTag != null && renreTiaTag.isParallel()) {
                renreTiaTag.addResponseTag(this);
                return;
            }
        }

        // This is checked after queueing, so a missing platform fails only when the search
        // actually runs.
        if (platform == null) {
            throw new JspException("No platform to search: platform " + platformName + " is not configured");
        }

        logger.trace("Searching platform [{}] for {}", platform.getName(), var);
        Response response = platform.search(query);

        setContextAttribute(var, response, scope);
    }

    /**
     * @param platform the platform to search
     */
    protected void setPlatform(Platform platform) {
        this.platform = platform;
    }

    /**
     * @param platformName the name of a configured platform, e.g. "solr" for conf/platforms/solr.conf
     */
    public void setPlatformName(String platformName) {
        this.platformName = platformName;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public void setVar(String var) {
        this.var = var;
    }
}
