/*
 * Guice module that builds one CacheManager from the optional XML configuration during configure
 * and binds an interceptor to every @Cache method. The interceptor asks the manager for the cache
 * that the method's annotation names and answers from it, calling the real method only on a miss.
 * getCacheManager exposes that same manager.
 */
package renretia.cachalot;

import com.google.inject.AbstractModule;
import com.google.inject.matcher.Matchers;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Caches the results of the @Cache methods of the objects the injector builds. The configuration
 * (e.g. /cachalot.xml) lists caches that get other settings than their annotations give:
 * <pre>
 * &lt;cachalot&gt;
 *     &lt;cache name="ad-role-cache" maxElementsInMemory="500" timeToLiveSeconds="600"/&gt;
 * &lt;/cachalot&gt;
 * </pre>
 * A result is cached by the method and its arguments; null results and exceptions are not cached.
 */
public class CachalotModule extends AbstractModule {

    private static final Logger logger = LoggerFactory.getLogger(CachalotModule.class);

    /**
     * May be null; readConfiguration then returns an empty map, so every cache takes its
     * annotation's settings.
     */
    private final URL configuration;

    private CacheManager cacheManager;

    /**
     * @param configuration the configuration file, or null for none
     */
    public CachalotModule(URL configuration) {
        this.configuration = configuration;
    }

    @Override
    protected void configure() {
        // Reading happens here, so a bad configuration fails while the injector is being built
        // rather than at the first cached call.
        cacheManager = new CacheManager(readConfiguration());
        bindInterceptor(Matchers.any(), Matchers.annotatedWith(Cache.class), new CacheInterceptor(cacheManager));
    }

    /**
     * @return the manager of the caches, or null before the module is configured
     */
    public CacheManager getCacheManager() {
        return cacheManager;
    }

    private Map<String, int[]> readConfiguration() {
        Map<String, int[]> caches = new HashMap<>();
        if (configuration == null) {
            logger.info("No cachalot configuration, the caches are set by their annotations");
            return caches;
        }

        try (InputStream in = configuration.openStream()) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("cache");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element cache = (Element) nodes.item(i);
                // Stored as {size, time to live} in that order, which CacheManager reads as
                // indexes 0 and 1. A later entry with the same name replaces an earlier one.
                caches.put(cache.getAttribute("name"), new int[]{
                    Integer.parseInt(cache.getAttribute("maxElementsInMemory")),
                    Integer.parseInt(cache.getAttribute("timeToLiveSeconds"))});
            }
        } catch (Exception e) {
            // A missing file, malformed XML or a non-numeric attribute all end up here and stop
            // configure.
            throw new IllegalStateException("Failed to read the cachalot configuration " + configuration, e);
        }
        logger.info("Cachalot configuration {} read: caches {}", configuration, caches.keySet());
        return caches;
    }

    private static class CacheInterceptor implements MethodInterceptor {

        private final CacheManager cacheManager;

        CacheInterceptor(CacheManager cacheManager) {
            this.cacheManager = cacheManager;
        }

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            Method method = invocation.getMethod();
            com.google.common.cache.Cache<Object, Object> cache = cacheManager.getCache(method.getAnnotation(Cache.class));
            // The key pairs the method with its argument list. Lists compare element by element,
            // so calling find("bob") twice hits the same entry. Including the method keeps apart
            // two methods that share a cache name.
            List<Object> key = Arrays.asList(method, Arrays.asList(invocation.getArguments()));

            Object result = cache.getIfPresent(key);
            // getIfPresent gives null on a miss, and null results are never stored, so a method
            // returning null runs on every call. An exception thrown by proceed leaves the cache
            // untouched.
            if (result == null) {
                result = invocation.proceed();
                if (result != null) {
                    cache.put(key, result);
                }
            }
            return result;
        }
    }
}
