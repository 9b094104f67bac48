package unnamed;

import android.window.BackEvent;

import java.util.Arrays;
import java.util.HashMap;

public final class BackGestureChannel {
    public final NamedChannel channel;

    public BackGestureChannel(Messenger o) {
        StandardCodec standardCodec = new StandardCodec(16);
        this.channel =
                new NamedChannel(
                        o,
                        "flutter/backgesture",
                        MethodCodecs.STANDARD,
                        null
                );
        channel.setHandler(standardCodec);
    }

    /**
     * touchOffset is null if either coordinate is NaN, otherwise an [x, y] list. progress and
     * swipeEdge are copied as they are.
     */
    public static HashMap toMap(BackEvent o) {
        HashMap hashmap = new HashMap(3);
        float f = o.getTouchX();
        float f1 = o.getTouchY();
        Object obj =
                Float.isNaN(f) || Float.isNaN(f1) ? null : Arrays.asList(new Float[] {f, f1});
        hashmap.put("touchOffset", obj);
        hashmap.put("progress", Float.valueOf(o.getProgress()));
        hashmap.put("swipeEdge", Integer.valueOf(o.getSwipeEdge()));
        return hashmap;
    }
}
