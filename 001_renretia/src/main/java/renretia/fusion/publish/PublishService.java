/*
 * Carries out the publishing steps that PublishResource calls in order: copying classpath
 * directories, packing the app into a WAR-file, registering a webapp with the remote webapps API
 * and uploading the WAR to it. The run mode, read from system properties, decides how the WAR is
 * made and found. Standalone or integrated runs pack a classpath folder directly, while other runs
 * invoke the mvnw wrapper in the app root and copy its output into publish. Every HTTP call goes
 * through request, which authenticates either with a configured service account or with the
 * current user's stored session cookie.
 */
package renretia.fusion.publish;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.DefaultCookieSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

import renretia.crypto.ConfigurationEncryptor;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fusion.api.session.FusionSessionStore;
import renretia.fusion.publish.mvn.MavenCommandBuilder;
import renretia.model.DataObject;
import renretia.model.Parameters;
import renretia.model.auth.User;
import renretia.security.SecurityProvider;
import renretia.util.ObjectMapperFactory;

@Singleton
public class PublishService {

  private static final Logger logger = LoggerFactory.getLogger(PublishService.class);

  private static final String WAR_EXTENSION = ".war";
  private static final String URL_SEPARATOR = "/";
  private static final String PUBLISH_DIR = "publish";

  private static final String MAVEN_WAR_FILE = "maven-war-file";
  private static final String MAVEN_WRAPPER = "mvnw";
  private static final String MAVEN_WRAPPER_LOCATION = "./bin/";
  private static final String MAVEN_SETTINGS_FILE = "settings.xml";

  private static final ObjectMapper mapper = ObjectMapperFactory.get();

  @Inject
  private FusionSessionStore sessionStore;

  @Inject
  private SecurityProvider securityProvider;

  @Inject
  private ConfigurationEncryptor configurationEncryptor;

  /**
   * Section services.api.fusion, read for the service account settings; a null section turns that
   * account off.
   */
  private Config config;
  /**
   * Section services.publish.fusion, needed only for the mvnw build, where it must name
   * maven-war-file.
   */
  private Config publishConfig;

  private FusionWebAppsApiRequestBuilder requestBuilder;

  @Inject
  public PublishService(Fig fig) {
    this.config = fig.get("services", "api", "fusion");
    this.requestBuilder = new FusionWebAppsApiRequestBuilder(fig);
    this.publishConfig = fig.get("services", "publish", "fusion");
  }

  /**
   * Both names are resolved as classpath resources, so source and target must already exist as
   * directories on the classpath; the source tree is then copied into the target, overwriting
   * files of the same name.
   */
  void copyDirectory(String source, String target) throws Exception {
    if (source == null || target == null) {
      throw new NullPointerException("Unable to publish app as the required directories are not defined");
    }

    URL app = getClass().getClassLoader().getResource(source);
    URL war = getClass().getClassLoader().getResource(target);

    if (app == null || war == null) {
      throw new NullPointerException(
          "Unable to publish app as the required directories (" + source + " and " + target + ") could not be found");
    }

    // File(URI) accepts only file: URIs, so this works only when the resources lie on the file
    // system and not inside an archive.
    File srcDir = new File(app.toURI());
    File targetDir = new File(war.toURI());

    logger.trace("Copying files from {} to {}", srcDir.getAbsolutePath(), targetDir.getAbsolutePath());

    FileUtils.copyDirectory(srcDir, targetDir);
  }

