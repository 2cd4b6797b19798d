/*
 * Formats job ids (a negative id as "-", 7 as "#7") and wraps two Util helpers.
 */
package com.galvator.boha.usbprinterlib.common;

import transact.boha.softprintstation.Util;

public class Utils {
    public static String JobIdString(int jobId) {
        return jobId < 0 ? "-" : "#" + jobId;
    }

    public static String hexBufferToStringShort(byte[] buffer) {
        return Util.buf2String(buffer);
    }

    public static boolean dataHasPrefix(byte[] data, byte[] prefix) {
        // True only for a positive result; Util.hasPrefix returns -1 on a mismatch.
        return Util.hasPrefix(data, prefix) > 0;
    }
}
