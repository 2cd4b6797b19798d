/*
 * Holds the status of one printer mechanism and carries it between processes as a Parcelable. A
 * status is filled in one of two ways: parseStatusBytes reads three raw bytes of a wireless status
 * reply, and setPortStatus reads a USB port result. Both decide the State as they go. setError
 * only touches the error fields and the timestamp. The Parcel constructor must read the fields in
 * exactly the order writeToParcel writes them. statusEqual and the description methods read the
 * same fields to detect changes and to log them.
 */
package com.galvator.boha.usbprinterlib.status;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.usbprint.PortStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Information about a printer mechanism
 * One mech has one PRID
 */
public final class PrinterMechStatus implements Parcelable {

    public DeviceInfo.Kind kind; // Wireless, Bluetooth
    // The two low bits of PRID hold the mechanism number,
    // the remaining bits identify the printer
    public final int PRID;

    /**
     * Raw status byte from the printer; parseStatusBytes stores it unsigned (0..255), and isReady
     * tests bits 0x08 and 0x10 of it.
     */
    public int status = 0;

    //only for wireless
    public int buffer = 0;
    public int topFormStatus = 0;
    public int queryMarker = 0;

    /**
     * Library status code, 0 on success
     */
    public int errorCode;
    public String stringValue; //PortStatus.stringValue

    /**
     * Milliseconds since the epoch of the last update; left at 0 by the two-argument constructor
     * until a setter or addStatus stamps it.
     */
    public long timestamp = 0;

    /**
     * Bytes per mechanism in a status reply; other classes also use SIZE + 1 (4) as the number of
     * mechanism slots a printer can have.
     */
    public static final int SIZE = 3; //sizeof status family

    /**
     * parseStatusBytes picks a State by ordinal from a raw byte and buffer3 writes the ordinal
     * back out, so reordering or inserting constants changes how replies are decoded.
     */
    public State state = State.Undefined;

    List<Integer> jobIds = new ArrayList<>();

    /**
     * Extended state of the printer - application layer
     **/
    public enum State {
        Undefined, Online, Offline, NotResponding, NoPrinter, NotReady,
        Disabled,
        NoPermission
    }

    public PrinterMechStatus(int PRID, DeviceInfo.Kind kind) {
        this.PRID = PRID;
        this.kind = kind;
    }

    /**
     * Unlike the shorter constructor, this one stamps the current time.
     */
    public PrinterMechStatus(int PRID, DeviceInfo.Kind kind, int status, int errorCode, String stringValue) {
        this.PRID = PRID;
        this.kind = kind;
        this.status = status;
        this.errorCode = errorCode;
        this.stringValue = stringValue;
        this.timestamp = System.currentTimeMillis();
    }

    // Deep copy
    public PrinterMechStatus deepCopy() {
        // The copy starts with its own empty jobIds list; every other field is copied value for
        // value.
        PrinterMechStatus ps = new PrinterMechStatus(this.PRID, this.kind);
        ps.status = this.status;
        ps.buffer = this.buffer;
        ps.topFormStatus = this.topFormStatus;
        ps.queryMarker = this.queryMarker;
        ps.errorCode = this.errorCode;
        ps.stringValue = this.stringValue;
        ps.timestamp = this.timestamp;
        ps.state = this.state;
        return ps;
    }

    protected PrinterMechStatus(Parcel in) {
        // Reads in the same order writeToParcel writes: kind, PRID, status, buffer, topFormStatus,
        // errorCode, stringValue, timestamp, queryMarker, state.
        kind = DeviceInfo.Kind.valueOf(in.readString());
        PRID = in.readInt();
        status = in.readInt();
        buffer = in.readInt();
        topFormStatus = in.readInt();
        errorCode = in.readInt();
        stringValue = in.readString();
        timestamp = in.readLong();
        queryMarker = in.readInt();
        state = State.valueOf(in.readString());
    }

