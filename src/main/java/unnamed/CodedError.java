package unnamed;

/** An error with a code and details, as a channel's error envelope carries it. */
public class CodedError extends RuntimeException {
    public final String code;
    public final Object details;

    public CodedError(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
