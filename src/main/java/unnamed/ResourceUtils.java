/*
 * Static helpers that rethrow a stored failure, report an unset lateinit property, and close a
 * resource without hiding the error already being thrown.
 */
package unnamed;

import kotlin.UninitializedPropertyAccessException;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    public static void throwOnFailure(Object result) {
        if (result instanceof FailureResult) {
            // rethrow lets any stored Throwable, checked or not, escape from here, because its
            // cast to the type parameter is unchecked.
            throw ResourceUtils.<RuntimeException>rethrow(((FailureResult) result).exception);
        }
    }

    public static void reportMissing(String property) {
        throw new UninitializedPropertyAccessException("lateinit property " + property + " has not been initialized");
    }

    public static void closeFinally(AutoCloseable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            if (cause == null) {
                throw ResourceUtils.<RuntimeException>rethrow(closeFailure);
            }
            // When a primary failure exists, the close failure is added to it as suppressed and
            // not thrown, so that the original error is the one that propagates.
            cause.addSuppressed(closeFailure);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> T rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
