/*
 * Stand-in for the licence library net.padlocksoftware.padlock (see License).
 */
package net.padlocksoftware.padlock.validator;

/** What a validation run hands to each plugin. */
public class ValidationParameters {
}
