/*
 * Checks region monitoring and ranging end to end. This covers entry and exit driven by
 * advertisements and by beacons expiring, and saving monitored regions to shared preferences. It
 * also covers stopping regions, scan cycle timing, launching the app for events that arrive while
 * JS is not running, and restoring regions in a recreated ScanService. Time moves through idle,
 * which runs the service's scan cycles on the main looper. Expiry is reached by setting a beacon's
 * lastSeen back on the wall clock rather than waiting.
 */
package com.telvevia.beacons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.titanium.TiApplication;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RegionTest extends ModuleTestCase {
    /**
     * A null major builds a region without one, which matches any major.
     */
    private BeaconRegionProxy region(String identifier, Integer major) {
        return module.createBeaconRegion(major == null ? params("identifier", identifier, "UUID", UUID)
                : params("identifier", identifier, "UUID", UUID, "major", major));
    }

    private static String savedRegions() {
        // Reads what ScanService saved: a JSON array under monitoredRegions in the BLEScanService
        // preferences, or null if nothing was saved.
        return TiApplication.getInstance().getSharedPreferences("BLEScanService", 0).getString("monitoredRegions", null);
    }

    @Test
    public void monitoredRegionIsEnteredAndLeftOnceItsBeaconsExpire() {
        List<Object> states = listen("regionStateUpdated");
        List<Object> entered = listen("enteredRegion");
        List<Object> exited = listen("exitedRegion");
        List<Object> ranged = listen("rangedBeacons");
        BeaconRegionProxy region = region("r", null);
        module.startRegionMonitoring(params("beaconRegion", region));
        module.startRangingBeacons(params("beaconRegion", region));
        // Starting monitoring reports the unknown state at once, before any advertisement.
        assertEquals(BeaconsModule.REGION_STATE_UNKNOWN, data(states, 0, "state"));

        // The first matching advertisement moves the region inside straight away, without waiting
        // for a cycle.
        BeaconsExample.advertise(iBeacon(1, 2), -59);
        assertEquals(BeaconsModule.REGION_STATE_INSIDE, data(states, 1, "state"));
        assertEquals(region, data(entered, 0, "region"));

        // One idle of 1100 ms completes a scan cycle, after which ranging reports the beacon.
        idle(1100);
        BeaconProxy beacon = (BeaconProxy) ((Object[]) data(ranged, 0, "beacons"))[0];
        // A beacon last seen 9 s ago is still reported, but one seen 11 s ago is dropped, so the
        // expiry limit lies between those two ages.
        beacon.getLastSeen().setTime(System.currentTimeMillis() - 9000);
        idle(1100);
        assertEquals(1, ((Object[]) data(ranged, 1, "beacons")).length);
        beacon.getLastSeen().setTime(System.currentTimeMillis() - 11000);
        idle(1100);
        assertEquals(0, ((Object[]) data(ranged, 2, "beacons")).length);
        // The exit is not reported in the cycle where the beacon drops out of ranging; it follows
        // one cycle later.
        assertTrue(exited.isEmpty());
        idle(1100);
        assertEquals(BeaconsModule.REGION_STATE_OUTSIDE, data(states, 2, "state"));
        assertEquals(region, data(exited, 0, "region"));
    }

    @Test
    public void monitoredRegionsAreSavedRequestedAndStopped() throws Exception {
        BeaconRegionProxy a = region("a", null);
        module.startRegionMonitoring(params("beaconRegion", a));
        module.startRegionMonitoring(params("beaconRegion", region("b", 1)));
        // Each start saves the whole set, so two regions give a JSON array of two.
        assertEquals(2, new JSONArray(savedRegions()).length());

        List<Object> retrieved = listen("retrievedMonitoredRegions");
        module.retrieveMonitoredRegions();
        assertEquals(2, ((Object[]) data(retrieved, 0, "beaconRegions")).length);

        List<Object> states = listen("regionStateUpdated");
        // requestRegionState answers with a regionStateUpdated event for the region given.
        module.requestRegionState(params("beaconRegion", a));
        assertEquals(a, data(states, 0, "region"));

        // Stopping one region updates both the live list and the saved JSON, leaving only b.
        module.stopRegionMonitoring(params("beaconRegion", a));
        assertEquals("b", ((BeaconRegionProxy) module.getMonitoredRegions()[0]).getIdentifier());
        assertEquals("b", new JSONArray(savedRegions()).getJSONObject(0).getString("identifier"));

        // A null argument stops every region and saves an empty array rather than removing the
        // key.
        module.stopRegionMonitoring(null);
        assertEquals(0, module.getMonitoredRegions().length);
        assertEquals("[]", savedRegions());
    }

    @Test
    public void rangingReportsTheRegionsBeaconsEachCycle() {
        List<Object> ranged = listen("rangedBeacons");
        BeaconRegionProxy region = region("r", 1);
        module.startRangingBeacons(params("beaconRegion", region));
        assertArrayEquals(new Object[] { region }, module.getRangedRegions());

        // Region r has major 1, so (2, 1) is left out. The repeated (1, 1) counts once because
        // BeaconProxy equality looks only at UUID, major and minor. That leaves two beacons.
        BeaconsExample.advertise(iBeacon(1, 1), -59);
        BeaconsExample.advertise(iBeacon(1, 2), -59);
        BeaconsExample.advertise(iBeacon(2, 1), -59);
        BeaconsExample.advertise(iBeacon(1, 1), -59);
        idle(1100);
        Object[] beacons = (Object[]) data(ranged, 0, "beacons");
        assertEquals(2, beacons.length);
        for (Object beacon : beacons)
            assertEquals(1, ((BeaconProxy) beacon).getMajor());

        module.stopRangingBeacons(params("beaconRegion", region));
        assertEquals(0, module.getRangedRegions().length);
        // After ranging stops, the next cycle fires no rangedBeacons.
        idle(1100);
        assertEquals(1, ranged.size());
    }

    @Test
    public void scanTimersSetCycleAndPause() {
        List<Object> ranged = listen("rangedBeacons");
        module.startRangingBeacons(params("beaconRegion", region("r", null)));
        // The later call with scanPeriod 100 leaves the 3000 ms period in force, as the timings
        // below show.
        module.setScanTimers(params("scanPeriod", 3000, "scanPausePeriod", 1000));
        module.setScanTimers(params("scanPeriod", 100));

        idle(2999);
        assertEquals(0, ranged.size());
        idle(1);
        assertEquals(1, ranged.size());
        // The next report needs the 1000 ms pause plus another 3000 ms scan, so it lands 4000 ms
        // after the first.
        idle(3999);
        assertEquals(1, ranged.size());
        idle(1);
        assertEquals(2, ranged.size());
    }

    @Test
    public void regionEventStartsTheAppAndWaitsForJs() throws Exception {
        module.setAppLaunchIntent(params("packageName", "com.example.app", "className", "AppActivity"));
        assertTrue(module.isAppLaunchConfigured());

        // With the runtime marked not initialized, a region event starts the configured activity
        // instead of firing, and the intent's eventName extra names the held event.
        KrollRuntime.setInitialized(false);
        BeaconRegionProxy region = region("r", null);
        module.startRegionMonitoring(params("beaconRegion", region));
        Intent launch = shadowOf(TiApplication.getInstance()).getNextStartedActivity();
        assertEquals("com.example.app.AppActivity", launch.getComponent().getClassName());
        assertEquals("regionStateUpdated", launch.getStringExtra("eventName"));

        // A new module started with the runtime up delivers the held event once a listener is
        // added.
        module = BeaconsExample.startModule();
        idle(0);
        List<Object> states = listen("regionStateUpdated");
        assertEquals(region, data(states, 0, "region"));

        module.clearAppLaunchIntent();
        assertFalse(module.isAppLaunchConfigured());
    }

    @Test
    public void restartedServiceRestoresRegionsOnlyForALaunchTarget() {
        module.startRegionMonitoring(params("beaconRegion", region("r", 1)));
        module.setAppLaunchIntent(params("packageName", "com.example.app", "className", "AppActivity"));
        // Clearing the static module makes the new instance start as Android would recreate it,
        // with no module bound, so it reloads the saved regions.
        ScanService.beaconsModule = null;
        ScanService restarted = Robolectric.buildService(ScanService.class).create().get();
        assertEquals("r", restarted.getMonitoredRegions().get(0).getIdentifier());
        // With a launch target set, the recreated service keeps running; after clearLaunchTarget,
        // the next instance stops itself.
        assertFalse(shadowOf(restarted).isStoppedBySelf());

        restarted.clearLaunchTarget();
        ScanService stopped = Robolectric.buildService(ScanService.class).create().get();
        assertTrue(shadowOf(stopped).isStoppedBySelf());
    }
}
