package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ProcessTextTest {
    private static final String CHANNEL = "flutter/processtext";
    private static final String PROCESS = "ProcessText.processTextAction";

    @Test
    public void listsTextActivitiesAndAnswersWithTheirText() throws Exception {
        AppHarness h = new AppHarness();
        List<Object> upper = List.of("com.example.text.Upper", "hello", true);
        assertEquals("Can not process text actions before calling queryTextActions", h.error(CHANNEL, PROCESS, upper).getMessage());
        assertEquals(Map.of(), h.call(CHANNEL, "ProcessText.queryTextActions", null));

        ComponentName component = new ComponentName("com.example.text", "com.example.text.Upper");
        ShadowPackageManager packages = shadowOf(h.activity.getPackageManager());
        packages.addActivityIfNotPresent(component).nonLocalizedLabel = "Upper";
        IntentFilter filter = new IntentFilter(Intent.ACTION_PROCESS_TEXT);
        filter.addDataType("text/plain");
        packages.addIntentFilterForActivity(component, filter);
        assertEquals(Map.of("com.example.text.Upper", "Upper"), h.call(CHANNEL, "ProcessText.queryTextActions", null));
        assertEquals("Text processing activity not found", h.error(CHANNEL, PROCESS, List.of("com.example.text.Other", "x", false)).getMessage());

        // The text activity answers at once, with its text or cancelled.
        for (int resultCode : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            Instrumentation.ActivityMonitor monitor = ShadowInstrumentation.getInstrumentation().addMonitor(filter,
                    new Instrumentation.ActivityResult(resultCode, new Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, "HELLO")), true);
            assertEquals(resultCode == Activity.RESULT_OK ? "HELLO" : null, h.call(CHANNEL, PROCESS, upper));
            ShadowInstrumentation.getInstrumentation().removeMonitor(monitor);
            Intent started = shadowOf(h.activity).getNextStartedActivityForResult().intent;
            assertEquals(component, started.getComponent());
            assertEquals("hello", started.getStringExtra(Intent.EXTRA_PROCESS_TEXT));
            assertTrue(started.getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false));
        }
    }
}