    // maxipro result status =@= status.buffer.toppaper
    public static PrinterMechStatus parseStatusBytes(int prid, int offset, byte[] result) {
        if (null == result) return null;
        // Requires at least one byte after the three status bytes. With a 7-byte reply and offset
        // 3, 3 + 3 = 6 < 7 passes, while offset 4 fails.
        if (offset + 3 >= result.length) return null;

        PrinterMechStatus s = new PrinterMechStatus(prid, DeviceInfo.Kind.Wireless);

        // 3 bytes per mech: status, buffer (state when status is 0), top form status
        // Masking stops sign extension, so a 0xA0 byte compares as 160 and not as -96.
        int db1 = result[offset] & 0xFF;
        int db2 = result[offset + 1] & 0xFF;

        s.status = db1;
        s.buffer = db2;
        s.topFormStatus = result[offset + 2] & 0xFF;

        // State decoding example: bytes 00 01 xx give state Online (ordinal 1), bytes A0 xx xx
        // give NoPrinter, and a non-zero status such as 12 gives Online.
        if (db1 == 0 && (db2 < State.values().length)) {
            s.state = State.values()[db2];
        } else if (0xA0 == db1 ||
                (s.status == 0 && s.buffer == 0 && s.topFormStatus == 0))
            s.state = State.NoPrinter;
        else { //hardware responded, so its online
            s.state = State.Online;
        }
        return s;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null kind is written as a null string.
        dest.writeString(this.kind == null ? null : this.kind.name());
        dest.writeInt(PRID);
        dest.writeInt(status);
        dest.writeInt(buffer);
        dest.writeInt(topFormStatus);
        dest.writeInt(errorCode);
        dest.writeString(stringValue);
        dest.writeLong(timestamp);
        dest.writeInt(queryMarker);
        dest.writeString(this.state != null ? this.state.name() : null);
    }

    public void setPortStatus(PortStatus ret) {
        timestamp = System.currentTimeMillis();
        // With no port result, errorCode is set to 2 and state to NoPrinter. Otherwise a
        // successful reply gives Online or NotReady depending on isReady, and a failed reply gives
        // NotResponding.
        if (null == ret) {
            status = 0;
            errorCode = 2;
            stringValue = null;
            state = PrinterMechStatus.State.NoPrinter;
        } else {
            status = ret.status;
            errorCode = ret.returnCode;
            stringValue = ret.stringValue;
            if (isSuccess()) {
                state = isReady() ? PrinterMechStatus.State.Online : PrinterMechStatus.State.NotReady;
            } else {
                state = PrinterMechStatus.State.NotResponding;
            }
        }
    }

    /**
     * state is left unchanged, so a caller that wants State to reflect the error must set it
     * separately.
     */
    public void setError(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.stringValue = errorString;
        timestamp = System.currentTimeMillis();
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }

    public boolean isReady() {
        // Both bits 0x08 and 0x10 must be set: status 0x18 or 0x1A is ready, while 0x12 is not,
        // because 0x12 & 0x18 = 0x10.
        return (0x18 == (status & 0x18));
    }

    /**
     * Builds SIZE bytes: the low byte of status, the state ordinal, then zero; state must not be
     * null here, since ordinal() is called on it.
     */
    public byte[] buffer3() {
        byte[] b = new byte[SIZE];
        b[0] = (byte) status;
        b[1] = (byte) state.ordinal();
        b[2] = 0;
        return b;
    }

    /**
     * Description for debug
     * PrinterStatus{#03 kind:Bluetooth; status:12h; state:Online}
     * @return desc string
     */
    public String debugDescription() {
        String stat = String.format("%02x", status & 0xFF);
        // The masks keep the low 16 bits of PRID and the low byte of status. For example, PRID
        // 0x401 prints as "401" and status 0x12 prints as "12".
        String sprid = String.format("%02x", PRID & 0xFFFF);
        return "PrinterStatus{#" + sprid + " kind:" + kind + "; status:" + stat + "h; state:" + state + "}";
    }

    /**
     * Short description
     * {#03: Bluetooth :bch :Online}
     * @return desc string
     */
    public String shortDescription() {
        String sprid = String.format("%02x", PRID & 0xFFFF);
        String stat = String.format("%02x", status & 0xFF);
        return "{#" + sprid + ": " + kind + " :" + stat + "h :" + state + "}";
    }

    public String toString() {
        return "PrinterMechStatus{" + shortDescription() + "}";
    }

    /**
     * Compare statuses
     * @param ps2 - status to compare
     * @return true if statuses are equal
     */
    public boolean statusEqual(PrinterMechStatus ps2) {
        // errorCode, stringValue and timestamp are not compared, so a new reply with the same
        // bytes counts as equal. The three wireless-only fields are compared only when this status
        // is Wireless.
        if (ps2 == null) return false;
        if (this.PRID != ps2.PRID) return false;
        if (this.kind != ps2.kind) return false;
        if (this.status != ps2.status) return false;
        if (this.state != ps2.state) return false;
        if (this.kind == DeviceInfo.Kind.Wireless) {
            if (this.buffer != ps2.buffer) return false;
            if (this.topFormStatus != ps2.topFormStatus) return false;
            if (this.queryMarker != ps2.queryMarker) return false;
        }
        return true;
    }

    public static final Creator<PrinterMechStatus> CREATOR = new Creator<PrinterMechStatus>() {
        @Override
        public PrinterMechStatus createFromParcel(Parcel in) {
            return new PrinterMechStatus(in);
        }

        @Override
        public PrinterMechStatus[] newArray(int size) {
            return new PrinterMechStatus[size];
        }
    };
}
