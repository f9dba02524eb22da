/*
 * Shared fixture for module tests. Each test gets a fresh module from BeaconsExample.startModule
 * and the ScanService it binds. Helpers collect events, advance the main looper, build parameter
 * maps and build iBeacon advertisements.
 */
package com.telvevia.beacons;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.titanium.TiApplication;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the module as the example does, with ScanService bound, and records events as JS would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TiApplication.class)
public abstract class ModuleTestCase {
    static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    BeaconsModule module;
    ScanService service;

    @Before
    public void startModule() throws Exception {
        module = BeaconsExample.startModule();
        // The bind is delivered on the main looper, so the static scanService is read only after
        // idling.
        idle(0);
        service = BeaconRegionProxy.scanService;
    }

    List<Object> listen(String type) {
        List<Object> events = new ArrayList<Object>();
        // The recorder stands in for a JS listener: each event's data is added in the order it
        // fires.
        module.addEventListener(type, events::add);
        return events;
    }

    static void idle(long millis) {
        // Advances Robolectric's clock and runs what falls due within that span; idle(0) runs only
        // work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static HashMap<String, Object> params(Object... keysAndValues) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Arguments are read in key/value pairs; an odd count runs past the array and throws.
        for (int i = 0; i < keysAndValues.length; i += 2)
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return params;
    }

    static byte[] iBeacon(int major, int minor) {
        // Builds flags 020106, then a 0x1A-byte manufacturer structure: company id 4C00, 0215, the
        // 16-byte UUID, major and minor as four hex digits each, and measured power C5 (−59). For
        // example, major 1 and minor 2 give "00010002".
        return BeaconsExample.hex("0201061AFF4C000215" + UUID.replace("-", "")
                + String.format("%04X%04X", major, minor) + "C5");
    }

    static Object data(List<Object> events, int index, String key) {
        // Assumes the event data arrived as a HashMap.
        return ((HashMap<?, ?>) events.get(index)).get(key);
    }
}
