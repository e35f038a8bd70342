/*
 * Checks that without a licence a real application start fails with a runtime exception, and that
 * the bound LicenseManager refuses a capability by throwing a LicenseException that carries a
 * message.
 */
package renretia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import renretia.license.LicenseException;
import renretia.license.LicenseManager;

public class LicenceTest {

    @Test
    public void withoutALicenceTheRealStartIsRefused() {
        try {
            // Start is the program's own loader, unlike TestStart, so the licence restrictions
            // stay in.
            RenreTiaApplication.getInstance().start(new Start());
            fail("the start went through without a licence");
        } catch (RuntimeException refused) {
            // Any RuntimeException counts as the refusal, since only its presence is checked.
            assertNotNull(refused);
        }
        LicenseManager licenseManager = RenreTiaApplication.getInstance().getInjector().getInstance(LicenseManager.class);
        try {
            licenseManager.isValid("solr");
            fail("a capability was granted without a licence");
        } catch (LicenseException expected) {
            assertNotNull(expected.getMessage());
        }
    }
}
