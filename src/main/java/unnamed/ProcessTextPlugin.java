/*
 * Lists the activities that handle ACTION_PROCESS_TEXT for plain text and starts a chosen one. The
 * constructor stores itself in the process-text channel handler's state, where the type-2 handler
 * finds it. queryTextActions must run before processTextAction, because it fills the id map that
 * processTextAction looks up. The launch is posted to the main thread, and the pending
 * MethodResult is later completed from onActivityResult by request code.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * The handler of the flutter/processtext channel: lists the activities that process text and
 * starts one for its result.
 */
public final class ProcessTextPlugin implements FlutterPlugin, ActivityAware, ActivityResultListener {
    /**
     * Taken from the handler's channel field, which for this handler holds a PackageManager.
     */
    public final PackageManager packageManager;
    public ActivityBinding activityBinding;
    /**
     * Results waiting for an activity to return, keyed by request code. Entries stay here across
     * activity config changes.
     */
    public final Map<Integer, MethodResult> pendingResults = new HashMap<>();
    /**
     * Stays null until the first query, and every query replaces it as a whole.
     */
    private Map<String, ResolveInfo> resolveInfosById;

    public ProcessTextPlugin(PlatformChannelHandler processTextChannel) {
        this.packageManager = (PackageManager) processTextChannel.channel;
        processTextChannel.state = this;
    }

    @Override
    public void onAttachedToEngine(NamedChannel binding) {
    }

    @Override
    public void onDetachedFromEngine(NamedChannel binding) {
    }

    /** Activity id (its class name) to label. */
    public Map<String, String> queryTextActions() {
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain");
        Map<String, ResolveInfo> byId = new HashMap<>();
        Map<String, String> labels = new HashMap<>();
        for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
            // Keyed by activity class name only, so two apps with the same class name keep just
            // the last one found.
            byId.put(info.activityInfo.name, info);
            labels.put(info.activityInfo.name, info.loadLabel(packageManager).toString());
        }
        resolveInfosById = byId;
        return labels;
    }

    /** Starts the activity on the main thread; the result answers when the activity returns. */
    public void processTextAction(String id, String text, boolean readOnly, MethodResult result) {
        if (resolveInfosById == null) {
            result.error("error", "Can not process text actions before calling queryTextActions", null);
            return;
        }
        ResolveInfo info = resolveInfosById.get(id);
        if (info == null) {
            result.error("error", "Text processing activity not found", null);
            return;
        }
        // The launch runs later on the main looper, and its outcome reaches result through
        // pendingResults.
        new Handler(Looper.getMainLooper()).post(new DeferredTask(this, result, info, text, readOnly));
    }

    @Override
    public void onAttachedToActivity(ActivityBinding binding) {
        activityBinding = binding;
        // Registering the listener lets returning activities reach onActivityResult.
        binding.activityResultListeners.add(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A config change detaches and then reattaches, so the listener moves to the new binding
        // and pending results are kept.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        // This needs a prior attach, since it reads activityBinding.
        activityBinding.activityResultListeners.remove(this);
        activityBinding = null;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        MethodResult result = pendingResults.remove(requestCode);
        if (result == null) {
            // false lets other listeners handle request codes this plugin did not start.
            return false;
        }
        // Dart gets the processed text only for RESULT_OK with data present. A cancel or a missing
        // intent gives null.
        result.success(resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra(Intent.EXTRA_PROCESS_TEXT) : null);
        return true;
    }
}
