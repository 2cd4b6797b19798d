package com.galvator.boha.usbprinterlib.usbprint;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Prints on the attached USB printers. The devices with a printer-class interface, in device-name
 * order, are printers 0, 1, ...; printer n owns the PRIDs 4n..4n+3, one a mechanism. Jobs run in
 * order on a worker thread of the manager's own.
 */
public class USBPrinterManager {
    private static final int TIMEOUT_MS = 2000;
    private final UsbManager usbManager;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicInteger idGenerator = new AtomicInteger(0);
    private final HashMap<String, UsbDeviceConnection> connections = new HashMap<>();

    public USBPrinterManager(Context cx, IConfiguration config) {
        usbManager = (UsbManager) cx.getSystemService(Context.USB_SERVICE);
    }

    /**
     * True when the printer of PRID is attached and the app may use it.
     */
    public boolean isPrinterOnline(int PRID) {
        UsbDevice device = printerOf(PRID);
        return device != null && usbManager.hasPermission(device);
    }

    /**
     * Queues the job and returns its id; ids count up from 1.
     */
    public int scheduleJob(IExecutable job) {
        int jobId = idGenerator.incrementAndGet();
        worker.execute(() -> job.execute(jobId, this));
        return jobId;
    }

    /**
     * Returns the count of bytes sent, or a negative PRN code.
     */
    public int write(int PRID, byte[] data) {
        return transfer(PRID, UsbConstants.USB_DIR_OUT, data);
    }

    /**
     * Returns exactly length bytes from the printer, or null.
     */
    public byte[] read(int PRID, int length) {
        byte[] buffer = new byte[length];
        return transfer(PRID, UsbConstants.USB_DIR_IN, buffer) == length ? buffer : null;
    }

    private int transfer(int PRID, int direction, byte[] buffer) {
        UsbDevice device = printerOf(PRID);
        if (device == null || !usbManager.hasPermission(device)) return PRN.ERR_NO_PRINTER;
        UsbInterface printerInterface = printerInterface(device);
        UsbEndpoint endpoint = null;
        for (int i = 0; i < printerInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = printerInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == direction)
                endpoint = ep;
        }
        UsbDeviceConnection connection = connections.get(device.getDeviceName());
        if (connection == null) {
            connection = usbManager.openDevice(device);
            if (connection == null || !connection.claimInterface(printerInterface, true))
                return PRN.ERR_TRANSFER;
            connections.put(device.getDeviceName(), connection);
        }
        if (endpoint == null) return PRN.ERR_TRANSFER;
        int n = connection.bulkTransfer(endpoint, buffer, buffer.length, TIMEOUT_MS);
        return n < 0 ? PRN.ERR_TRANSFER : n;
    }

    private UsbDevice printerOf(int PRID) {
        ArrayList<UsbDevice> printers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (printerInterface(device) != null) printers.add(device);
        }
        printers.sort(Comparator.comparing(UsbDevice::getDeviceName));
        int n = PRID >> 2;
        return (PRID >= 0 && n < printers.size()) ? printers.get(n) : null;
    }

    private static UsbInterface printerInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER)
                return device.getInterface(i);
        }
        return null;
    }
}
