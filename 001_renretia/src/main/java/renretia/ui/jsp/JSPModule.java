/*
 * Registers the Guice bindings for the JSP UI: a singleton binding for the trimFilter, plus a
 * servlet module that finds servlets through the Java ServiceLoader. Every discovered
 * RenreTiaServlet or SecureRenreTiaServlet whose class carries a ServletPath annotation is bound
 * as a singleton. It is then served under "/renretia/services" or "/renretia/secure/services"
 * followed by its annotated path. Classes without the annotation are skipped without a log line,
 * so they are never reachable.
 */
package renretia.ui.jsp;

import com.cj.trim.trimFilter;
import com.google.inject.Singleton;
import com.google.inject.servlet.ServletModule;

import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.fig.Config;
import renretia.fig.annotation.Configure;
import renretia.ui.jsp.servlet.SecureRenreTiaServlet;
import renretia.ui.jsp.servlet.ServletPath;
import renretia.ui.jsp.servlet.RenreTiaServlet;

/**
 * This module configure the bindings required for the JSP UI
 */
public class JSPModule extends AbstractRenreTiaModule {

    private static final Logger logger = LoggerFactory.getLogger(JSPModule.class);
    @Configure(with = "renretia") private Config config;
    @Configure(with = "cors") private Config corsConfig;

    @Override
    protected void configure() {
        // this filter Servlet will remove whitespaces and carriage returns from the render
        bind(trimFilter.class).in(Singleton.class);

        // bind all renretia servlets
        install(new ServletModule() {
            @Override
            protected void configureServlets() {
                // dynamically load the RenreTia services and bind them to their defined path
                logger.info("Deploying RenreTiaServlets...");
                // ServiceLoader creates an instance of every implementation registered for this
                // type, but only its class is used below; Guice builds its own instance from the
                // binding.
                ServiceLoader<RenreTiaServlet> renretiaServlets = ServiceLoader.load(RenreTiaServlet.class);
                for (RenreTiaServlet servlet : renretiaServlets) {
                    if (servlet.getClass().isAnnotationPresent(ServletPath.class)) {
                        // The annotated path is appended with no separator, so it must start with
                        // "/" to form a proper URL pattern.
                        String path = "/renretia/services" + servlet.getClass().getAnnotation(ServletPath.class).path();
                        // remove any URL parts specified by the described by the curly brackets
                        if (path.contains("{")) {
                            path = path.substring(0, path.indexOf("{")) + "*";
                        }
                        // Guice servlet requires servlet classes to be bound as singletons before
                        // they can be served.
                        bind(servlet.getClass()).in(Singleton.class);
                        serve(path).with(servlet.getClass());
                        logger.info("> " + path + " -> " + servlet.getClass().getSimpleName());
                    }
                }

                logger.info("Deploying SecureRenreTiaServlets...");
                ServiceLoader<SecureRenreTiaServlet> secureRenreTiaServlets = ServiceLoader.load(SecureRenreTiaServlet.class);
                for (SecureRenreTiaServlet servlet : secureRenreTiaServlets) {
                    // check to see if this servlet is annotated with a path
                    if (servlet.getClass().isAnnotationPresent(ServletPath.class)) {
                        // Same mapping as above but under the secure prefix, so a path "/user"
                        // ends up at "/renretia/secure/services/user".
                        String path = "/renretia/secure/services" +
                                servlet.getClass().getAnnotation(ServletPath.class).path();
                        // remove any URL parts specified by the described by the curly brackets
                        if (path.contains("{")) {
                            path = path.substring(0, path.indexOf("{")) + "*";
                        }
                        bind(servlet.getClass()).in(Singleton.class);
                        serve(path).with(servlet.getClass());

                        logger.info("> " + path + " -> " + servlet.getClass().getSimpleName());
                    }
                }

            }
        });

        logger.info("JSP Module loaded!");
    }

}
