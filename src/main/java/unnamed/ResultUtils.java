package unnamed;

import android.util.Log;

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
        if (error instanceof CodedError) {
            CodedError coded = (CodedError) error;
            pending.error(coded.code, coded.getMessage(), coded.details);
            return;
        }
        pending.error(error.getClass().getSimpleName(), error.toString(),
                "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error));
    }
}
