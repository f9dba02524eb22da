/*
 * Checks logic that needs no running service: parsing iBeacon records in BeaconProxy, proximity
 * from RSSI, region matching on UUID, major and minor, and expanding short Bluetooth UUIDs.
 */
package com.telvevia.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules under the jobs: reading advertisements, matching them to regions, expanding UUIDs.
 */
public class RulesTest {
    /**
     * Minor 0xFFFF checks that the 16-bit fields are read unsigned; a signed read would give −1.
     */
    private static final byte[] BEACON = ModuleTestCase.iBeacon(1000, 0xFFFF);

    @Test
    public void parserFindsIBeaconsAndNothingElse() {
        BeaconProxy beacon = BeaconProxy.fromScanRecord(BEACON, -59);
        assertEquals(ModuleTestCase.UUID, beacon.getUUID());
        assertEquals(1000, beacon.getMajor());
        assertEquals(0xFFFF, beacon.getMinor());
        // The same beacon heard at a different RSSI is equal, since equality ignores signal.
        assertEquals(beacon, BeaconProxy.fromScanRecord(BEACON, -80));

        assertNull(BeaconProxy.fromScanRecord(new byte[0], -59));
        // One byte short, the manufacturer structure's length reaches the end of the record, so
        // the walk stops.
        assertNull(BeaconProxy.fromScanRecord(Arrays.copyOf(BEACON, BEACON.length - 1), -59));
        // The 26-byte length runs past this 9-byte record, so it is refused before its subtype is
        // read.
        assertNull(BeaconProxy.fromScanRecord(BeaconsExample.hex("0201061AFF4C000216"), -59));
        byte[] otherData = BEACON.clone();
        // Byte 8 is the second subtype byte, 0x15 for an iBeacon; changing it leaves other
        // manufacturer data, which the parser skips.
        otherData[8] = 0x16;
        assertNull(BeaconProxy.fromScanRecord(otherData, -59));
        // The zero length byte after the flags ends the walk.
        assertNull(BeaconProxy.fromScanRecord(BeaconsExample.hex("0201060000000000"), -59));
    }

    @Test
    public void proximityFollowsAccuracy() {
        // With measured power −59, an RSSI of −50 gives 10^(−9/20) ≈ 0.35 m, which is immediate.
        // −59 gives exactly 1 m, which is near, and −80 gives 10^(21/20) ≈ 11.2 m, which is far.
        assertEquals(BeaconsModule.BEACON_PROXIMITY_IMMEDIATE, BeaconProxy.fromScanRecord(BEACON, -50).getProximity());
        BeaconProxy atOneMetre = BeaconProxy.fromScanRecord(BEACON, -59);
        assertEquals(1.0, atOneMetre.getAccuracy(), 1e-9);
        assertEquals(BeaconsModule.BEACON_PROXIMITY_NEAR, atOneMetre.getProximity());
        assertEquals(BeaconsModule.BEACON_PROXIMITY_FAR, BeaconProxy.fromScanRecord(BEACON, -80).getProximity());
        // An RSSI of 0 counts as unknown, giving accuracy −1 and unknown proximity.
        assertEquals(-1, BeaconProxy.fromScanRecord(BEACON, 0).getAccuracy(), 0);
        assertEquals(BeaconsModule.BEACON_PROXIMITY_UNKNOWN, BeaconProxy.fromScanRecord(BEACON, 0).getProximity());
    }

    @Test
    public void regionsMatchOnUuidMajorAndMinor() {
        BeaconProxy beacon = BeaconProxy.fromScanRecord(BEACON, -59);
        // The UUID matches regardless of case, and a null major or minor matches any value.
        assertTrue(new BeaconRegionProxy("any", ModuleTestCase.UUID.toLowerCase(), null, null).matchesBeacon(beacon));
        assertTrue(new BeaconRegionProxy("major", ModuleTestCase.UUID, 1000, null).matchesBeacon(beacon));
        assertTrue(new BeaconRegionProxy("both", ModuleTestCase.UUID, 1000, 0xFFFF).matchesBeacon(beacon));
        assertFalse(new BeaconRegionProxy("other major", ModuleTestCase.UUID, 1001, null).matchesBeacon(beacon));
        assertFalse(new BeaconRegionProxy("other minor", ModuleTestCase.UUID, 1000, 1).matchesBeacon(beacon));
        assertFalse(new BeaconRegionProxy("other uuid", "00000000-0000-0000-0000-000000000000", null, null).matchesBeacon(beacon));
    }

    @Test
    public void shortUuidsExpandIntoTheBluetoothBase() {
        // A short UUID is padded to eight hex digits and set into the Bluetooth base UUID in upper
        // case, so "0a" becomes 0000000A. A full UUID is only upper-cased.
        assertEquals("0000000A-0000-1000-8000-00805F9B34FB", BeaconsModule.expandUuid("0a"));
        assertEquals("0000180D-0000-1000-8000-00805F9B34FB", BeaconsModule.expandUuid("180d"));
        assertEquals(ModuleTestCase.UUID, BeaconsModule.expandUuid(ModuleTestCase.UUID.toLowerCase()));
    }
}
