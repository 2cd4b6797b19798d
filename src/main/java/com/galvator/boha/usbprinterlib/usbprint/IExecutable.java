package com.galvator.boha.usbprinterlib.usbprint;

import com.galvator.boha.usbprinterlib.common.PrinterResponse;

/**
 * A job that a print manager schedules and runs on its own thread.
 */
public interface IExecutable {
    interface IExecutorCompletion {
        void onJobStarted(PrinterResponse printResponse);

        void onJobEnded(PrinterResponse printResponse);

        void onJobRescheduled(PrinterResponse printResponse);
    }

    void setJobResultCallback(IExecutorCompletion callback);

    void execute(int jobId, USBPrinterManager printerManager);
}
