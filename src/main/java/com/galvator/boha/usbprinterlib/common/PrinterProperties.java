/*
 * Holds a printer's horizontal and vertical dpi and its widest raster, all fixed at construction.
 */
package com.galvator.boha.usbprinterlib.common;

public class PrinterProperties {
    public final int dpiX;
    public final int dpiY;
    public final int maxRasterWidth;

    public PrinterProperties(int dpiX, int dpiY, int maxRasterWidth) {
        this.dpiX = dpiX;
        this.dpiY = dpiY;
        this.maxRasterWidth = maxRasterWidth;
    }
}
