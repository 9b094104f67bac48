package unnamed;

/** Receives the decoded messages of an ApiChannel. */
public interface MessageListener {
    void onMessage(Object message, PlatformReplyHandler reply);
}
