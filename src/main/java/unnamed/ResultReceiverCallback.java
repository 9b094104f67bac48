package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public final class ResultReceiverCallback extends ResultReceiver {
    public final ResultSink callback;

    public ResultReceiverCallback(Handler handler, ResultSink callback) {
        super(handler);
        this.callback = callback;
    }

    @Override
    public final void onReceiveResult(int resultCode, Bundle resultData) {
        ResultSink sink = this.callback;
        // Maps result code 1 to -1, code 2 to 0, and every other code, including 0, to 1.
        // resultData is ignored.
        switch (resultCode) {
            case 1:
                sink.onResult(-1);
                return;
            case 2:
                sink.onResult(0);
                return;
            default:
                sink.onResult(1);
        }
    }
}
