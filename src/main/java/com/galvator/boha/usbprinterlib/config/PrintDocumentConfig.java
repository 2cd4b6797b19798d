/*
 * Raster size for a bitmap print: pixel width and height, plus the byte length of each packed row.
 */
package com.galvator.boha.usbprinterlib.config;

public class PrintDocumentConfig {
    public int width;
    public int height;
    public int bytesPerRow;

    public void setRasterSize(int width, int height, int bytesPerRow) {
        this.width = width;
        this.height = height;
        this.bytesPerRow = bytesPerRow;
    }
}
