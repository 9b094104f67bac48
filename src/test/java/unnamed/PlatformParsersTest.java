package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformParsersTest {
    private final PlatformChannelHandler handler = new PlatformChannelHandler(1, null, "method");

    private int orientation(String... names) {
        JSONArray array = new JSONArray();
        for (String name : names) {
            array.put("DeviceOrientation." + name);
        }
        return PlatformChannelHandler.parseDeviceOrientations(handler, array);
    }

    @Test
    public void deviceOrientationsMapToActivityOrientations() {
        assertEquals(-1, orientation());
        assertEquals(1, orientation("portraitUp"));
        assertEquals(9, orientation("portraitDown"));
        assertEquals(0, orientation("landscapeLeft"));
        assertEquals(8, orientation("landscapeRight"));
        assertEquals(12, orientation("portraitUp", "portraitDown"));
        assertEquals(11, orientation("landscapeRight", "landscapeLeft"));
        assertEquals(2, orientation("portraitUp", "landscapeLeft", "landscapeRight"));
        assertEquals(13, orientation("portraitUp", "portraitDown", "landscapeLeft", "landscapeRight"));
        // Mixed sets fall back to the first listed orientation.
        assertEquals(0, orientation("landscapeLeft", "portraitUp"));
        assertEquals(9, orientation("portraitDown", "landscapeRight"));
        assertEquals(8, orientation("landscapeRight", "portraitUp"));
        assertEquals(1, orientation("portraitUp", "landscapeLeft"));
        try {
            orientation("portraitUp", "upsideDown");
            fail();
        } catch (Exception e) {
            assertEquals("No such DeviceOrientation: DeviceOrientation.upsideDown", e.getMessage());
        }
    }

    @Test
    public void systemUiOverlaysKeepOrderAndDuplicates() throws Exception {
        JSONArray names = new JSONArray(Arrays.asList("SystemUiOverlay.bottom", "SystemUiOverlay.top", "SystemUiOverlay.bottom"));
        assertEquals(Arrays.asList(SystemUiOverlay.BOTTOM_OVERLAYS, SystemUiOverlay.TOP_OVERLAYS, SystemUiOverlay.BOTTOM_OVERLAYS),
                PlatformChannelHandler.parseSystemUiOverlays(handler, names));
        try {
            PlatformChannelHandler.parseSystemUiOverlays(handler, new JSONArray(Arrays.asList("SystemUiOverlay.left")));
            fail();
        } catch (NoSuchFieldException e) {
            assertEquals("No such SystemUiOverlay: SystemUiOverlay.left", e.getMessage());
        }
    }

    @Test
    public void systemUiModesAreNumberedFromOne() {
        String[] modes = {"leanBack", "immersive", "immersiveSticky", "edgeToEdge"};
        for (int i = 0; i < modes.length; i++) {
            assertEquals(i + 1, PlatformChannelHandler.parseSystemUiMode(handler, "SystemUiMode." + modes[i]));
        }
        try {
            PlatformChannelHandler.parseSystemUiMode(handler, "SystemUiMode.manual");
            fail();
        } catch (Exception e) {
            assertEquals("No such SystemUiMode: SystemUiMode.manual", e.getMessage());
        }
    }

    private static List<Object> fields(SystemChromeStyle s) {
        return Arrays.asList(s.statusBarColor, s.statusBarIconBrightness, s.systemStatusBarContrastEnforced, s.systemNavigationBarColor,
                s.systemNavigationBarIconBrightness, s.systemNavigationBarDividerColor, s.systemNavigationBarContrastEnforced);
    }

    @Test
    public void systemChromeStyleLeavesAbsentAndNullFieldsUnset() throws Exception {
        SystemChromeStyle empty = PlatformChannelHandler.parseSystemChromeStyle(handler,
                new JSONObject("{\"statusBarColor\":null,\"systemNavigationBarIconBrightness\":null}"));
        assertEquals(Arrays.asList(null, 0, null, null, 0, null, null), fields(empty));
        SystemChromeStyle full = PlatformChannelHandler.parseSystemChromeStyle(handler, new JSONObject("{\"statusBarColor\":4278190335,"
                + "\"statusBarIconBrightness\":\"Brightness.light\",\"systemStatusBarContrastEnforced\":false,"
                + "\"systemNavigationBarColor\":16711680,\"systemNavigationBarIconBrightness\":\"Brightness.dark\","
                + "\"systemNavigationBarDividerColor\":255,\"systemNavigationBarContrastEnforced\":true}"));
        assertEquals(Arrays.asList(0xff0000ff, 1, false, 0xff0000, 2, 255, true), fields(full));
    }
}
