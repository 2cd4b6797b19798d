/*
 * STAND-IN, not a real device: a USB printer with two mechanisms, so that the station runs under
 * Robolectric with no printer attached. This Robolectric shadow of UsbDeviceConnection (listed as
 * shadows= in robolectric.properties) answers the CMD bytes that the library sends; plugIn()
 * attaches such a printer to ShadowUsbManager, with permission.
 */
package transact.boha.softprintstation.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.util.Log;

import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.usbprint.CMD;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

import transact.boha.softprintstation.Util;
import transact.boha.softprintstation.datamodel.PrintJobData;

@Implements(UsbDeviceConnection.class)
public class UsbPrinterStandIn extends ShadowUsbDeviceConnection {
    static final byte READY = 0x18;
    /** The last print job received, header and data as sent. */
    public static volatile byte[] lastJob;
    private byte[] reply = new byte[0];
    private int marker;

    public static UsbDevice plugIn(Context cx) {
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
        configuration.setInterfaces(new Parcelable[] {printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0,
                "Stand-in", "Two-mechanism printer", "1.0", new UsbConfiguration[] {configuration},
                "0001", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) cx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            int n = Math.min(length, reply.length);
            if (n == 0) return -1; // nothing to send: as a time-out
            System.arraycopy(reply, 0, buffer, offset, n);
            reply = Arrays.copyOfRange(reply, n, reply.length);
            return n;
        }
        byte[] data = Arrays.copyOfRange(buffer, offset, offset + length);
        if (Util.hasPrefix(data, CMD.CmdStatus) > 0) {
            byte online = (byte) PrinterMechStatus.State.Online.ordinal();
            // status, state and top-form for mechanisms 0 and 1, then the marker
            reply = new byte[] {0x06, 0x14, 0x2F, READY, online, 0, READY, online, 0, (byte) ++marker};
        } else {
            PrintJobData job = PrintJobData.fromData(data, length);
            if (job != null) {
                lastJob = data;
                Log.d("UsbPrinterStandIn", "printed job: mechanism " + (job.PRID & 3) + ", copies "
                        + job.copyNumber + ", " + (length - job.headerSize) + " bytes");
            }
        }
        return length;
    }
}
