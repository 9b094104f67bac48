package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parsers' branches; unknown names are refused through the channel in SystemChannelsTest. */
@RunWith(RobolectricTestRunner.class)
public class PlatformParsersTest {
    private final PlatformChannelHandler handler = new PlatformChannelHandler(1, null, "method");

    @Test
    public void deviceOrientationsMapToActivityOrientations() {
        // Each orientation set, named by initials (Up, Down, Left, Right), and its activity orientation;
        // mixed sets fall back to the first listed orientation.
        String[] sets = {"", "U", "D", "L", "R", "UD", "RL", "ULR", "UDLR", "LU", "DR", "RU", "UL"};
        int[] expected = {-1, 1, 9, 0, 8, 12, 11, 2, 13, 0, 9, 8, 1};
        for (int i = 0; i < sets.length; i++) {
            JSONArray names = new JSONArray();
            for (char initial : sets[i].toCharArray()) {
                names.put("DeviceOrientation." + (initial == 'U' ? "portraitUp" : initial == 'D' ? "portraitDown"
                        : initial == 'L' ? "landscapeLeft" : "landscapeRight"));
            }
            assertEquals(sets[i], expected[i], PlatformChannelHandler.parseDeviceOrientations(handler, names));
        }
    }

    @Test
    public void systemUiOverlaysKeepOrderAndDuplicatesAndModesAreNumberedFromOne() throws Exception {
        assertEquals(Arrays.asList(SystemUiOverlay.BOTTOM_OVERLAYS, SystemUiOverlay.TOP_OVERLAYS, SystemUiOverlay.BOTTOM_OVERLAYS),
                PlatformChannelHandler.parseSystemUiOverlays(handler, new JSONArray("[\"SystemUiOverlay.bottom\",\"SystemUiOverlay.top\",\"SystemUiOverlay.bottom\"]")));
        String[] modes = {"leanBack", "immersive", "immersiveSticky", "edgeToEdge"};
        for (int i = 0; i < modes.length; i++) {
            assertEquals(i + 1, PlatformChannelHandler.parseSystemUiMode(handler, "SystemUiMode." + modes[i]));
        }
    }

    private List<Object> style(String json) throws Exception {
        SystemChromeStyle s = PlatformChannelHandler.parseSystemChromeStyle(handler, new JSONObject(json));
        return Arrays.asList(s.statusBarColor, s.statusBarIconBrightness, s.systemStatusBarContrastEnforced, s.systemNavigationBarColor,
                s.systemNavigationBarIconBrightness, s.systemNavigationBarDividerColor, s.systemNavigationBarContrastEnforced);
    }

    @Test
    public void systemChromeStyleLeavesAbsentAndNullFieldsUnset() throws Exception {
        assertEquals(Arrays.asList(null, 0, null, null, 0, null, null), style("{\"statusBarColor\":null,\"systemNavigationBarIconBrightness\":null}"));
        assertEquals(Arrays.asList(0xff0000ff, 1, false, 0xff0000, 2, 255, true), style("{\"statusBarColor\":4278190335,"
                + "\"statusBarIconBrightness\":\"Brightness.light\",\"systemStatusBarContrastEnforced\":false,"
                + "\"systemNavigationBarColor\":16711680,\"systemNavigationBarIconBrightness\":\"Brightness.dark\","
                + "\"systemNavigationBarDividerColor\":255,\"systemNavigationBarContrastEnforced\":true}"));
    }
}
