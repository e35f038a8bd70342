/*
 * Exposes a PUT endpoint that takes a JSON publish request and drives PublishService through
 * packaging and deploying an app. It first checks the app ID, the fusion-app entry of the
 * platforms.fusion.data config and every directory in the request. It then copies files when
 * running standalone, builds the WAR, registers the webapp and uploads the WAR, in that order.
 * Every failure, bad input included, is answered with a server error that carries a
 * WebServiceMessage.
 */
package renretia.fusion.publish;

import com.google.inject.Inject;

import java.nio.file.Paths;
import java.util.Objects;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.model.DataObject;
import renretia.model.Key;
import renretia.service.rest.WebServiceMessage;

@Path("/publish")
public class PublishResource {

  private static final Logger logger = LoggerFactory.getLogger(PublishResource.class);

  public final static String SERVICE_URL = "/publish";

  @Inject
  private PublishService service;

  @Inject
  private Fig fig;

  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response publish(PublishRequest request) {
    String appId = request.getAppId();

    if (appId == null) {
      String msg = "Unable to publish app as the app ID is not defined.";
      return Response.serverError().entity(new WebServiceMessage(msg)).build();
    }

    Config config = fig.get("platforms", "fusion", "data");

    // The app ID to associate with must be present and non-empty; a missing config section, a
    // missing key and a blank value all end here.
    if (config == null || !config.has("fusion-app") || config.value("fusion-app").as_string().isEmpty()) {
      String msg = "Unable to publish app as the Fusion app ID could not be found. Please check your configuration.";
      return Response.serverError().entity(new WebServiceMessage(msg)).build();
    }

    String fusionAppId = config.value("fusion-app").as_string();
    logger.debug("Publishing app {}. This app will be associated with the Fusion app {}", appId, fusionAppId);

    // All directories are checked before anything is copied or built, so a path that leaves the
    // app fails before any file is touched.
    try {
      checkDirectory(request.getAppDir(), false);
      checkDirectory(request.getWarDir(), true);
      checkDirectory(request.getConfigDir(), false);
      checkDirectory(request.getWarFileDir(), false);

      // Copy static files and config over to the building dir when
      // running standalone
      String warDir = request.getWarDir();

      if (service.isStandalone()) {
        service.copyDirectory(request.getAppDir(), warDir);
        service.copyDirectory(request.getConfigDir(), warDir + "/WEB-INF/classes/conf");
      }

      // The webapp must exist before the upload, whose PUT targets a path under it; createWebapp
      // accepts an existing webapp, so republishing takes the same path.
      service.createWarFile(appId, warDir);
      service.createWebapp(appId, request.getAppName(), appId, fusionAppId);
      service.uploadWarFile(appId, request.getWarFileDir(), fusionAppId);
      return Response.ok().build();
    } catch (Exception ex) {
      // Any exception from the checks or the service, PublishException included, becomes a server
      // error whose message is the exception's message.
      return Response.serverError().entity(new WebServiceMessage(ex.getMessage())).build();
    }
  }

  /**
   * A directory of the request must name a folder inside the app's ("publish/build", "./"), or below
   * them for the war_dir the WAR-file is written next to.
   */
  private static void checkDirectory(String dir, boolean below) throws PublishException {
    // For example, with below set, build becomes build/.. and normalizes to an empty path, which
    // passes, while build/.. becomes build/../.. and normalizes to .., which fails; /tmp is
    // absolute and fails either way, and a null dir is passed over.
    java.nio.file.Path path = dir != null ? Paths.get(dir, below ? ".." : "").normalize() : null;
    if (path != null && (path.isAbsolute() || path.startsWith(".."))) {
      throw new PublishException("Unable to publish app as " + dir + " is not a directory inside the app");
    }
  }

  /**
   * Request body bound from JSON through the Key names; every field except app_id has a default,
   * so a request naming only the app uses app, build, config and the current directory.
   */
  static class PublishRequest extends DataObject {

    @Key("app_id")
    private String appId;

    @Key("app_name")
    private String appName = "";

    @Key("app_dir")
    private String appDir = "app";

    @Key("war_dir")
    private String warDir = "build";

    @Key("config_dir")
    private String configDir = "config";

    @Key("war_file_dir")
    private String warFileDir = "./";

    public PublishRequest() {
    }

    public String getAppId() {
      return appId;
    }

    public void setAppId(String appId) {
      this.appId = appId;
    }

    public String getAppName() {
      return appName;
    }

    public void setAppName(String appName) {
      this.appName = appName;
    }

    public String getAppDir() {
      return appDir;
    }

    public void setAppDir(String appDir) {
      this.appDir = appDir;
    }

    public String getWarDir() {
      return warDir;
    }

    public void setWarDir(String warDir) {
      this.warDir = warDir;
    }

    public String getConfigDir() {
      return configDir;
    }

    public void setConfigDir(String configDir) {
      this.configDir = configDir;
    }

    public String getWarFileDir() {
      return warFileDir;
    }

    public void setWarFileDir(String warFileDir) {
      this.warFileDir = warFileDir;
    }

    /**
     * Equality also requires the DataObject part to match through super.equals, and hashCode mixes
     * in super.hashCode to stay consistent with it.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }

      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      if (!super.equals(o)) {
        return false;
      }

      PublishRequest that = (PublishRequest) o;
      return Objects.equals(appId, that.appId) &&
          Objects.equals(appName, that.appName) &&
          Objects.equals(appDir, that.appDir) &&
          Objects.equals(warDir, that.warDir) &&
          Objects.equals(configDir, that.configDir) &&
          Objects.equals(warFileDir, that.warFileDir);
    }

    @Override
    public int hashCode() {
      return Objects.hash(super.hashCode(), appId, appName, appDir, warDir, configDir, warFileDir);
    }
  }
}
