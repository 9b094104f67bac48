/*
 * Connects Android predictive back gestures to a Flutter method channel named flutter/backgesture.
 * The constructor opens that channel with the standard method codec and attaches a default
 * handler. toMap turns a BackEvent into the map that is sent over it.
 */
package unnamed;

import android.window.BackEvent;

import java.util.Arrays;
import java.util.HashMap;

public final class BackGestureChannel {
    public final NamedChannel channel;

    public BackGestureChannel(Messenger messenger) {
        StandardCodec defaultHandler = new StandardCodec(16);
        this.channel =
                new NamedChannel(
                        messenger,
                        "flutter/backgesture",
                        MethodCodecs.STANDARD,
                        null
                );
        channel.setHandler(defaultHandler);
    }

    public static HashMap toMap(BackEvent event) {
        HashMap hashmap = new HashMap(3);
        float touchX = event.getTouchX();
        float touchY = event.getTouchY();
        // A NaN in either coordinate drops the whole offset. For example, touchX 12.5 with touchY
        // NaN gives null, not a one-element list.
        Object touchOffset =
                Float.isNaN(touchX) || Float.isNaN(touchY) ? null : Arrays.asList(new Float[] {touchX, touchY});
        hashmap.put("touchOffset", touchOffset);
        hashmap.put("progress", Float.valueOf(event.getProgress()));
        hashmap.put("swipeEdge", Integer.valueOf(event.getSwipeEdge()));
        return hashmap;
    }
}
