/*
 * Reads each field once from the bundle's string keys at construction. The fields stay public and
 * mutable, and UpdateException overwrites errorCode afterwards.
 */
package unnamed;

import android.os.Bundle;

/**
 * An update's info or install state as the Play service reports it, read from its bundle or
 * broadcast extras; also the status of an UpdateException.
 */
public final class UpdateInfo {
    public String packageName;
    public int availableVersionCode;
    public int updateAvailability;
    public int installStatus;
    public int errorCode;
    public long bytesDownloaded;
    public long totalBytesToDownload;
    public Integer clientVersionStalenessDays;
    public int updatePriority;
    public boolean immediateAllowed;
    public boolean flexibleAllowed;

    public UpdateInfo(Bundle values) {
        // Absent keys fall back to Bundle's defaults: null for the name, 0 for ints and longs,
        // false for the flags. Bundle.EMPTY therefore gives an all-zero info.
        packageName = values.getString("package.name");
        availableVersionCode = values.getInt("version.code");
        updateAvailability = values.getInt("update.availability");
        installStatus = values.getInt("install.status");
        errorCode = values.getInt("error.code");
        bytesDownloaded = values.getLong("bytes.downloaded");
        totalBytesToDownload = values.getLong("total.bytes.to.download");
        // Only the staleness keeps absence apart from zero: it is null when the key is missing,
        // while a stored 0 becomes Integer 0.
        clientVersionStalenessDays = values.containsKey("client.version.staleness") ? values.getInt("client.version.staleness") : null;
        updatePriority = values.getInt("in.app.update.priority");
        immediateAllowed = values.getBoolean("immediate.allowed");
        flexibleAllowed = values.getBoolean("flexible.allowed");
    }
}
