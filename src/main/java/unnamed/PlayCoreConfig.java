/*
 * Dispatches platform-channel calls by type. Type 2 gets the ProcessTextPlugin that registered
 * itself in the channel handler's state. Type 14 gets the host activity from that state and
 * mirrors Dart's editing state into a local Editable. The IME then edits that Editable directly,
 * and each finished batch is reported back over the handler's channel. Types 4, 26 and 27 only
 * hold value.
 */
package unnamed;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handlers and holders keyed by type: 2 is the process-text channel's handler, 14 the text input
 * channel's handler, which keeps the client's id and editing state for the IME, 4 a font
 * request's callback, which keeps the outcome (the typeface or the failure reason) in value; 26
 * holds the Play update client's context, 27 that role-26 module.
 */
public final class PlayCoreConfig implements CallHandler {
    public final int type;
    /**
     * For types 2 and 14 this is a PlatformChannelHandler. For type 4 the font callbacks replace
     * it with a Typeface or an Integer reason.
     */
    public Object value;
    /**
     * Set by TextInput.setClient. It is sent with every editing-state update so Dart knows which
     * client changed.
     */
    private int clientId;
    /**
     * Set by TextInput.setClient. Methods that touch it, setEditingState included, expect
     * setClient to have run first.
     */
    private Editable editable;

    public PlayCoreConfig(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public void onMethodCall(PlatformChannelHandler call, MethodResult result) {
        switch (type) {
            case 2: {
                // The state is null until a ProcessTextPlugin has been built on this handler, and
                // then every call succeeds with null.
                ProcessTextPlugin plugin = (ProcessTextPlugin) ((PlatformChannelHandler) value).state;
                if (plugin == null) {
                    result.success(null);
                    return;
                }
                // In these call objects, channel carries the method name and state carries the
                // arguments.
                switch ((String) call.channel) {
                    case "ProcessText.queryTextActions":
                        result.success(plugin.queryTextActions());
                        return;
                    case "ProcessText.processTextAction":
                        List<?> arguments = (List<?>) call.state;
                        // The arguments are activity id, text and read-only flag. The plugin
                        // answers result itself, possibly later.
                        plugin.processTextAction((String) arguments.get(0), (String) arguments.get(1), (Boolean) arguments.get(2), result);
                        return;
                    default:
                        result.notImplemented();
                }
                return;
            }
            case 14:
                try {
                    onTextInputCall(call, result);
                } catch (JSONException e) {
                    // A malformed JSON argument ends as an error result instead of escaping the
                    // channel.
                    result.error("error", e.getMessage(), null);
                }
                return;
            default:
                result.notImplemented();
        }
    }

    private void onTextInputCall(PlatformChannelHandler call, MethodResult result) throws JSONException {
        HostActivity host = (HostActivity) ((PlatformChannelHandler) value).state;
        View view = host.content;
        InputMethodManager inputMethodManager = host.getSystemService(InputMethodManager.class);
        switch ((String) call.channel) {
            case "TextInput.setClient":
                // The first element of the JSON array is the client id. The Editable is replaced,
                // so text from an earlier client does not leak into the new one.
                clientId = ((JSONArray) call.state).getInt(0);
                editable = new SpannableStringBuilder();
                // Registers this handler with the host, which can then ask it for input
                // connections.
                host.textInputClient = this;
                break;
            case "TextInput.clearClient":
                // Only the host's reference is dropped; clientId and editable keep their last
                // values.
                host.textInputClient = null;
                break;
            case "TextInput.show":
                // Focus is requested first so the soft keyboard attaches to the content view.
                view.requestFocus();
                inputMethodManager.showSoftInput(view, 0);
                break;
            case "TextInput.hide":
                inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                break;
            case "TextInput.setEditingState": {
                JSONObject state = (JSONObject) call.state;
                // The whole text is replaced, so spans from the previous state that covered the
                // old text are not kept.
                editable.replace(0, editable.length(), state.getString("text"));
                int base = state.getInt("selectionBase");
                // A negative selectionBase means no selection, so the selection is removed.
                if (base >= 0) {
                    Selection.setSelection(editable, base, state.getInt("selectionExtent"));
                } else {
                    Selection.removeSelection(editable);
                }
                int composingBase = state.getInt("composingBase");
                int composingExtent = state.getInt("composingExtent");
                // A composing region needs a base of 0 or more and a base below the extent. For
                // example, base 2 and extent 5 marks characters 2 to 4; base 3 and extent 3 clears
                // composing.
                if (composingBase >= 0 && composingBase < composingExtent) {
                    BaseInputConnection.setComposingSpans(editable, composingBase, composingExtent);
                } else {
                    BaseInputConnection.removeComposingSpans(editable);
                }
                break;
            }
            default:
                // Returns here so that an unknown method gets notImplemented and never a second
                // success answer.
                result.notImplemented();
                return;
        }
        result.success(null);
    }

    /** Type 14: the IME's connection to the editing state; each finished edit is sent to the Dart side. */
    public InputConnection createInputConnection(View view) {
        // The second argument is true, so the connection acts as a full editor on the Editable
        // returned below.
        return new BaseInputConnection(view, true) {
            @Override
            public Editable getEditable() {
                return editable;
            }

            @Override
            public boolean endBatchEdit() {
                ((NamedChannel) ((PlatformChannelHandler) value).channel).invokeMethod("TextInputClient.updateEditingState",
                        Arrays.asList(clientId, PlatformChannelHandler.createTextEditingState(editable.toString(),
                                Selection.getSelectionStart(editable), Selection.getSelectionEnd(editable),
                                getComposingSpanStart(editable), getComposingSpanEnd(editable))), null);
                // The update is sent before the batch closes. Passing null as the callback means
                // no answer from Dart is awaited.
                return super.endBatchEdit();
            }
        };
    }

    /**
     * Only a type-4 holder accepts a font outcome; any other type throws IllegalStateException.
     */
    public void onTypefaceRetrieved(Typeface typeface) {
        switch (type) {
            case 4:
                value = typeface;
                return;
            default:
                throw new IllegalStateException("Not a font callback: " + type);
        }
    }

    public void onTypefaceRequestFailed(int reason) {
        switch (type) {
            case 4:
                value = reason;
                return;
            default:
                throw new IllegalStateException("Not a font callback: " + type);
        }
    }
}
