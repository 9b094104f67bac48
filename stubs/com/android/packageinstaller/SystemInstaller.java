// Stand-in for the system package installer: a committed session waits for the verdict given by verdict(), sent as the platform sends it.
package com.android.packageinstaller;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@Implements(PackageInstaller.Session.class)
public class SystemInstaller extends ShadowPackageInstaller.ShadowSession {
    private static int committedId;
    private static volatile IntentSender committed;

    @Override
    @Implementation
    protected void commit(IntentSender statusReceiver) {
        committedId = ReflectionHelpers.getField(this, "sessionId");
        committed = statusReceiver;
    }

    /**
     * The installer's verdict on the committed session (waited for): a PackageInstaller STATUS_
     * value. Any verdict but a request for user action ends the session.
     */
    public static void verdict(Context context, int status, String message) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; committed == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        IntentSender sender = committed;
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            committed = null;
        }
        Intent result = new Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, committedId)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            result.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        }
        sender.sendIntent(context, 0, result, null, null);
    }

    /** Reads an APK as the installer does when an app hands it one; returns its size. */
    public static long read(Context context, Uri apk) throws Exception {
        long size = 0;
        try (InputStream in = context.getContentResolver().openInputStream(apk)) {
            for (int n; (n = in.read(new byte[8192])) != -1; ) {
                size += n;
            }
        }
        return size;
    }
}
