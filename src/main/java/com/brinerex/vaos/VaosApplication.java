/*
 * Attaches the engine runtime as soon as the application's base context is attached. If that
 * fails, the error is stored in EngineHelper.startupError. The main process, whose name equals the
 * package name, then logs the error and keeps running. Any other process, or one whose name cannot
 * be found, rethrows it.
 */
package com.brinerex.vaos;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import unnamed.EngineHelper;

public class VaosApplication extends Application {
  @Override
  public final void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    try {
      EngineHelper.INSTANCE.attach(this, base);
    } catch (Throwable error) {
      EngineHelper.startupError = error;
      ActivityManager activityManager =
          (ActivityManager) base.getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> processes =
          activityManager.getRunningAppProcesses();
      ActivityManager.RunningAppProcessInfo current = null;
      if (processes != null) {
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();
        while (iterator.hasNext()) {
          ActivityManager.RunningAppProcessInfo process = iterator.next();
          // The current process is matched by pid in the running process list; a null list leaves
          // current null, so the error is rethrown.
          if (process.pid == android.os.Process.myPid()) {
            current = process;
            break;
          }
        }
      }
      // Only the main process may continue without the runtime.
      if (!Objects.equals(
          current != null ? current.processName : null,
          base.getPackageName())) {
        throw error;
      }
      Log.e("VAOS", "Runtime unavailable; host remains usable", error);
    }
  }
}
