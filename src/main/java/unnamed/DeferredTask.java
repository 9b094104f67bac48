/*
 * Runnable that carries one of two jobs, and which job it runs depends on the constructor used.
 * Mode 0 launches a text-processing activity for a result from the plugin's bound activity, and it
 * files the callback under a request code derived from the callback. Mode 1 runs a task,
 * optionally while a package service provider client is held open. It then posts success or
 * failure to the plugin's main handler, so the callback fires on that handler's thread and not on
 * the thread running this task.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.util.Log;

import top.drararen.blackbox.proxy.ProxyManifest;

public final class DeferredTask implements Runnable {
    /**
     * 0 for the process-text launch and 1 for the task run; run() treats any value other than 0 as
     * the task case.
     */
    public final int mode;
    public final FlutterPlugin target;
    public final MethodResult callback;
    public final Object payload;
    /**
     * In mode 0 this is the text sent to the processing activity; in mode 1 it is the message
     * logged and passed along with any failure.
     */
    public final String text;
    /**
     * In mode 0 this is the read-only extra for the process-text intent; in mode 1 it says whether
     * the package service provider must stay acquired while the task runs.
     */
    public final boolean readOnly;

    public DeferredTask(ProcessTextPlugin plugin, MethodResult callback, ResolveInfo info, String text, boolean readOnly) {
        this.mode = 0;
        this.target = plugin;
        this.callback = callback;
        this.payload = info;
        this.text = text;
        this.readOnly = readOnly;
    }

    public DeferredTask(boolean holdProvider, ApkPlugin plugin, Task task, String text, MethodResult callback) {
        this.mode = 1;
        this.readOnly = holdProvider;
        this.target = plugin;
        this.payload = task;
        this.text = text;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                boolean holdProvider = this.readOnly;
                ApkPlugin plugin = (ApkPlugin) this.target;
                Handler mainHandler = plugin.mainHandler;
                Task task = (Task) this.payload;
                String text = this.text;
                MethodResult callback = this.callback;
                Throwable failure;
                try {
                    Object result;
                    if (!holdProvider) {
                        result = task.run();
                    } else {
                        EngineHelper helper = EngineHelper.INSTANCE;
                        Context context = plugin.context;
                        if (context == null) {
                            ResourceUtils.reportMissing("context");
                            // Throwing null raises a NullPointerException, so a missing context
                            // lands in the catch below and is reported through the callback like
                            // any other failure.
                            throw null;
                        }
                        helper.init(context);
                        // The package service provider is held open for the duration of the call.
                        ContentProviderClient provider = context.getContentResolver().acquireUnstableContentProviderClient(ProxyManifest.getBindProvider());
                        // acquireUnstableContentProviderClient returns null when no provider
                        // matches the authority, and in that case the task is never run.
                        if (provider == null) {
                            throw new IllegalStateException("VAOS package service is unavailable");
                        }
                        try {
                            result = task.run();
                        } catch (Throwable error) {
                            // On failure the provider is handed to closeFinally together with the
                            // error, and the error is then rethrown to the outer catch.
                            ResourceUtils.closeFinally(provider, error);
                            throw error;
                        }
                        ResourceUtils.closeFinally(provider, null);
                    }
                    // The result is delivered through the main handler rather than on this thread,
                    // and the early return keeps the error path from also running.
                    mainHandler.post(new SuccessRunnable(callback, result, 1));
                    return;
                } catch (Throwable error) {
                    // Throwable is caught, not only Exception, so errors thrown by the task are
                    // reported too.
                    failure = error;
                }
                Log.e("VAOS", text, failure);
                mainHandler.post(new ErrorRunnable(callback, text, failure));
                return;
            }
            case 0: {
                ProcessTextPlugin processTextPlugin = (ProcessTextPlugin) this.target;
                MethodResult callback = this.callback;
                ResolveInfo resolveInfo = (ResolveInfo) this.payload;
                String inputText = this.text;
                boolean readOnly = this.readOnly;
                // Without an activity binding there is nothing to start the intent from, so the
                // callback fails at once and nothing is stored in pendingResults.
                if (processTextPlugin.activityBinding == null) {
                    callback.error("error", "Plugin not bound to an Activity", null);
                    return;
                }
                // The callback's hash code doubles as the request code, so the activity result can
                // be matched back to this callback through pendingResults.
                int requestCode = callback.hashCode();
                processTextPlugin.pendingResults.put(requestCode, callback);
                Intent intent = new Intent();
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                // An explicit class name makes the intent target exactly the resolved activity
                // instead of letting the system choose one.
                intent.setClassName(activityInfo.packageName, activityInfo.name);
                intent.setAction(Intent.ACTION_PROCESS_TEXT);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_PROCESS_TEXT, inputText);
                intent.putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, readOnly);
                ((Activity) processTextPlugin.activityBinding.activity).startActivityForResult(intent, requestCode);
                return;
            }
        }
    }
}
