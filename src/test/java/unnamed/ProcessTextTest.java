/*
 * Drives the flutter/processtext channel against a Robolectric package manager and activity. Text
 * actions must first be listed with queryTextActions, which finds activities that handle
 * ACTION_PROCESS_TEXT for text/plain and maps each class name to its label. processTextAction then
 * starts the chosen activity for a result and answers with the text it returns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class ProcessTextTest {
    @Test
    public void listsTextActivitiesAndAnswersWithTheirText() throws Exception {
        AppHarness h = new AppHarness();
        String channel = "flutter/processtext";
        // The arguments are the activity's class name, the text, then a flag.
        List<Object> upper = List.of("com.example.text.Upper", "hello", true);
        // Processing before any query fails, because the list of known actions is filled only by
        // queryTextActions.
        assertEquals("Can not process text actions before calling queryTextActions",
                h.error(channel, "ProcessText.processTextAction", upper).getMessage());
        ComponentName component = new ComponentName("com.example.text", "com.example.text.Upper");
        // Registering the activity with a label and a matching intent filter is what lets the
        // query find it.
        shadowOf(h.activity.getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = "Upper";
        IntentFilter filter = new IntentFilter(Intent.ACTION_PROCESS_TEXT);
        filter.addDataType("text/plain");
        shadowOf(h.activity.getPackageManager()).addIntentFilterForActivity(component, filter);
        assertEquals(Map.of("com.example.text.Upper", "Upper"), h.call(channel, "ProcessText.queryTextActions", null));
        // A class name absent from the queried list is refused.
        assertEquals("Text processing activity not found",
                h.error(channel, "ProcessText.processTextAction", List.of("com.example.text.Other", "x", false)).getMessage());

        // The activity answers with its text, or cancelled.
        for (int resultCode : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            // A blocking monitor answers the started activity at once with this result code and an
            // intent carrying HELLO as the processed text.
            Instrumentation.ActivityMonitor monitor = ShadowInstrumentation.getInstrumentation().addMonitor(filter,
                    new Instrumentation.ActivityResult(resultCode, new Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, "HELLO")), true);
            // RESULT_OK answers the returned text; RESULT_CANCELED answers null.
            assertEquals(resultCode == Activity.RESULT_OK ? "HELLO" : null, h.call(channel, "ProcessText.processTextAction", upper));
            // Removing the monitor keeps the next pass from matching two monitors.
            ShadowInstrumentation.getInstrumentation().removeMonitor(monitor);
        }
        // The started intent names the chosen component and carries the original text, not the
        // processed one.
        Intent started = shadowOf(h.activity).getNextStartedActivityForResult().intent;
        assertEquals(component, started.getComponent());
        assertEquals("hello", started.getStringExtra(Intent.EXTRA_PROCESS_TEXT));
    }
}
