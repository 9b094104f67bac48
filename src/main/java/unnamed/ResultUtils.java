/*
 * Turns results and throwables into the forms that replies use. It can pull the failure out of a
 * result, or complete a pending result with a value or with a code, message and details triple.
 */
package unnamed;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

public final class ResultUtils {
    private ResultUtils() {
    }

    public static Throwable exceptionOrNull(Object result) {
        return result instanceof FailureResult ? ((FailureResult) result).exception : null;
    }

    public static void complete(Object value, PendingResult pending) {
        pending.success(value);
    }

    public static void completeWithError(Throwable error, PendingResult pending) {
        List<Object> reply = errorReply(error);
        pending.error((String) reply.get(0), (String) reply.get(1), reply.get(2));
    }

    /** [code, message, details] of an error, as pigeon replies carry it. */
    static List<Object> errorReply(Throwable error) {
        if (error instanceof CodedError) {
            CodedError coded = (CodedError) error;
            return Arrays.asList(coded.code, coded.getMessage(), coded.details);
        }
        // A throwable other than CodedError uses its simple class name as the code, toString as
        // the message, and its cause plus stack trace as the details.
        return Arrays.asList(error.getClass().getSimpleName(), error.toString(),
                "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error));
    }
}
