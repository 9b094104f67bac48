package unnamed;

/** Receives the result code of an update flow: Activity.RESULT_OK (-1) accepted, RESULT_CANCELED (0) canceled, 1 failed. */
public interface ResultSink {
    void onResult(int resultCode);
}
