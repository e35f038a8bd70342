package renretia.ui.jsp.tag;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.commons.lang3.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.RenreTiaApplication;
import renretia.html.helper.HtmlSimpleTagSupport;
import renretia.http.model.RenretiaContext;
import renretia.license.LicenseException;
import renretia.platform.PlatformException;
import renretia.util.DateUtils;
import renretia.util.FormatterImpl;
import renretia.util.Localisation;
import renretia.util.html.Formatter;

/**
 * Base for the tags. Each run merges this tag's settings over the request-scoped "renretia"
 * context, then runs init, shouldRender and execute, and finally restores the global context.
 */
public abstract class TagSupport extends HtmlSimpleTagSupport {

    public static enum Scope {
        DEFAULT,
        REQUEST
    }

    private static final Logger logger = LoggerFactory.getLogger(TagSupport.class);

    /**
     * The settings for this tag. These will be merged with any settings passed down from parent tags
     */
    protected RenretiaContext settings = new RenretiaContext();

    /**
     * Locale
     */
    protected Locale locale;

    /**
     * The current scope
     */
    protected Scope scope = Scope.DEFAULT;

    /**
     * The global settings domain object
     */
    protected RenretiaContext globalSettings;

    /**
     * Indicates whether a redirect should be made to the error page instead of rendering standard exceptions
     */
    private boolean redirectOnError;

    /**
     * Indicates if a {@link PlatformException} should be thrown, this can set to true, in which case it
     * is the responsibility of the UI developer to catch and render the error message
     */
    private boolean throwErrors;

    private String errorPage = "/WEB-INF/tags/widgets/error/error.jsp";

    /**
     * Constructor
     *
     * @param context the context class
     */
    public TagSupport(final Class context) {

        super(context);

        //Inject the dependencies from Guice using the injector (Note we can only use Property Injection when working with taglibs)
        RenreTiaApplication.getInstance().getInjector().injectMembers(this);
    }

    /**
     * Allows any tag specific initialization tasks to be performed before executing the process.
     */
    public void init() {
        //Do nothing
    }

    /**
     * @return a flag that indicates whether to execute the process.
     */
    public boolean shouldRender() {
        return true;
    }

    /**
     * Runs this tag directly from another tag, using the parent's JSP context. Setting the parent
     * makes getParent() non-null, so errors here are rethrown to the caller rather than handled
     * locally.
     */
    public void invokeFrom(final TagSupport parentTag) throws JspException, IOException {

        setJspContext(parentTag.getJspContext());
        setParent(parentTag);

        //Do the tag render
        doTag();
    }

    /**
     * Final so the settings merge, error handling and restore always wrap execute. The locale is
     * applied to this tag's own settings before the merge, so a tag-level locale wins over the
     * global one.
     */
    @Override
    public final void doTagHtml() throws JspException, IOException {

        //Set the locale if we have one
        if (locale != null) settings.setLocale(locale);

        //Look up the global settings
        logger.trace("Global settings = {}", getJspContext().getAttribute("renretia", PageContext.REQUEST_SCOPE));

        //Get the current settings
        globalSettings = getJspContext().getAttribute("renretia", PageContext.REQUEST_SCOPE) != null ? (RenretiaContext) getJspContext().getAttribute("renretia", PageContext.REQUEST_SCOPE) : new RenretiaContext();

        //Merge into page scope
        if (globalSettings != null) {

            // globalSettings is never null here because the lookup falls back to a new context.
            // The merged result replaces this tag's settings and is exposed at page scope for the
            // body.
            settings = globalSettings.merge(settings);
        }

        //Set the settings
        getJspContext().setAttribute("renretia", settings);

        // Timing is taken only when trace is enabled. Otherwise start stays 0 and the elapsed time
        // is never logged.
        long start = 0;

        if (logger.isTraceEnabled()) {

            start = System.nanoTime();
        }

        try {

            //Initialize the tag
            init();

            //Do the processing if we need to
            if (shouldRender()) {

                execute();
            }

        } catch (LicenseException le) {

            logger.error("\n\n\n*************************************************************************\n" +
                    "**                                                                     **\n" +
                    "**                                                                     **\n" +
                    "**      The license is invalid or has expired                          **\n" +
                    "**                                                                     **\n" +
                    "**      Please contact your Renretia reseller or support@vendor.example **\n" +
                    "**                                                                     **\n" +
                    "**                                                                     **\n" +
                    "*************************************************************************\n\n\n\n");

            // A license failure either becomes a JspException or forwards to the error page,
            // depending on showErrorPage.
            if (!showErrorPage()) {

                throw new JspException("The license is invalid or has expired. Please contact your Renretia reseller or support@vendor.example");

            } else {

                redirectToErrorPage(le);
            }

        } catch (Exception e) {

            // SkipPageException is expected flow, so it is logged at debug rather than as a
            // warning.
            if (!(e instanceof SkipPageException)) {

                logger.warn("Problem causing error in the user interface!", e);

            } else {

                logger.debug("Page rendering skipped");
            }

            // Both of these stop the rest of the page regardless of the error page settings.
            if (e instanceof SkipPageException || e instanceof HaltTagExecutionException) {

                throw new SkipPageException(e);

            } else if (showErrorPage()) {

                redirectToErrorPage(e);

            } else {

                // Nested tags rethrow so the outermost tag handles the error. A top-level tag that
                // matches none of these branches only logs the exception above and renders
                // nothing.
                if (getParent() != null) {

                    throw new JspException(e);

                } else if (e instanceof SecurityException) {

                    throw new JspException(e);

                } else if (throwErrors) {

                    // throwErrors overrides redirectOnError, as in showErrorPage.
                    throw new PlatformException(PlatformException.Type.INTERNAL_ERROR, null, e);
                }
            }

        } finally {

            //Reset the settings
            getJspContext().setAttribute("renretia", globalSettings, PageContext.REQUEST_SCOPE);
            // Both the request and page attribute go back to the global settings, so the next tag
            // does not inherit this tag's merged settings.
            getJspContext().setAttribute("renretia", globalSettings);
        }

        if (logger.isTraceEnabled()) {

            // Nanoseconds divided by 1000, e.g. 2,500,000 ns is logged as 2500 microseconds.
            logger.trace(getClass().getName() + " rendered in " + ((System.nanoTime() - start) / 1000) + " microseconds.");
        }
    }

