/*
 * Checks whether a remote HTTP resource exists by sending a HEAD request with a fixed timeout and
 * testing the status and Content-Type.
 */
package renretia.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks for files on remote servers.
 */
public class RemoteFileUtils {

    private static final Logger logger = LoggerFactory.getLogger(RemoteFileUtils.class);

    /**
     * Milliseconds allowed for connecting and for reading the answer.
     */
    public static final int TIMEOUT = 5000;

    /**
     * Sends one HEAD request to the URL.
     *
     * @param url an absolute URL
     * @param contentTypePrefix the start the Content-Type must have, e.g. "image/"; null accepts any
     * @return true when the server answers 2xx (after redirects) with a matching content type;
     *         false for any other answer, a malformed or relative URL, or a connection failure
     */
    public static boolean exists(String url, String contentTypePrefix) {

        HttpURLConnection http = null;

        try {
            // openConnection does not contact the server yet; a malformed URL throws
            // MalformedURLException, an IOException, and so returns false.
            URLConnection connection = new URL(url).openConnection();

            // A URL whose scheme does not give an HTTP connection, such as file:, is rejected
            // before any request; HTTPS connections pass, as they extend HttpURLConnection.
            if (!(connection instanceof HttpURLConnection)) {
                logger.debug("Not an HTTP URL: {}", url);
                return false;
            }

            http = (HttpURLConnection) connection;
            // HEAD asks for the headers only, so the body is never downloaded.
            http.setRequestMethod("HEAD");
            http.setConnectTimeout(TIMEOUT);
            http.setReadTimeout(TIMEOUT);

            // The request is sent here; a timeout or connection failure throws an IOException and
            // ends in false.
            int status = http.getResponseCode();
            String contentType = http.getContentType();

            logger.debug("HEAD {} gave {} {}", url, status, contentType);

            // The prefix is compared case-insensitively against the start of the header, so
            // "Image/PNG; charset=x" matches "image/".
            return status >= 200 && status < 300
                    && (contentTypePrefix == null
                        || (contentType != null && contentType.toLowerCase().startsWith(contentTypePrefix.toLowerCase())));

        } catch (IOException e) {
            logger.debug("Could not check {}", url, e);
            return false;
        } finally {
            // Releases the connection on every return after the cast, including failures.
            if (http != null) {
                http.disconnect();
            }
        }
    }

}
