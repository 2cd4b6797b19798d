package com.galvator.boha.usbprinterlib.usbprint;

import android.graphics.Bitmap;

import com.galvator.boha.usbprinterlib.config.PrintDocumentConfig;

public class JobModels {
    /** Print data that is sent to the printer as it is. */
    public static class PrnFile {
        public final int PRID;
        public final int copyNumber;
        public final byte[] data;

        public PrnFile(int PRID, int copyNumber, byte[] data) {
            this.PRID = PRID;
            this.copyNumber = copyNumber;
            this.data = data;
        }
    }

    /** A bitmap that is sent as a raster of the config's size. */
    public static class Print {
        public final int PRID;
        public final int copyNumber;
        public final Bitmap bitmap;
        public final PrintDocumentConfig config;

        public Print(int PRID, int copyNumber, Bitmap bitmap, PrintDocumentConfig config) {
            this.PRID = PRID;
            this.copyNumber = copyNumber;
            this.bitmap = bitmap;
            this.config = config;
        }
    }
}
