package renretia.app;

import java.io.File;
import java.util.Collections;
import java.util.EventListener;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

import renretia.RenreTiaApplication;
import renretia.RenreTiaModule;
import renretia.TestStart;
import renretia.ui.jsp.StartListener;

/**
 * Test-scope web harness: embedded Jetty over 002_app's real web app (its web.xml, pages and
 * conf), with a listener that builds the injector behind the licence check (TestStart) in place of
 * StartListener. JSPs are compiled by Jetty's Jasper (apache-jsp), started as the container
 * initializer it is; the test pages of src/test/webapp are served beside the web app's own.
 * Run by hand for tries:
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
        context.setBaseResource(webappResources());
        context.setParentLoaderPriority(true);
        context.setAttribute("org.eclipse.jetty.containerInitializers",
                Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
        context.addBean(new ServletContainerInitializersStarter(context), true);
        server.setHandler(context);
        server.start();
    }

    /**
     * @return the web app of src/main/webapp, with the test pages of src/test/webapp over it
     */
    private static Resource webappResources() throws Exception {
        String module = new File("src/main/webapp").isDirectory() ? "" : "002_app/";
        return new ResourceCollection(new String[]{module + "src/main/webapp", module + "src/test/webapp"});
    }

    public String url(String path) {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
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
