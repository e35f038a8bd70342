package renretia.app;

import java.util.EventListener;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import renretia.RenreTiaApplication;
import renretia.RenreTiaModule;
import renretia.TestStart;
import renretia.ui.jsp.StartListener;

/**
 * Test-scope web harness: embedded Jetty over 002_app's real web app (its web.xml, pages and
 * conf), with a listener that builds the injector behind the licence check (TestStart) in place of
 * StartListener. Run by hand for tries:
 * mvn -q -pl 002_app exec:java -Dexec.classpathScope=test -Dexec.mainClass=renretia.app.WebHarness
 */
public class WebHarness {

    /** Stands where StartListener stands in web.xml. */
    public static class HarnessListener implements ServletContextListener {
        @Override
        public void contextInitialized(ServletContextEvent event) {
            TestStart.start(event.getServletContext());
        }

        /**
         * Destroys the modules as RenreTiaApplication.shutdown does; there is no licence manager
         * behind the licence.
         */
        @Override
        public void contextDestroyed(ServletContextEvent event) {
            for (RenreTiaModule module : RenreTiaApplication.getInstance().getModules()) {
                module.destroy();
            }
            RenreTiaApplication.getInstance().getModules().clear();
        }
    }

    private final Server server;

    public WebHarness(int port) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        WebAppContext context = new WebAppContext() {
            @Override
            public void addEventListener(EventListener listener) {
                super.addEventListener(listener instanceof StartListener ? new HarnessListener() : listener);
            }
        };
        context.setContextPath("/");
        context.setResourceBase(webappDirectory());
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
    }

    private static String webappDirectory() {
        String module = new java.io.File("src/main/webapp").isDirectory() ? "" : "002_app/";
        return module + "src/main/webapp";
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public void stop() throws Exception {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        WebHarness harness = new WebHarness(Integer.parseInt(System.getProperty("port", "8080")));
        System.out.println("Web harness (behind the licence) on " + harness.url("/"));
        harness.server.join();
    }
}
