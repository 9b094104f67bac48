package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.brinerex.app.MainActivity;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ProcessTextTest {
    private static final String CHANNEL = "flutter/processtext";

    @Test
    public void listsTextActivitiesAndAnswersWithTheirText() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("error Can not process text actions before calling queryTextActions",
                VaosCalls.error(activity, CHANNEL, "ProcessText.processTextAction", Arrays.asList("x", "text", false)));
        assertEquals(Collections.emptyMap(), VaosCalls.call(activity, CHANNEL, "ProcessText.queryTextActions", null));

        ComponentName component = new ComponentName("com.example.text", "com.example.text.Upper");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = "Upper";
        IntentFilter filter = new IntentFilter(Intent.ACTION_PROCESS_TEXT);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
        assertEquals(Collections.singletonMap("com.example.text.Upper", "Upper"),
                VaosCalls.call(activity, CHANNEL, "ProcessText.queryTextActions", null));
        assertEquals("error Text processing activity not found",
                VaosCalls.error(activity, CHANNEL, "ProcessText.processTextAction", Arrays.asList("com.example.text.Other", "text", false)));

        for (int resultCode : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            AtomicReference<ByteBuffer> reply = new AtomicReference<>();
            activity.engine.send(CHANNEL, MethodCodecs.STANDARD.encodeMethodCall(new PlatformChannelHandler(1,
                    Arrays.asList("com.example.text.Upper", "hello", true), "ProcessText.processTextAction")), reply::set);
            ShadowActivity.IntentForResult started = null;
            for (int i = 0; i < 1000 && started == null; i++) {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
                started = shadowOf(activity).getNextStartedActivityForResult();
            }
            assertEquals(component, started.intent.getComponent());
            assertEquals("hello", started.intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT));
            assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false));
            shadowOf(activity).receiveResult(started.intent, resultCode, new Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, "HELLO"));
            Object text = MethodCodecs.STANDARD.decodeEnvelope(reply.get());
            assertEquals(resultCode == Activity.RESULT_OK ? "HELLO" : null, text);
        }
    }
}
