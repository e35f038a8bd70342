/*
 * Collects resource URIs per ResourceType and component settings URIs, dropping duplicates while
 * keeping first-contribution order. Guice calls contributeAll with the bound provider set after
 * construction, and each provider calls back addResource or addComponentSettings. Readers get
 * snapshot copies, and all adds and reads are synchronized on the aggregator.
 */
package renretia.web;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gathers the web resources (scripts, stylesheets and component settings) that the modules
 * registered as {@link ResourceProvider}s contribute, in the order they contribute them.
 */
@Singleton
public class ResourceAggregator {

    /**
     * Every type gets its empty set in the constructor, so get(type) finds a set for each enum
     * value.
     */
    private final Map<ResourceType, Set<String>> resources = new EnumMap<>(ResourceType.class);

    private final Set<String> componentSettings = new LinkedHashSet<>();

    public ResourceAggregator() {
        for (ResourceType type : ResourceType.values()) {
            resources.put(type, new LinkedHashSet<>());
        }
    }

    /**
     * Has every provider bound in the injector's set contribute. Skipped when no module binds a
     * provider.
     */
    @Inject(optional = true)
    void contributeAll(Set<ResourceProvider> providers) {
        for (ResourceProvider provider : providers) {
            // Providers run in the order the injected set yields them, which fixes the order of
            // their URIs.
            provider.contribute(this);
        }
    }

    public synchronized void addResource(String uri, ResourceType type) {
        // A repeated URI keeps its first position, as the set ignores duplicates.
        resources.get(type).add(uri);
    }

    public synchronized void addComponentSettings(String uri) {
        componentSettings.add(uri);
    }

    public synchronized List<String> getResources(ResourceType type) {
        // Copies under the lock, so callers get an unmodifiable snapshot that later additions do
        // not alter.
        return Collections.unmodifiableList(new ArrayList<>(resources.get(type)));
    }

    public synchronized List<String> getComponentSettings() {
        return Collections.unmodifiableList(new ArrayList<>(componentSettings));
    }
}
