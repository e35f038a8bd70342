/*
 * Guice binding annotation, kept at runtime, that marks the Fusion-specific bindings on fields,
 * parameters and methods.
 */
package renretia.search.fusion;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Fusion {
}
