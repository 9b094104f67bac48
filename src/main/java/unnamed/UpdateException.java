package unnamed;

import android.os.Bundle;

/** A failed Play update request; status.errorCode is Play's install error code. */
public final class UpdateException extends RuntimeException {
    public final UpdateInfo status = new UpdateInfo(Bundle.EMPTY);

    public UpdateException(int errorCode) {
        super("Install Error(" + errorCode + ")");
        status.errorCode = errorCode;
    }
}
