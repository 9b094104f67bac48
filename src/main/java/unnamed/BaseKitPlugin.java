/*
 * Wires the base_kit channel to a BrowserLauncher. Attaching to the engine creates the launcher
 * over the engine's context and registers this plugin as the call handler. The activity callbacks
 * set or clear the launcher's activity. Detaching from the engine or for good from the activity
 * also dismisses any open in-app dialog. Each call runs as a BrowserCallContinuation over the
 * call, the launcher and the result. The engine attach must come first, because every other
 * callback uses the launcher.
 */
package unnamed;

import android.app.Activity;

/** The com.abandoft.base_kit channel: URL launching, the app's directories and preferences. */
public final class BaseKitPlugin implements FlutterPlugin, ActivityAware, CallHandler {
    /**
     * The scope's context is empty.
     */
    private final Scope scope = () -> EmptyExecutionContext.INSTANCE;
    private NamedChannel channel;
    private BrowserLauncher launcher;

    @Override
    public void onAttachedToEngine(NamedChannel binding) {
        launcher = new BrowserLauncher(binding.context);
        channel = new NamedChannel(binding.messenger, "com.abandoft.base_kit");
        channel.setHandler(this);
    }

    @Override
    public void onDetachedFromEngine(NamedChannel binding) {
        // The handler is removed first, so no new call reaches a launcher whose dialog is closing.
        channel.setHandler(null);
        closeDialog();
    }

    @Override
    public void onAttachedToActivity(ActivityBinding binding) {
        launcher.activity = (Activity) binding.activity;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change drops only the activity and leaves an open dialog showing.
        launcher.activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        launcher.activity = null;
        closeDialog();
    }

    private void closeDialog() {
        if (launcher.dialog != null) {
            launcher.dialog.dismiss();
        }
    }

    /** The call's block runs at once on this thread: the scope has no dispatcher. */
    @Override
    public void onMethodCall(PlatformChannelHandler call, MethodResult result) {
        Coroutines.launchIn(scope, new BrowserCallContinuation(call, launcher, result, CompletedContinuation.EMPTY_CONTEXT));
    }
}
