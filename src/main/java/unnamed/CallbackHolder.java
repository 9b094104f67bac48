/*
 * Routes method calls by the numeric type fixed at construction. value supplies that type's
 * context and channel serves as mutable per-instance storage. System chrome calls rewrite stored
 * UI flags and bar style and apply them to the activity's window. Localization calls look up
 * string resources, optionally in another locale. Cursor calls map a kind to a system pointer
 * icon. Platform-view calls create, size, move, feed touches to and dispose views kept in a map by
 * id.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.brinerex.app.MainActivity;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handlers and holders of the system channels. Type 1 holds the messenger's executor, 2 is the
 * keyboard channel (its handler is the type-14 PlatformChannelHandler), 3 the mouse cursor
 * channel, 4 the app's own channel, 5 the binding's asset lookup, 17 the localization channel's
 * handler, 23 the mouse cursor's view side, 26 the platform channel's handler, 28 and 29 the
 * handlers of flutter/platform_views and flutter/platform_views_2 (channel: their views by id).
 */
public final class CallbackHolder implements CallHandler {
    /**
     * Selects the branch in onMethodCall; a type without a case there answers notImplemented.
     */
    public final int type;
    /**
     * Cast as each branch needs: a PlatformChannelHandler whose state is a Context, Activity or
     * HostActivity, or whose channel is the cursor view, or the MainActivity for type 4.
     */
    public final Object value;
    /**
     * For type 3 the CallbackHolder that sets the cursor; for 28 and 29 the map of views by id,
     * created on first use.
     */
    public Object channel;
    // Type 26: the system UI flags and the bar style asked last, applied again on restore.
    private int systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    /**
     * Null until a setSystemUIOverlayStyle call; while null, applySystemUi only sets visibility
     * flags.
     */
    private SystemChromeStyle style;

    public CallbackHolder(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public void onMethodCall(PlatformChannelHandler call, MethodResult result) {
        // Here call.channel carries the method name and call.state its arguments.
        switch (type) {
            case 3:
                if (!"activateSystemCursor".equals(call.channel)) {
                    result.notImplemented();
                    return;
                }
                // Any exception from the cursor change, such as a null kind or a failed cast,
                // becomes an error reply instead of escaping.
                try {
                    ((CallbackHolder) channel).activateSystemCursor((String) call.getValue("kind"));
                } catch (Exception e) {
                    result.error("error", "Error when setting cursors: " + e.getMessage(), null);
                    return;
                }
                result.success(true);
                return;
            case 4:
                // Only a MainActivity value gets the call; any other value is treated as having no
                // handler.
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
                    // A missing key or a non-string locale raises JSONException, which is answered
                    // as an error.
                    result.success(getStringResource((JSONObject) call.state));
                } catch (JSONException e) {
                    result.error("error", e.getMessage(), null);
                }
                return;
            case 26:
                // Argument parsing failures arrive as JSONException or NoSuchFieldException and
                // become an error reply.
                try {
                    onPlatformCall(call, result);
                } catch (JSONException | NoSuchFieldException e) {
                    result.error("error", e.getMessage(), null);
                }
                return;
            case 28:
            case 29:
                // Only IllegalStateException becomes an error reply; other failures, such as a bad
                // cast, propagate to the caller.
                try {
                    platformView(call, result);
                } catch (IllegalStateException e) {
                    result.error("error", e.getMessage(), null);
                }
                return;
            default:
                result.notImplemented();
        }
    }

    /**
     * Looks up a string resource by name, in the package's own resources. Returns null when
     * getIdentifier finds no resource and gives 0.
     */
    private String getStringResource(JSONObject arguments) throws JSONException {
        Context context = (Context) ((PlatformChannelHandler) value).state;
        Resources resources = context.getResources();
        if (!arguments.isNull("locale")) {
            // The configuration is copied so that the app's current resources stay unchanged.
            Configuration configuration = new Configuration(resources.getConfiguration());
            // A locale sent as en_US becomes the tag en-US, which Locale.forLanguageTag accepts.
            configuration.setLocale(Locale.forLanguageTag(arguments.getString("locale").replace('_', '-')));
            resources = context.createConfigurationContext(configuration).getResources();
        }
        int id = resources.getIdentifier(arguments.getString("key"), "string", context.getPackageName());
        return id == 0 ? null : resources.getString(id);
    }

