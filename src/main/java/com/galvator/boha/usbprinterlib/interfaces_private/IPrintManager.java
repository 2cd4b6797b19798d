/*
 * Declares a print manager's duties: scheduling and cancelling executable jobs, interrupting a
 * printer by PRID, taking settings and a debug level, shutting down, and looking up printer
 * properties and all printers.
 */
package com.galvator.boha.usbprinterlib.interfaces_private;

import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.usbprint.IExecutable;

import java.util.ArrayList;

public interface IPrintManager {
    int interruptPrinter(int prid);

    int scheduleJob(IExecutable job);

    void cancelAllJobs();

    boolean cancelJob(int jobId);

    void setConfiguration(IConfiguration configuration);

    void setDebugLevel(int debugLevel);

    void stopManager();

    void onDestroy();

    PrinterProperties getPrinterProperties(int PRID);

    ArrayList<DeviceInfo> listAllPrinters();
}
