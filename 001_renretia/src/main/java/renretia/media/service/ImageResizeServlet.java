/*
 * Serves a resized image. The url parameter is resolved against this request's URL, and the cached
 * image service returns the image fitted to the requested box. The bytes are written with the
 * image's content type and length. A missing url gives 400 and a failure to get the image gives
 * 404. With useHeaders, an image not changed since If-Modified-Since gives 304.
 */
package renretia.media.service;

import com.google.inject.Inject;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.frame.CachedImageIOService.CachedImage;
import renretia.media.util.RenreTiaCachedImageService;
import renretia.ui.jsp.servlet.RenreTiaServlet;
import renretia.ui.jsp.servlet.ServletPath;

/**
 * Serves the image at the url parameter resized, as ImageTag links it:
 * GET /renretia/services/images/resize/?width=..&height=..&useHeaders=..&cacheOriginal=..&url=..
 * <ul>
 * <li>width, height: the box the image is fitted in (either may be left out);</li>
 * <li>useHeaders: send Last-Modified and answer a matching If-Modified-Since with 304;</li>
 * <li>cacheOriginal: keep the original on disk for the other sizes;</li>
 * <li>url: the image, absolute or relative to this service's URL.</li>
 * </ul>
 */
@ServletPath(path = ImageResizeServlet.PATH)
public class ImageResizeServlet extends RenreTiaServlet {

    private static final Logger logger = LoggerFactory.getLogger(ImageResizeServlet.class);

    public static final String PATH = "/images/resize/";

    @Inject
    private RenreTiaCachedImageService imageService;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        String url = req.getParameter("url");
        if (url == null || url.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No image url");
            return;
        }
        CachedImage image;
        try {
            // Resolving against the request URL keeps absolute urls as they are and makes relative
            // ones, such as "logo.png", relative to this service's address. A malformed url throws
            // MalformedURLException, which is an IOException, so it also ends in 404.
            url = new URL(new URL(req.getRequestURL().toString()), url).toExternalForm();
            // A missing or non-numeric width or height becomes -1, and a missing cacheOriginal
            // reads as false.
            image = imageService.getImage(url, NumberUtils.toInt(req.getParameter("width"), -1),
                    NumberUtils.toInt(req.getParameter("height"), -1), Boolean.parseBoolean(req.getParameter("cacheOriginal")));
        } catch (IOException ex) {
            logger.warn("Unable to serve image {}: {}", url, ex.getMessage());
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Image not available");
            return;
        }

        if (Boolean.parseBoolean(req.getParameter("useHeaders"))) {
            // HTTP dates have whole seconds
            long lastModified = image.getCreated() / 1000 * 1000;
            // getDateHeader returns -1 when the header is absent, which is below any non-negative
            // lastModified, so the image is then sent in full.
            if (req.getDateHeader("If-Modified-Since") >= lastModified) {
                resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            }
            resp.setDateHeader("Last-Modified", lastModified);
        }

        resp.setContentType(image.getContentType());
        resp.setContentLength(image.getData().length);
        resp.getOutputStream().write(image.getData());
    }
}
