/*
 * Fetches an image over HTTP, fits it into a box and serves the result from an in-memory cache.
 * getImage looks up a key made of the size and the URL in the cache that cacheName picks. On a
 * miss, getOriginal supplies the bytes, from the offline file or by an HTTP GET, and resize
 * decodes, scales and re-encodes them in their own format. The static map of caches is the state
 * that instances share, and the offline files are shared by every instance that points at the same
 * path.
 */
package renretia.frame;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resizes images with ImageIO and keeps the resized images in a named in-memory cache, which every
 * service of the same cache name shares. The originals can also be kept on disk, in the offline
 * path, so that other sizes of an image are made without fetching it again.
 */
public class CachedImageIOService {

    private static final Logger logger = LoggerFactory.getLogger(CachedImageIOService.class);

    /**
     * The number of resized images a cache holds.
     */
    public static final int CACHE_SIZE = 500;

    /**
     * Maps a cache name to its cache. Each cache is built on first use, evicts once it holds
     * CACHE_SIZE entries, and lives as long as the class.
     */
    private static final Map<String, Cache<String, CachedImage>> caches = new ConcurrentHashMap<>();

    /**
     * Where originals go when cacheOriginal is set; it is the JVM's temporary directory unless it
     * is set.
     */
    private String offlinePath = System.getProperty("java.io.tmpdir");

    private String cacheName = "images";

    public void setOfflinePath(final String offlinePath) {
        this.offlinePath = offlinePath;
    }

    public void setCacheName(final String cacheName) {
        this.cacheName = cacheName;
    }

    /**
     * Gets the image at the URL fitted in width x height, keeping its proportions; a side of 0 or
     * less follows the other, and with neither the image is returned as it is.
     *
     * @param url           an http(s) URL
     * @param cacheOriginal keep the original in the offline path, and read it from there when there
     * @throws IOException when the image cannot be fetched or read
     */
    public CachedImage getImage(final String url, final int width, final int height, final boolean cacheOriginal) throws IOException {
        // computeIfAbsent on the concurrent map builds each named cache once, even when several
        // threads ask for a new name together.
        Cache<String, CachedImage> cache = caches.computeIfAbsent(cacheName, name -> CacheBuilder.newBuilder().maximumSize(CACHE_SIZE).build());
        // The size in the key keeps sizes apart, e.g. "200x0:" followed by the URL, so one URL can
        // have several entries.
        String key = width + "x" + height + ":" + url;

        CachedImage image = cache.getIfPresent(key);
        if (image == null) {
            image = resize(getOriginal(url, cacheOriginal), width, height);
            cache.put(key, image);
        } else {
            logger.trace("Image {} found in cache {}", key, cacheName);
        }
        return image;
    }

    private byte[] getOriginal(final String url, final boolean cacheOriginal) throws IOException {
        // A name-based UUID of the URL's bytes gives each URL one fixed file name, whatever
        // characters the URL holds.
        File file = new File(offlinePath, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
        // Without cacheOriginal the file is never read, even when an earlier call left it there.
        if (cacheOriginal && file.isFile()) {
            logger.trace("Reading the original of {} from {}", url, file);
            return Files.readAllBytes(file.toPath());
        }

        byte[] data;
        logger.debug("Fetching image {}", url);
        // The client and the response are both closed when the block ends, even on failure, and
        // the body is copied to memory before that.
        try (CloseableHttpClient client = HttpClientBuilder.create().build();
             CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            // Any status but 200 fails the call, so nothing is written to disk or to the cache.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new IOException("Unable to get the image " + url + ": " + response.getStatusLine());
            }
            data = EntityUtils.toByteArray(response.getEntity());
        }

        if (cacheOriginal) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
        }
        return data;
    }

    private CachedImage resize(final byte[] data, final int width, final int height) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new IOException("Not a known image format");
            }
            ImageReader reader = readers.next();
            String format = reader.getFormatName();
            // The content type comes from the provider that recognised the bytes, not from the
            // HTTP response.
            String contentType = reader.getOriginatingProvider().getMIMETypes()[0];
            // With no side given, the fetched bytes are returned without being decoded.
            if (width <= 0 && height <= 0) {
                return new CachedImage(data, contentType);
            }

            reader.setInput(in);
            BufferedImage source = reader.read(0);
            // Only the first image of the stream is read, and the reader is released right after.
            reader.dispose();

            // A missing side gets Double.MAX_VALUE, so the other side alone decides. An 800x600
            // source asked for 200x0 gets a scale of 0.25 and becomes 200x150. Asked for 200x100,
            // it takes min(0.25, 0.1667) and becomes 133x100. A scale above 1 enlarges the image.
            double scale = Math.min(width > 0 ? (double) width / source.getWidth() : Double.MAX_VALUE,
                    height > 0 ? (double) height / source.getHeight() : Double.MAX_VALUE);
            // Each side is at least one pixel, so a 1000x2 source fitted to width 100 becomes
            // 100x1 rather than 100x0.
            int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(source.getHeight() * scale));

            // JPEG has no alpha channel
            boolean alpha = source.getColorModel().hasAlpha() && !format.equalsIgnoreCase("jpeg");
            BufferedImage target = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = target.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(source, 0, 0, w, h, null);
            graphics.dispose();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ImageIO.write returns false when no writer exists for the format the reader found.
            if (!ImageIO.write(target, format, out)) {
                throw new IOException("Unable to write " + format + " images");
            }
            logger.debug("Resized {} image from {}x{} to {}x{}", format, source.getWidth(), source.getHeight(), w, h);
            return new CachedImage(out.toByteArray(), contentType);
        }
    }

    /**
     * An image as served: its bytes, content type and the time it was made.
     */
    public static class CachedImage {

        private final byte[] data;
        private final String contentType;
        /**
         * Set in milliseconds since the epoch when the object is built, which getImage does just
         * before caching it.
         */
        private final long created = System.currentTimeMillis();

        public CachedImage(final byte[] data, final String contentType) {
            this.data = data;
            this.contentType = contentType;
        }

        public byte[] getData() {
            return data;
        }

        public String getContentType() {
            return contentType;
        }

        public long getCreated() {
            return created;
        }
    }
}
