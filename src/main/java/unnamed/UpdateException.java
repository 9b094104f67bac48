package unnamed;

import android.os.Bundle;

/** A failed Play update request; status.errorCode is Play's install error code. */
public final class UpdateException extends RuntimeException {
    public final UpdateInfo status = new UpdateInfo(Bundle.EMPTY);

    public UpdateException(int errorCode) {
        super("Install Error(" + errorCode + "): " + describe(errorCode));
        status.errorCode = errorCode;
    }

    private static String describe(int errorCode) {
        switch (errorCode) {
            case -4:
                return "The request is invalid.";
            case -6:
                return "The download/install is not allowed, due to the current device state.";
            case -7:
                return "The install/update has not been (fully) downloaded yet.";
            case -9:
                return "The Play Store app is either not installed or not the official version.";
            default:
                return "Internal error.";
        }
    }
}
