/*
 * Names one mechanism by id and by left or right position; toString gives, for example, "4:Left".
 */
package com.galvator.boha.usbprinterlib.printerInfo;

public class DeviceMechInfo {
    public final int mechId;
    public final DeviceInfo.MechPosition position;

    public DeviceMechInfo(int mechId, DeviceInfo.MechPosition position) {
        this.mechId = mechId;
        this.position = position;
    }

    @Override
    public String toString() {
        return mechId + ":" + position;
    }
}
