package unnamed;

/** Receives the install states of Google Play updates. */
public interface RegistryListener {
    void onStateUpdate(UpdateInfo state);
}
