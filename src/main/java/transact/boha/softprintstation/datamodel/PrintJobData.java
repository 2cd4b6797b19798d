/*
 * Parses and holds a print job header: fromData() checks a minimum size, the CMD.CmdPrint and
 * CMD.CmdRepeat prefixes, a two-byte copy count, a command byte of 5 and a PRID byte of at least
 * 100. Any mismatch returns null with a log line. headerSize is the offset just past these fields,
 * and prid64() turns PRID back into its byte form.
 */
package transact.boha.softprintstation.datamodel;

import android.util.Log;

import com.galvator.boha.usbprinterlib.usbprint.CMD;

import transact.boha.softprintstation.Util;

public class PrintJobData {

    public static final int MIN_SIZE = 13;
    public final int PRID;
    public final int copyNumber;
    public final int headerSize;

    public PrintJobData(int PRID, int copyNumber, int headerSize) {
        this.PRID = PRID;
        this.copyNumber = copyNumber;
        this.headerSize = headerSize;
    }

    public static PrintJobData fromData(byte[] buffer, int size) {
        if (buffer == null) throw new AssertionError();
        if (size < MIN_SIZE) {
            log("h: too short");
            return null;
        }

        int offset = Util.hasPrefix(buffer, CMD.CmdPrint, 0);
        if (offset < 0) {
            log("h: wrong start prefix");
            return null;
        }

        offset = Util.hasPrefix(buffer, CMD.CmdRepeat, offset);
        if (offset < 0) {
            log("h: wrong repeat prefix " + offset);
            return null;
        }
        // The copy count is big-endian: bytes 0x01 0x02 give 258.
        int copyNumber = (buffer[offset++] & 0xff) << 8;
        copyNumber |= (buffer[offset++] & 0xff);

        if (buffer[offset++] != 5) {
            log("h: wrong cmd " + offset);
            return null;
        }

        int PRID = buffer[offset++] & 0xff;
        if (PRID < 100) {
            log("h: wrong prid " + offset);
            return null;
        }
        // Stored minus 100, so byte 110 gives PRID 10; accepted bytes 100 to 255 give PRID 0 to
        // 155.
        PRID = PRID - 100;

        return new PrintJobData(PRID, copyNumber, offset);
    }

    public byte prid64() {
        byte rv = 0;
        // Reverses the offset for PRID below 128, and the byte cast keeps the original byte's
        // bits; larger PRIDs give 0.
        if (PRID < 128) {
            rv = (byte) (PRID + 100);
        }
        return rv;
    }

    @Override
    public String toString() {
        return "PrintJobData{" +
                "PRID=" + PRID +
                ", repeatCount=" + copyNumber +
                ", headerSize=" + headerSize +
                '}';
    }

    private static void log(String text) {
        Log.d("PrintJobData", text);
    }
}
