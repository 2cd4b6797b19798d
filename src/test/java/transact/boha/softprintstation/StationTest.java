package transact.boha.softprintstation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.provider.MediaStore;

import com.galvator.boha.usbprinterlib.interfaces.IPrintProxy;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;
import com.galvator.boha.usbprinterlib.usbprint.CMD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import transact.boha.softprintstation.standin.UsbPrinterStandIn;

/**
 * Each job through the app as it joins itself, over a real socket on the port it reports.
 */
@RunWith(RobolectricTestRunner.class)
public class StationTest {
    /**
     * Print-job header; the tests below change only its last two bytes: byte 12 comes back as byte
     * 1 of the reply, and setting byte 11 to 4 gets CMD.AckNoPrinter.
     */
    static final byte[] HEADER = {0x1B, 0x50, 0x52, 0x49, 0x4E, 0x54, 0x1B, 0x43, 0x4E, 0, 2, 5, 101};
    private ActivityController<MainActivity> activity;
    private SoftPrintManager station;

    @Before
    public void launch() {
        // lastJob is static and shared across tests, so it is cleared here; otherwise a job from
        // an earlier test would end the polling in printRequest at once.
        UsbPrinterStandIn.lastJob = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        station = MainApplication.sharedApplication().getPrintManager();
    }

    @After
    public void finish() {
        activity.get().finish();
        activity.destroy();
    }

    /**
     * Reads until end of stream, so the call returns only once the station closes the connection;
     * halfClose sends end-of-stream after the request, which the print tests use to mark where the
     * job data ends.
     */
    private byte[] ask(byte[] request, boolean halfClose) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", station.getServerInfo().port)) {
            socket.getOutputStream().write(request);
            if (halfClose) socket.shutdownOutput();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) reply.write(b);
            return reply.toByteArray();
        }
    }

    /**
     * Returns a followed by b, e.g. the 13-byte HEADER and "hello" give 18 bytes.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Keeps only the jobEnded result; the assertions read it right after the request calls return,
     * so the test needs jobEnded to have run by then.
     */
    static class Ended<T> implements IPrintProxy.GenericCallback<T> {
        T result;
        public void jobScheduled(int PRID, int jobId) {}
        public void jobStarted(T result) {}
        public void jobEnded(T result) { this.result = result; }
        public void jobChanged(T result) {}
    }

    @Test
    public void launchingStartsAndFinishingStops() throws Exception {
        assertTrue(station.isRunning());
        SoftPrintManager.ServerInfo info = station.getServerInfo();
        assertEquals(SoftPrintManager.DefaultServiceName, info.name);
        // Opening and closing a socket proves the reported port accepts connections.
        new Socket("127.0.0.1", info.port).close();

        activity.get().finish();
        activity.destroy();
        assertFalse(station.isRunning());
        assertNull(station.getServerInfo());
        try {
            // Once the activity is destroyed the port must refuse connections; any other exception
            // fails the test.
            new Socket("127.0.0.1", info.port).close();
            fail("port still open");
        } catch (ConnectException expected) {
        }
        // Launches again so that finish() in @After has a live activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup();

        ShadowNsdManager.reset(); // as NSD drops a listener whose registration failed
        // A failed NSD registration followed by stop() must still leave the station stopped.
        station.onRegistrationFailed(new NsdServiceInfo(), NsdManager.FAILURE_INTERNAL_ERROR);
        station.stop();
        assertFalse(station.isRunning());
    }

    @Test
    public void statusRequest() throws Exception {
        // With no printer plugged in, the station answers a status request with
        // ClientThread.bufNoStat.
        assertArrayEquals(ClientThread.bufNoStat, ask(CMD.CmdStatus, false));
        UsbPrinterStandIn.plugIn(RuntimeEnvironment.getApplication());
        byte[] expected = {0x06, 0x14, 0x2F, 0x18, 1, 0, 0x18, 1, 0, (byte) 0xAB};
        assertArrayEquals(expected, ask(CMD.CmdStatus, false));
    }

    @Test
    public void firmwareIdRequest() throws Exception {
        assertArrayEquals(new byte[] {0x06, 0x22, 0x2D, '1', '.', '2', '.', '3'}, ask(CMD.CmdGetFWID, false));
    }

    @Test
    public void printRequest() throws Exception {
        UsbPrinterStandIn.plugIn(RuntimeEnvironment.getApplication());
        byte[] job = concat(HEADER, "hello".getBytes());
        byte[] ack = ask(job, true);
        assertEquals(6, ack.length);
        assertEquals(0x06, ack[0]);
        assertEquals(101, ack[1]);
        // Bytes 4 and 5 form a big-endian number that must be positive, e.g. 0x00, 0x07 gives 7.
        assertTrue(((ack[4] & 0xff) << 8 | (ack[5] & 0xff)) > 0);
        for (int i = 0; i < 100 && UsbPrinterStandIn.lastJob == null; i++) Thread.sleep(50);
        assertArrayEquals(job, UsbPrinterStandIn.lastJob);

        byte[] noPrinter = HEADER.clone();
        noPrinter[12] = 105;
        // With byte 12 set to 105, the reply is 0x15 followed by that same byte.
        assertArrayEquals(new byte[] {0x15, 105}, ask(concat(noPrinter, "x".getBytes()), true));
        byte[] wrongCommand = HEADER.clone();
        wrongCommand[11] = 4;
        assertArrayEquals(CMD.AckNoPrinter, ask(concat(wrongCommand, "x".getBytes()), true));
        File tmp = new File(RuntimeEnvironment.getApplication().getCacheDir(), "prn");
        // Waits up to about 5 seconds for the "prn" cache directory to empty, so the jobs sent
        // above must leave no files behind.
        for (int i = 0; i < 100 && tmp.list().length > 0; i++) Thread.sleep(50);
        assertEquals(0, tmp.list().length);
    }

    @Test
    public void printServiceClient() {
        PServiceConsumer consumer = MainApplication.sharedApplication().getPServiceConsumer();
        assertTrue(consumer.isConnectedToService());
        // The bitmap has to end up in MediaStore as a PNG whose display name starts with "boha_".
        consumer.printBitmap(0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 1);
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE},
                null, null, null)) {
            assertNotNull(c);
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(0).startsWith("boha_"));
            assertEquals("image/png", c.getString(1));
        }
        Ended<PrinterStatusResponse> status = new Ended<>();
        Ended<String> firmware = new Ended<>();
        assertTrue(consumer.requestPrinterStatus(0, status));
        assertTrue(consumer.requestFirmwareVersion(0, firmware));
        assertEquals("File Image Storage R", firmware.result);
        assertTrue(status.result.isSuccess());
        assertTrue(consumer.getSysInfo());
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PSVC")) logs.add(item.msg);
        // The PSVC log must show job #1 ending on printer #0 and each request ending with its
        // result.
        assertTrue(logs.contains("job #1 ended on printer #0"));
        assertTrue(logs.contains("requestFirmwareVersion-jobEnded:File Image Storage R"));
        assertTrue(logs.stream().anyMatch(m -> m.startsWith("requestPrinterStatus-jobEnded:")));
        assertTrue(logs.stream().anyMatch(m -> m.startsWith("getSystemInfo-result:SystemInfo{printers:[")));

        consumer.disconnectPrintService();
        assertFalse(consumer.isConnectedToService());
        // After disconnecting, every request returns false at once, even with null callbacks.
        assertFalse(consumer.requestPrinterStatus(0, null));
        assertFalse(consumer.requestFirmwareVersion(0, null));
        assertFalse(consumer.getSysInfo());
    }
}
