// Stand-in for the Google Play Store's in-app update service: it offers no update. Only a test's own call to offer() makes it offer one.
package com.android.vending;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import unnamed.ClientDependency;

public final class AppUpdateService implements ClientDependency {
    private final Context context;
    private int versionCode;
    private int availability = 1;
    private long size;
    private int flowResult;
    private int[] states = new int[0];
    private int installStatus;
    private long bytesDownloaded;

    public AppUpdateService(Context context) {
        this.context = context;
    }

    /**
     * Offers an update of the given size (availability 2 available, 3 already being installed). The
     * user answers every flow with flowResult (1 accept, 2 cancel, 3 the flow fails); an accepted
     * flow's download goes through the given install states.
     */
    public void offer(int versionCode, int availability, long size, int flowResult, int... states) {
        this.versionCode = versionCode;
        this.availability = availability;
        this.size = size;
        this.flowResult = flowResult;
        this.states = states;
        installStatus = 0;
        bytesDownloaded = 0;
    }

    @Override
    public Bundle requestUpdateInfo(String packageName) {
        Bundle info = new Bundle();
        info.putString("package.name", packageName);
        info.putInt("version.code", versionCode);
        info.putInt("update.availability", availability);
        info.putInt("install.status", installStatus);
        info.putLong("bytes.downloaded", bytesDownloaded);
        info.putLong("total.bytes.to.download", size);
        info.putBoolean("immediate.allowed", availability != 1);
        info.putBoolean("flexible.allowed", availability != 1);
        return info;
    }

    @Override
    public int completeUpdate(String packageName) {
        if (installStatus != 11) {
            return -7;
        }
        broadcast(packageName, 3);
        return 0;
    }

    @Override
    public void startUpdateFlow(String packageName, int updateType, Activity activity, ResultReceiver result) {
        result.send(flowResult, null);
        if (flowResult == 1) {
            for (int i = 0; i < states.length; i++) {
                bytesDownloaded = size * (i + 1) / states.length;
                broadcast(packageName, states[i]);
            }
        }
    }

    private void broadcast(String packageName, int status) {
        installStatus = status;
        context.sendBroadcast(new Intent("com.google.android.play.core.install.ACTION_INSTALL_STATUS")
                .setPackage(packageName)
                .putExtra("package.name", packageName)
                .putExtra("install.status", status)
                .putExtra("error.code", status == 5 ? -100 : 0)
                .putExtra("bytes.downloaded", bytesDownloaded)
                .putExtra("total.bytes.to.download", size));
    }
}
