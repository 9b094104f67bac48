package unnamed;

import android.util.Log;
import android.view.KeyEvent;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replies about key events and messenger replies. Type 1 passes the "handled" answer of the key
 * event channel to its callback, 2 unpacks it from the JSON reply, 3 reads the key data reply, 4
 * tracks one event across the keyboard manager's responders, 5 lets a messenger reply through once.
 */
public final class ReplyAdapter implements PlatformReplyHandler, ByteReply, KeyResponseCallback {
    public final int type;
    public final Object target;
    public Object owner;
    public int count;
    public boolean handled;
    public boolean done;

    public ReplyAdapter(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void handleReply(Object reply) {
        if (type == 1) {
            ((KeyResponseCallback) target).onKeyEventHandled(Boolean.TRUE.equals(reply));
            return;
        }
        boolean isHandled = false;
        if (reply != null) {
            try {
                isHandled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((ReplyAdapter) target).handleReply(isHandled);
    }

    @Override
    public void reply(ByteBuffer reply) {
        if (type == 3) {
            ((KeyResponseCallback) target).onKeyEventHandled(reply != null && reply.hasRemaining() && reply.get(reply.position()) != 0);
            return;
        }
        if (done) {
            throw new IllegalStateException("Reply already submitted");
        }
        done = true;
        if (target != null) {
            ((ByteReply) target).reply(reply);
        }
    }

    @Override
    public void onKeyEventHandled(boolean isHandled) {
        synchronized (this) {
            count--;
            handled |= isHandled;
            if (count != 0 || handled) {
                return;
            }
        }
        ((ApiChannel) owner).onUnhandled((KeyEvent) target);
    }
}
