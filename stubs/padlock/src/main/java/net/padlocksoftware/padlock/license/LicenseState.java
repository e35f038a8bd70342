/*
 * Stand-in for the licence library net.padlocksoftware.padlock (see License).
 */
package net.padlocksoftware.padlock.license;

import java.util.ArrayList;
import java.util.List;

/** The results of every test a licence went through; valid only when none failed. */
public class LicenseState {

    private final List<TestResult> results = new ArrayList<TestResult>();

    public void addResult(TestResult result) {
        results.add(result);
    }

    public boolean isValid() {
        return getFailedTests().isEmpty();
    }

    public List<TestResult> getFailedTests() {
        List<TestResult> failed = new ArrayList<TestResult>();
        for (TestResult result : results) {
            if (!result.passed()) {
                failed.add(result);
            }
        }
        return failed;
    }
}
