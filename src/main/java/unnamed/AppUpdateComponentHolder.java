package unnamed;

/** The update component shared by every engine of the process. */
public final class AppUpdateComponentHolder {
    public static AppUpdateComponent instance;

    private AppUpdateComponentHolder() {
    }
}
