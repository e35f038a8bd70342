/*
 * Stand-in for the licence library net.padlocksoftware.padlock (see License).
 */
package net.padlocksoftware.padlock.validator;

import java.util.ArrayList;
import java.util.List;

import net.padlocksoftware.padlock.license.License;
import net.padlocksoftware.padlock.license.LicenseState;
import net.padlocksoftware.padlock.license.LicenseTest;
import net.padlocksoftware.padlock.license.TestResult;

/**
 * Runs the plugins over a licence. This stand-in cannot verify a licence signature, so the
 * signature test always fails and validate() never yields a valid state.
 */
public class Validator {

    private final License license;
    private final List<ValidatorPlugin> plugins = new ArrayList<ValidatorPlugin>();

    /**
     * The public key is ignored in this stub, unlike the library, which checks the licence
     * signature against it.
     */
    public Validator(License license, String publicKey) {
        this.license = license;
    }

    public void addPlugin(ValidatorPlugin plugin) {
        plugins.add(plugin);
    }

    public LicenseState validate() throws ValidatorException {
        LicenseState state = new LicenseState();
        ValidationParameters parameters = new ValidationParameters();
        for (ValidatorPlugin plugin : plugins) {
            state.addResult(plugin.validate(license, parameters));
        }
        state.addResult(new TestResult(new LicenseTest("padlock.signature", "Signature test",
                "The licence signature is valid", "The licence signature could not be verified"), false));
        throw new ValidatorException("The licence is not valid", state);
    }
}
