package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Type 0 binds the host activity for activity-aware plugins; the listeners of activity results
 * are asked in turn by the host. Type 1 is the pigeon registrar of the web views: its messenger
 * (target), context, instance manager, asset loader and codec.
 */
public final class ActivityBinding {
    public final int type;
    public Object activity;
    public final HashSet<Object> activityResultListeners = new HashSet<>();
    public Object target;
    public Context context;
    public Object instanceManager;
    public AssetLoader assets;
    private ApiCodec codec;

    public ActivityBinding(Activity activity) {
        this.type = 0;
        this.activity = activity;
    }

    public ActivityBinding(Messenger messenger, Context context, AssetLoader assets) {
        this.type = 1;
        this.target = messenger;
        this.context = context;
        this.assets = assets;
        this.instanceManager = new WeakReferenceTracker(messenger);
    }

    public ApiCodec codec() {
        if (codec == null) {
            codec = new ApiCodec(this);
        }
        return codec;
    }

    /** Calls the Dart side's pigeon method (Api.method) with these arguments, on the main thread. */
    public void send(String method, Object... args) {
        runOnMainThread(() -> {
            try {
                new ApiChannel((Messenger) target, PigeonSetup.PREFIX + method, codec()).send(Arrays.asList(args));
            } catch (RuntimeException e) {
                // An instance Dart has already released cannot be encoded.
                Log.e("PigeonProxyApiRegistrar", "Failed to send " + method, e);
            }
        });
    }

    public void runOnMainThread(Runnable task) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(task);
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
