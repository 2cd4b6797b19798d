/*
 * Carries the outcome of one printer operation between components: printer ID, job ID, success
 * flag, numeric and string results, error details, job exit state and an optional status snapshot.
 * makeMessage puts the object into a Message's Bundle under PARCEL_KEY and copies PRID and jobId
 * into arg1 and arg2, and fromMessage reads it back out. The Parcel constructor must read fields
 * in exactly the order writeToParcel writes them.
 */
package com.galvator.boha.usbprinterlib.common;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;

public class PrinterResponse implements Parcelable {

    /**
     * Values for jobExitCode; a new response starts at 0, which equals JOB_EXIT_OK, and the mark
     * methods switch it to cancelled, killed or paused.
     */
    public static final int
            JOB_EXIT_OK = 0,
            JOB_EXIT_CANCELLED = 1,
            JOB_EXIT_KILLED = 2,
            JOB_PAUSED = 3,
            JOB_UNDEFINED = -1;    // when it is not known as yet

    public final int PRID;    // printer internal ID
    public int jobId = -1;
    public boolean success = true;
    public int value = 0;
    public int errorCode = 0;
    public String errorString;
    public String stringValue;

    /**
     * Adds a raw byte array and its return code; setResult stores the array reference as given,
     * without copying.
     */
    public static class Buffer extends PrinterResponse {
        byte[] buffer;
        int returnCode = 0;

        public Buffer(int PRID) {
            super(PRID);
        }

        public void setResult(int returnCode, byte[] buffer) {
            this.returnCode = returnCode;
            this.buffer = buffer;
        }
    }

    private int jobExitCode = 0;
    private boolean canRecover = false;

    public PrinterStatusResponse printerStatusResponse;

    static final String PARCEL_KEY = "KEY_PRINT_PARAMETERS";
    private final static int impVersion = 100;

    /**
     * PRID as at least four lowercase hex digits, e.g. 26 gives "001a" and 4660 gives "1234".
     */
    public String getTitle() {
        return String.format("%04x", PRID);
    }

    /**
     * Starts from PRID, success and errorCode through the three-argument constructor, then copies
     * the remaining public fields and jobExitCode; the status snapshot is deep-copied only when
     * present.
     */
    public PrinterResponse deepCopy() {
        PrinterResponse printerResponse = new PrinterResponse(PRID, success, errorCode);

        printerResponse.jobId = jobId;
        printerResponse.value = value;
        printerResponse.stringValue = stringValue;
        printerResponse.errorString = errorString;
        printerResponse.jobExitCode = jobExitCode;
        if(printerStatusResponse != null)
            printerResponse.printerStatusResponse = printerStatusResponse.deepCopy();
        return printerResponse;
    }

    public static PrinterResponse fromMessage(Message msg) {
        Bundle b = msg.getData();
        // Lets the Bundle resolve PrinterResponse and the nested PrinterStatusResponse while
        // unparcelling; getParcelable returns null if nothing is stored under PARCEL_KEY.
        b.setClassLoader(PrinterResponse.class.getClassLoader());
        return b.getParcelable(PARCEL_KEY);
    }

    public PrinterResponse(int PR_ID) {
        this.PRID = PR_ID;
    }

    public PrinterResponse(int PR_ID, boolean success, int errcode) {
        this.PRID = PR_ID;
        this.success = success;
        this.errorCode = errcode;
    }

    public static PrinterResponse makeSuccess(int PRID) {
        return new PrinterResponse(PRID, true, 0);
    }

    public Message makeMessage(int msgCode) {
        Bundle res = new Bundle();
        res.putParcelable(PARCEL_KEY, this);
        Message msg = Message.obtain(null, msgCode);
        msg.setData(res);
        msg.arg1 = this.PRID;
        msg.arg2 = this.jobId;
        return msg;
    }

