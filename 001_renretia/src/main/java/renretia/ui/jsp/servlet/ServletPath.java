/*
 * An annotation kept at run time and allowed only on types, which ties a servlet class to its path
 * below the prefix of its kind.
 */
package renretia.ui.jsp.servlet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The path a servlet is served at, below the prefix of its kind (e.g. "/renretia/services"). Names
 * in braces, e.g. "/migrate/{from}/{to}/", are path values set on the servlet's @Configure.Value
 * fields of the same name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServletPath {

    /**
     * Required on every use, because it has no default value.
     */
    String path();
}
