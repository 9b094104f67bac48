package unnamed;

/** Sends each install state to playProgress and ends a pending flexible flow on a terminal state. */
public final class SessionListener implements RegistryListener {
    private final PlayUpdateManager manager;

    public SessionListener(PlayUpdateManager manager) {
        this.manager = manager;
    }

    @Override
    public void onStateUpdate(UpdateInfo state) {
        if (manager.streamActive && manager.eventSink != null) {
            manager.eventSink.success(PlayUpdateManager.createStateMap(
                    state.installStatus, state.errorCode, state.bytesDownloaded, state.totalBytesToDownload));
        }
        manager.handleInstallStatus(state.installStatus, state.errorCode);
    }
}
