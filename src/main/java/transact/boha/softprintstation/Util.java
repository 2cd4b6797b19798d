/*
 * Static byte-array helpers for logging and for matching and copying command bytes: a short hex
 * dump, a prefix test that returns the index just past the match, and a bounded copy that returns
 * how many bytes it copied.
 */
package transact.boha.softprintstation;

public class Util {
    public static String buf2String(byte[] buffer, int length) {
        if (buffer == null) return "<null>";
        // show at most the first 16 bytes
        int count = (length > 16) ? 16 : length;
        StringBuffer sb = new StringBuffer();
        // Output is the length as four decimal digits, then up to 16 hex bytes, each followed by a
        // space; a two-byte buffer {0x1b, 0x40} gives [0002]{1b 40 }.
        sb.append(String.format("[%04d]{", length));
        for (int i = 0; i < count; i++) {
            sb.append(String.format("%02x ", buffer[i] & 0xff));
        }
        if (length != count) sb.append("..");
        sb.append("}");
        return sb.toString();
    }

    public static String buf2String(byte[] buffer) {
        if (buffer == null) return "<null>";
        return buf2String(buffer, buffer.length);
    }

    /**
     * Returns -1 on null or empty input, a negative offset or a buffer too short; buffer {1,2,3},
     * sub {2,3} and offset 1 give 3, so calls can be chained.
     */
    public static int hasPrefix(byte[] buffer, byte[] sub, int offset) {
        if (buffer == null) return -1;
        if (sub == null) return -1;
        if (buffer.length == 0) return -1;
        if (sub.length == 0) return -1;
        if (offset < 0) return -1;
        if (buffer.length < offset + sub.length) return -1;
        for (int i = 0; i < sub.length; i++) {
            if (buffer[offset + i] != sub[i]) return -1;
        }
        return offset + sub.length;
    }

    public static int hasPrefix(byte[] buffer, byte[] sub) {
        return hasPrefix(buffer, sub, 0);
    }

    public static int memcpy(byte[] dstBuf, byte[] srcBuf, int offs, int size) {
        if (dstBuf == null) throw new AssertionError();
        if (srcBuf == null) throw new AssertionError();
        if (size <= 0) return 0;
        if (offs < 0) return 0;
        // Clipped to size, source length and the room after offs: a destination of length 10, a
        // source of length 8, offs 5 and size 8 copy 5 bytes. An offs past the destination's end
        // makes count negative, so nothing is copied.
        int count = Math.min(size, Math.min(srcBuf.length, dstBuf.length - offs));
        int i;
        for (i = 0; i < count; i++) {
            dstBuf[offs + i] = srcBuf[i];
        }
        return i;
    }

    public static int memcpy(byte[] dstBuf, byte[] srcBuf, int offs) {
        return memcpy(dstBuf, srcBuf, offs, srcBuf.length);
    }
}
