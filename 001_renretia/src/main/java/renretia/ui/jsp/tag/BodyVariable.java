/*
 * A field marker kept at run time so the tag code can read it while rendering; the empty default
 * for var means the field's own name is used.
 */
package renretia.ui.jsp.tag;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field whose value is exposed to the tag body as a page variable (see
 * AbstractTag#setVariables), named after the field unless var is given.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BodyVariable {

    String var() default "";
}
