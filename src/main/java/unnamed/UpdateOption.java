package unnamed;

/** The update type of a flow: 1 immediate, 0 flexible. */
public final class UpdateOption {
    public final int type;

    public UpdateOption(int type) {
        this.type = type;
    }
}
