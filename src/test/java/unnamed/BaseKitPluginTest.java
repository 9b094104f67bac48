/*
 * Exercises the base kit channel through AppHarness. It covers launching view intents, the errors
 * when no activity resolves or none is attached, and canLaunch and mode support as the shadow
 * package manager changes. It also covers the in-app web view dialog with its close call, and the
 * mapping of path kinds to the app's directories.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.AppHarness.args;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Browser;

import com.brinerex.app.MainActivity;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class BaseKitPluginTest {
    private final AppHarness app = new AppHarness();
    private final MainActivity activity = app.activity;

    /**
     * Arguments are given as alternating keys and values and sent as one map.
     */
    private Object call(String method, Object... keysAndValues) throws InterruptedException {
        return app.call("com.abandoft.base_kit", method, args(keysAndValues));
    }

    private String errorCode(String method, Object... keysAndValues) {
        return app.error("com.abandoft.base_kit", method, args(keysAndValues)).code;
    }

    /**
     * Registers one activity that takes ACTION_VIEW on https with the DEFAULT category, which an
     * implicit view intent needs in order to resolve to it.
     */
    private void installBrowser() {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, links);
    }

    @Test
    public void launchStartsViewActivityOrAnswersWhyNot() throws Exception {
        assertEquals(true, call("launch", "url", "https://example.com", "mode", "externalApplication",
                "headers", Collections.singletonMap("X-Test", "1")));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com"), started.getData());
        // Request headers travel as a Bundle under Browser.EXTRA_HEADERS.
        assertEquals("1", started.getBundleExtra(Browser.EXTRA_HEADERS).getString("X-Test"));

        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that resolves to nothing, and the plugin answers with ACTIVITY_NOT_FOUND.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("ACTIVITY_NOT_FOUND", errorCode("launch", "url", "nothing:here", "mode", "externalApplication"));

        // Detaching the plugins leaves launch with no activity to start from, so it answers
        // NO_ACTIVITY.
        activity.plugins.detachFromActivity(false);
        assertEquals("NO_ACTIVITY", errorCode("launch", "url", "https://example.com"));
    }

    @Test
    public void canLaunchAndModesFollowThePackageManager() throws Exception {
        // Before installBrowser no activity handles https, so canLaunch is false.
        assertEquals(false, call("canLaunch", "url", "https://example.com"));
        installBrowser();
        assertEquals(true, call("canLaunch", "url", "https://example.com"));
        assertEquals(true, call("supportsMode", "mode", "externalNonBrowserApplication"));
        // The browser offers no custom tabs, so the in-app browser view is not supported.
        assertEquals(false, call("supportsMode", "mode", "inAppBrowserView"));
        // Only the in-app web view mode can be closed; an external application cannot.
        assertEquals(true, call("supportsClose", "mode", "inAppWebView"));
        assertEquals(false, call("supportsClose", "mode", "externalApplication"));
        assertEquals("notImplemented", call("unknown"));
    }

    @Test
    public void inAppWebViewOpensDialogThatCloseWebViewDismisses() throws Exception {
        // Without a custom-tabs browser the in-app browser view falls back to the web view.
        assertEquals(true, call("launch", "url", "https://example.com", "mode", "inAppBrowserView"));
        // The fallback starts no activity and shows a dialog instead; closeWebView answers null
        // and dismisses that dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertNull(call("closeWebView"));
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pathsAnswerTheAppDirectories() throws Exception {
        assertEquals(activity.getCacheDir().getPath(), call("paths", "kind", "temporary"));
        assertEquals(activity.getFilesDir().getPath(), call("paths", "kind", "applicationSupport"));
        // Context.getDir adds an app_ prefix to the name, so the documents path is the app_flutter
        // directory.
        assertEquals(activity.getDir("flutter", 0).getPath(), call("paths", "kind", "applicationDocuments"));
        assertEquals(activity.getExternalFilesDir(null).getPath(), call("paths", "kind", "externalStorage"));
        // externalStorageDirectories answers a list whose first item matches the first external
        // files directory of that type.
        List<?> music = (List<?>) call("paths", "kind", "externalStorageDirectories", "type", "Music");
        assertEquals(activity.getExternalFilesDirs("Music")[0].getPath(), music.get(0));
        assertEquals("unsupported", errorCode("paths", "kind", "nowhere"));
    }
}
