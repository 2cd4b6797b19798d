/*
 * Carries one client print request: the target PRID, plus the bitmap and rotate flag fixed at
 * construction, and a copy count that starts at 1 and can be changed through IPrintJob.
 */
package com.galvator.boha.usbprinterlib.common;

import android.graphics.Bitmap;

import com.galvator.boha.usbprinterlib.interfaces.IPrintJob;

/**
 * A bitmap to print on the mechanism PRID.
 */
public class PrintJobParcel implements IPrintJob {
    public final int PRID;
    public final Bitmap bitmap;
    public final boolean rotate;
    public int copyNumber = 1;

    public PrintJobParcel(int PRID, Bitmap bitmap, boolean rotate) {
        this.PRID = PRID;
        this.bitmap = bitmap;
        this.rotate = rotate;
    }

    @Override
    public void setCopyNumber(int copyNumber) {
        this.copyNumber = copyNumber;
    }
}
