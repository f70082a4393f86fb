/*
 * Value holder for a device that is found or saved, used as list data and compared by MAC alone.
 */
package com.garvevo.blu.turn.bean;

import java.util.Objects;

/**
 * A turntable's name and MAC. Two are equal when their MACs are.
 */
public class BleDeviceInfo {
    private final String name;
    private final String mac;
    /**
     * Not final and not part of equality, so it can be set later without changing how devices
     * compare.
     */
    private String uuid;

    public BleDeviceInfo(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public boolean equals(Object o) {
        // Two null MACs compare equal; hashCode uses the same field, so hash-based collections
        // agree with equals.
        return o instanceof BleDeviceInfo && Objects.equals(mac, ((BleDeviceInfo) o).mac);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mac);
    }
}
