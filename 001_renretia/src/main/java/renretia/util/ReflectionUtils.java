/*
 * Collects the fields of a class and all its superclasses below Object by reflection, in one list,
 * with the class's own fields first and each superclass after its subclass.
 */
package renretia.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reflection helpers.
 */
public class ReflectionUtils {

    /**
     * Returns every field declared by the class, followed by those of its superclasses up to, but
     * not including, Object.
     *
     * @param type the class to inspect
     * @param includePrivate whether the private fields of the superclasses are included too (the
     *                       class's own private fields always are)
     * @return the fields, the class's own first
     */
    public static Iterable<Field> getDeclaredAndInheritedFields(Class<?> type, boolean includePrivate) {

        // getDeclaredFields returns every field the class declares, static and private included; a
        // new list is built so the superclass fields can be appended.
        List<Field> fields = new ArrayList<>(Arrays.asList(type.getDeclaredFields()));

        // Stops at Object or at null, so an interface or Object itself contributes only its own
        // declared fields.
        for (Class<?> c = type.getSuperclass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // A superclass field with the same name as a subclass field is still added, so
                // names can repeat in the result.
                if (includePrivate || !Modifier.isPrivate(field.getModifiers())) {
                    fields.add(field);
                }
            }
        }

        return fields;
    }

}
