/*
 * Annotation kept at run time for CachalotModule's interceptor; name selects the shared cache, and
 * the two numbers size it unless the configuration overrides them.
 */
package renretia.cachalot;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose results are cached by their arguments, in the named cache with the given
 * size and time to live.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Cache {

    String name();

    int maxElementsInMemory();

    int timeToLiveSeconds();
}
