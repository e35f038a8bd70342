/*
 * Stand-in for the licence library net.padlocksoftware.padlock (see License).
 */
package net.padlocksoftware.padlock.validator;

import net.padlocksoftware.padlock.license.License;
import net.padlocksoftware.padlock.license.TestResult;

/** One check that a Validator runs on a licence. */
public interface ValidatorPlugin {

    TestResult validate(License license, ValidationParameters validationParameters);

    String getName();

    String getDescription();
}
