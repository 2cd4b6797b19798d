/*
 * Describes one USB printer device by vendor, product and device id, its mechanism count, a name
 * and a description; every field is final and set once by the constructor.
 */
package com.galvator.boha.usbprinterlib.common;

public class UsbDevDescriptor {
    public final int vendorId;
    public final int productId;
    public final int deviceId;
    public final int mechCount;
    public final String name;
    public final String description;

    public UsbDevDescriptor(int vendorId, int productId, int deviceId, int mechCount, String name, String description) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.deviceId = deviceId;
        this.mechCount = mechCount;
        this.name = name;
        this.description = description;
    }
}
