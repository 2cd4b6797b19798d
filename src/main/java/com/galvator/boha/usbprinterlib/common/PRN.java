/*
 * Holds the library's integer status codes and turns a code into short text; a code with no case
 * of its own, such as 3, becomes "status 3".
 */
package com.galvator.boha.usbprinterlib.common;

/**
 * The library's status codes: 0 is success, negative codes are errors.
 */
public class PRN {
    public static final int OK = 0;
    /**
     * USBPrinterManager returns these two from a transfer, and Job.send passes them on unchanged
     * as the response's error code.
     */
    public static final int ERR_NO_PRINTER = -20;
    public static final int ERR_TRANSFER = -21;
    public static final int ERR_STATUS_DATA = -44;
    public static final int ERR_SAVE_FILE = -55;

    public static String StatusToString(int status) {
        switch (status) {
            case OK:
                return "OK";
            case ERR_NO_PRINTER:
                return "no printer";
            case ERR_TRANSFER:
                return "transfer failed";
            case ERR_STATUS_DATA:
                return "wrong status data";
            case ERR_SAVE_FILE:
                return "cannot save file";
            default:
                return "status " + status;
        }
    }
}
