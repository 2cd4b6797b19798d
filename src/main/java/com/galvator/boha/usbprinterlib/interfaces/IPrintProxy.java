/*
 * Declares the client calls and the three callback shapes they report through: a connection
 * callback passed to connectToService, a job callback that follows a request through scheduling,
 * start, change and end, and a one-shot result callback. The boolean each request returns says
 * whether the request was taken; results arrive only through the callbacks.
 */
package com.galvator.boha.usbprinterlib.interfaces;

import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfo;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;

/**
 * Client of the print service. Every call returns false while not connected.
 */
public interface IPrintProxy {
    interface ServiceConnectionCallback {
        void connected();

        void disconnected();
    }

    interface GenericCallback<T> {
        void jobScheduled(int PRID, int jobId);

        void jobStarted(T result);

        void jobEnded(T result);

        void jobChanged(T result);
    }

    interface ResultCallback<T> {
        void onResult(T result);
    }

    void connectToService(ServiceConnectionCallback callback);

    void disconnect();

    boolean isConnectedToService();

    boolean print(IPrintJob printJob, GenericCallback<PrinterResponse> callback);

    boolean getSystemInfo(ResultCallback<SystemInfo> callback);

    boolean requestPrinterStatus(int mechanismId, GenericCallback<PrinterStatusResponse> callback);

    boolean requestFirmwareVersion(int mechanismId, GenericCallback<String> callback);
}
