package unnamed;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import top.drararen.blackbox.BlackBoxCore;

/** The app's glue to the virtualization engine: start-up, instance checks and archive names. */
public final class EngineHelper {
    public static final EngineHelper INSTANCE = new EngineHelper();

    /** Set by VaosApplication when attaching the engine failed; the runtime then stays down. */
    public static volatile Throwable startupError;

    /** The last successful launch, for the runtime status. */
    static volatile String lastLaunchPackage;
    static volatile int lastLaunchUser;

    private EngineHelper() {
    }

    public void attach(Application application, Context base) {
        // Loading Registration runs the one-time pre-SDK init before the engine attaches.
        new Registration();
        BlackBoxCore.get().doAttachBaseContext(base);
    }

    public synchronized void init(Context context) {
        if (startupError != null) {
            throw new IllegalStateException("VAOS runtime is unavailable", startupError);
        }
        BlackBoxCore.get().doCreate();
    }

    /** Whether the package can be launched: installed for user 0, or the instance's own package. */
    public boolean matchesInstance(String packageName, String instanceId, Context context) throws Exception {
        if (instanceId == null) {
            return BlackBoxCore.get().isInstalled(packageName, 0);
        }
        EngineInstance instance = new PlatformChannelHandler(context).loadInstance(instanceId);
        return instance != null && instance.packageName.equals(packageName);
    }

    /** Whether the engine holds the package for the instance's user (user 0 without an id). */
    public boolean isInstalled(String packageName, String instanceId, Context context) throws Exception {
        int userId = 0;
        if (instanceId != null) {
            EngineInstance instance = new PlatformChannelHandler(context).loadInstance(instanceId);
            if (instance == null || !instance.packageName.equals(packageName)) {
                return false;
            }
            userId = instance.userId;
        }
        return BlackBoxCore.get().isInstalled(packageName, userId);
    }

    /** The one top-level folder all kept entries share, with its slash, or "". */
    public static String findRootPrefix(ZipFile zip) {
        String prefix = null;
        for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
            String name = entryName(entries.nextElement());
            if (StringUtils.isBlank(name) || name.startsWith("__MACOSX/") || name.contains("../")) {
                continue;
            }
            int slash = name.indexOf('/');
            if (slash <= 0) {
                return "";
            }
            String first = name.substring(0, slash + 1);
            if (prefix == null) {
                prefix = first;
            } else if (!prefix.equals(first)) {
                return "";
            }
        }
        return prefix == null ? "" : prefix;
    }

    /** The entry's name with Windows separators and leading slashes removed. */
    public static String entryName(ZipEntry entry) {
        String name = entry.getName().replace('\\', '/');
        int start = 0;
        while (start < name.length() && name.charAt(start) == '/') {
            start++;
        }
        return name.substring(start);
    }

    public static String checksum(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        return StandardCodec.toHex(digest.digest());
    }

    public static void recordLaunch(int userId, String packageName) {
        lastLaunchUser = userId;
        lastLaunchPackage = packageName;
        Log.i("VAOS", "Launched " + packageName + " for user " + userId);
    }

    public static String toHex(byte[] bytes) {
        return StandardCodec.toHex(bytes);
    }
}