  void createWarFile(String appId, String packDirPath) throws Exception {
    if (appId == null || packDirPath == null) {
      throw new NullPointerException(
          "Unable to publish app as the app ID and WAR-file location have not been correctly defined");
    }

    final String warFileName = appId + WAR_EXTENSION;
    // Checked before any packing, so an app ID that contains a path separator never names the
    // output file.
    checkFileName(warFileName);

    try {
      // The mvnw build is used only outside standalone mode and only when the publish config
      // section exists; every other case packs the folder directly.
      final boolean useMavenWrapper = !isStandalone() && this.publishConfig != null;

      if (useMavenWrapper) {

        final String mavenWarFileName = this.publishConfig.value(MAVEN_WAR_FILE).as_string();

        if (mavenWarFileName.isEmpty()) {
          throw new PublishException("Unable to create WAR-file for " + appId + " as the publishing"
              + "configuration (services.publish.fusion) is missing an entry for " + MAVEN_WAR_FILE);
        }

        final File appRoot = getAppRoot();

        if (!appRoot.exists()) {
          throw new FileNotFoundException("Unable to access app root");
        }

        final MavenCommandBuilder commandBuilder = new MavenCommandBuilder(MAVEN_WRAPPER_LOCATION + MAVEN_WRAPPER);
        final String[] command = commandBuilder.clean().packageApp().settings(MAVEN_WRAPPER_LOCATION + MAVEN_SETTINGS_FILE).build();

        logger.debug("Packaging app as [{}] into [{}] using: {}", warFileName, PUBLISH_DIR, commandBuilder.toString());

        // The build runs with the app root as its working directory, which is why the wrapper and
        // settings paths are relative; any non-zero exit code counts as failure.
        if (process(appRoot, command).exitValue() != 0) {
          throw new PublishException("Error packaging app: " + appId);
        }

        logger.debug("{} successfully packaged", appId);

        // the publish directory of the app root must exist, if it doesn't create it.
        File warFiles = new File(appRoot, PUBLISH_DIR);
        if (!warFiles.exists()) {
          warFiles.mkdir();
        }

        // For example, with maven-war-file set to site and app ID demo, dist/site.war is copied to
        // publish/demo.war, replacing an earlier copy that uploadWarFile would otherwise pick up.
        Files.copy(Paths.get(appRoot.toString(), "dist", mavenWarFileName + WAR_EXTENSION),
            Paths.get(appRoot.toString(), PUBLISH_DIR, appId + WAR_EXTENSION),
            StandardCopyOption.REPLACE_EXISTING);

      } else {
        // Here packDirPath is a classpath folder whose whole content becomes the archive, written
        // beside it: for build and app ID demo, the result is demo.war in build's parent folder.
        URL packDirUrl = getClass().getClassLoader().getResource(packDirPath);

        if (packDirUrl == null) {
          throw new NullPointerException(
              "Unable to publish app as the WAR-file location " + packDirPath + "could not be found");
        }

        File packDir = new File(packDirUrl.toURI());
        File outputWar = new File(packDir.getParentFile(), warFileName);

        Files.deleteIfExists(outputWar.toPath());
        ZipUtil.pack(packDir, outputWar);
      }
    } catch (Exception ex) {
      // Every failure in either branch, including a PublishException thrown above, is logged and
      // wrapped again with the WAR-file name in the message.
      logger.error(ex.getMessage());
      throw new PublishException("Unable to create " + warFileName, ex);
    }
  }

  /**
   * Accepts a name only when it is its own last path element: demo.war passes, while a/demo.war
   * yields demo.war and is rejected.
   */
  private static void checkFileName(String fileName) throws PublishException {
    Path name = Paths.get(fileName).getFileName();
    if (name == null || !name.toString().equals(fileName)) {
      throw new PublishException("Unable to publish app as " + fileName + " is not a valid file name");
    }
  }

