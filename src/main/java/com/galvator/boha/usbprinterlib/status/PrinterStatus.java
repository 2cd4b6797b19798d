/*
 * Groups the mechanism statuses of one printer and exposes them by slot. The low two bits of each
 * mechanism's PRID select the slot: 0 is right, 1 is left, 2 and 3 are the two single slots. The
 * printer's own PRID is the first mechanism's PRID with those bits and every bit above bit 22
 * cleared. The list passed in is kept as given and returned by getAllMechStatus, so later changes
 * to it show through.
 */
package com.galvator.boha.usbprinterlib.status;

import java.util.List;

/**
 * Combined status of a printer: L/R or more
 */
public class PrinterStatus {
    //calculates from first status
    public final int PRID;

    //contains mech statuses in ID order
    private final List<PrinterMechStatus> statusList;

    public final PrinterMechStatus rightMechStatus;
    public final PrinterMechStatus leftMechStatus;
    public final PrinterMechStatus singleMechStatus;
    public final PrinterMechStatus singleMechStatus2;

    public PrinterStatus(List<PrinterMechStatus> statuses) {
        statusList = statuses;
        // SIZE + 1 gives four slots, one for each value of the two-bit mechanism number.
        PrinterMechStatus[] stat = new PrinterMechStatus[PrinterMechStatus.SIZE + 1];
        for (int i = 0; i < PrinterMechStatus.SIZE + 1; i++) stat[i] = null;
        for (PrinterMechStatus s : statuses) {
            int n = 0x03 & s.PRID;
            // If two statuses share a mechanism number, the later one in the list takes the slot.
            stat[n] = s;
        }
        // An empty list gives PRID -1; otherwise, for example, a first PRID of 0x401 gives 0x400.
        PRID = (statuses == null || statuses.size() == 0) ? -1 : statuses.get(0).PRID & 0x7FFFFC;
        rightMechStatus = stat[0];
        leftMechStatus = stat[1];
        singleMechStatus = stat[2];
        singleMechStatus2 = stat[3];
    }

    public int getMechCount() {
        return statusList.size();
    }

    public List<PrinterMechStatus> getAllMechStatus() {
        return statusList;
    }

    /**
     * Return multiline description for debug
     * #0400	L: {#0401: Wireless :12h :Online}
     * #0400	R: {#0400: Wireless :12h :Online}
     *
     * @return string with status in readable format
     */
    public String debugDescription()  {
        StringBuilder sb = new StringBuilder();
        // Prints at least four hex digits, so PRID 0x400 gives "#0400" and -1 gives "#ffffffff".
        String prid = String.format("#%04x", PRID);
        if (leftMechStatus != null) {
            sb.append(prid + "\tL:\t" + leftMechStatus.shortDescription() + "\n");
        }
        if (rightMechStatus != null) {
            sb.append(prid + "\tR:\t" + rightMechStatus.shortDescription() + "\n");
        }
        if (singleMechStatus != null) {
            sb.append(prid + "\tX1:" + singleMechStatus.shortDescription() + "\n");
        }
        if (singleMechStatus2 != null) {
            sb.append(prid + "\tX2:" + singleMechStatus2.shortDescription() + "\n");
        }
        return sb.toString();
    }
}
