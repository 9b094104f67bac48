/*
 * Serves the base_kit calls that need Android. launch turns a call's url, mode, headers and
 * enableJavaScript flag into a started intent or a full-screen WebView dialog. canLaunch tells
 * whether a real activity resolves a URL. paths maps a kind, with an optional shared-folder type,
 * to the app's directory paths. The launcher keeps the engine's context, the current activity set
 * by the plugin, and at most one in-app dialog shown by launch.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Browser;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/** Opens URLs for the base_kit channel and finds the app's directories. */
public final class BrowserLauncher {
    public final Context context;
    /**
     * The plugin sets and clears this with the activity lifecycle.
     */
    public Activity activity;
    /**
     * An older dialog is dismissed before launch shows a new one, and the dismiss listener clears
     * this field.
     */
    public Dialog dialog;

    public BrowserLauncher(Context context) {
        this.context = context;
    }

    /**
     * Mode inAppWebView shows the page in a full-screen dialog; inAppBrowserView opens it in a
     * browser's custom tab, or in the dialog when no browser offers one; externalNonBrowserApplication
     * only in a non-browser app (API 30 on); any other mode in whatever handles the URL.
     */
    public static void launch(BrowserLauncher launcher, Activity activity, PlatformChannelHandler call) {
        String url = (String) call.getValue("url");
        String mode = (String) call.getValue("mode");
        @SuppressWarnings("unchecked")
        Map<String, String> headers = (Map<String, String>) call.getValue("headers");
        if (headers == null) {
            // An empty map lets both the WebView load and the extras loop run without null checks.
            headers = Collections.emptyMap();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if ("inAppBrowserView".equals(mode)) {
            String browser = BrowserResolver.resolve(launcher.context);
            if (browser == null) {
                // Rewriting the mode sends the URL to the inAppWebView branch below.
                mode = "inAppWebView";
            } else {
                Bundle session = new Bundle();
                // A null binder under the session key marks the intent as a custom-tab request
                // without a session.
                session.putBinder("android.support.customtabs.extra.SESSION", null);
                intent.setPackage(browser).putExtras(session);
            }
        }
        if ("inAppWebView".equals(mode)) {
            if (launcher.dialog != null) {
                launcher.dialog.dismiss();
            }
            WebView view = new WebView(activity);
            // JavaScript is on only when the flag is exactly true. An absent or null flag leaves
            // it off.
            view.getSettings().setJavaScriptEnabled(Boolean.TRUE.equals(call.getValue("enableJavaScript")));
            view.loadUrl(url, headers);
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(view);
            dialog.setOnDismissListener(d -> {
                // The identity check stops the dismissal of an older dialog from clearing a newer
                // one already stored.
                if (launcher.dialog == d) {
                    launcher.dialog = null;
                }
                // The WebView is destroyed on every dismissal, whether or not its dialog was still
                // the current one.
                view.destroy();
            });
            launcher.dialog = dialog;
            dialog.show();
            return;
        }
        if ("externalNonBrowserApplication".equals(mode)) {
            // VERSION_CODES.R is API 30. Below it the call throws instead of launching.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                throw new UnsupportedOperationException("Launching only non-browser applications needs Android 11");
            }
            // With this flag the launch fails when only a browser could handle the URL.
            intent.addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
        }
        Bundle extraHeaders = new Bundle();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            extraHeaders.putString(header.getKey(), header.getValue());
        }
        // Headers go to the receiving app as a Browser.EXTRA_HEADERS bundle, including in the
        // custom-tab case.
        intent.putExtra(Browser.EXTRA_HEADERS, extraHeaders);
        // The intent starts from the activity passed in, not from launcher.activity.
        activity.startActivity(intent);
    }

    /** True when an activity other than the system's fallback handles the URL. */
    public static boolean canLaunch(BrowserLauncher launcher, Uri uri) {
        ComponentName component = new Intent(Intent.ACTION_VIEW).setData(uri).resolveActivity(launcher.context.getPackageManager());
        // Resolution yields this fallback component when no real app handles the URL, so it counts
        // as not launchable.
        return component != null && !"{com.android.fallback/com.android.fallback.Fallback}".equals(component.toShortString());
    }

    /**
     * A directory path, or a list of them, for a kind; type names a shared folder of the external
     * storage (music, pictures, downloads ...) or, when null or root, its top.
     */
    public static Object paths(BrowserLauncher launcher, String kind, String type) {
        Context context = launcher.context;
        // The type is resolved before the kind is checked, so an unknown type throws even for a
        // kind that ignores it. For example, kind temporary with type foo throws.
        String dirType = type == null || type.equalsIgnoreCase("root") ? null : directoryType(type);
        // A null kind becomes the empty string, which reaches the default and throws.
        switch (kind == null ? "" : kind) {
            case "temporary":
            case "applicationCache":
                return context.getCacheDir().getPath();
            case "applicationSupport":
                return context.getFilesDir().getPath();
            case "applicationDocuments":
                // getDir creates the directory if it is missing and names it with an app_ prefix.
                return context.getDir("flutter", Context.MODE_PRIVATE).getPath();
            case "externalStorage":
                // Returns null when external storage is unavailable.
                return pathOf(context.getExternalFilesDir(null));
            case "externalCache":
                return pathsOf(context.getExternalCacheDirs());
            case "externalStorageDirectories":
                return pathsOf(context.getExternalFilesDirs(dirType));
            case "downloads": {
                // The first available downloads directory wins, and the result is null when none
                // is available.
                ArrayList<String> downloads = pathsOf(context.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS));
                return downloads.isEmpty() ? null : downloads.get(0);
            }
            default:
                throw new UnsupportedOperationException("Unknown path kind: " + kind);
        }
    }

    private static String directoryType(String type) {
        // Matching ignores case, so Music and MUSIC both map to DIRECTORY_MUSIC.
        switch (type.toLowerCase()) {
            case "music": return Environment.DIRECTORY_MUSIC;
            case "podcasts": return Environment.DIRECTORY_PODCASTS;
            case "ringtones": return Environment.DIRECTORY_RINGTONES;
            case "alarms": return Environment.DIRECTORY_ALARMS;
            case "notifications": return Environment.DIRECTORY_NOTIFICATIONS;
            case "pictures": return Environment.DIRECTORY_PICTURES;
            case "movies": return Environment.DIRECTORY_MOVIES;
            case "downloads": return Environment.DIRECTORY_DOWNLOADS;
            case "dcim": return Environment.DIRECTORY_DCIM;
            case "documents": return Environment.DIRECTORY_DOCUMENTS;
            default: throw new UnsupportedOperationException("Unknown directory type: " + type);
        }
    }

    private static String pathOf(File dir) {
        return dir == null ? null : dir.getPath();
    }

    private static ArrayList<String> pathsOf(File[] dirs) {
        ArrayList<String> paths = new ArrayList<>();
        for (File dir : dirs) {
            // Storage volumes that are unavailable appear as null entries and are skipped, so the
            // list may be shorter than the array.
            if (dir != null) {
                paths.add(dir.getPath());
            }
        }
        return paths;
    }
}
