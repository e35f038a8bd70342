/*
 * Sets up the inherited cached image service with an offline path and cache name from the
 * "renretia" configuration, keeping the field defaults when no values are configured.
 */
package renretia.media.util;

import com.google.inject.Inject;

import renretia.fig.Fig;
import renretia.fig.annotation.Configure;
import renretia.frame.CachedImageIOService;

public class RenreTiaCachedImageService extends CachedImageIOService {

    @Configure.Value(with = "renretia", name = "services.images.offline.path")
    private String offlinePath = "/tmp/renretia/offline/";

    @Configure.Value(with = "renretia", name = "services.images.cache.name")
    private String cacheName = "frame-cache";

    @Inject
    public RenreTiaCachedImageService(Fig fig) {

        // This must run before the two setters, so that whatever it assigns to the annotated
        // fields is what they pass on.
        fig.configure(this);

        setOfflinePath(offlinePath);
        setCacheName(cacheName);
    }
}
