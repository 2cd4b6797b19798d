/*
 * Parses one printer's raw status reply into a list of mechanism statuses with an error code, and
 * carries the result between processes as a Parcelable. parsePrinterStatusData checks the reply's
 * prefix and length. It then cuts the reply into 3-byte blocks, one per mechanism, through
 * PrinterMechStatus.parseStatusBytes, and stamps the trailing query marker on every mechanism.
 * getStatuses later regroups the flat list into PrinterStatus objects by printer ID. The Parcel
 * form writes a version number first, and the reading constructor consumes it.
 */
package com.galvator.boha.usbprinterlib.status;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.usbprint.CMD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Contains parsed statuses for one physical printer (device) - maxipro  01,02  == one printer
 *
 * Statuses+Error_code
 *
 */

public class PrinterStatusResponse implements Parcelable {

    private List<PrinterMechStatus> statuses = new ArrayList<>(2); //printer mech. statuses
    public int errorCode = 0;
    public String errorString = null;

    public String dbgResult = null;

    /**
     * Written first into each Parcel and read back without being checked.
     */
    private static final int impVersion = 100;

    //after changing format of parcelable, increase version - for the future
    //compatibility
    protected PrinterStatusResponse(Parcel in) {
        // Discards the version number that writeToParcel writes first.
        in.readInt();
        statuses = in.readArrayList(PrinterMechStatus.class.getClassLoader());
        errorCode = in.readInt();
        errorString = in.readString();
    }

