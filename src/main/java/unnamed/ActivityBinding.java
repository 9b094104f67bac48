package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brinerex.app.R;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Type 0 binds the host activity for activity-aware plugins; the listeners of activity results
 * are asked in turn by the host. Type 1 is the pigeon registrar of the web views: its messenger
 * (target), context, instance manager, asset loader and codec. Type 2 holds the tint hooks of
 * DrawableManager: the drawables tinted with each theme colour, and the tint lists of the
 * drawables it knows.
 */
public final class ActivityBinding {
    public final int type;
    public Object activity;
    public final HashSet<Object> activityResultListeners = new HashSet<>();
    public int[] normalIds;
    public int[] activatedIds;
    public int[] multiplyIds;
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
        Runnable task = () -> {
            try {
                new ApiChannel((Messenger) target, PigeonSetup.PREFIX + method, codec()).send(Arrays.asList(args));
            } catch (RuntimeException e) {
                // An instance Dart has already released cannot be encoded.
                Log.e("PigeonProxyApiRegistrar", "Failed to send " + method, e);
            }
        };
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(task);
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    public ActivityBinding() {
        this.type = 2;
        this.normalIds = new int[]{R.drawable.abc_textfield_default_mtrl_alpha};
        this.activatedIds = new int[]{R.drawable.abc_cab_background_top_mtrl_alpha};
        this.multiplyIds = new int[]{R.drawable.abc_cab_background_internal_bg};
    }

    public ColorStateList getTintList(Context context, int resId) {
        switch (type) {
            case 2:
                if (resId == R.drawable.abc_switch_thumb_material) {
                    return new ColorStateList(
                            new int[][]{{android.R.attr.state_checked}, {}},
                            new int[]{ThemeColors.getThemeColor(context, R.attr.colorControlActivated),
                                    ThemeColors.getThemeColor(context, R.attr.colorControlNormal)});
                }
                return null;
            default:
                throw new IllegalStateException("Not tint hooks: " + type);
        }
    }

    public static void setTint(Drawable d, int color, PorterDuff.Mode mode) {
        if (DrawableMutation.canMutate(d)) {
            d = d.mutate();
        }
        d.setColorFilter(DrawableManager.getPorterDuffColorFilter(color, mode == null ? TintModes.DEFAULT : mode));
    }

    public static boolean contains(int[] ids, int id) {
        for (int value : ids) {
            if (value == id) {
                return true;
            }
        }
        return false;
    }
}
