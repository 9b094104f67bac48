/*
 * Runs off the main thread. It opens the installer session, copies the APK into it in 64 KiB
 * chunks, syncs the data and commits the session with a broadcast for the result. If anything
 * fails, it abandons the session and posts the error to the installer's main handler. The error is
 * reported only while the installer is still tracking this session id.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.brinerex.update_all.InstallResultReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Writes the APK into its installer session and commits it; the installer's verdict comes back to
 * InstallResultReceiver.
 */
public final class InstallerTask implements Runnable {
    private final ApkInstaller installer;
    private final int sessionId;
    private final File apk;

    public InstallerTask(ApkInstaller installer, int sessionId, File apk, int type) {
        this.installer = installer;
        this.sessionId = sessionId;
        this.apk = apk;
    }

    @Override
    public void run() {
        PackageInstaller.Session session = null;
        try {
            session = installer.packageInstaller.openSession(sessionId);
            // The stream is closed before the commit, which refuses open streams.
            try (InputStream in = new FileInputStream(apk);
                    OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                // 64 KiB per read: 65536 bytes.
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked on each chunk, so interrupting the thread stops the copy with an
                    // IOException that goes through the abandon path.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("The install was stopped");
                    }
                    out.write(buffer, 0, n);
                }
                // fsync makes sure the written bytes are persisted before the commit.
                session.fsync(out);
            }
            Context context = installer.context;
            // The action carries the package name, and setClass makes the intent explicit for this
            // app's receiver.
            Intent result = new Intent(context.getPackageName() + ".update_all.INSTALL_RESULT")
                    .setClass(context, InstallResultReceiver.class);
            // Mutable, so the installer can add the session id and status.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // Using the session id as request code gives each session its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes one made earlier for the same id.
            session.commit(PendingIntent.getBroadcast(context, sessionId, result, flags).getIntentSender());
            session.close();
        } catch (IOException | RuntimeException e) {
            // Null when openSession itself failed, so there is nothing to abandon.
            if (session != null) {
                try {
                    session.abandon();
                } catch (RuntimeException ignored) {
                    // Abandoning is best effort.
                }
            }
            installer.mainHandler.post(() -> {
                // A task for an older session must not finish a newer one that replaced it.
                if (installer.sessionId == sessionId) {
                    installer.finishSession(null, "INSTALL_ERROR", e.getMessage());
                }
            });
        }
    }
}
