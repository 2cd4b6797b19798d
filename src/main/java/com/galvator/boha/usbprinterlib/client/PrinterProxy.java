/*
 * Adapts a FileStoragePrintManager to the IPrintProxy calls. connectToService builds the manager
 * once and stores the connection callback. Each request first checks that a manager exists and
 * returns false if not; otherwise it calls the manager directly and hands the result to the
 * caller's callback before returning true. disconnect destroys the manager and reports to the
 * stored callback. Job ids come from this proxy's own counter.
 */
package com.galvator.boha.usbprinterlib.client;

import android.content.Context;

import com.galvator.boha.usbprinterlib.common.PrintJobParcel;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.config.Configuration;
import com.galvator.boha.usbprinterlib.filestorage.FileStoragePrintManager;
import com.galvator.boha.usbprinterlib.interfaces.IPrintJob;
import com.galvator.boha.usbprinterlib.interfaces.IPrintProxy;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfo;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Client of the library's print service, the file-storage print manager, which is made on
 * connectToService and dropped on disconnect. Calls answer at once, on the caller's thread.
 */
public class PrinterProxy implements IPrintProxy {
    private final Context context;
    /**
     * incrementAndGet makes the first job id 1; the count belongs to this proxy and starts over
     * with a new instance.
     */
    private final AtomicInteger idGenerator = new AtomicInteger(0);
    private FileStoragePrintManager printService;
    private ServiceConnectionCallback connectionCallback;

    public static PrinterProxy newInstance(Context cx) {
        return new PrinterProxy(cx);
    }

    private PrinterProxy(Context cx) {
        context = cx;
    }

    @Override
    public void connectToService(ServiceConnectionCallback callback) {
        // A second connect while connected keeps the existing manager; only the stored callback
        // changes, and connected() fires again.
        if (printService == null)
            printService = new FileStoragePrintManager(context, Configuration.loadConfiguration(context));
        connectionCallback = callback;
        callback.connected();
    }

    @Override
    public void disconnect() {
        // Disconnecting when not connected does nothing, and disconnected() is not called.
        if (printService == null) return;
        printService.onDestroy();
        printService = null;
        connectionCallback.disconnected();
    }

    @Override
    public boolean isConnectedToService() {
        return printService != null;
    }

    @Override
    public boolean print(IPrintJob printJob, GenericCallback<PrinterResponse> callback) {
        if (printService == null) return false;
        // Only a PrintJobParcel is accepted; any other IPrintJob throws ClassCastException here.
        PrintJobParcel parcel = (PrintJobParcel) printJob;
        int jobId = idGenerator.incrementAndGet();
        // jobScheduled fires before the save, then jobStarted and jobEnded both get the finished
        // response; jobChanged is never called.
        callback.jobScheduled(parcel.PRID, jobId);
        PrinterResponse response = printService.savePrintJobParcel(parcel);
        // Overwrites the manager's id so the response carries the same id that jobScheduled
        // reported.
        response.jobId = jobId;
        callback.jobStarted(response);
        callback.jobEnded(response);
        return true;
    }

    @Override
    public boolean getSystemInfo(ResultCallback<SystemInfo> callback) {
        if (printService == null) return false;
        callback.onResult(new SystemInfo(printService.listAllPrinters()));
        return true;
    }

    @Override
    public boolean requestPrinterStatus(int mechanismId, GenericCallback<PrinterStatusResponse> callback) {
        if (printService == null) return false;
        callback.jobEnded(printService.printerStatusResponse());
        return true;
    }

    @Override
    public boolean requestFirmwareVersion(int mechanismId, GenericCallback<String> callback) {
        if (printService == null) return false;
        PrinterMechStatus status = printService.printerStatusResponse().getStatus(mechanismId);
        // False here means the mechanism has no status even though the proxy is connected; the
        // callback is then not called.
        if (status == null) return false;
        callback.jobEnded(status.stringValue);
        return true;
    }
}
