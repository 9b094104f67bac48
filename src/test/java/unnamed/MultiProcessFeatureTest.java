/*
 * Checks MultiProcessFeature.isSupported for modes 0, 1 and 2, first with no WebView package set
 * and then against a package with a chosen version code and a changed static Allowlist.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MultiProcessFeatureTest {
    @Test
    public void modesCheckVersionProviderAndProfile() {
        // Mode 0 needs its listed name plus a version code of at least 636700000: 636699999 fails
        // and 636700000 passes below.
        MultiProcessFeature formFactors = new MultiProcessFeature(0, "USER_AGENT_METADATA_FORM_FACTORS", "USER_AGENT_METADATA");
        MultiProcessFeature profile = new MultiProcessFeature(1, "MULTI_PROFILE", "MULTI_PROFILE");
        MultiProcessFeature prefetch = new MultiProcessFeature(2, "PREFETCH_URL_V5", "PREFETCH_URL_V5");
        // Robolectric's WebView APK has no support-library glue, so it lists no feature.
        assertFalse(formFactors.isSupported());
        assertFalse(profile.isSupported());

        List<String> listed = Arrays.asList("USER_AGENT_METADATA", "MULTI_PROFILE", "PREFETCH_URL_V5", "MULTI_PROCESS_QUERY");
        // Only the first three names are allowed; MULTI_PROCESS_QUERY is held back to check the
        // dependency between the modes.
        Allowlist.ALLOWED.addAll(listed.subList(0, 3));
        PackageInfo webView = new PackageInfo();
        ShadowWebView.setCurrentWebViewPackage(webView);
        try {
            webView.setLongVersionCode(636699999L);
            assertFalse(formFactors.isSupported());
            webView.setLongVersionCode(636700000L);
            assertTrue(formFactors.isSupported());
            // Profiles need multi-process, and a prefetch needs profiles.
            assertFalse(profile.isSupported());
            assertFalse(prefetch.isSupported());
            // Once the query is allowed, modes 1 and 2 go on to ask the glue and throw instead of
            // returning false.
            Allowlist.ALLOWED.add("MULTI_PROCESS_QUERY");
            // The multi-process state is asked of the glue, which is not there.
            assertThrows(UnsupportedOperationException.class, profile::isSupported);
            assertThrows(UnsupportedOperationException.class, prefetch::isSupported);
        } finally {
            // Allowlist.ALLOWED and the WebView package are static, so both are restored even when
            // an assertion fails.
            Allowlist.ALLOWED.removeAll(listed);
            ShadowWebView.setCurrentWebViewPackage(null);
        }
    }
}
