package com.telvevia.beacons;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

import org.appcelerator.kroll.KrollProxy;

/**
 * An iBeacon read from one advertisement. Beacons are equal when UUID, major and minor are, so a
 * region keeps one object per beacon.
 */
public class BeaconProxy extends KrollProxy {
    private String uuid;
    private int major;
    private int minor;
    // Signed RSSI at 1 m, as the beacon advertises it.
    private int measuredPower;
    private int rssi;
    private Date lastSeen = new Date();

    private BeaconProxy(String uuid, int major, int minor, int measuredPower, int rssi) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    /**
     * Walks the AD structures of the advertisement. An iBeacon is manufacturer-specific data
     * (type 0xFF): company id, 0x02 0x15, UUID, major, minor (big-endian) and measured power.
     * Returns null when there is none, or when the data is cut short.
     */
    public static BeaconProxy fromScanRecord(byte[] scanRecord, int rssi) {
        int index = 0;

        while (scanRecord != null && index < scanRecord.length) {
            int length = scanRecord[index] & 0xff;

            if (length == 0 || index + length >= scanRecord.length)
                break;

            if (length >= 26 && (scanRecord[index + 1] & 0xff) == 0xff
                    && scanRecord[index + 4] == 0x02 && scanRecord[index + 5] == 0x15) {
                ByteBuffer data = ByteBuffer.wrap(scanRecord, index + 6, 21);
                UUID proximityUuid = new UUID(data.getLong(), data.getLong());
                int major = data.getShort() & 0xffff;
                int minor = data.getShort() & 0xffff;

                return new BeaconProxy(proximityUuid.toString().toUpperCase(), major, minor, data.get(), rssi);
            }

            index += length + 1;
        }

        return null;
    }

    public String getUUID() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /**
     * Distance in metres by the log-distance path loss model, or -1 when the RSSI or the
     * measured power is unknown (0).
     */
    public double getAccuracy() {
        if (rssi == 0 || measuredPower == 0)
            return -1;

        return Math.pow(10, (measuredPower - rssi) / 20.0);
    }

    public int getProximity() {
        double accuracy = getAccuracy();

        if (accuracy < 0)
            return BeaconsModule.BEACON_PROXIMITY_UNKNOWN;
        if (accuracy < 0.5)
            return BeaconsModule.BEACON_PROXIMITY_IMMEDIATE;
        if (accuracy < 4)
            return BeaconsModule.BEACON_PROXIMITY_NEAR;
        return BeaconsModule.BEACON_PROXIMITY_FAR;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, major, minor);
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof BeaconProxy))
            return false;

        BeaconProxy thatBeacon = (BeaconProxy) that;
        return uuid.equals(thatBeacon.uuid) && major == thatBeacon.major && minor == thatBeacon.minor;
    }
}