    public PrinterStatusResponse() {

    }
    public PrinterStatusResponse(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public static PrinterStatusResponse error(int errorCode, String errorString) {
        PrinterStatusResponse ret = new PrinterStatusResponse();
        ret.setError(errorCode, errorString);
        return ret;
    }

    // Deep copy: 1 level
    public PrinterStatusResponse deepCopy() {
            // dbgResult is not carried over.
            PrinterStatusResponse ret = new PrinterStatusResponse();

            ret.errorString = this.errorString;
            ret.errorCode = this.errorCode;
            for (PrinterMechStatus s : statuses) ret.statuses.add(s.deepCopy());

            return ret;
    }

    //
    //  Response layout: status ACK prefix, length byte at index 2 (value - 40 = block length),
    //  then 3-byte status blocks starting at index 3, one per mech, followed by a query marker.
    //
    public static PrinterStatusResponse parsePrinterStatusData(byte[] incomeData, int PRID) {

        PrinterStatusResponse prnStatus = new PrinterStatusResponse();

        // Recorded before any check, so even a rejected reply keeps its hex dump for the error
        // text.
        prnStatus.dbgResult = Utils.hexBufferToStringShort(incomeData);
        if (null == incomeData) {
            prnStatus.setError(PRN.ERR_STATUS_DATA, "no income data");
            return prnStatus;
        }

        if (3 >= incomeData.length) {
            prnStatus.setError(PRN.ERR_STATUS_DATA, "too few income bytes");
            return prnStatus;
        }

        // Check resp prefix
        if (!Utils.dataHasPrefix(incomeData, CMD.CmdStatusACK)) {
            prnStatus.setError(PRN.ERR_STATUS_DATA, "wrong prefix " + prnStatus.dbgResult);
            return prnStatus;
        }

        // The length byte is signed. For example, byte 44 gives a block of 4, meaning one 3-byte
        // mechanism status plus the query marker.
        int statusBlockLength = incomeData[2] - 40;
        // checking length
        if (1 >= statusBlockLength) {
            prnStatus.setError(PRN.ERR_STATUS_DATA, "wrong leng1 " + statusBlockLength);
            return prnStatus;
        }

        // The whole reply is the 3-byte header plus the block, so a one-mechanism reply is 7 bytes
        // long and a two-mechanism reply is 10.
        if (incomeData.length != statusBlockLength + 3) {
            prnStatus.setError(PRN.ERR_STATUS_DATA, "wrong leng2 " + statusBlockLength);
            return prnStatus;
        }

        //---------------------- basic ID from request

        int pridNoMech = PRID & 0x7FFFFC;

        int shiftMech = PrinterMechStatus.SIZE;
        int maxMech = PrinterMechStatus.SIZE + 1;

        int offset = 3;
        // offset is an absolute index but is compared with the block length. Trace: with block 4,
        // offset 3 is parsed, 6 stops the loop, and the marker is at index 6. With block 7,
        // offsets 3 and 6 are parsed, 9 stops the loop, and the marker is at index 9.
        for (int i = 0; i < maxMech && offset < statusBlockLength; i++, offset += shiftMech) {
            // fill status for mech
            int pridN = pridNoMech + i;
            PrinterMechStatus s = PrinterMechStatus.parseStatusBytes(pridN, offset, incomeData);
            if (s == null) break;
            prnStatus.addStatus(s);
        }

        //only one query marker is valid for all mechs so we set it for each separately
        int qmarker = -1;

        // If no byte remains after the last parsed block, every mechanism gets -1.
        if (incomeData.length > offset) qmarker = incomeData[offset] & 0xFF;
        List<PrinterMechStatus> stats = prnStatus.getMechStatuses();
        for (PrinterMechStatus pMechStatus : stats) {
            pMechStatus.queryMarker = qmarker;
        }
        return prnStatus;
    }

    public void addStatus(PrinterMechStatus stat) {
        if (stat != null) {
            // Overwrites any timestamp the status already had with the time it was added.
            stat.timestamp = System.currentTimeMillis();
            statuses.add(stat);
        }
    }

    /**
     * Unlike addStatus, the list is added without null filtering or new timestamps.
     */
    public void addStatuses(List<PrinterMechStatus> list) {
        statuses.addAll(list);
    }

    public void setStatuses(List<PrinterMechStatus> list) {
        // Keeps the caller's list itself, so later changes by either side affect both.
        statuses = list;
    }

    public List<PrinterMechStatus> getMechStatuses() {
        return statuses;
    }

    public PrinterMechStatus getMechStatus(int PRID) {
        for (PrinterMechStatus ms : statuses) {
            if (ms.PRID == PRID) return ms;
        }
        return null;
    }

    /**
     * Returns list of printer statuses <PrinterStatus> - grouping status by printer ID
     * Result is IDs of first mech of complete mechs exists in current response
     * @return list of all printers
     */
    public List<PrinterStatus> getStatuses() {
        List<PrinterStatus> packedStatuses = new ArrayList<>();

        HashMap<Integer, PrinterMechStatus> mapMech = new HashMap<>();
        List<Integer> ids = new ArrayList<>();

        // make a list with mechs with unique printer IDs
        for (PrinterMechStatus s : statuses) {
            mapMech.put(s.PRID, s);
            int id = s.PRID & 0x7FFFFC;
            if (!ids.contains(id)) ids.add(id);
        }

        // enumerate PrinterStatus objects based on printer ids
        for (Integer PRID : ids) {
            List<PrinterMechStatus> staList = new ArrayList<>();

            //check mechs for each printer id
            for (int i = 0; i < PrinterMechStatus.SIZE + 1; i++) {
                int id = PRID + i;
                PrinterMechStatus stat = mapMech.get(id);
                if (stat != null) {
                    staList.add(stat);
                }
            }
            packedStatuses.add(new PrinterStatus(staList));
        }
        return packedStatuses;
    }

    public PrinterMechStatus getStatus(int PRID) {
        // Same search as getMechStatus, but it also tolerates a null list that setStatuses may
        // have stored.
        if ( (statuses == null) || statuses.size() == 0) return null;
        for (PrinterMechStatus s : statuses) {
            if (s.PRID == PRID) return s;
        }
        return null;
    }

    /**
     * A negative first PRID is returned unchanged; otherwise only the two mechanism bits are
     * cleared, so 0x401 gives 0x400.
     */
    public int getPRID() {
        if ( (statuses == null) || statuses.size() == 0) return -1;
        int ret = statuses.get(0).PRID;
        if (ret < 0) return ret;
        ret = ret & ~0x03; //mechid == 0
        return ret;
    }

    public void setError(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: version, status list, errorCode,
        // errorString; dbgResult is not sent.
        dest.writeInt(impVersion);
        dest.writeList(statuses);
        dest.writeInt(this.errorCode);
        dest.writeString(errorString);
    }

    public String debugDescription()  {
        StringBuilder sb = new StringBuilder(256);
        // Prints the error code, then each mechanism's short form followed by "; ".
        sb.append("PrnStatus{err:" + errorCode + "; statuses[" + statuses.size() + "]");
        if (statuses.size() > 0) {
            sb.append("{");
            for (PrinterMechStatus s : statuses) {
                sb.append(s.shortDescription());
                sb.append("; ");
            }
            sb.append("}");
        }
        return sb.toString();
    }

    public static final Creator<PrinterStatusResponse> CREATOR = new Creator<PrinterStatusResponse>() {
        @Override
        public PrinterStatusResponse createFromParcel(Parcel in) {
            return new PrinterStatusResponse(in);
        }

        @Override
        public PrinterStatusResponse[] newArray(int size) {
            return new PrinterStatusResponse[size];
        }
    };

}
