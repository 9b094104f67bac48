package unnamed;

/** Receives the decoded reply to a message sent on an ApiChannel. */
public interface PlatformReplyHandler {
    void handleReply(Object reply);
}
