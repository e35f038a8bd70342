/*
 * A method annotation kept at run time, so the checker can read it by reflection while the program
 * runs.
 */
package renretia.license;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that runs only when the licence is valid and, if a capability is named, grants
 * it. The {@link LicenseRestrictionChecker} enforces it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LicenseRestricted {

    /**
     * The empty default names no capability, so only the licence itself is checked.
     */
    String capability() default "";
}
