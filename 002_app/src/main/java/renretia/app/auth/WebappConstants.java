/*
 * Shared names for the web app cookie and its proxy path prefix.
 */
package renretia.app.auth;

final class WebappConstants {

    final static String PROXY_CONTEXT_PATH = "/webapps";
    final static String WEB_APP_SESSION_COOKIE_NAME = "lw.waid";

    private WebappConstants() {}

}
