/*
 * Robolectric tests for the rules the library and station rely on: status parsing, PRID-to-printer
 * mapping, mechanism grouping, status mapping, a PrinterResponse's trip through a Message, error
 * text, print header parsing, Util edge cases and the work loop's release of its waiters.
 */
package transact.boha.softprintstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;

import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus.State;
import com.galvator.boha.usbprinterlib.status.PrinterStatus;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;
import com.galvator.boha.usbprinterlib.usbprint.PortStatus;
import com.galvator.boha.usbprinterlib.usbprint.USBPrinterManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Semaphore;

import transact.boha.softprintstation.datamodel.PrintJobData;
import transact.boha.softprintstation.standin.UsbPrinterStandIn;

/**
 * The rules that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The ACK prefix 06 14, then 0x2F: 47 - 40 = 7 bytes follow the three-byte head.
     */
    private static final byte[] REPLY = {0x06, 0x14, 0x2F, 0x18, 1, 0, 0, 2, 0, 7};

    @Test
    public void parsePrinterStatusData() {
        // Parsed for PRID 6, yet the statuses are looked up as 4 and 5, the first PRIDs of 6's
        // block 4..7.
        PrinterStatusResponse good = PrinterStatusResponse.parsePrinterStatusData(REPLY, 6);
        assertTrue(good.isSuccess());
        assertEquals(2, good.getMechStatuses().size());
        assertEquals(State.Online, good.getStatus(4).state);
        assertEquals(State.Offline, good.getStatus(5).state);
        assertEquals(7, good.getStatus(5).queryMarker);

        // Each variant breaks one rule: 0x22 is the firmware reply's second byte, 41 claims 1
        // following byte where 7 are present, and 9 bytes leave 6 of the 7.
        byte[] wrongPrefix = REPLY.clone();
        wrongPrefix[1] = 0x22;
        byte[] lengthByteTooSmall = REPLY.clone();
        lengthByteTooSmall[2] = 41;
        byte[] oneByteShort = java.util.Arrays.copyOf(REPLY, 9);
        for (byte[] bad : new byte[][] {null, {0x06, 0x14, 0x2F}, wrongPrefix, lengthByteTooSmall, oneByteShort}) {
            PrinterStatusResponse r = PrinterStatusResponse.parsePrinterStatusData(bad, 0);
            // -44 is PRN.ERR_STATUS_DATA.
            assertEquals(-44, r.errorCode);
            assertTrue(r.getMechStatuses().isEmpty());
        }
    }

    @Test
    public void printerOwnsFourPridsWhilePermitted() {
        Context cx = RuntimeEnvironment.getApplication();
        UsbDevice device = UsbPrinterStandIn.plugIn(cx);
        USBPrinterManager manager = new USBPrinterManager(cx, null);
        // One printer owns PRIDs 0 to 3; 4 >> 2 = 1 names a second printer that is not attached,
        // and -1 fails the non-negative check.
        assertTrue(manager.isPrinterOnline(0));
        assertTrue(manager.isPrinterOnline(3));
        assertFalse(manager.isPrinterOnline(4));
        assertFalse(manager.isPrinterOnline(-1));
        UsbManager usb = (UsbManager) cx.getSystemService(Context.USB_SERVICE);
        // Revoking permission takes the still-attached printer offline.
        shadowOf(usb).revokePermission(device, cx.getPackageName());
        assertFalse(manager.isPrinterOnline(0));
    }

    @Test
    public void getStatusesGroupsMechanismsByPrinter() {
        PrinterStatusResponse r = new PrinterStatusResponse();
        for (int prid : new int[] {5, 1, 0}) r.addStatus(new PrinterMechStatus(prid, DeviceInfo.Kind.Wireless));
        List<PrinterStatus> printers = r.getStatuses();
        // PRIDs 0 and 1 fall in block 0..3 and 5 in block 4..7, giving two printers; the group
        // holding 5 comes first, under base PRID 4.
        assertEquals(2, printers.size());
        assertEquals(4, printers.get(0).PRID);
        assertEquals(5, printers.get(0).leftMechStatus.PRID);
        assertNull(printers.get(0).rightMechStatus);
        assertEquals(0, printers.get(1).rightMechStatus.PRID);
        assertEquals(1, printers.get(1).leftMechStatus.PRID);
    }

    @Test
    public void parseStatusBytesStates() {
        assertEquals(State.Online, PrinterMechStatus.parseStatusBytes(0, 0, new byte[] {0x18, 0, 0, 0}).state);
        assertEquals(State.NoPrinter, PrinterMechStatus.parseStatusBytes(0, 0, new byte[] {(byte) 0xA0, 0, 0, 0}).state);
        assertEquals(State.NoPermission, PrinterMechStatus.parseStatusBytes(0, 0, new byte[] {0, 7, 0, 0}).state);
        assertEquals(State.Online, PrinterMechStatus.parseStatusBytes(0, 0, new byte[] {0, 8, 0, 0}).state);
        assertNull(PrinterMechStatus.parseStatusBytes(0, 0, new byte[] {0x18, 0, 0}));
    }

    @Test
    public void setPortStatus() {
        PrinterMechStatus s = new PrinterMechStatus(0, DeviceInfo.Kind.Wireless);
        s.setPortStatus(null);
        assertEquals(State.NoPrinter, s.state);
        assertEquals(2, s.errorCode);
        // One PortStatus is changed between calls; with returnCode 3 the state is NotResponding
        // even though status is still 0x10.
        PortStatus port = new PortStatus();
        port.status = 0x1A;
        s.setPortStatus(port);
        assertEquals(State.Online, s.state);
        port.status = 0x10;
        s.setPortStatus(port);
        assertEquals(State.NotReady, s.state);
        port.returnCode = 3;
        s.setPortStatus(port);
        assertEquals(State.NotResponding, s.state);
    }

    @Test
    public void printerResponseTravelsAsMessage() {
        PrinterResponse sent = new PrinterResponse(5);
        sent.jobId = 9;
        sent.stringValue = "uri";
        sent.setCanRecover(true);
        sent.printerStatusResponse = PrinterStatusResponse.parsePrinterStatusData(REPLY, 4);
        Message message = sent.makeMessage(3);
        assertEquals(5, message.arg1);
        assertEquals(9, message.arg2);

        // Only the data bundle reaches the fresh Message, so fromMessage must restore PRID and
        // jobId from the bundle rather than from arg1 and arg2.
        Parcel parcel = Parcel.obtain();
        message.getData().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Message received = Message.obtain();
        received.setData(Bundle.CREATOR.createFromParcel(parcel));
        PrinterResponse r = PrinterResponse.fromMessage(received);
        assertEquals(5, r.PRID);
        assertEquals(9, r.jobId);
        assertEquals("uri", r.stringValue);
        assertFalse(r.isCanRecover());
        assertEquals(State.Offline, r.printerStatusResponse.getStatus(5).state);
    }

    @Test
    public void setErrorSuccessFollowsTheSign() {
        PrinterResponse r = new PrinterResponse(0);
        // A negative code clears success and puts the detail in parentheses after the PRN text; a
        // non-negative code keeps success, and a null detail adds nothing.
        r.setError(-55, "disk");
        assertFalse(r.success);
        assertEquals("cannot save file (disk)", r.errorString);
        r.setError(3, null);
        assertTrue(r.success);
        assertEquals("status 3", r.errorString);
    }

    @Test
    public void printJobDataFromData() {
        byte[] header = StationTest.HEADER.clone();
        // In printData's layout, byte 9 is the copy count's high byte, so a 1 there adds 256 and
        // gives 258; prid64 is PRID + 100, the byte at offset 12.
        header[9] = 1;
        PrintJobData job = PrintJobData.fromData(header, header.length);
        assertEquals(258, job.copyNumber);
        assertEquals(1, job.PRID);
        assertEquals(13, job.headerSize);
        assertEquals(101, job.prid64());
        assertEquals(0, new PrintJobData(128, 1, 13).prid64());

        // 12 bytes are one short of the 13-byte header.
        assertNull(PrintJobData.fromData(header, 12));
        // Offset 0 starts CmdPrint, offset 7 is inside CmdRepeat, offset 11 must be 5, and 99 at
        // offset 12 would mean PRID -1.
        for (int[] change : new int[][] {{0, 0}, {7, 0}, {11, 4}, {12, 99}}) {
            byte[] bad = header.clone();
            bad[change[0]] = (byte) change[1];
            assertNull(PrintJobData.fromData(bad, bad.length));
        }
    }

    @Test
    public void utilEdges() {
        byte[] buffer = {1, 2, 3, 4, 5};
        // hasPrefix returns the index just past the match, here 5; a match running past the end,
        // an empty prefix or a negative offset gives -1.
        assertEquals(5, Util.hasPrefix(buffer, new byte[] {3, 4, 5}, 2));
        assertEquals(-1, Util.hasPrefix(buffer, new byte[] {4, 5, 6}, 3));
        assertEquals(-1, Util.hasPrefix(buffer, new byte[0]));
        assertEquals(-1, Util.hasPrefix(buffer, new byte[] {1}, -1));

        byte[] dst = new byte[10];
        // memcpy copies what fits from the offset and returns the count: from offset 8 in 10 bytes
        // only 1 and 2 fit, and offsets 10 and -1 copy nothing.
        assertEquals(2, Util.memcpy(dst, buffer, 8));
        assertEquals(2, dst[9]);
        assertEquals(0, Util.memcpy(dst, buffer, 10));
        assertEquals(0, Util.memcpy(dst, buffer, -1));
    }

    @Test
    public void workLoopReleasesItsWaiters() throws Exception {
        LockJob failing = new LockJob(() -> { throw new IllegalStateException(); });
        try {
            failing.run();
        } catch (IllegalStateException expected) {
        }
        // A LockJob whose action throws still releases its waiters.
        assertTrue(failing.await(0));

        WorkLoopExecutor executor = new WorkLoopExecutor();
        executor.start();
        while (!executor.post(() -> {})) Thread.sleep(10);
        Semaphore busy = new Semaphore(0);
        executor.post(busy::acquireUninterruptibly);
        // busy blocks the loop, so the waiter's job stays queued; the daemon flag keeps a stuck
        // waiter from holding the JVM open.
        Thread waiter = new Thread(() -> executor.postAndWait(() -> {}));
        waiter.setDaemon(true);
        waiter.start();
        Thread.sleep(200);
        executor.quit(); // drops the waiter's queued job
        busy.release();
        // The waiter returns even though its job never ran, so quit releases the postAndWait
        // callers of dropped jobs.
        waiter.join(5000);
        assertFalse(waiter.isAlive());
    }
}
