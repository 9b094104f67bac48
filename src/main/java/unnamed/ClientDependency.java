package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * Google Play's in-app update service as the client calls it. Install states come back as
 * broadcasts (ListenerRegistry); a RuntimeException means Play is unavailable.
 */
public interface ClientDependency {
    Bundle requestUpdateInfo(String packageName);

    /** Returns 0, or the install error code. */
    int completeUpdate(String packageName);

    /** Answers on result: 1 accepted, 2 canceled, 3 the flow failed. */
    void startUpdateFlow(String packageName, int updateType, Activity activity, ResultReceiver result);
}