    /**
     * Executes the meat of the tag
     *
     * @throws javax.servlet.jsp.JspException if an error occurs
     * @throws java.io.IOException            if an error occurs
     */
    public abstract void execute() throws JspException, IOException;

    /**
     * @return a formatter for general use by the tag
     */
    public Formatter getFormatter() {

        // Uses the JVM default locale, not getLocale().
        return new FormatterImpl(Locale.getDefault(), new DateUtils());
    }

    /**
     * @return the current request
     */
    protected HttpServletRequest getRequest() {

        // Assumes the JSP context is a PageContext.
        return (HttpServletRequest) ((PageContext) getJspContext()).getRequest();
    }

    /**
     * @param redirectOnError the flag indicating whether or not to redirect on error
     */
    public void setRedirectOnError(final boolean redirectOnError) {
        this.redirectOnError = redirectOnError;
    }

    /**
     * @return the flag indicating whether or not to redirect on error
     */
    public boolean isRedirectOnError() {
        return redirectOnError;
    }

    /**
     * @param errorPage the error page to use if redirect on error is true
     */
    public void setErrorPage(final String errorPage) {

        this.errorPage = errorPage;
    }

    /**
     * @param throwErrors the flag indicating whether or not to throw errors
     */
    public void setThrowErrors(final boolean throwErrors) {

        this.throwErrors = throwErrors;
    }

    /**
     * @return the context locale
     */
    protected Locale getLocale() {

        // Resolution order: the tag attribute, then the merged settings, then the request, then
        // English.
        if (locale != null) {

            logger.trace("Using tag specified locale [{}]", locale.getLanguage());
            return locale;

        } else if (getSettings() != null && getSettings().getLocale() != null) {

            return getSettings().getLocale();

        } else if (getRequest().getLocale() != null) {

            logger.trace("Using request locale [{}]", getRequest().getLocale().getLanguage());
            return getRequest().getLocale();

        } else {

            logger.trace("Using default locale [{}]", Locale.ENGLISH.getLanguage());
            return Locale.ENGLISH;
        }
    }

    /**
     * @return true it the error page should be rendered
     */
    protected boolean showErrorPage() {

        // throwErrors overrides redirectOnError. A null or empty error page disables the redirect.
        return !throwErrors && redirectOnError && errorPage != null && errorPage.length() > 0;
    }

    /**
     * @param e the exception
     * @throws javax.servlet.jsp.SkipPageException
     *
     * @throws java.io.IOException
     */
    protected void redirectToErrorPage(final Exception e) throws SkipPageException, IOException {

        PageContext pageContext = (PageContext) getJspContext();

        // Type and message come from the cause when there is one. A null message becomes "null"
        // before encoding. Example result:
        // "?type=java.lang.IllegalStateException&message=Bad+input" appended to errorPage.
        errorPage += "?type=" + (e.getCause() != null ? e.getCause().getClass().getName() : e.getClass().getName()) + "&" +
                "message=" + URLEncoder.encode(String.valueOf(e.getCause() != null ? e.getCause().getMessage() : e.getMessage()), "UTF-8");

        RequestDispatcher dispatcher = getRequest().getRequestDispatcher(errorPage);

        try {

            logger.warn("Error - forwarding request to [" + errorPage + "]");
            // A failed forward is only logged. Either way the SkipPageException below stops the
            // rest of the page.
            dispatcher.forward(getRequest(), pageContext.getResponse());

        } catch (ServletException se) {

            logger.error("Failed to forward request", se);
        }

        throw new SkipPageException(e);
    }

    /**
     * @return the text orientation based on the locale
     */
    protected Localisation.Orientation getOrientation() {

        return Localisation.getOrientation(getLocale());
    }

    /**
     * @param locale the locale for any rendered content
     */
    public void setLocale(final String locale) {

        // "fr_FR" gives the language fr and the country FR; any other value becomes the language
        try {
            this.locale = LocaleUtils.toLocale(locale);
        } catch (IllegalArgumentException ex) {
            this.locale = new Locale(locale);
        }
    }

    /**
     * @return The settings for the current context
     */
    public RenretiaContext getSettings() {

        return settings;
    }

    /**
     * @param scopeName request or default (page)
     */
    public void setScope(final String scopeName) {
        // Case-insensitive, so "request" gives REQUEST. An unknown name throws
        // IllegalArgumentException, and null throws NullPointerException.
        this.scope = Scope.valueOf(scopeName.toUpperCase());
    }

    /**
     * @param key   the key for the context attribute
     * @param value The value of the context attribute
     */
    protected void setContextAttribute(final String key, final Object value) {

        setContextAttribute(key, value, TagSupport.Scope.DEFAULT);
    }

    /**
     * @param key   the key for the context attribute
     * @param value The value of the context attribute
     * @param scope The context attribute scope
     */
    protected void setContextAttribute(final String key, final Object value, final TagSupport.Scope scope) {

        // Any scope other than REQUEST goes to page scope.
        switch (scope) {
            case REQUEST:
                getJspContext().setAttribute(key, value, PageContext.REQUEST_SCOPE);
                break;
            default:
                getJspContext().setAttribute(key, value);
        }
    }
}
