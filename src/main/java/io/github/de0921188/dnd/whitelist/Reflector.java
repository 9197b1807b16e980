/*
 * Reads and writes fields and calls no-argument methods by name, searching from the object's
 * runtime class up through its superclasses. Each successful lookup is made accessible once and
 * cached in a concurrent map keyed by runtime class, then by name. Later calls on objects of the
 * same class reuse that cache. Exceptions thrown by an invoked method reach the caller unwrapped.
 */
package io.github.de0921188.dnd.whitelist;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

final class Reflector {
    /**
     * Keyed by the target's runtime class, not the declaring class, so each subclass gets its own
     * entry even for inherited fields.
     */
    private static final ConcurrentMap<Class<?>, ConcurrentMap<String, Field>> fields =
            new ConcurrentHashMap<>();
    private static final ConcurrentMap<Class<?>, ConcurrentMap<String, Method>> methods =
            new ConcurrentHashMap<>();

    static Class<?> findClass(String name, ClassLoader loader) throws ClassNotFoundException {
        // Passing false loads the class without running its static initializers.
        return Class.forName(name, false, loader);
    }

    /**
     * Returns the first field with this name found walking up from the runtime class, so a
     * subclass field hides a superclass field of the same name. Failed lookups are not cached and
     * rescan the hierarchy on each call.
     */
    private static Field field(Object target, String name) throws ReflectiveOperationException {
        ConcurrentMap<String, Field> cached = fields.computeIfAbsent(
                target.getClass(), ignored -> new ConcurrentHashMap<>());
        Field field = cached.get(name);
        if (field != null) return field;
        for (Class<?> clazz = target.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                field = clazz.getDeclaredField(name);
                field.setAccessible(true);
                cached.put(name, field);
                return field;
            } catch (NoSuchFieldException ignored) { }
        }
        throw new NoSuchFieldException(name);
    }

    static Object getObjectField(Object target, String name) throws ReflectiveOperationException {
        return field(target, name).get(target);
    }

    static boolean getBooleanField(Object target, String name) throws ReflectiveOperationException {
        return field(target, name).getBoolean(target);
    }

    static void setBooleanField(Object target, String name, boolean value)
            throws ReflectiveOperationException {
        field(target, name).setBoolean(target, value);
    }

    /**
     * Looks up only methods with no parameters; an overload that takes arguments is never matched.
     */
    static Object callMethod(Object target, String name) throws Throwable {
        ConcurrentMap<String, Method> cached = methods.computeIfAbsent(
                target.getClass(), ignored -> new ConcurrentHashMap<>());
        Method method = cached.get(name);
        if (method == null) {
            for (Class<?> clazz = target.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
                try {
                    method = clazz.getDeclaredMethod(name);
                    break;
                } catch (NoSuchMethodException ignored) { }
            }
            if (method == null) throw new NoSuchMethodException(name);
            method.setAccessible(true);
            cached.put(name, method);
        }
        try {
            return method.invoke(target);
        } catch (InvocationTargetException error) {
            // Unwrapping lets callers see the method's own exception instead of
            // InvocationTargetException.
            throw error.getCause();
        }
    }
}
