/*
 * Callback through which a module adds its URIs to the shared aggregator.
 */
package renretia.web;

/**
 * Contributes the scripts and stylesheets it needs to the {@link ResourceAggregator}.
 */
public interface ResourceProvider {

    void contribute(ResourceAggregator aggregator);
}
