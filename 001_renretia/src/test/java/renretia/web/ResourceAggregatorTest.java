/*
 * Checks that a Guice module such as SecurityWebResourcesModule adds JavaScript, CSS and
 * component-settings paths to the ResourceAggregator. The injector hands out one aggregator
 * instance. An injector with no such module still gives an aggregator, which is then empty.
 */
package renretia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import renretia.security.SecurityWebResourcesModule;

public class ResourceAggregatorTest {

    @Test
    public void providerModulesContributeToTheAggregator() {
        Injector injector = Guice.createInjector(new SecurityWebResourcesModule());
        ResourceAggregator aggregator = injector.getInstance(ResourceAggregator.class);

        // Paths come back exactly as the module registered them, classpath: prefix included.
        assertEquals(Collections.singletonList("classpath:javascript/loginForm.js"), aggregator.getResources(ResourceType.JS));
        assertEquals(Arrays.asList("classpath:styles/modules/security/security.less"), aggregator.getResources(ResourceType.CSS));
        assertEquals(Arrays.asList("/styles/modules/security/security-settings.less"), aggregator.getComponentSettings());
        // The same instance both times, so what the modules added is held once and shared by every
        // user of this injector.
        assertSame(aggregator, injector.getInstance(ResourceAggregator.class));

        // Without any provider module the aggregator is still there, empty.
        assertTrue(Guice.createInjector().getInstance(ResourceAggregator.class).getResources(ResourceType.JS).isEmpty());
    }
}
