/*
 * Ties the application lifecycle to the web container. When the context starts, it hands itself as
 * the Start implementation, together with the ServletContext, to the application singleton; when
 * the context is destroyed, it asks that singleton to shut down.
 */
package renretia.ui.jsp;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.Start;
import renretia.RenreTiaApplication;

/**
 * This listener simple starts the container based on the framework specific implementation.
 */
public class StartListener extends Start implements ServletContextListener {

    private static final Logger logger = LoggerFactory.getLogger(StartListener.class);

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        RenreTiaApplication.getInstance().start(this, servletContextEvent.getServletContext());
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        RenreTiaApplication.getInstance().shutdown();
    }


}
