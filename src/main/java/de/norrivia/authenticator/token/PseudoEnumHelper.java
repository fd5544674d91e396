/*
 * Gives enum-like operations to classes that expose their instances as static fields. It lists
 * them, filters and excludes them, and maps between instance and field name, all by reflection
 * over the class's own declared fields.
 */
package de.norrivia.authenticator.token;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class PseudoEnumHelper {

    public static <E> List<E> values(Class<E> clazz) {
        return valueStream(clazz).toList();
    }

    public static <E> List<E> values(Class<E> clazz, Predicate<E> filter) {
        return valueStream(clazz).filter(filter).toList();
    }

    public static <E> Stream<E> valueStream(Class<E> clazz) {
        // Only fields declared by clazz itself are read, not inherited ones. Non-static fields map
        // to null and, like static fields of other types, are dropped by the isInstance filter.
        // The order follows getDeclaredFields, which the JDK does not promise.
        return Stream.of(clazz.getDeclaredFields())
                .map(field -> {
                    try {
                        if (Modifier.isStatic(field.getModifiers())) {
                            field.setAccessible(true);
                            return field.get(null);
                        }
                        else {
                            return null;
                        }
                    }
                    catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                })
                .filter(clazz::isInstance)
                .map(clazz::cast);
    }

    public static String name(Object object, Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    Object fieldValue = field.get(null);
                    // Identity comparison: the first static field holding this exact instance
                    // gives the name, and an instance held in no field yields null.
                    if (fieldValue == object) {
                        return field.getName();
                    }
                }
            }
            catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }


    /** Gibt alle erreichbaren Werte zurück, außer denen, die in der Ausnahmeliste stehen */
    public static <E> List<E> valuesExcept(Class<E> clazz, E ... exclusionList) {
        if (exclusionList == null || exclusionList.length == 0) {
            return values(clazz);
        } else {
            // Exclusion relies on equals through List.contains, and the list is rebuilt for each
            // candidate.
            return values(clazz, (e) -> !Arrays.asList(exclusionList).contains(e));
        }
    }

    public static <E> Optional<? super E> valueOf(Class<E> clazz, final String name) {
        // Matches the field name exactly; every streamed value sits in a field, so a null name
        // finds nothing.
        return valueStream(clazz).filter(object -> StringUtils.equals(name(object, clazz), name)).findFirst();
    }


}
