/*
 * Guice module base that registers its own instance as a ResourceProvider in a multibound set, so
 * each installed subclass adds one provider; the priority constructor forwards to the parent
 * module.
 */
package renretia.web;

import com.google.inject.multibindings.Multibinder;

import renretia.AbstractRenreTiaModule;
import renretia.RenreTiaModule;

public abstract class AbstractResourceProviderModule extends AbstractRenreTiaModule implements ResourceProvider {

    protected AbstractResourceProviderModule() {
    }

    protected AbstractResourceProviderModule(final RenreTiaModule.Priority priority) {
        super(priority);
    }

    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), ResourceProvider.class).addBinding().toInstance(this);
    }

}
