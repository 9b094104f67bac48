/*
 * Finds a browser package that can host custom tabs. It asks the package manager which activities
 * open a plain http address, puts the default handler ahead of the rest, then returns the first
 * candidate that also exposes a custom tabs service.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;

public final class BrowserResolver {
    private BrowserResolver() {
    }

    /**
     * The package of a browser that offers custom tabs, the default browser first, or null when no
     * browser does.
     */
    public static String resolve(Context context) {
        PackageManager pm = context.getPackageManager();
        // A bare http URI matches the VIEW filters that browsers declare for the scheme, so the
        // query needs no real site.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        ArrayList<String> candidates = new ArrayList<>();
        // The default goes first so it wins over other capable browsers; the later query may list
        // it again, which only repeats one check.
        ResolveInfo preferred = pm.resolveActivity(view, 0);
        if (preferred != null) {
            candidates.add(preferred.activityInfo.packageName);
        }
        for (ResolveInfo info : pm.queryIntentActivities(view, 0)) {
            candidates.add(info.activityInfo.packageName);
        }
        for (String candidate : candidates) {
            // The package is set so the service lookup tests this candidate alone.
            Intent service = new Intent("android.support.customtabs.action.CustomTabsService").setPackage(candidate);
            if (pm.resolveService(service, 0) != null) {
                return candidate;
            }
        }
        return null;
    }
}