    /**
     * Every handled branch breaks to a single success(null) at the end. Unknown methods answer
     * notImplemented and return early, so no second reply is sent.
     */
    private void onPlatformCall(PlatformChannelHandler call, MethodResult result) throws JSONException, NoSuchFieldException {
        PlatformChannelHandler platform = (PlatformChannelHandler) value;
        Activity activity = (Activity) platform.state;
        switch ((String) call.channel) {
            case "SystemChrome.setPreferredOrientations":
                activity.setRequestedOrientation(PlatformChannelHandler.parseDeviceOrientations(platform, (JSONArray) call.state));
                break;
            case "SystemChrome.setEnabledSystemUIOverlays": {
                // Starts with both bars hidden. Each requested overlay then clears the flags that
                // hide it: TOP_OVERLAYS shows the status bar, and any other value shows the
                // navigation bar. An empty list keeps both hidden and adds sticky immersive mode.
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
                // Stored so that restoreSystemUIOverlays and later style changes reapply the same
                // flags.
                systemUiFlags = flags;
                applySystemUi(activity.getWindow());
                break;
            }
            case "SystemChrome.setEnabledSystemUIMode": {
                // Mode 4 is handled apart. Mode 2 adds IMMERSIVE, mode 3 adds IMMERSIVE_STICKY,
                // and any other mode only hides both bars.
                int mode = PlatformChannelHandler.parseSystemUiMode(platform, (String) call.state);
                int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                if (mode == 4) {
                    // Edge to edge needs API 29; older releases keep their flags.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // This skips storing and applying the flags, but the call still answers
                        // success.
                        break;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // From API 30 the window must also stop fitting system windows, or content
                        // would not draw behind the bars.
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
            // Reapplies the stored flags and, if set, the stored style.
            case "SystemChrome.restoreSystemUIOverlays":
                applySystemUi(activity.getWindow());
                break;
            case "SystemChrome.setSystemUIOverlayStyle":
                // Kept so that later flag changes reapply the same style.
                style = PlatformChannelHandler.parseSystemChromeStyle(platform, (JSONObject) call.state);
                applyStyle(activity.getWindow());
                break;
            default:
                result.notImplemented();
                return;
        }
        result.success(null);
    }

    /**
     * setSystemUiVisibility replaces every flag, including the light-bar bits that applyStyle sets
     * below API 30. That is why the style is applied again afterwards.
     */
    private void applySystemUi(Window window) {
        window.getDecorView().setSystemUiVisibility(systemUiFlags);
        if (style != null) {
            applyStyle(window);
        }
    }

    /**
     * Requires a non-null style. Bar colors only show when the window draws bar backgrounds and
     * the bars are not translucent, hence the flag changes first. A null field leaves that setting
     * as it is.
     */
    private void applyStyle(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        if (style.statusBarColor != null) {
            window.setStatusBarColor(style.statusBarColor);
        }
        if (style.systemNavigationBarColor != null) {
            window.setNavigationBarColor(style.systemNavigationBarColor);
        }
        if (style.systemNavigationBarDividerColor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.setNavigationBarDividerColor(style.systemNavigationBarDividerColor);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The second argument is the mask, so only this bar's bit changes. Any nonzero
            // brightness other than 2, such as 1, clears the bit and gives a dark bar.
            window.getInsetsController().setSystemBarsAppearance(light ? appearance : 0, appearance);
        } else {
            // Below API 30 the bit is toggled on the decor view's current flags so that the other
            // flags survive.
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(light ? flags | flag : flags & ~flag);
        }
    }

    /**
     * The target view is the channel of the PlatformChannelHandler in value, cast to
     * KeyDispatcher.
     */
    public void activateSystemCursor(String kind) {
        KeyDispatcher view = (KeyDispatcher) ((PlatformChannelHandler) value).channel;
        view.setPointerIcon(view.getSystemPointerIcon(systemCursorType(kind)));
    }

    /**
     * Several kinds share one icon, for example forbidden and noDrop. Unknown kinds fall back to
     * the arrow. A null kind makes the string switch throw NullPointerException, which the type-3
     * branch reports as an error.
     */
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

    /**
     * Only prefixes the name with the asset directory; nothing checks that the file exists.
     */
    public String getAssetFilePathByName(String name) {
        return "flutter_assets/" + name;
    }

    /**
     * host is the HostActivity kept as state; the view map lives in channel for as long as this
     * holder does.
     */
    private void platformView(PlatformChannelHandler call, MethodResult result) {
        HostActivity host = (HostActivity) ((PlatformChannelHandler) value).state;
        if (channel == null) {
            channel = new HashMap<Integer, ManagedView>();
        }
        HashMap<Integer, ManagedView> views = (HashMap<Integer, ManagedView>) channel;
        // Converts Flutter's logical pixels to physical ones; at density 2.5 a width of 100
        // becomes 250.
        float density = host.getResources().getDisplayMetrics().density;
        // Arguments of any other shape, including null, give id 0.
        Object args = call.state;
        // Version 2 names the view by a bare id where version 1 sends a map.
        int id = args instanceof Map ? ((Number) call.getValue("id")).intValue()
                : args instanceof List ? ((Number) ((List<?>) args).get(0)).intValue()
                : args instanceof Number ? ((Number) args).intValue() : 0;
        // This first switch handles the methods that need no existing view; all others fall
        // through to the lookup below.
        switch ((String) call.channel) {
            case "create": {
                // An unregistered view type is answered with an error before anything is created.
                String viewType = (String) call.getValue("viewType");
                WebViewFactory factory = (WebViewFactory) host.registry.factories.get(viewType);
                if (factory == null) {
                    result.error("error", "Trying to create a platform view of unregistered type: " + viewType, null);
                    return;
                }
                byte[] params = (byte[]) call.getValue("params");
                // Creation params arrive encoded and are decoded with the factory's own codec;
                // absent params pass null.
                ManagedView view = factory.create(host, id, params == null ? null : factory.codec.decodeMessage(ByteBuffer.wrap(params)));
                View shown = view.getView();
                shown.setLayoutDirection(((Number) call.getValue("direction")).intValue());
                Object width = call.getValue("width");
                Object height = call.getValue("height");
                // A missing width or height makes that side match the parent. Given sizes are
                // scaled and rounded, so 120.4 at density 2 becomes 241.
                host.content.addView(shown, new FrameLayout.LayoutParams(
                        width == null ? FrameLayout.LayoutParams.MATCH_PARENT : Math.round(((Number) width).floatValue() * density),
                        height == null ? FrameLayout.LayoutParams.MATCH_PARENT : Math.round(((Number) height).floatValue() * density)));
                // Storing under an id already in use replaces the map entry, while the earlier
                // view stays in the layout.
                views.put(id, view);
                // Only type 28 answers with the id; type 29 answers null.
                result.success(type == 28 ? id : null);
                return;
            }
            // These two answer fixed values and touch no view.
            case "synchronizeToNativeViewHierarchy":
                result.success(null);
                return;
            case "isSurfaceControlEnabled":
                result.success(false);
                return;
            default:
        }
        // Every remaining method needs a known view; an unknown id answers an error that names the
        // id and the method.
        ManagedView view = views.get(id);
        if (view == null) {
            result.error("error", "Unknown platform view id: " + id + " (" + call.channel + ")", null);
            return;
        }
        View shown = view.getView();
        switch ((String) call.channel) {
            // The entry leaves the map first, so later calls with this id get the unknown-id
            // error.
            case "dispose":
                views.remove(id);
                host.content.removeView(shown);
                view.dispose();
                result.success(null);
                return;
            case "resize": {
                // The reply echoes the requested logical size, not the rounded physical one.
                double width = ((Number) call.getValue("width")).doubleValue();
                double height = ((Number) call.getValue("height")).doubleValue();
                // The existing params are changed in place and set again so that the view lays out
                // anew.
                ViewGroup.LayoutParams params = shown.getLayoutParams();
                params.width = (int) Math.round(width * density);
                params.height = (int) Math.round(height * density);
                shown.setLayoutParams(params);
                HashMap<String, Object> size = new HashMap<>();
                size.put("width", width);
                size.put("height", height);
                result.success(size);
                return;
            }
            case "offset":
                // Offsets move the view by translation and leave its layout position unchanged.
                shown.setTranslationX(((Number) call.getValue("left")).floatValue() * density);
                shown.setTranslationY(((Number) call.getValue("top")).floatValue() * density);
                result.success(null);
                return;
            case "setDirection":
                shown.setLayoutDirection(((Number) call.getValue("direction")).intValue());
                result.success(null);
                return;
            case "clearFocus":
                shown.clearFocus();
                result.success(null);
                return;
            case "touch":
                // Item 15 is the id the host kept the original touch under; it gives the times.
                MotionEvent event = touchEvent((List<?>) args, density, host.motionEvents.pollMotionEvent(
                        new MotionEventKey(((Number) ((List<?>) args).get(15)).longValue())));
                // The event is recycled right after dispatch, so the view must not keep a
                // reference to it.
                shown.dispatchTouchEvent(event);
                event.recycle();
                result.success(null);
                return;
            default:
                result.notImplemented();
        }
    }

    /** The touch a platform view gets, from Flutter's list; positions and sizes go from logical to physical pixels. */
    private static MotionEvent touchEvent(List<?> args, float density, MotionEvent tracked) {
        // Item 4 is the pointer count; items 5 and 6 hold one properties list and one coordinates
        // list per pointer, read in the same order.
        int count = ((Number) args.get(4)).intValue();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            List<?> p = (List<?>) ((List<?>) args.get(5)).get(i);
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ((Number) p.get(0)).intValue();
            properties[i].toolType = ((Number) p.get(1)).intValue();
            List<?> c = (List<?>) ((List<?>) args.get(6)).get(i);
            coords[i] = new MotionEvent.PointerCoords();
            // Orientation, pressure and size stay as given; only the tool and touch axes and x and
            // y are multiplied by density.
            coords[i].orientation = ((Number) c.get(0)).floatValue();
            coords[i].pressure = ((Number) c.get(1)).floatValue();
            coords[i].size = ((Number) c.get(2)).floatValue();
            coords[i].toolMajor = ((Number) c.get(3)).floatValue() * density;
            coords[i].toolMinor = ((Number) c.get(4)).floatValue() * density;
            coords[i].touchMajor = ((Number) c.get(5)).floatValue() * density;
            coords[i].touchMinor = ((Number) c.get(6)).floatValue() * density;
            coords[i].x = ((Number) c.get(7)).floatValue() * density;
            coords[i].y = ((Number) c.get(8)).floatValue() * density;
        }
        // A tracked event supplies the down and event times in place of items 1 and 2. Items 3 and
        // 7 to 14 map in order to action, meta state, button state, x and y precision, device id,
        // edge flags, source and flags.
        return MotionEvent.obtain(tracked != null ? tracked.getDownTime() : ((Number) args.get(1)).longValue(),
                tracked != null ? tracked.getEventTime() : ((Number) args.get(2)).longValue(),
                ((Number) args.get(3)).intValue(), count, properties, coords, ((Number) args.get(7)).intValue(),
                ((Number) args.get(8)).intValue(), ((Number) args.get(9)).floatValue(), ((Number) args.get(10)).floatValue(),
                ((Number) args.get(11)).intValue(), ((Number) args.get(12)).intValue(), ((Number) args.get(13)).intValue(),
                ((Number) args.get(14)).intValue());
    }
}
