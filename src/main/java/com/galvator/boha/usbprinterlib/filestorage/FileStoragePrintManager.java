/*
 * Serves as a print manager for a virtual "File Storage" printer: instead of driving hardware,
 * savePrintJobParcel writes the job's bitmap as a PNG into the MediaStore images collection under
 * DCIM and returns a PrinterResponse carrying the new content URI. Discovery and status methods
 * return fixed data: one device with two mechanisms, both reported online, and one descriptor. The
 * Context given at construction supplies the ContentResolver used when saving.
 */
package com.galvator.boha.usbprinterlib.filestorage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.common.PrintJobParcel;
import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.UsbDevDescriptor;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrintManager;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceMechInfo;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;
import com.galvator.boha.usbprinterlib.usbprint.IExecutable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class FileStoragePrintManager implements IPrintManager {

    public FileStoragePrintManager(Context cx, IConfiguration config) {
        context = cx;
        configuration = config;
    }

    @Override
    public int interruptPrinter(int prid) {
        return 0;
    }

    @Override
    public int scheduleJob(IExecutable job) {
        return 0;
    }

    @Override
    public void cancelAllJobs() {

    }

    @Override
    public boolean cancelJob(int jobId) {
        return true;
    }

    private AtomicInteger idGenerator = new AtomicInteger(0);
    private int debugLevel = 0;

    private final Context context;
    private IConfiguration configuration;

    @Override
    public void setConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void setDebugLevel(int debugLevel) {
        this.debugLevel = debugLevel;
    }

    @Override
    public void stopManager() {

    }

    @Override
    public void onDestroy() {
        // Stops first, then drops the configuration; setConfiguration can set it again later.
        stopManager();
        configuration = null;
    }

    @Override
    public PrinterProperties getPrinterProperties(int PRID) {
        // Same fixed properties for every PRID, as a new object on each call.
        return new PrinterProperties(300, 300, 4096);
    }

    @Override
    public ArrayList<DeviceInfo> listAllPrinters() {
        ArrayList<DeviceInfo> allDevInfo = new ArrayList<>();

        PrinterProperties props = getPrinterProperties(0);
        DeviceInfo devInfo = new DeviceInfo(DeviceInfo.Kind.Wireless, props, "Virtual");
        // Added before its fields are set; the list holds the reference, so the later assignments
        // still appear in the returned entry.
        allDevInfo.add(devInfo);
        devInfo.location = "File Storage";
        devInfo.isResolved = true;
        devInfo.name = "File Storage";
        devInfo.host = null;
        devInfo.allMechInfo = new ArrayList<>();

        // Mechanism 1 is Left and 0 is Right, matching the L and R labels in
        // printerStatusResponse.
        DeviceMechInfo mechInfo = new DeviceMechInfo(1, DeviceInfo.MechPosition.Left);
        devInfo.allMechInfo.add(mechInfo);

        mechInfo = new DeviceMechInfo(0, DeviceInfo.MechPosition.Right);
        devInfo.allMechInfo.add(mechInfo);

        return allDevInfo;
    }

    public PrinterStatusResponse printerStatusResponse() {
        // Built fresh on each call, with mechanisms 0 and 1 Online regardless of what has been
        // saved.
        PrinterStatusResponse printerStatus = new PrinterStatusResponse();

        PrinterMechStatus mechStatus = new PrinterMechStatus(0, DeviceInfo.Kind.Wireless);
        printerStatus.addStatus(mechStatus);
        mechStatus.stringValue = "File Image Storage R";
        mechStatus.state = PrinterMechStatus.State.Online;
        mechStatus.status = 24;

        mechStatus = new PrinterMechStatus(1, DeviceInfo.Kind.Wireless);
        printerStatus.addStatus(mechStatus);
        mechStatus.stringValue = "File Image Storage L";
        mechStatus.state = PrinterMechStatus.State.Online;
        mechStatus.status = 24;

        return printerStatus;
    }

    public ArrayList<UsbDevDescriptor> listAllDeviceDescriptors() {
        // A single descriptor with fixed values, so device enumeration sees exactly one entry.
        UsbDevDescriptor descriptor = new UsbDevDescriptor(0, 0, 0,2,
                "File Image Storage", "Virtual File Image Storage");
        ArrayList<UsbDevDescriptor> allDevices = new ArrayList<>();
        allDevices.add(descriptor);
        return allDevices;
    }

    public PrinterResponse savePrintJobParcel(PrintJobParcel printJob) {
        // Both checks throw AssertionError directly, so they run even with JVM assertions
        // disabled.
        if(printJob == null) throw new AssertionError();
        if(printJob.bitmap == null) throw new AssertionError();

        Bitmap bitmap = printJob.bitmap;
        // "boha_" plus the current epoch milliseconds, e.g. 1234567 gives "boha_1234567"; no
        // extension, as the MIME type is set separately.
        String fname = "boha_"+System.currentTimeMillis();
        PrinterResponse response;
        try {
            Uri fileUri = saveBitmap(context, bitmap, fname);
            // PRID comes from the job, stringValue holds the URI text, and jobId stays at its
            // default -1.
            response = new PrinterResponse(printJob.PRID, true, 0);
            response.stringValue = fileUri == null? "<uri=null>" : fileUri.toString();
        } catch (Exception x) {
            // Any Exception lands here, not just IOException from saveBitmap, so the caller gets a
            // failed response instead of a throw.
            log("cannot save file");
            x.printStackTrace();
            // Failure uses code ERR_SAVE_FILE, and stringValue holds the exception message, which may be
            // null.
            response = new PrinterResponse(printJob.PRID, false, PRN.ERR_SAVE_FILE);
            response.stringValue = x.getMessage();
        }
        return response;
    }

    private Uri saveBitmap(Context context, Bitmap bitmap, String displayName) throws IOException {
        // PNG is lossless, so the quality 95 passed to compress below does not change the output.
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);

        ContentResolver resolver = context.getContentResolver();
        Uri uri = null;

        try {
            final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // The MediaStore row exists before any bytes are written, which is why a later failure
            // must remove it.
            uri = resolver.insert(contentUri, values);

            if (uri == null)
                throw new IOException("Failed to create new MediaStore record.");

            // Try-with-resources closes the stream before uri is returned; an IOException from
            // closing also reaches the cleanup below.
            try (OutputStream stream = resolver.openOutputStream(uri)) {
                if (stream == null)
                    throw new IOException("Failed to open output stream.");

                if (!bitmap.compress(format, 95, stream))
                    throw new IOException("Failed to save bitmap.");
            }
            return uri;
        }  catch (IOException e) {

            // Only IOException reaches this cleanup; uri is still null when insert itself failed,
            // so nothing is deleted then.
            if (uri != null) {
                // Don't leave an orphan entry in the MediaStore
                resolver.delete(uri, null, null);
            }

            // Rethrown so savePrintJobParcel reports ERR_SAVE_FILE with this message.
            throw e;
        }
    }

    private static void log(String msg) {
        Log.d("FSPrintManager", msg);
    }
}
