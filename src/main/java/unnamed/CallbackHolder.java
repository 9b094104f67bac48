package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brinerex.app.MainActivity;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handlers and holders of the system channels. Type 1 holds the messenger's executor, 2 is the
 * keyboard channel (its handler is the type-14 PlatformChannelHandler), 3 the mouse cursor
 * channel, 4 the app's own channel, 5 the binding's asset lookup, 28 and 29 the handlers of
 * flutter/platform_views and flutter/platform_views_2 (channel: their views by id).
 */
public final class CallbackHolder implements CallHandler {
    public final int type;
    public final Object value;
    public Object channel;

    public CallbackHolder(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public void onMethodCall(PlatformChannelHandler call, MethodResult result) {
        switch (type) {
            case 4:
                if (value instanceof MainActivity) {
                    MainActivity.handleMethodCall((MainActivity) value, call, result);
                } else {
                    result.notImplemented();
                }
                return;
            case 28:
            case 29:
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

    private void platformView(PlatformChannelHandler call, MethodResult result) {
        HostActivity host = (HostActivity) ((PlatformChannelHandler) value).state;
        if (channel == null) {
            channel = new HashMap<Integer, ManagedView>();
        }
        HashMap<Integer, ManagedView> views = (HashMap<Integer, ManagedView>) channel;
        float density = host.getResources().getDisplayMetrics().density;
        Object args = call.state;
        // Version 2 names the view by a bare id where version 1 sends a map.
        int id = args instanceof Map ? ((Number) call.getValue("id")).intValue()
                : args instanceof List ? ((Number) ((List<?>) args).get(0)).intValue()
                : args instanceof Number ? ((Number) args).intValue() : 0;
        switch ((String) call.channel) {
            case "create": {
                String viewType = (String) call.getValue("viewType");
                WebViewFactory factory = (WebViewFactory) host.registry.factories.get(viewType);
                if (factory == null) {
                    result.error("error", "Trying to create a platform view of unregistered type: " + viewType, null);
                    return;
                }
                byte[] params = (byte[]) call.getValue("params");
                ManagedView view = factory.create(host, id, params == null ? null : factory.codec.decodeMessage(ByteBuffer.wrap(params)));
                View shown = view.getView();
                shown.setLayoutDirection(((Number) call.getValue("direction")).intValue());
                Object width = call.getValue("width");
                Object height = call.getValue("height");
                host.content.addView(shown, new FrameLayout.LayoutParams(
                        width == null ? FrameLayout.LayoutParams.MATCH_PARENT : Math.round(((Number) width).floatValue() * density),
                        height == null ? FrameLayout.LayoutParams.MATCH_PARENT : Math.round(((Number) height).floatValue() * density)));
                views.put(id, view);
                result.success(type == 28 ? id : null);
                return;
            }
            case "synchronizeToNativeViewHierarchy":
                result.success(null);
                return;
            case "isSurfaceControlEnabled":
                result.success(false);
                return;
            default:
        }
        ManagedView view = views.get(id);
        if (view == null) {
            result.error("error", "Unknown platform view id: " + id + " (" + call.channel + ")", null);
            return;
        }
        View shown = view.getView();
        switch ((String) call.channel) {
            case "dispose":
                views.remove(id);
                host.content.removeView(shown);
                view.dispose();
                result.success(null);
                return;
            case "resize": {
                double width = ((Number) call.getValue("width")).doubleValue();
                double height = ((Number) call.getValue("height")).doubleValue();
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
                MotionEvent event = touchEvent((List<?>) args, density);
                shown.dispatchTouchEvent(event);
                event.recycle();
                result.success(null);
                return;
            default:
                result.notImplemented();
        }
    }

    /** The touch a platform view gets, from Flutter's list; positions and sizes go from logical to physical pixels. */
    private static MotionEvent touchEvent(List<?> args, float density) {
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
        return MotionEvent.obtain(((Number) args.get(1)).longValue(), ((Number) args.get(2)).longValue(),
                ((Number) args.get(3)).intValue(), count, properties, coords, ((Number) args.get(7)).intValue(),
                ((Number) args.get(8)).intValue(), ((Number) args.get(9)).floatValue(), ((Number) args.get(10)).floatValue(),
                ((Number) args.get(11)).intValue(), ((Number) args.get(12)).intValue(), ((Number) args.get(13)).intValue(),
                ((Number) args.get(14)).intValue());
    }

    public String getAssetFilePathByName(String name) {
        return "flutter_assets/" + name;
    }

    public String getAssetFilePathByName(String name, String packageName) {
        return "flutter_assets/packages/" + packageName + "/" + name;
    }
}
