/*
 * Marks a field with the name of its key; it is kept at run time and allowed only on fields, so
 * reflection can read it.
 */
package renretia.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the key under which a field of a {@link DataObject} subclass is kept, e.g.
 * {@code @Key("app_id") private String appId;}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Key {

    String value();
}
