/*
 * Two field annotations read by Fig.configure through reflection, hence RUNTIME retention: the
 * outer one binds a whole node, the nested Value binds a single key converted to the field's type.
 */
package renretia.fig.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link renretia.fig.Config} field that {@link renretia.fig.Fig#configure(Object)} sets
 * to the node at the dotted path {@link #with()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Configure {

    /**
     * Required; there is no default path for a whole node.
     */
    String with();

    /**
     * Marks a field (String, int, long or boolean, static or not) that is set to the value of key
     * {@link #name()} (default: the field's name) of the node at the dotted path {@link #with()}
     * (default: the config given to {@link renretia.fig.Fig#with}). The field keeps its value when
     * the key is not configured.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface Value {

        /**
         * Empty means the Fig's own single config, which only Fig.with sets.
         */
        String with() default "";

        String name() default "";
    }
}
