/*
 * Receives an integer result code through Android's ResultReceiver and forwards a single
 * Activity-style result to a ResultSink.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public final class ResultReceiverCallback extends ResultReceiver {
    public final ResultSink callback;

    /**
     * When handler is non-null, Android delivers onReceiveResult on that handler's thread, so the
     * sink is called there.
     */
    public ResultReceiverCallback(Handler handler, ResultSink callback) {
        super(handler);
        this.callback = callback;
    }

    @Override
    public final void onReceiveResult(int resultCode, Bundle resultData) {
        ResultSink sink = this.callback;
        // Maps result code 1 to RESULT_OK, code 2 to RESULT_CANCELED, and every other code, including 0, to 1.
        // resultData is ignored.
        switch (resultCode) {
            case 1:
                sink.onResult(Activity.RESULT_OK);
                return;
            case 2:
                sink.onResult(Activity.RESULT_CANCELED);
                return;
            default:
                sink.onResult(1);
        }
    }
}
