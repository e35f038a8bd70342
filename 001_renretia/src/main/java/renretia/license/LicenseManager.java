/*
 * Declares the licence queries. Both isValid forms signal failure by throwing LicenseException.
 * The getters expose the licensed expiry, email address, host name and capabilities. As a
 * Destroyable, an implementation can be torn down.
 */
package renretia.license;

import java.util.Collection;
import java.util.Date;

import renretia.Destroyable;

/**
 * Tells whether the application's licence is valid, and for which capabilities.
 */
public interface LicenseManager extends Destroyable {

    /**
     * @throws LicenseException when the licence is not valid
     */
    public boolean isValid() throws LicenseException;

    /**
     * @throws LicenseException when the licence is not valid or does not grant the capability
     */
    public boolean isValid(String capability) throws LicenseException;

    public Date getExpirationDate();

    public String getLicensedEmailAddress();

    public String getLicensedHostName();

    public Capability getLicensedCapability(String capability);

    public Collection<Capability> getLicensedModules();
}
