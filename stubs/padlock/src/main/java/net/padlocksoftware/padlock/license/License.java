/*
 * Stand-in for the licence library net.padlocksoftware.padlock, which no registry serves.
 * It holds only the members the project calls. It never validates a licence.
 */
package net.padlocksoftware.padlock.license;

import java.util.Date;
import java.util.Properties;

/** A licence: its properties and its expiry. */
public interface License {

    String getProperty(String name);

    Properties getProperties();

    Date getExpirationDate();

    Long getFloatingExpirationPeriod();
}
