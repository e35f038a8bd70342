/*
 * Runs the app's web app in an embedded Jetty server bound to the loopback address, for tests or
 * by hand through main. copyApp only prepares copied files; a caller that wants the app to use
 * them points it there before constructing, as AppWebServicesTest does with the overlay property.
 * The constructor sets jetty.home, replaces the web.xml start listener with HarnessListener,
 * serves the source web app folders and starts the server before returning. url reads the bound
 * port back, and stop shuts the server down, which runs HarnessListener.contextDestroyed.
 */
package renretia.app;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EventListener;
import java.util.regex.Matcher;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.io.FileUtils;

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

    /** The folder of 002_app, relative to where the tests run (the module or the project root). */
    public static final String MODULE = new File("src/main/webapp").isDirectory() ? "" : "002_app/";

    /**
     * Copies the web app and its conf into root/webapp and root/conf, and points the editor's
     * folders (services.content.file and services.content.config) at the copies, so that a test
     * writes there and not into the sources.
     */
    public static void copyApp(File root) throws IOException {
        File webapp = new File(root, "webapp");
        File conf = new File(root, "conf");
        // The targets are created by the copy; the sources are read relative to MODULE.
        FileUtils.copyDirectory(new File(MODULE + "src/main/webapp"), webapp);
        FileUtils.copyDirectory(new File(MODULE + "src/main/resources/conf"), conf);
        // Only the copies are rewritten, after copying, so the source files keep their own base
        // lines.
        setBase(new File(conf, "services/content/file.conf"), webapp);
        setBase(new File(conf, "services/content/config.conf"), conf);
    }

    private static void setBase(File settings, File base) throws IOException {
        String text = FileUtils.readFileToString(settings, StandardCharsets.UTF_8);
        // Every line starting with base: is replaced whole, because (?m) makes ^ and $ match at
        // each line; quoteReplacement stops a backslash or dollar sign in the path from being read
        // as a group reference. A file without a base line is written back unchanged.
        FileUtils.writeStringToFile(settings, text.replaceAll("(?m)^base:.*$", Matcher.quoteReplacement("base: " + base)), StandardCharsets.UTF_8);
    }

    /** Stands where StartListener stands in web.xml. */
    public static class HarnessListener implements ServletContextListener {
        @Override
        public void contextInitialized(ServletContextEvent event) {
            // TestStart builds the injector from the servlet context; this listener gets installed
            // only through the constructor's addEventListener override.
            TestStart.start(event.getServletContext());
        }

        /**
         * Destroys the modules as RenreTiaApplication.shutdown does; there is no licence manager
         * behind the licence.
         */
        @Override
        public void contextDestroyed(ServletContextEvent event) {
            // Destroys each module of the application singleton, then clears its list, so none of
            // them stays registered for a later start in this JVM.
            for (RenreTiaModule module : RenreTiaApplication.getInstance().getModules()) {
                module.destroy();
            }
            RenreTiaApplication.getInstance().getModules().clear();
        }
    }

    private final Server server;

    public WebHarness(int port) throws Exception {
        // The class path's first folder is the tests' own here, not the app's as in a war, so the
        // app is run as in a Jetty home, where publishing finds the war on the class path.
        System.setProperty("jetty.home", new File(MODULE + "target").getAbsolutePath());
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Loopback only, the same address that url builds on.
        connector.setHost("127.0.0.1");
        // Port 0 picks a free port; url reads back the actual one.
        connector.setPort(port);
        server.addConnector(connector);
        WebAppContext context = new WebAppContext() {
            @Override
            public void addEventListener(EventListener listener) {
                // Every listener the context registers passes through here; only a StartListener
                // is swapped, and all others go through as they are.
                super.addEventListener(listener instanceof StartListener ? new HarnessListener() : listener);
            }
        };
        context.setContextPath("/");
        // Served straight from the source folders, not from the copy that copyApp makes.
        context.setBaseResource(webappResources());
        // Parent-first loading lets the web app use the test class path's classes, the same ones,
        // singletons included, that TestStart and the tests see.
        context.setParentLoaderPriority(true);
        // The Jasper initializer listed in this attribute is run by the starter bean added next,
        // when the context starts, so both must be in place before server.start.
        context.setAttribute("org.eclipse.jetty.containerInitializers",
                Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
        context.addBean(new ServletContainerInitializersStarter(context), true);
        server.setHandler(context);
        // Starting deploys the context, so HarnessListener has run and the injector exists by the
        // time the constructor returns.
        server.start();
    }

    /**
     * @return the web app of src/main/webapp, with the test pages of src/test/webapp over it
     */
    private static Resource webappResources() throws Exception {
        return new ResourceCollection(new String[]{MODULE + "src/main/webapp", MODULE + "src/test/webapp"});
    }

    public String url(String path) {
        // Connector 0 is the only one the constructor added; getLocalPort gives the port actually
        // bound, e.g. the one the system chose for port 0.
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
    }

    public void stop() throws Exception {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        // Uses the port system property, defaulting to 8080; Integer.parseInt throws on a value
        // that is not a number.
        WebHarness harness = new WebHarness(Integer.parseInt(System.getProperty("port", "8080")));
        System.out.println("Web harness (behind the licence) on " + harness.url("/"));
        // join blocks until the server stops.
        harness.server.join();
    }
}
