/*
 * Builds the whole embedding in onCreate. It sets up a content view that offers an IME connection
 * only while a text input client is set, then the messenger, the engine and the channel handlers.
 * It also wires keyboard and mouse cursor routing, sends settings and locale messages, binds the
 * plugin registry to this activity and starts a window layout listener. Configuration changes
 * resend settings and locales. Key events go through the keyboard manager before the default
 * dispatch, and touch events are copied and kept by id. onDestroy stops the layout job and the
 * contrast listener, then detaches and destroys the plugins and clears the static registry.
 */
package unnamed;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.LongSparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.PriorityQueue;

import io.flutter.embedding.engine.DartPeer;

/**
 * The Flutter host activity: makes the messenger and the engine, the framework's system channels
 * and the plugins, and forwards activity results, key events and configuration changes to them.
 */
public class HostActivity extends Activity implements KeyDispatcher {
    public Messenger messenger;
    public DartPeer engine;
    public ViewFactoryRegistry registry;
    public ActivityBinding activityBinding;
    public EngineRegistry plugins;
    public FrameLayout content;
    public PlatformChannelHandler localization;
    public ApiChannel keyboardManager;
    public ApiChannel settings;
    public ApiChannel settingsQueue;
    /** The text input client the IME edits, set while the Dart side has one. */
    public PlayCoreConfig textInputClient;
    /** Touch events kept by id until a platform view's touch names them; motionEventId is the last id. */
    public PlatformChannelHandler motionEvents;
    /**
     * Increased before each touch is stored, so the first stored event gets id 1.
     */
    public long motionEventId;
    /**
     * Set only on API 34 and above; null below that.
     */
    public OnBackAnimationCallback backCallback;
    /** The window layout the layout backend last reported, collected while the activity lives. */
    public Object windowLayout;
    /**
     * Cancelled in onDestroy, so the layout callback no longer writes windowLayout after the
     * activity ends.
     */
    private CancellableJob windowLayoutJob;
    /**
     * Null below API 34, which onDestroy checks before unregistering.
     */
    private ContrastListener contrastListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new FrameLayout(this) {
            @Override
            public boolean onCheckIsTextEditor() {
                // Reporting a text editor only while a client exists keeps the IME from treating
                // the view as editable when Dart has no input field.
                return textInputClient != null;
            }

            @Override
            public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
                // Returning null gives the IME no connection.
                if (textInputClient == null) {
                    return null;
                }
                // The input type is always plain text, whatever the client is.
                outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
                return textInputClient.createInputConnection(this);
            }
        };
        // Focusable in touch mode so a tap can focus the view, which the IME needs before it asks
        // for a connection.
        content.setFocusableInTouchMode(true);
        setContentView(content);
        messenger = new Messenger();
        engine = new DartPeer(messenger);
        registry = new ViewFactoryRegistry();

        // These handlers are not kept in fields; each one gets this activity as its state.
        for (int type : new int[] {21, 22, 23, 28}) {
            new PlatformChannelHandler(messenger, type).state = this;
        }
        // Kept as a field because sendLocales calls setLocale on its channel.
        localization = new PlatformChannelHandler(messenger, 27);
        localization.state = this;
        PlatformChannelHandler processText = new PlatformChannelHandler(messenger, getPackageManager());
        BackGestureChannel backGesture = new BackGestureChannel(messenger);
        // dispatchTouchEvent uses this handler's channel as a LongSparseArray of copied events and
        // its state as a PriorityQueue of their ids.
        motionEvents = new PlatformChannelHandler(18);
        // OnBackAnimationCallback and the contrast APIs need API 34, so back gestures and contrast
        // are wired only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            backCallback = new OnBackAnimationCallback() {
                @Override
                public void onBackStarted(BackEvent event) {
                    backGesture.channel.invokeMethod("startBackGesture", BackGestureChannel.toMap(event), null);
                }

                @Override
                public void onBackProgressed(BackEvent event) {
                    backGesture.channel.invokeMethod("updateBackGestureProgress", BackGestureChannel.toMap(event), null);
                }

                @Override
                public void onBackInvoked() {
                    backGesture.channel.invokeMethod("commitBackGesture", null, null);
                }

                @Override
                public void onBackCancelled() {
                    backGesture.channel.invokeMethod("cancelBackGesture", null, null);
                }
            };
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
            UiModeManager uiModeManager = getSystemService(UiModeManager.class);
            contrastListener = new ContrastListener(new io.flutter.view.AccessibilityBridge(content));
            uiModeManager.addContrastChangeListener(getMainExecutor(), contrastListener);
            // The listener fires only on changes, so the current contrast is pushed once by hand.
            contrastListener.onContrastChanged(uiModeManager.getContrast());
        }

        KeyEventSender sender = new KeyEventSender(messenger);
        // Two responders see each key event: one sends key data packets, the other wraps the key
        // event channel.
        keyboardManager = new ApiChannel(this, new KeyResponder[] {new KeyboardResponder(messenger), new PlatformChannelHandler(sender)});
        CallbackHolder keyboard = new CallbackHolder(2, null);
        keyboard.channel = keyboardManager;
        new NamedChannel(messenger, "flutter/keyboard", MethodCodecs.STANDARD, null).setHandler(new PlatformChannelHandler(keyboard));
        CallbackHolder mouseCursor = new CallbackHolder(3, null);
        new NamedChannel(messenger, "flutter/mousecursor", MethodCodecs.STANDARD, null).setHandler(mouseCursor);
        new PlatformChannelHandler(this, mouseCursor);

        settings = new ApiChannel(messenger, "flutter/settings", StandardCodec.JSON_CODEC);
        settingsQueue = new ApiChannel();
        // Settings and locales are sent once here, and onConfigurationChanged sends them again.
        sendSettings();
        sendLocales();

        new NamedChannel(messenger, "com.brinerex.app/app").setHandler(new CallbackHolder(4, this));

        // All plugins are added before the registry is attached to the activity binding.
        plugins = new EngineRegistry(new NamedChannel(getApplicationContext(), messenger, new CallbackHolder(5, null), registry));
        plugins.add(new ApkPlugin());
        plugins.add(new ProcessTextPlugin(processText));
        plugins.add(new FileKitPlugin());
        plugins.add(new UpdateAllPlugin());
        plugins.add(new WebViewAllAndroidPlugin());
        plugins.add(new BaseKitPlugin());
        // The static reference lets handlers reach the registry, and onDestroy clears it.
        PlatformChannelHandler.engineRegistry = plugins;
        activityBinding = new ActivityBinding(this);
        plugins.attachToActivity(activityBinding);
        // windowLayout is replaced on the main executor each time the layout backend reports.
        windowLayoutJob = new LayoutTracker(new StaticPlatformViewFactory())
                .addWindowLayoutInfoListener(this, getMainExecutor(), info -> windowLayout = info);
    }

    private void sendSettings() {
        Configuration configuration = getResources().getConfiguration();
        SettingsConfig config = new SettingsConfig();
        HashMap<String, Object> message = new HashMap<>();
        message.put("textScaleFactor", configuration.fontScale);
        message.put("nativeSpellCheckServiceDefined", false);
        // With the default of 1, a missing system setting means passwords are briefly shown.
        message.put("brieflyShowPassword", Settings.System.getInt(getContentResolver(), Settings.System.TEXT_SHOW_PASSWORD, 1) == 1);
        message.put("alwaysUse24HourFormat", DateFormat.is24HourFormat(this));
        // Only the night bits of uiMode matter: UI_MODE_NIGHT_YES sends "dark", and anything else,
        // including undefined, sends "light".
        message.put("platformBrightness",
                (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? "dark" : "light");
        // The same SettingsConfig is queued in settingsQueue, and its generation is sent as
        // configurationId, so a reply can be matched to the configuration it describes.
        message.put("configurationId", config.generation);
        settings.send(message, settingsQueue.enqueue(config));
    }

    /**
     * Flattens the locales into four strings each, language, country, script and variant. For
     * example en-US gives "en", "US", "", "", since Locale returns empty strings for absent parts.
     */
    private void sendLocales() {
        LocaleList locales = getResources().getConfiguration().getLocales();
        ArrayList<String> data = new ArrayList<>();
        for (int i = 0; i < locales.size(); i++) {
            Locale locale = locales.get(i);
            data.add(locale.getLanguage());
            data.add(locale.getCountry());
            data.add(locale.getScript());
            data.add(locale.getVariant());
        }
        ((NamedChannel) localization.channel).invokeMethod("setLocale", data, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Iterating over a copy lets a listener remove itself during its callback without breaking
        // the loop.
        for (Object listener : new ArrayList<>(activityBinding.activityResultListeners)) {
            ((ActivityResultListener) listener).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        sendSettings();
        sendLocales();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // An event the keyboard manager handles is consumed; only an unhandled one reaches the
        // default dispatch.
        return keyboardManager.handleEvent(event) || super.dispatchKeyEvent(event);
    }

    /**
     * Each touch is copied with MotionEvent.obtain, since the system may reuse the original after
     * dispatch, and the copy is stored under the next id.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        ((LongSparseArray<MotionEvent>) motionEvents.channel).put(++motionEventId, MotionEvent.obtain(event));
        ((PriorityQueue<Long>) motionEvents.state).add(motionEventId);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        // The layout job is stopped first so that no callback runs during teardown.
        windowLayoutJob.cancel(null);
        if (contrastListener != null) {
            getSystemService(UiModeManager.class).removeContrastChangeListener(contrastListener);
        }
        // Passing isChangingConfigurations lets plugins tell a configuration restart from a real
        // teardown.
        plugins.detachFromActivity(isChangingConfigurations());
        plugins.destroy();
        PlatformChannelHandler.engineRegistry = null;
        super.onDestroy();
    }

    @Override
    public void redispatch(KeyEvent event) {
        // Goes back through dispatchKeyEvent, so a redispatched event passes the keyboard manager
        // again.
        dispatchKeyEvent(event);
    }

    @Override
    public PointerIcon getSystemPointerIcon(int type) {
        return PointerIcon.getSystemIcon(this, type);
    }

    @Override
    public void setPointerIcon(PointerIcon icon) {
        getWindow().getDecorView().setPointerIcon(icon);
    }
}
