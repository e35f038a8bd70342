package renretia.platform;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Guice qualifier that selects the workflow platform, e.g. "name: renretia.platform.Workflow" in a
 * platform configuration. Runtime retention is required so Guice can read it.
 */
@BindingAnnotation
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Workflow {
}
