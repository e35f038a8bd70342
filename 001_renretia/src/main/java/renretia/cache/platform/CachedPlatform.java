package renretia.cache.platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.cache.CacheWrapper;
import renretia.exceptions.RenreTiaException;
import renretia.model.Query;
import renretia.model.Response;
import renretia.platform.AbstractPlatform;
import renretia.platform.Platform;
import renretia.platform.PlatformException;
import renretia.platform.WrapperPlatform;
import renretia.search.QueryFactory;
import renretia.util.QueryFactoryImpl;

/**
 * Wraps a platform and serves repeat searches from the cache that the provider returns for the
 * wrapped platform, keyed by a copy of the query.
 */
public class CachedPlatform extends AbstractPlatform implements WrapperPlatform {

    private static final Logger logger = LoggerFactory.getLogger(CachedPlatform.class);

    private final PlatformCacheProvider cacheProvider;
    private Platform platform;
    private QueryFactory queryFactory;

    public CachedPlatform(PlatformCacheProvider cacheProvider, Platform platform) {
        super(null);
        this.cacheProvider = cacheProvider;
        this.platform = platform;
    }

    public CachedPlatform(PlatformCacheProvider cacheProvider, Platform platform, QueryFactory queryFactory) {
        this(cacheProvider, platform);
        this.queryFactory = queryFactory;
    }

    @Override
    public Response search(Query query) throws PlatformException {

        // The provider may return null; every search then goes straight to the wrapped platform
        // and nothing is stored.
        CacheWrapper<Query, Response> cache = cacheProvider.get(platform);
        // Entries are keyed on a copy of the query as it is before the search, so only an equal
        // query gets a hit, even when the search changes the query itself.
        Query key = new QueryFactoryImpl().clone(query);
        Response response = null;

        if (cache != null) {
            try {
                response = cache.get(key);
            } catch (RenreTiaException e) {
                // A failed read is treated as a miss, so the search still reaches the platform.
                logger.warn("Failed to get Response from cache", e);
            }
        }

        if (response == null) {
            logger.debug("No Response cached for Query [{}]", queryFactory != null ? queryFactory.getQueryURL(query) : query);
            response = platform.search(query);
            if (cache != null) {
                try {
                    cache.put(key, response);
                } catch (RenreTiaException e) {
                    // A failed put only loses the entry; the fresh response is still returned.
                    logger.warn("Failed to cache Response", e);
                }
            }
        } else {
            logger.debug("Returning cached Response for Query [{}]", queryFactory != null ? queryFactory.getQueryURL(query) : query);
            // Cached responses are pointed at the current wrapped platform before being returned,
            // since setPlatform can replace it.
            response.setPlatform(platform);
        }

        return response;
    }

    @Override
    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    @Override
    public Platform getPlatform() {
        return platform;
    }
}
