/*
 * Holds one stored instance: its id, the package it installs, the engine user that holds it, the
 * APK file and that file's checksum, all fixed at construction.
 */
package unnamed;

import java.io.File;

/** One stored engine instance: files/vaos-instances/<hex sha256(id)>/{instance.json, engine.apk, installed}. */
public final class EngineInstance {
    public final String id;
    public final String packageName;
    public final int userId;
    public final File apkFile;
    public final String checksum;

    public EngineInstance(String id, String packageName, int userId, File apkFile, String checksum) {
        this.id = id;
        this.packageName = packageName;
        this.userId = userId;
        this.apkFile = apkFile;
        this.checksum = checksum;
    }
}
