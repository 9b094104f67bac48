package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;

/**
 * Facade for Google Play's in-app update API exposed through platform method calls.
 */
public final class PlayUpdateManager implements CallHandler, Application.ActivityLifecycleCallbacks {
    /**
     * Option codes match the "type" values written to preferences: 1 for immediate, 0 for
     * flexible.
     */
    public static final UpdateOption immediateOption = new UpdateOption(1);
    public static final UpdateOption flexibleOption = new UpdateOption(0);

    public final AppUpdateProvider appUpdateManager;
    public final Application application;
    public final SharedPreferences preferences;
    public final SessionListener stateListener = new SessionListener(this);
    public Activity currentActivity;
    public InstallStateSink eventSink;
    public MethodResult pendingCallback;
    public boolean isFlexible;
    public long requestCounter;
    public long eventCounter;
    public long resumeCounter;
    public boolean listenerRegistered;
    public boolean streamActive;

    /**
     * Creates the plugin and registers activity callbacks needed for resumed-update handling.
     * @param context any context; the application context is retained for lifecycle callbacks and preferences.
     * @param appUpdateManager Google Play update manager.
     */
    public PlayUpdateManager(Context context, AppUpdateProvider appUpdateManager) {
        this.appUpdateManager = appUpdateManager;
        // Only the application context is kept, so this field holds no activity.
        this.application = (Application) context.getApplicationContext();
        this.preferences = application.getSharedPreferences("com.brinerex.update_all.play", Context.MODE_PRIVATE);
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Dispatches each platform method call and reports unsupported methods without touching plugin state.
     */
    @Override
    public final void onMethodCall(PlatformChannelHandler call, MethodResult result) {
        try {
            switch ((String) call.channel) {
                case "check":
                    appUpdateManager.getUpdateTask().addListener(new ResultListener(this, result, 0));
                    return;
                case "complete":
                    appUpdateManager.getCompleteTask().addListener(new ResultListener(this, result, 1));
                    return;
                case "immediate":
                    startUpdateFlow(false, result);
                    return;
                case "flexible":
                    startUpdateFlow(true, result);
                    return;
                default:
                    result.notImplemented();
            }
        } catch (RuntimeException error) {
            // Clears the pending result only when it belongs to this call, so a later flow is not
            // refused with ALREADY_RUNNING and another flow's result is not dropped.
            if (pendingCallback == result) {
                takeCallback();
            }
            result.error("PLAY_ERROR", error.getMessage(), getErrorCode(error));
        }
    }

    /**
     * Starts Google Play's update UI and remembers the requested version and update type.
     */
    public final void startUpdate(UpdateInfo info, boolean flexible, MethodResult result) {
        // Each start advances the counter, so this value identifies the request; any later start
        // or flow call moves the counter past it.
        final long generation = ++requestCounter;
        int version = info.availableVersionCode;
        int type = flexible ? 0 : 1;
        // clearVersion holds only when updateAvailability is 2; only then is the stored record
        // removed again if launching the flow throws.
        boolean clearVersion = info.updateAvailability == 2;
        // Written before the flow is launched so a resume check can already see the type and
        // version.
        preferences.edit().putInt("type", type).putInt("version", version).apply();
        try {
            appUpdateManager.startUpdate(info, currentActivity, flexible ? flexibleOption : immediateOption).addListener(new UpdateStartListener(this, generation, result, clearVersion, version, type, flexible));
        } catch (RuntimeException error) {
            if (clearVersion) clearPreferencesIfMatch(version, type);
            if (result != null) takeCallback().error("PLAY_ERROR", error.getMessage(), getErrorCode(error));
        }
    }

    /**
     * Returns the update type to use: the stored type for a matching update in progress, 0 for flexible, 1 for
     * immediate, or -1 when the install state allows neither.
     */
    public final int getUpdateType(UpdateInfo info) {
        int installStatus = info.installStatus;
        if (info.updateAvailability == 3) {
            // The stored type is reused only when a record exists and its version equals the
            // offered one; stored version 7 with offered 8 falls back to the install status.
            boolean matchesStoredVersion = preferences.contains("type") && preferences.getInt("version", -1) == info.availableVersionCode;
            if (!matchesStoredVersion) {
                return installStatus == 11 ? 0 : 1;
            }
            return preferences.getInt("type", 1);
        }
        // Outside that case only install statuses 11, 1 and 2 give a flexible update; any other
        // status gives -1.
        return installStatus == 11
                || installStatus == 1
                || installStatus == 2
                ? 0 : -1;
    }

    /**
     * Reports terminal install states of a pending flexible update to its result.
     */
    public final void handleInstallStatus(int status, int errorCode) {
        // Install states are ignored unless a flexible flow is pending; statuses other than 11, 6
        // and 5 leave the result pending.
        if (pendingCallback == null || !isFlexible) return;
        switch (status) {
            case 11:
                takeCallback().success("accepted");
                return;
            case 6:
                takeCallback().success("canceled");
                return;
            case 5:
                takeCallback().error("PLAY_ERROR", "Flexible download failed", errorCode);
        }
    }

    /**
     * Returns and clears the pending result so a terminal callback cannot execute twice.
     */
    public final PendingResult takeCallback() {
        // Cleared before registration is recomputed, so the session listener is dropped when no
        // sink is attached.
        MethodResult callback = pendingCallback;
        pendingCallback = null;
        updateListenerRegistration();
        return callback;
    }

    /**
     * Clears the stored update record when it matches the given version and type.
     */
    public final void clearPreferencesIfMatch(int version, int type) {
        SharedPreferences preferences = this.preferences;
        // Missing keys read as -1. Both fields must match, otherwise the record of a different
        // request stays in place.
        if (preferences.getInt("version", -1) != version || preferences.getInt("type", -1) != type) return;
        // clear() drops every key, so preferences.contains("type") is false afterwards.
        preferences.edit().clear().apply();
    }

    /**
     * Starts an immediate or flexible update flow unless another one is still pending.
     */
    public final void startUpdateFlow(boolean flexible, MethodResult result) {
        if (pendingCallback != null) {
            result.error("ALREADY_RUNNING", "A Play update is already in progress", null);
            return;
        }
        // Result and flow type are set before registration so the session listener is attached
        // before the flexible flow reports states.
        pendingCallback = result;
        isFlexible = flexible;
        // Advancing the counter makes generations captured earlier by startUpdate or a resume
        // check differ from the current value.
        ++requestCounter;
        updateListenerRegistration();
        appUpdateManager.getUpdateTask().addListener(new FlowStartListener(this, result, flexible));
    }

    /**
     * Registers the session listener while an install-state sink is attached or a flexible update is pending,
     * and unregisters it otherwise.
     */
    public final void updateListenerRegistration() {
        boolean shouldRegister = eventSink != null || pendingCallback != null && isFlexible;
        // The flag keeps the same listener from being added twice or removed when absent.
        if (listenerRegistered == shouldRegister) return;
        AppUpdateProvider appUpdateManager = this.appUpdateManager;
        SessionListener listener = stateListener;
        if (shouldRegister) {
            // Locks the manager before its registry, in the same order in both branches.
            synchronized (appUpdateManager) {
                ListenerRegistry registry = appUpdateManager.listenerRegistry;
                synchronized (registry) {
                    registry.logger.info("registerListener");
                    registry.listeners.add(listener);
                    registry.updateReceiverRegistration();
                }
            }
        } else {
            synchronized (appUpdateManager) {
                ListenerRegistry registry = appUpdateManager.listenerRegistry;
                synchronized (registry) {
                    registry.logger.info("unregisterListener");
                    registry.listeners.remove(listener);
                    registry.updateReceiverRegistration();
                }
            }
        }
        // Updated only after the registry call returns; if that call throws, the flag keeps the
        // old state.
        listenerRegistered = shouldRegister;
    }

    /**
     * Stream handler of playProgress: a new listener gets the current state, then every install state.
     */
    public final void onListen(Object arguments, InstallStateSink events) {
        eventSink = events;
        streamActive = true;
        long generation = ++eventCounter;
        updateListenerRegistration();
        appUpdateManager.getUpdateTask().addListener(new UpdateInfoListener(1, this, generation));
    }

    public final void onCancel(Object arguments) {
        eventSink = null;
        streamActive = false;
        ++eventCounter;
        updateListenerRegistration();
    }

    /**
     * Builds an install-state map.
     */
    public static HashMap createStateMap(int installStatus, int errorCode, long bytes, long totalBytes) {
        HashMap map = new HashMap();
        // Byte counts are stored as Long, status and error code as Integer.
        map.put("installStatus", installStatus);
        map.put("bytesDownloaded", bytes);
        map.put("totalBytesToDownload", totalBytes);
        map.put("installErrorCode", errorCode);
        return map;
    }

    /**
     * Reports a failed or canceled task to the result.
     */
    public static void reportTaskResult(PendingResult result, UpdateTask task) {
        Exception error;
        synchronized (task.lock) {
            // The task result is read under the task lock and treated as an exception; null is
            // reported as a cancellation.
            error = (Exception) task.result;
        }
        if (error == null) {
            result.error("PLAY_ERROR", "Google Play canceled the request", null);
            return;
        }
        result.error("PLAY_ERROR", error.getMessage(), getErrorCode(error));
    }

    /**
     * Uses the platform error code only when the update-specific exception exposes one.
     */
    public static Integer getErrorCode(Exception error) {
        // Any other exception gives null error details.
        return error instanceof UpdateException ? ((UpdateException) error).status.errorCode : null;
    }

    /**
     * When the current activity resumes with a stored immediate update, queues a check on the
     * main-thread executor carrying the resume id, the current generation and the stored version.
     */
    @Override
    public final void onActivityResumed(Activity activity) {
        SharedPreferences preferences = this.preferences;
        // Re-checks a stored immediate update when its activity comes back, unless a flexible flow is pending.
        if (currentActivity != activity || preferences.getInt("type", -1) != 1 || pendingCallback != null && isFlexible)
            return;
        final long requestId = ++resumeCounter;
        final long generation = requestCounter;
        final int version = preferences.getInt("version", -1);
        UpdateTask task = appUpdateManager.getUpdateTask();
        ResumeCheckListener listener = new ResumeCheckListener(this, activity, requestId, generation, version);
        CallbackExecutor executor = TaskExecutors.mainThread;
        ((ListenerQueue) task.listenerQueue).add(new ExecutorListener(executor, listener));
        synchronized (task.lock) {
            if (!task.complete) {
                return;
            }
        }
        ((ListenerQueue) task.listenerQueue).flush(task);
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        // Advancing the counter on pause makes the id of a check started on the earlier resume
        // differ from the current value.
        if (activity == currentActivity) ++resumeCounter;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }
}
