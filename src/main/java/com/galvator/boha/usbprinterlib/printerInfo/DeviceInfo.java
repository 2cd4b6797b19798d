/*
 * Kind, properties and id are fixed at construction; name, location, host, the resolved flag and
 * the mechanism list are public fields that are filled in later.
 */
package com.galvator.boha.usbprinterlib.printerInfo;

import com.galvator.boha.usbprinterlib.common.PrinterProperties;

import java.util.ArrayList;

/**
 * A printer device and its mechanisms.
 */
public class DeviceInfo {
    public enum Kind {Wireless, Bluetooth}

    public enum MechPosition {Left, Right}

    public final Kind kind;
    public final PrinterProperties properties;
    public final String id;
    public String name;
    public String location;
    public String host;
    public boolean isResolved;
    /**
     * Null until assigned; toString then prints "null" for it, as it does for an unset name or
     * location.
     */
    public ArrayList<DeviceMechInfo> allMechInfo;

    public DeviceInfo(Kind kind, PrinterProperties properties, String id) {
        this.kind = kind;
        this.properties = properties;
        this.id = id;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" + id + " " + kind + " '" + name + "' at '" + location + "' mechs:" + allMechInfo + "}";
    }
}
