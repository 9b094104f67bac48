/*
 * Answers platform-channel calls for ABI, base APK path, update directory and install requests. It
 * installs APKs only from its cache subdirectory. Without a session request and without the
 * install permission, it gives the APK to the system installer through a content URI. Otherwise it
 * opens a PackageInstaller session and writes the file on a single background thread, reporting
 * progress over the channel. At most one session runs per instance. While it runs, pendingResult,
 * sessionId and apkFile hold its state, and finishSession resets them and answers the call once.
 */
package unnamed;

import android.Manifest.permission;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.brinerex.update_all.InstallResultReceiver;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApkInstaller implements CallHandler {
  public final NamedChannel channel;
  public final Context context;
  public final PackageInstaller packageInstaller;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public Activity activity;
  public final SessionCallback sessionCallback = new SessionCallback(this);
  public final File updateDir;
  /**
   * Static map from session id to the installer that owns that session, filled when a session is
   * created and cleared in finishSession.
   */
  public static final SparseArray<ApkInstaller> sessions = new SparseArray<>();

  /**
   * Non-null exactly while a session is in flight, and doubles as the busy flag that startInstall
   * checks.
   */
  public MethodResult pendingResult;

  public int sessionId = PackageInstaller.SessionInfo.INVALID_ID;

  public File apkFile;

  public ApkInstaller(Context context, NamedChannel channel) {
    this.context = context;
    this.channel = channel;
    updateDir = new File(context.getCacheDir(), "update_all");
    packageInstaller = context.getPackageManager().getPackageInstaller();
  }

  /**
   * Throws SecurityException, which onMethodCall reports as PERMISSION_DENIED, unless the install
   * permission is granted or the manifest requests REQUEST_INSTALL_PACKAGES.
   */
  public final void checkInstallPermission() throws PackageManager.NameNotFoundException {
    if (context.checkCallingOrSelfPermission(permission.INSTALL_PACKAGES)
        == PackageManager.PERMISSION_GRANTED) {
      return;
    }
    final PackageManager pm = context.getPackageManager();
    final PackageInfo pi =
        pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
    final String[] permissions = pi.requestedPermissions;
    if (permissions == null
        || !Arrays.asList(permissions).contains(permission.REQUEST_INSTALL_PACKAGES)) {
      throw new SecurityException("This distribution does not request APK installation");
    }
  }

  /**
   * Without a pending result this does nothing, so repeated finish calls are ignored. State is
   * cleared before the answer is sent, so a new install can start from the result handler.
   */
  public final void finishSession(String result, String errorCode, String errorMessage) {
    if (pendingResult == null) {
      return;
    }
    sessions.remove(sessionId);
    sessionId = PackageInstaller.SessionInfo.INVALID_ID;
    packageInstaller.unregisterSessionCallback(sessionCallback);
    final MethodResult pending = pendingResult;
    pendingResult = null;
    apkFile = null;
    if (errorCode == null) {
      pending.success(result);
    } else {
      pending.error(errorCode, errorMessage, null);
    }
  }

  public final void startInstall(PlatformChannelHandler call, MethodResult result)
      throws PackageManager.NameNotFoundException, IOException {
    checkInstallPermission();
    final String apkPath = (String) call.getValue("path");
    if (apkPath == null) {
      Errors.fail("Missing installer path");
      return;
    }
    // Canonicalising resolves ".." and symlinks, so the prefix check below compares real
    // locations.
    final File file = new File(apkPath).getCanonicalFile();
    // The trailing separator stops a sibling directory whose name begins with the cache
    // directory's name from passing the check.
    if (!file.isFile() || !file.getPath().startsWith(updateDir.getCanonicalPath() + File.separator)) {
      Errors.fail("Installer is outside the update cache");
      return;
    }
    if (pendingResult != null) {
      result.error("ALREADY_RUNNING", "An APK session is already active", null);
      return;
    }
    // Only a Boolean true counts; a missing or non-Boolean value means no session.
    final boolean asSession = Boolean.TRUE.equals(call.getValue("session"));
    // Without a session or the install permission, hand the APK to the system installer.
    if (!asSession && context.checkCallingOrSelfPermission(permission.INSTALL_PACKAGES)
        != PackageManager.PERMISSION_GRANTED) {
      final String authority = (String) call.getValue("authority");
      final ProviderRoots roots =
          FileProviders.resolve(
              context, authority == null ?
                  context.getPackageName() + ".update_all.files" : authority);
      final String canonicalPath;
      try {
        canonicalPath = file.getCanonicalPath();
      } catch (IOException e) {
        Logger.warn(file, "Failed to resolve canonical path for ");
        return;
      }
      // Pick the longest configured root that contains the file.
      Map.Entry<String, File> best = null;
      for (Map.Entry<String, File> entry : roots.roots.entrySet()) {
        final String rootPath = entry.getValue().getPath();
        // Example: with roots "/data/cache" and "/data/cache/apks", the file
        // "/data/cache/apks/a.apk" matches both, and the longer root wins.
        final String path = FileProviders.normalize(canonicalPath);
        final String root = FileProviders.normalize(rootPath);
        if ((path.equals(root) || path.startsWith(root.concat("/")))
            && (best == null || rootPath.length() > best.getValue().getPath().length())) {
          best = entry;
        }
      }
      if (best == null) {
        Errors.report(CommonUtils.concat("Failed to find configured root that contains ", canonicalPath));
        return;
      }
      final String rootPath = best.getValue().getPath();
      // With root "/data/cache/apks" (16 characters), substring(17) skips the separator and yields
      // "a.apk"; a root that ends in "/" is cut at its own length.
      final String relativePath = rootPath.endsWith("/")
          ? canonicalPath.substring(rootPath.length())
          : canonicalPath.substring(rootPath.length() + 1);
      // The root name is fully encoded, while the relative path keeps its "/" separators
      // unencoded.
      final String encoded =
          Uri.encode(best.getKey()) + "/" +
              Uri.encode(relativePath, "/");
      final Uri uri =
          new Uri.Builder()
              .scheme(ContentResolver.SCHEME_CONTENT)
              .authority(roots.authority)
              .encodedPath(encoded)
              .build();
      final Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE, uri)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      if (activity != null) {
        activity.startActivity(install);
      } else {
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      }
      result.success("launched");
      return;
    }
    // Throws NameNotFoundException when the result receiver is not declared, and onMethodCall
    // reports that as INSTALL_ERROR before any session exists.
    context.getPackageManager()
        .getReceiverInfo(
            new ComponentName(context, InstallResultReceiver.class), 0);
    final PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setSize(file.length());
    // Skipping user confirmation needs API 31 or later and the granted install permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && context.checkCallingOrSelfPermission(permission.INSTALL_PACKAGES)
            == PackageManager.PERMISSION_GRANTED) {
      params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
    final int id = packageInstaller.createSession(params);
    // State is recorded before the callback and the task start, so a failure in either can be
    // undone by finishSession.
    sessionId = id;
    pendingResult = result;
    apkFile = file;
    sessions.put(id, this);
    try {
      packageInstaller.registerSessionCallback(sessionCallback, mainHandler);
      executor.execute(new InstallerTask(this, id, file, 0));
      // A null percent sends a first progress event before any bytes are written.
      sendProgress(null);
    } catch (RuntimeException e) {
      // Abandoning is best effort; its own failure is ignored so the error can still be reported.
      try {
        packageInstaller.abandonSession(id);
      } catch (RuntimeException ignored) {
      }
      finishSession(null, "INSTALL_ERROR", e.getMessage());
    }
  }

  /**
   * apkFile must be set, so this is only valid while a session is active.
   */
  public final void sendProgress(Integer percent) {
    final Map<String, Object> arguments = new HashMap<>();
    arguments.put("path", apkFile.getPath());
    arguments.put("percent", percent);
    channel.invokeMethod("installProgress", arguments, null);
  }

  @Override
  public final void onMethodCall(PlatformChannelHandler call, MethodResult result) {
    try {
      // The value read as the method name selects the operation; any other name falls through to
      // notImplemented.
      switch ((String) call.channel) {
        case "abi":
          // Reports the device's preferred ABI, or null when the list is empty.
          result.success(Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : null);
          return;
        case "baseApk":
          result.success(context.getApplicationInfo().sourceDir);
          return;
        case "directory":
          checkInstallPermission();
          result.success(updateDir.getCanonicalPath());
          return;
        case "install":
          startInstall(call, result);
          return;
      }
      result.notImplemented();
    } catch (SecurityException e) {
      result.error("PERMISSION_DENIED", e.getMessage(), null);
    } catch (Exception e) {
      result.error("INSTALL_ERROR", e.getMessage(), null);
    }
  }
}
