/*
 * Ties the licence monitor to the life of the manager. The monitor is created with this manager
 * and the event bus, and started as soon as the manager is built. Subclasses stop it through
 * shutdownLicenseMonitor.
 */
package renretia.license;

import com.google.common.eventbus.EventBus;

/**
 * Base of the licence managers: it starts the monitor that posts expiry alerts on the event bus.
 */
public abstract class AbstractLicenseManager implements LicenseManager {

    private final LicenseMonitor licenseMonitor;

    public AbstractLicenseManager(EventBus eventBus) {
        this.licenseMonitor = new LicenseMonitor(this, eventBus);
        this.licenseMonitor.start();
    }

    /**
     * The monitor runs until a subclass calls this; nothing in this class stops it.
     */
    protected void shutdownLicenseMonitor() {
        licenseMonitor.destroy();
    }
}
