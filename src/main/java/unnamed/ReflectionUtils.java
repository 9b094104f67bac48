/*
 * Reflective helper that calls a named no-argument method on an object and falls back to a
 * supplied value, so callers need no reflection error handling.
 */
package unnamed;

import android.util.Log;

import java.lang.reflect.Method;

public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /** Calls the no-argument method on target; defaultValue when it is missing, fails or yields null. */
    @SuppressWarnings("unchecked")
    public static <T> T invokeOrDefault(Object target, String methodName, T defaultValue) {
        // Walks up from the runtime class through its superclasses, because getDeclaredMethod sees
        // only methods declared on that exact class. The first class that declares the name
        // decides the result.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            Method method;
            try {
                method = c.getDeclaredMethod(methodName);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                method.setAccessible(true);
                T result = (T) method.invoke(target);
                return result == null ? defaultValue : result;
            } catch (Exception e) {
                Log.w("ReflectionUtils", "Failed to invoke " + methodName, e);
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