    protected PrinterResponse(Parcel in) {
        this.PRID = in.readInt();
        this.jobId = in.readInt();
        this.value = in.readInt();
        // Booleans travel as ints, so any nonzero value reads as true, matching the 1 or 0 written
        // in writeToParcel.
        this.success = in.readInt() != 0;
        this.errorCode = in.readInt();
        this.errorString = in.readString();
        this.stringValue = in.readString();
        this.jobExitCode = in.readInt();
        // The version int is read and discarded; if it or the status cannot be read, the exception
        // is swallowed and printerStatusResponse stays null while the fields above are kept.
        try {
            // implementation version, followed by the optional status
            in.readInt();
            printerStatusResponse = in.readParcelable(PrinterStatusResponse.class.getClassLoader());
        } catch (Exception ex) {
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(PRID);
        dest.writeInt(jobId);
        dest.writeInt(value);
        dest.writeInt(success ? 1 : 0);
        dest.writeInt(errorCode);
        dest.writeString(errorString);
        dest.writeString(stringValue);
        dest.writeInt(jobExitCode);
        // The version precedes the status so the reader can skip it before readParcelable;
        // writeParcelable records null when there is no status.
        dest.writeInt(impVersion);
        dest.writeParcelable(printerStatusResponse, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PrinterResponse> CREATOR = new Creator<PrinterResponse>() {
        @Override
        public PrinterResponse createFromParcel(Parcel in) {
            return new PrinterResponse(in);
        }

        @Override
        public PrinterResponse[] newArray(int size) {
            return new PrinterResponse[size];
        }
    };

    public static PrinterResponse success(int PRID) {
        return new PrinterResponse(PRID, true, 0);
    }

    /**
     * Marks failure but leaves errorCode at 0, unlike setError.
     */
    public static PrinterResponse error(int PRID) {
        return new PrinterResponse(PRID, false, 0);
    }

    /**
     * Same as the three-argument form with canRecover false.
     */
    public void setError(int errorCode, String errorString) {
        setError(errorCode, false, errorString);
    }

    /**
     * Success follows the sign of errorCode, so only a negative code marks failure. errorString is
     * replaced by the PRN text for the code, with the caller's text appended in parentheses when
     * not null, e.g. (-5, "timeout") gives StatusToString(-5) + " (timeout)".
     */
    public void setError(int errorCode, boolean canRecover, String errorString) {
        this.canRecover = canRecover;
        this.errorCode = errorCode;
        this.success = errorCode >= 0;
        this.errorString = PRN.StatusToString(errorCode);
        if (errorString != null)
            this.errorString += " (" + errorString + ")";
    }

    public int getJobExitCode() {
        return jobExitCode;
    }

    public void markJobCancelled() {
        jobExitCode = JOB_EXIT_CANCELLED;
    }

    public void markJobKilled() {
        jobExitCode = JOB_EXIT_KILLED;
    }

    public void markJobPaused() {
        jobExitCode = JOB_PAUSED;
    }

    public void setJobExitCode(int jobExitCode) {
        this.jobExitCode = jobExitCode;
    }

    public void setCanRecover(boolean canRecover) {
        this.canRecover = canRecover;
    }

    public boolean isCanRecover() {
        return canRecover;
    }

    public String debugDescription() {
        String prefix = "PR #" + PRID + ", " + "jId:" + Utils.JobIdString(jobId) + ": ";

        String result;
        if (success) {
            // Zero prints as "[0]", other values as hex and decimal, e.g. 26 gives "[0x001A:26];".
            // The error branch shows neither value, stringValue nor status.
            result = "v:" + ((value == 0) ? "[0]" : String.format("[0x%04X:%02d];", value, value));
            if (stringValue != null) {
                result += " <" + stringValue + ">";
            }
            if (printerStatusResponse != null) {
                result += " printerStatusResponse: {{" + printerStatusResponse.debugDescription() + "}}";
            }
        } else {
            result = "error:" + errorCode + "; <" + errorString + ">";
        }
        result += " jec:" + jobExitCode;


        return prefix + result;
    }

    @Override
    public String toString() {
        return "PrinterResponse{" + debugDescription() + "}";
    }
}
