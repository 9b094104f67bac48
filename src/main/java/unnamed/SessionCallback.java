package unnamed;

import android.content.pm.PackageInstaller;

/** Follows the installer's session: its progress goes to Dart, its success answers the install call. */
public final class SessionCallback extends PackageInstaller.SessionCallback {
    private final ApkInstaller installer;

    public SessionCallback(ApkInstaller installer) {
        this.installer = installer;
    }

    @Override
    public void onCreated(int sessionId) {
    }

    @Override
    public void onBadgingChanged(int sessionId) {
    }

    @Override
    public void onActiveChanged(int sessionId, boolean active) {
    }

    @Override
    public void onProgressChanged(int sessionId, float progress) {
        if (sessionId == installer.sessionId && installer.apkFile != null) {
            installer.sendProgress(Math.max(0, Math.min(100, Math.round(progress * 100))));
        }
    }

    @Override
    public void onFinished(int sessionId, boolean success) {
        // A failure is answered from the result broadcast, which tells why.
        if (success && sessionId == installer.sessionId) {
            installer.finishSession("installed", null, null);
        }
    }
}
