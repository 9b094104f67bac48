/*
 * Connects a Flutter plugin to three platform channels: a method channel and a progress event
 * stream, both served by one PlayUpdateManager, and an APK method channel served by ApkInstaller.
 * onAttachedToEngine must run first, because every later callback dereferences the handler fields
 * it assigns. The activity callbacks pass the current Activity to both handlers. The detach paths
 * fail any pending update call with NO_ACTIVITY. Engine detach also stops the stream and the
 * installer work, then clears all channel handlers.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInstaller;

public final class UpdateAllPlugin implements FlutterPlugin, ActivityAware {
  public NamedChannel methodChannel;
  public StreamChannel progressChannel;
  public NamedChannel apkChannel;
  public PlayUpdateManager updateHandler;
  public ApkInstaller apkInstaller;

  @Override
  public final void onAttachedToEngine(NamedChannel binding) {
    Context context = binding.context;
    AppUpdateComponent component;
    // Builds the process-wide component lazily under a class lock, so concurrent attaches share
    // one instance. It prefers the application context and falls back to the binding's context
    // when that is null.
    synchronized (AppUpdateComponentHolder.class) {
      if (AppUpdateComponentHolder.instance == null) {
        Context applicationContext = context.getApplicationContext();
        PlayCoreConfig module =
            new PlayCoreConfig(26, applicationContext == null ? context : applicationContext);
        AppUpdateComponentHolder.instance = new AppUpdateComponent(module);
      }
      component = AppUpdateComponentHolder.instance;
    }
    AppUpdateProvider appUpdateProvider = component.managerProvider.get();

    updateHandler = new PlayUpdateManager(context, appUpdateProvider);
    methodChannel =
        new NamedChannel(binding.messenger, "com.brinerex.update_all/play");
    methodChannel.setHandler(updateHandler);

    progressChannel = new StreamChannel();
    progressChannel.messenger = binding.messenger;
    progressChannel.name = "com.brinerex.update_all/playProgress";
    progressChannel.codec = MethodCodecs.STANDARD;
    progressChannel.setStreamHandler(updateHandler);

    apkChannel =
        new NamedChannel(binding.messenger, "com.brinerex.update_all/apk");
    apkInstaller = new ApkInstaller(context, apkChannel);
    apkChannel.setHandler(apkInstaller);
  }

  @Override
  public final void onDetachedFromActivityForConfigChanges() {
    // Only the activity references are cleared here, so a pending update call survives a
    // configuration change and can be resumed on reattach.
    updateHandler.currentActivity = null;
    apkInstaller.activity = null;
  }

  @Override
  public final void onReattachedToActivityForConfigChanges(ActivityBinding binding) {
    // Reattaching runs the full attach logic, including re-querying a pending immediate update.
    onAttachedToActivity(binding);
  }

  @Override
  public final void onDetachedFromActivity() {
    onDetachedFromActivityForConfigChanges();
    updateHandler.currentActivity = null;
    if (updateHandler.pendingCallback != null) {
      // Fails the outstanding call so the Dart side is not left waiting for an activity that is
      // gone.
      updateHandler.takeCallback()
          .error("NO_ACTIVITY", "The update activity was detached", null);
    }
  }

  @Override
  public final void onAttachedToActivity(ActivityBinding binding) {
    Activity activity = (Activity) binding.activity;
    updateHandler.currentActivity = activity;
    MethodResult pendingResult = updateHandler.pendingCallback;
    // Re-query the update info when an update was running while the activity was gone.
    if (pendingResult != null && !updateHandler.isFlexible) {
      UpdateTask task = updateHandler.appUpdateManager.getUpdateTask();
      UpdateInfoListener listener = new UpdateInfoListener(0, updateHandler, pendingResult);
      // The listener runs on the main thread. If the task has already completed, flushing the
      // queue makes the newly added listener fire anyway.
      task.listenerQueue.add(new SuccessListenerEntry(TaskExecutors.mainThread, listener));
      boolean complete;
      synchronized (task.lock) {
        complete = task.complete;
      }
      if (complete) {
        task.listenerQueue.flush(task);
      }
    }
    apkInstaller.activity = activity;
  }

  @Override
  public final void onDetachedFromEngine(NamedChannel binding) {
    updateHandler.streamActive = false;
    updateHandler.application.unregisterActivityLifecycleCallbacks(updateHandler);
    updateHandler.eventSink = null;
    updateHandler.currentActivity = null;
    if (updateHandler.pendingCallback != null) {
      updateHandler.takeCallback()
          .error("NO_ACTIVITY", "The update activity was detached", null);
    }
    updateHandler.updateListenerRegistration();

    apkInstaller.activity = null;
    // shutdownNow returns the queued tasks that never started. The session is abandoned only when
    // such work was dropped and the session id is valid.
    if (!apkInstaller.executor.shutdownNow().isEmpty()) {
      int sessionId = apkInstaller.sessionId;
      if (sessionId != PackageInstaller.SessionInfo.INVALID_ID) {
        try {
          apkInstaller.packageInstaller.abandonSession(sessionId);
        } catch (RuntimeException e) {
          // Abandoning the session is best effort.
        }
      }
    }
    apkInstaller.finishSession(null, "DETACHED", "Flutter engine detached from the installer");

    // Unregister the channel handlers.
    methodChannel.setHandler(null);
    // Clearing the handlers after teardown stops further Dart messages from reaching the released
    // handlers.
    progressChannel.setStreamHandler(null);
    apkChannel.setHandler(null);
  }
}
