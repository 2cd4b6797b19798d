/*
 * Holds the printer list that PrinterProxy passes to a system-info callback; toString lists each
 * printer.
 */
package com.galvator.boha.usbprinterlib.printerInfo;

import java.util.List;

public class SystemInfo {
    public final List<DeviceInfo> printers;

    public SystemInfo(List<DeviceInfo> printers) {
        this.printers = printers;
    }

    @Override
    public String toString() {
        return "SystemInfo{printers:" + printers + "}";
    }
}
