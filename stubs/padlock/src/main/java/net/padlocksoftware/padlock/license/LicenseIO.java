/*
 * Stand-in for the licence library net.padlocksoftware.padlock (see License).
 */
package net.padlocksoftware.padlock.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

/**
 * Reads a licence file written as java.util.Properties. The keys "expirationDate" (epoch
 * milliseconds) and "floatingExpirationPeriod" (milliseconds) give the expiry; every other key is
 * a licence property.
 */
public class LicenseIO {

    private static final String EXPIRATION_DATE = "expirationDate";
    private static final String FLOATING_PERIOD = "floatingExpirationPeriod";

    private LicenseIO() {
    }

    public static License importLicense(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return importLicense(in);
        }
    }

    public static License importLicense(InputStream in) throws IOException {
        final Properties properties = new Properties();
        try {
            properties.load(in);
        } catch (IllegalArgumentException e) {
            throw new ImportException("Not a licence file", e);
        }
        final Date expiration = properties.containsKey(EXPIRATION_DATE)
                ? new Date(Long.parseLong(properties.remove(EXPIRATION_DATE).toString().trim())) : null;
        final Long floating = properties.containsKey(FLOATING_PERIOD)
                ? Long.valueOf(properties.remove(FLOATING_PERIOD).toString().trim()) : null;
        return new License() {
            public String getProperty(String name) {
                return properties.getProperty(name);
            }

            public Properties getProperties() {
                return properties;
            }

            public Date getExpirationDate() {
                return expiration;
            }

            public Long getFloatingExpirationPeriod() {
                return floating;
            }
        };
    }
}
