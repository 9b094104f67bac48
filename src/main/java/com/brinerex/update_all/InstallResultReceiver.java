/*
 * Handles package installer status broadcasts whose action is the package name plus
 * .update_all.INSTALL_RESULT, and finds the ApkInstaller registered in ApkInstaller.sessions under
 * the broadcast's session id. A pending user action launches the system confirmation intent.
 * Success, abort and other failures end that installer's session through finishSession, with
 * either a result string or an error code and message.
 */
package com.brinerex.update_all;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import unnamed.ApkInstaller;

public final class InstallResultReceiver extends BroadcastReceiver {
  public static final int statusSuccess = 0;

  @Override
  public final void onReceive(Context context, Intent intent) {
    // The expected action is built from this app's package name, so broadcasts with any other
    // action are ignored.
    if ((context.getPackageName() + ".update_all.INSTALL_RESULT").equals(intent.getAction())) {
      final int sessionId = intent.getIntExtra(
          PackageInstaller.EXTRA_SESSION_ID,
          PackageInstaller.SessionInfo.INVALID_ID);
      // A missing session id falls back to INVALID_ID, and the lookup may return null; in that
      // case only the confirmation step still runs.
      final ApkInstaller installer = ApkInstaller.sessions.get(sessionId);
      final int status =
          intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
      if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
        try {
          final Intent confirmation = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
          if (confirmation == null) {
            throw new IllegalStateException("Missing Android installer confirmation");
          }
          // Starting from the installer's activity keeps the prompt in that task; starting from a
          // plain context requires FLAG_ACTIVITY_NEW_TASK.
          if (installer != null && installer.activity != null) {
            installer.activity.startActivity(confirmation);
          } else {
            context.startActivity(confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
          }
        } catch (RuntimeException exception) {
          if (installer != null) {
            installer.finishSession(null, "INSTALL_ERROR", exception.getMessage());
          }
        }
      } else if (installer != null) {
        if (status == PackageInstaller.STATUS_SUCCESS) {
          installer.finishSession("installed", null, null);
        } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
          installer.finishSession("canceled", null, null);
        } else {
          final String errorCode;
          // BLOCKED becomes PERMISSION_DENIED only from API 26 and only when the app cannot
          // request package installs; every other failure is INSTALL_ERROR.
          if (status == PackageInstaller.STATUS_FAILURE_BLOCKED
              && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
              && !context.getPackageManager().canRequestPackageInstalls()) {
            errorCode = "PERMISSION_DENIED";
          } else {
            errorCode = "INSTALL_ERROR";
          }
          installer.finishSession(
              null,
              errorCode,
              intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
      }
    }
  }
}
