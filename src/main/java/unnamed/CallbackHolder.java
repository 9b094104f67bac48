package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.PointerIcon;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.brinerex.app.MainActivity;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handlers and holders of the system channels. Type 1 holds the messenger's executor, 2 is the
 * keyboard channel (its handler is the type-14 PlatformChannelHandler), 3 the mouse cursor
 * channel, 4 the app's own channel, 5 the binding's asset lookup, 17 the localization channel's
 * handler, 23 the mouse cursor's view side, 26 the platform channel's handler.
 */
public final class CallbackHolder implements CallHandler {
    public final int type;
    public final Object value;
    public Object channel;
    // Type 26: the system UI flags and the bar style asked last, applied again on restore.
    private int systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    private SystemChromeStyle style;

    public CallbackHolder(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public void onMethodCall(PlatformChannelHandler call, MethodResult result) {
        switch (type) {
            case 3:
                if (!"activateSystemCursor".equals(call.channel)) {
                    result.notImplemented();
                    return;
                }
                if (channel == null) {
                    result.success(null);
                    return;
                }
                try {
                    ((CallbackHolder) channel).activateSystemCursor((String) call.getValue("kind"));
                } catch (Exception e) {
                    result.error("error", "Error when setting cursors: " + e.getMessage(), null);
                    return;
                }
                result.success(true);
                return;
            case 4:
                if (value instanceof MainActivity) {
                    MainActivity.handleMethodCall((MainActivity) value, call, result);
                } else {
                    result.notImplemented();
                }
                return;
            case 17:
                if (!"Localization.getStringResource".equals(call.channel)) {
                    result.notImplemented();
                    return;
                }
                try {
                    result.success(getStringResource((JSONObject) call.state));
                } catch (JSONException e) {
                    result.error("error", e.getMessage(), null);
                }
                return;
            case 26:
                try {
                    onPlatformCall(call, result);
                } catch (JSONException | NoSuchFieldException e) {
                    result.error("error", e.getMessage(), null);
                }
                return;
            default:
                result.notImplemented();
        }
    }

    private String getStringResource(JSONObject arguments) throws JSONException {
        Context context = (Context) ((PlatformChannelHandler) value).state;
        Resources resources = context.getResources();
        if (!arguments.isNull("locale")) {
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(Locale.forLanguageTag(arguments.getString("locale").replace('_', '-')));
            resources = context.createConfigurationContext(configuration).getResources();
        }
        int id = resources.getIdentifier(arguments.getString("key"), "string", context.getPackageName());
        return id == 0 ? null : resources.getString(id);
    }

    private void onPlatformCall(PlatformChannelHandler call, MethodResult result) throws JSONException, NoSuchFieldException {
        PlatformChannelHandler platform = (PlatformChannelHandler) value;
        Activity activity = (Activity) platform.state;
        if (activity == null) {
            result.success(null);
            return;
        }
        switch ((String) call.channel) {
            case "SystemChrome.setPreferredOrientations":
                activity.setRequestedOrientation(PlatformChannelHandler.parseDeviceOrientations(platform, (JSONArray) call.state));
                break;
            case "SystemChrome.setEnabledSystemUIOverlays": {
                int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                List<SystemUiOverlay> overlays = PlatformChannelHandler.parseSystemUiOverlays(platform, (JSONArray) call.state);
                if (overlays.isEmpty()) {
                    flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                for (SystemUiOverlay overlay : overlays) {
                    flags &= overlay == SystemUiOverlay.TOP_OVERLAYS ? ~View.SYSTEM_UI_FLAG_FULLSCREEN
                            : ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                }
                systemUiFlags = flags;
                applySystemUi(activity.getWindow());
                break;
            }
            case "SystemChrome.setEnabledSystemUIMode": {
                int mode = PlatformChannelHandler.parseSystemUiMode(platform, (String) call.state);
                int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                if (mode == 4) {
                    // Edge to edge needs API 29; older releases keep their flags.
                    if (Build.VERSION.SDK_INT < 29) {
                        break;
                    }
                    if (Build.VERSION.SDK_INT >= 30) {
                        activity.getWindow().setDecorFitsSystemWindows(false);
                    }
                } else {
                    flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | (mode == 2 ? View.SYSTEM_UI_FLAG_IMMERSIVE : mode == 3 ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0);
                }
                systemUiFlags = flags;
                applySystemUi(activity.getWindow());
                break;
            }
            case "SystemChrome.restoreSystemUIOverlays":
                applySystemUi(activity.getWindow());
                break;
            case "SystemChrome.setSystemUIOverlayStyle":
                style = PlatformChannelHandler.parseSystemChromeStyle(platform, (JSONObject) call.state);
                applyStyle(activity.getWindow());
                break;
            default:
                result.notImplemented();
                return;
        }
        result.success(null);
    }

    private void applySystemUi(Window window) {
        window.getDecorView().setSystemUiVisibility(systemUiFlags);
        if (style != null) {
            applyStyle(window);
        }
    }

    private void applyStyle(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        if (style.statusBarColor != null) {
            window.setStatusBarColor(style.statusBarColor);
        }
        if (style.systemNavigationBarColor != null) {
            window.setNavigationBarColor(style.systemNavigationBarColor);
        }
        if (style.systemNavigationBarDividerColor != null && Build.VERSION.SDK_INT >= 28) {
            window.setNavigationBarDividerColor(style.systemNavigationBarDividerColor);
        }
        if (Build.VERSION.SDK_INT >= 29) {
            if (style.systemStatusBarContrastEnforced != null) {
                window.setStatusBarContrastEnforced(style.systemStatusBarContrastEnforced);
            }
            if (style.systemNavigationBarContrastEnforced != null) {
                window.setNavigationBarContrastEnforced(style.systemNavigationBarContrastEnforced);
            }
        }
        setLightBars(window, style.statusBarIconBrightness,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setLightBars(window, style.systemNavigationBarIconBrightness,
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    /** Dark icons (brightness 2) need a light bar; brightness 0 leaves the bar as it is. */
    private static void setLightBars(Window window, int brightness, int appearance, int flag) {
        if (brightness == 0) {
            return;
        }
        boolean light = brightness == 2;
        if (Build.VERSION.SDK_INT >= 30) {
            window.getInsetsController().setSystemBarsAppearance(light ? appearance : 0, appearance);
        } else {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(light ? flags | flag : flags & ~flag);
        }
    }

    public void activateSystemCursor(String kind) {
        KeyDispatcher view = (KeyDispatcher) ((PlatformChannelHandler) value).channel;
        view.setPointerIcon(view.getSystemPointerIcon(systemCursorType(kind)));
    }

    private static int systemCursorType(String kind) {
        switch (kind) {
            case "click":
                return PointerIcon.TYPE_HAND;
            case "text":
                return PointerIcon.TYPE_TEXT;
            case "verticalText":
                return PointerIcon.TYPE_VERTICAL_TEXT;
            case "none":
                return PointerIcon.TYPE_NULL;
            case "forbidden":
            case "noDrop":
                return PointerIcon.TYPE_NO_DROP;
            case "grab":
                return PointerIcon.TYPE_GRAB;
            case "grabbing":
                return PointerIcon.TYPE_GRABBING;
            case "help":
                return PointerIcon.TYPE_HELP;
            case "move":
            case "allScroll":
                return PointerIcon.TYPE_ALL_SCROLL;
            case "precise":
                return PointerIcon.TYPE_CROSSHAIR;
            case "wait":
            case "progress":
                return PointerIcon.TYPE_WAIT;
            case "zoomIn":
                return PointerIcon.TYPE_ZOOM_IN;
            case "zoomOut":
                return PointerIcon.TYPE_ZOOM_OUT;
            case "alias":
                return PointerIcon.TYPE_ALIAS;
            case "copy":
                return PointerIcon.TYPE_COPY;
            case "cell":
                return PointerIcon.TYPE_CELL;
            case "contextMenu":
                return PointerIcon.TYPE_CONTEXT_MENU;
            case "resizeLeft":
            case "resizeRight":
            case "resizeLeftRight":
            case "resizeColumn":
                return PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW;
            case "resizeUp":
            case "resizeDown":
            case "resizeUpDown":
            case "resizeRow":
                return PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW;
            case "resizeUpLeft":
            case "resizeDownRight":
            case "resizeUpLeftDownRight":
                return PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW;
            case "resizeUpRight":
            case "resizeDownLeft":
            case "resizeUpRightDownLeft":
                return PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW;
            default:
                return PointerIcon.TYPE_ARROW;
        }
    }

    public String getAssetFilePathByName(String name) {
        return "flutter_assets/" + name;
    }

    public String getAssetFilePathByName(String name, String packageName) {
        return "flutter_assets/packages/" + packageName + "/" + name;
    }
}
