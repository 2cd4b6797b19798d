/*
 * Wraps an IPrintProxy that talks to a separate print service. It connects to the service,
 * requests system info on each connection, and forwards print, firmware-version and printer-status
 * requests. Each request method first checks isConnectedToService; if that fails it logs and
 * returns, with false where a result is expected. Replies arrive later through callbacks. These
 * log the event and, for the firmware and status requests, pass it on to a caller-supplied
 * callback that may be null.
 */
package transact.boha.softprintstation;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PrintJobParcel;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.interfaces.IPrintJob;
import com.galvator.boha.usbprinterlib.interfaces.IPrintProxy;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfo;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;

public class PServiceConsumer {

    private final Context context;
    private final IPrintProxy printProxy;

    public PServiceConsumer(Context cx, IPrintProxy printProxy) {
        this.context = cx;
        this.printProxy = printProxy;
    }

    /**
     * A null proxy is tolerated and only logged. Each successful connection triggers a system-info
     * request, whose result is only logged.
     */
    public void connectToPrintService() {
        if(printProxy == null) {
            log("connectToPrintService: null printProxy, skip");
            return;
        }
        printProxy.connectToService(new IPrintProxy.ServiceConnectionCallback() {
            @Override
            public void connected() {
                log("Print Service is connected");
                getSysInfo();
            }

            @Override
            public void disconnected() {
                log("Print Service is disconnected");
            }
        });
    }

    /**
     * Returns after logging when no connection exists, so the proxy is never asked to disconnect
     * while unconnected.
     */
    public void disconnectPrintService() {
        if (!isConnectedToService()) {
            log("not connected to service, please connect first");
            return;
        }
        printProxy.disconnect();
    }

    /**
     * A null proxy counts as not connected, so every request method that checks this never
     * dereferences a null proxy.
     */
    public boolean isConnectedToService() {
        return printProxy != null && printProxy.isConnectedToService();
    }

    /**
     * A null bitmap throws AssertionError before the connection is checked. When the service is
     * not connected, nothing is printed and the caller is not told. Job progress is only logged.
     */
    public void printBitmap(int PRID, Bitmap bitmap, int copyNumber) {
        if(bitmap == null)
            throw new AssertionError();
        if (!isConnectedToService()) {
            log("not connected to service, please connect first");
            return;
        }
        IPrintJob printJob = new PrintJobParcel(PRID, bitmap, false);
        printJob.setCopyNumber(copyNumber);
        printProxy.print(printJob, new IPrintProxy.GenericCallback<PrinterResponse>() {
            @Override
            public void jobScheduled(int PRID, int jobId) {
                log("job #" + jobId + " scheduled on printer #" + PRID );
            }

            @Override
            public void jobStarted(PrinterResponse result) {
                log("job #" + result.jobId + " started on printer #" + result.PRID );
            }

            @Override
            public void jobEnded(PrinterResponse result) {
                log("job #" + result.jobId + " ended on printer #" + result.PRID );
            }

            @Override
            public void jobChanged(PrinterResponse printerResponse) {
                log("job #" + printerResponse.jobId + " changed on printer #" + printerResponse.PRID );
            }
        });
    }
    /**
     * Returns whether the proxy accepted the request. The SystemInfo arrives later through
     * onResult and is only logged.
     */
    public boolean getSysInfo() {
        if (!isConnectedToService()) {
            log("not connected to service, please connect first");
            return  false;
        }
        boolean requested = printProxy.getSystemInfo(new IPrintProxy.ResultCallback<SystemInfo>() {
            @Override
            public void onResult(SystemInfo result) {
                log("getSystemInfo-result:" + result);
            }
        });
        log("getSystemInfo:" + requested);
        return requested;
    }

    /**
     * Wraps the caller's callback, logging scheduling and completion and forwarding all four
     * events. With a null callback the events are only logged. Returns false when not connected,
     * otherwise whatever the proxy reports.
     */
    public boolean requestFirmwareVersion(int mechanismId, IPrintProxy.GenericCallback<String> callback) {
        if (!isConnectedToService()) {
            log("not connected to service, please connect first");
            return false;
        }
        boolean requested = printProxy.requestFirmwareVersion(mechanismId, new IPrintProxy.GenericCallback<String>() {
            @Override
            public void jobScheduled(int PRID, int jobId) {
                log("requestFirmwareVersion-jobScheduled:" + jobId);
                if (callback != null) callback.jobScheduled(PRID, jobId);
            }

            @Override
            public void jobStarted(String result) {
                if (callback != null) callback.jobStarted(result);
            }

            @Override
            public void jobEnded(String result) {
                log("requestFirmwareVersion-jobEnded:" + result);
                if (callback != null) callback.jobEnded(result);
            }

            @Override
            public void jobChanged(String result) {
                if (callback != null) callback.jobChanged(result);
            }
        });
        log("requestFirmwareVersion:" + requested);
        return requested;
    }
    /**
     * Same wrapping as requestFirmwareVersion, but for a status response. Returns false when not
     * connected, otherwise the proxy's result.
     */
    public boolean requestPrinterStatus(int mechanismId, IPrintProxy.GenericCallback<PrinterStatusResponse> callback) {
        if (!isConnectedToService()) {
            log("not connected to service, please connect first");
            return false;
        }
        boolean requested = printProxy.requestPrinterStatus(mechanismId, new IPrintProxy.GenericCallback<PrinterStatusResponse>() {
            @Override
            public void jobScheduled(int PRID, int jobId) {
                log("requestPrinterStatus-jobScheduled:" + jobId);
                if (callback != null) callback.jobScheduled(PRID, jobId);
            }

            @Override
            public void jobStarted(PrinterStatusResponse result) {
                if (callback != null) callback.jobStarted(result);
            }

            @Override
            public void jobEnded(PrinterStatusResponse result) {
                log("requestPrinterStatus-jobEnded:" + result);
                if (callback != null) callback.jobEnded(result);
            }

            @Override
            public void jobChanged(PrinterStatusResponse result) {
                if (callback != null) callback.jobChanged(result);
            }
        });
        log("requestPrinterStatus:" + requested);
        return requested;
    }

    private static void log(String msg) {
        Log.d("PSVC", msg);
    }
}
