package unnamed;

/** Receives the result code of an update flow: -1 done, 0 canceled, 1 failed. */
public interface ResultSink {
    void onResult(int resultCode);
}