  /**
   * Standard output is read to its end before waiting, so the child cannot stall on a full pipe,
   * and each line is logged at trace level; the wait then allows at most five more minutes.
   */
  private Process process(File workingDirectory, final String... command) throws Exception {
    final ProcessBuilder processBuilder = new ProcessBuilder(command);

    logger.trace("Working directory: {}", workingDirectory);

    processBuilder.directory(workingDirectory);
    Process process = processBuilder.start();

    final BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));

    String line;

    while ((line = br.readLine()) != null) {
      logger.trace(line);
    }

    process.waitFor(5, TimeUnit.MINUTES);

    return process;
  }

  /**
   * Posts a JSON webapp description to the app's webapps URL; with appId demo, no name and context
   * demo, the body is id demo, name demo and contextPath /demo.
   */
  public void createWebapp(String appId, String appName, String appContext, String fusionAppId) throws Exception {

    if (appId == null) {
      throw new NullPointerException("Unable to publish app as the app ID is not defined");
    }

    try {
      DataObject entity = new DataObject();
      entity.set("id", appId);
      entity.set("name", appName != null ? appName : appId);
      entity.set("contextPath", URL_SEPARATOR + (appContext != null ? appContext : appId));

      String url = getWebappsUrl(fusionAppId);
      logger.debug("Calling {} to create webapp", url);
      HttpPost request = new HttpPost(url);
      request.setEntity(new StringEntity(mapper.writeValueAsString(entity), ContentType.APPLICATION_JSON));
      FusionResponse response = request(request);

      // A conflict means the webapp already exists and is accepted like success, so publishing the
      // same app again goes on to the upload; apart from that only 200 counts as success, and any
      // other answer raises a PublishException that holds the response.
      if (response.hasConflict()) {
        logger.debug("A webapp with id {} already exists", appId);
      } else if (response.isOk()) {
        logger.debug("Webapp successfully created for {}", appId);
      } else {
        logger.error("Error creating webapp {}. Fusion responded with: {}", appId,
            response.getContentAsString());
        throw new PublishException("Error creating webapp " + appId, response);
      }
    } catch (JsonProcessingException ex) {
      // Only JSON serialization errors are wrapped here; a PublishException from request passes
      // through unchanged.
      throw new PublishException("Error processing JSON for app " + appId + "", ex);
    }
  }

  /**
   * Builds a fresh Parameters with fusion-app set, so the builder's extension yields that app's
   * webapps path.
   */
  private String getWebappsUrl(String fusionAppId) {
    Parameters parameters = new Parameters();
    parameters.addParameterValue(FusionWebAppsApiRequestBuilder.FUSION_APP, fusionAppId);
    return requestBuilder.build(parameters);
  }

  public void uploadWarFile(String warId, String warPath, String fusionAppId) throws Exception {
    if (warId == null || warPath == null) {
      throw new NullPointerException(
          "Unable to publish app as the WAR-file ID and WAR-file location have not been correctly defined");
    }

    final String warFile = warId + WAR_EXTENSION;
    checkFileName(warFile);
    File uploadWar;

    try {
      // Standalone and integrated runs look for warPath/warId.war first on the classpath and then
      // as a plain path, which is where the direct packing writes; other runs read
      // publish/warId.war under the app root, where the mvnw branch copied it.
      if (isStandalone() || isIntegrated()) {
        String warFileLocation = warPath + URL_SEPARATOR + warFile;

        try {
          // getResource returns null when the file is not on the classpath, so toURI throws the
          // NullPointerException handled below.
          uploadWar = new File(getClass().getClassLoader().getResource(warFileLocation).toURI());
        } catch (NullPointerException ex) {
          // not on the classpath, fall back to the plain file location
          uploadWar = new File(warFileLocation);
        }

      } else {
        final File appRoot = getAppRoot();
        if (!appRoot.exists()) {
          throw new FileNotFoundException("Unable to access app root");
        }
        uploadWar = Paths.get(appRoot.toString(), PUBLISH_DIR, warFile).toFile();
      }
    } catch (Exception ex) {
      throw new PublishException("Error uploading " + warFile + " to Fusion", ex);
    }

    // The whole WAR is read into memory and sent as the body of a PUT to the webapps URL plus
    // /warId/war; for demo the URL ends in demo/war. A missing file shows up here as an
    // IOException.
    try (FileInputStream stream = new FileInputStream(uploadWar)) {
      String warUrl = getWebappsUrl(fusionAppId);
      HttpPut request = new HttpPut(
          warUrl + URL_SEPARATOR + warId + URL_SEPARATOR + WAR_EXTENSION.substring(1));
      request.setEntity(new ByteArrayEntity(IOUtils.toByteArray(stream), ContentType.APPLICATION_OCTET_STREAM));
      FusionResponse response = request(request);

      if (response.isOk()) {
        logger.debug("{} successfully uploaded to Fusion", warFile);
      } else {
        logger.error("Error uploading {}. Fusion responded with: {}", warFile, response.getContentAsString());
        throw new PublishException("Error uploading " + warFile + " to Fusion", response);
      }
    } catch (IOException ex) {
      throw new PublishException("Error reading " + warFile, ex);
    }
  }

  /**
   * Each call builds its own client, closed by try-with-resources, so the body is copied into a
   * byte array before the client closes. Service account credentials take priority. Without them
   * the user's session cookie is used, and when there is none the request goes out with a null
   * context and no authentication.
   */
  private FusionResponse request(HttpUriRequest request) throws PublishException {
    long startTime = System.currentTimeMillis();

    try (CloseableHttpClient client = HttpClientBuilder.create().build()) {

      HttpClientContext httpContext = null;
      UsernamePasswordCredentials credentials = getCredentials();

      if (credentials != null) {
        logger.trace("Service account enabled");
        // Authenticating with a null context yields a Basic Authorization header that is added up
        // front, so no challenge round trip is needed.
        request.addHeader(new BasicScheme().authenticate(credentials, request, null));
      } else {
        httpContext = addCookieToContext(request);
      }

      HttpResponse response = client.execute(request, httpContext);
      int statusCode = response.getStatusLine().getStatusCode();
      HttpEntity entity = response.getEntity();

      return entity != null ? new FusionResponse(statusCode, response.getAllHeaders(),
          IOUtils.toByteArray(entity.getContent()))
          : new FusionResponse(statusCode, response.getAllHeaders());

    } catch (Exception ex) {
      // Any failure, including an I/O error while reading the body, is logged with the method and
      // URI and then wrapped; the finally block logs the elapsed time in both cases.
      logger.error("Request {} {} failed", request.getMethod(), request.getURI(), ex);
      throw new PublishException("Fusion request failed", ex);
    } finally {
      long timeTaken = System.currentTimeMillis() - startTime;
      logger.trace("Requesting {} {} took {} ms", request.getMethod(), request.getURI(), timeTaken);
    }
  }

  /**
   * The stored password goes through configurationEncryptor.decrypt before use, so the config
   * holds it in encrypted form.
   */
  private UsernamePasswordCredentials getCredentials() {
    return hasCredentials() ? new UsernamePasswordCredentials(config.value("userName").as_string(),
        configurationEncryptor.decrypt(config.value("password").as_string())) : null;
  }

  /**
   * The service account applies only when impersonate is true and userName and password are both
   * present and non-empty; any gap falls back to cookie authentication.
   */
  private boolean hasCredentials() {
    return config != null && config.has("impersonate") && config.value("impersonate").as_boolean()
        && config.has("userName") && !config.value("userName").as_string().isEmpty()
        && config.has("password") && !config.value("password").as_string().isEmpty();
  }

  /**
   * Returns null when there is no current user, no stored session for the user's ID, or no cookie
   * in that session.
   */
  private HttpClientContext addCookieToContext(HttpUriRequest request) {
    HttpClientContext httpContext = null;
    User user = securityProvider.getUser();

    if (user != null) {
      logger.debug("Checking contents of session store for user {}", user.getId());

      if (sessionStore.has(user.getId())) {
        Cookie cookie = sessionStore.get(user.getId()).getCookie();

        if (cookie != null) {
          // A cookie without a domain is rebuilt with the request host as its domain, keeping
          // name, value, path, secure flag and expiry, so the cookie store can match it to this
          // host.
          if (cookie.getDomain() == null) {
            BasicClientCookie cookieWithDomain = new BasicClientCookie(cookie.getName(), cookie.getValue());
            cookieWithDomain.setPath(cookie.getPath());
            cookieWithDomain.setSecure(cookie.isSecure());
            cookieWithDomain.setDomain(request.getURI().getHost());
            cookieWithDomain.setExpiryDate(cookie.getExpiryDate());
            cookie = cookieWithDomain;
          }

          logger.trace("Valid Fusion session cookie found for user {}", user.getId());
          CookieStore cookieStore = new BasicCookieStore();
          cookieStore.addCookie(cookie);

          // The cookie is sent both as explicit Cookie headers formatted by DefaultCookieSpec and
          // through the context's cookie store.
          List<Header> headers = new DefaultCookieSpec().formatCookies(Collections.singletonList(cookie));

          for (Header header : headers) {
            request.setHeader(header);
          }

          httpContext = HttpClientContext.create();
          httpContext.setCookieStore(cookieStore);
          httpContext.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);

        }
      }
    }
    return httpContext;
  }

  boolean isStandalone() {

    return System.getProperty("sun.java.command").equals("renretia.app.embedded.App");
  }

  boolean isIntegrated() {
    return System.getProperty("jetty.home") != null;
  }

  /**
   * The app root is the classpath root resolved as a file; the mvnw build runs there, and its
   * publish folder holds the WAR to upload.
   */
  private File getAppRoot() throws Exception {
    URL resource = getClass().getClassLoader().getResource(".");

    if (resource == null) {
      throw new NullPointerException("Unable to publish app as the required resources could not be found");
    }

    return new File(resource.toURI());
  }
}
