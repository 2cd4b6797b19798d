/*
 * Defines the jobs the USB printer manager runs: a status query, a job that sends prebuilt print
 * bytes, and a job that turns a bitmap into a 1-bit raster. Job.execute builds one response, lets
 * the subclass's run fill it through the manager's write and read, and reports it to the
 * completion callback. send turns a failed or short write into an error, and printData puts the
 * 13-byte header before every print body.
 */
package com.galvator.boha.usbprinterlib.usbprint;

import android.graphics.Color;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.config.PrintDocumentConfig;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;

/**
 * The jobs that the USB printer manager runs.
 */
public class PpJobs {

    /**
     * Calls onJobStarted, does the job's work, then calls onJobEnded, all with one response that
     * carries the job id and PRID.
     */
    abstract static class Job implements IExecutable {
        final int PRID;
        /**
         * Null unless set; execute then skips both notifications.
         */
        private IExecutorCompletion callback;

        Job(int PRID) {
            this.PRID = PRID;
        }

        @Override
        public void setJobResultCallback(IExecutorCompletion callback) {
            this.callback = callback;
        }

        @Override
        public void execute(int jobId, USBPrinterManager printerManager) {
            PrinterResponse response = new PrinterResponse(PRID);
            response.jobId = jobId;
            if (callback != null) callback.onJobStarted(response);
            // An exception from run skips onJobEnded.
            run(printerManager, response);
            log(getClass().getSimpleName() + " " + response);
            if (callback != null) callback.onJobEnded(response);
        }

        abstract void run(USBPrinterManager printerManager, PrinterResponse response);

        void send(USBPrinterManager printerManager, PrinterResponse response, byte[] data) {
            int n = printerManager.write(PRID, data);
            // Only a full write succeeds, and it leaves the byte count in value. A negative return
            // is already a PRN code and passes through; a short count becomes ERR_TRANSFER, for
            // example "10 of 13 bytes sent".
            if (n == data.length) {
                response.value = n;
            } else {
                response.setError(n < 0 ? n : PRN.ERR_TRANSFER, n + " of " + data.length + " bytes sent");
            }
        }
    }

    /**
     * The print header (see CMD.CmdPrint) followed by body.
     */
    static byte[] printData(int PRID, int copyNumber, byte[] body) {
        // head is 6 + 3 = 9, so the four fields sit at offsets 9 to 12 and the body starts at 13.
        int head = CMD.CmdPrint.length + CMD.CmdRepeat.length;
        byte[] data = new byte[head + 4 + body.length];
        System.arraycopy(CMD.CmdPrint, 0, data, 0, CMD.CmdPrint.length);
        System.arraycopy(CMD.CmdRepeat, 0, data, CMD.CmdPrint.length, CMD.CmdRepeat.length);
        // Big-endian: a count of 258 gives the bytes 01 02; counts above 65535 lose their high
        // bits.
        data[head] = (byte) (copyNumber >> 8);
        data[head + 1] = (byte) copyNumber;
        data[head + 2] = 5;
        data[head + 3] = (byte) (PRID + 100);
        System.arraycopy(body, 0, data, head + 4, body.length);
        return data;
    }

    /**
     * Asks the printer of PRID for the status of all its mechanisms; with no answer the response
     * is an error and holds no status.
     */
    public static class GetPortStatusAllJob extends Job {
        public GetPortStatusAllJob(int PRID, IConfiguration config) {
            super(PRID);
        }

        @Override
        void run(USBPrinterManager printerManager, PrinterResponse response) {
            int n = printerManager.write(PRID, CMD.CmdStatus);
            // 3 head bytes; the third minus 40 is the count that follows
            byte[] head = n < 0 ? null : printerManager.read(PRID, 3);
            // Each step runs only if the one before it worked. For a head of 06 14 2F, 0x2F is 47,
            // so 7 more bytes are read, 10 in all. A third byte below 40 skips the second read;
            // because Java bytes are signed, 0x80 and above count as negative here.
            int more = head == null ? -1 : head[2] - 40;
            byte[] rest = more < 0 ? null : printerManager.read(PRID, more);
            if (rest == null) {
                // A failed write keeps its own code; a failed read becomes ERR_TRANSFER.
                response.setError(n < 0 ? n : PRN.ERR_TRANSFER, "no status reply");
                return;
            }
            byte[] reply = new byte[head.length + rest.length];
            System.arraycopy(head, 0, reply, 0, head.length);
            System.arraycopy(rest, 0, reply, head.length, rest.length);
            // A malformed reply sets no error on response itself; any parse error stays inside the
            // parsed status response.
            response.printerStatusResponse = PrinterStatusResponse.parsePrinterStatusData(reply, PRID);
        }
    }

    /**
     * Writes the file's bytes behind the print header for its PRID and copy count, in one write.
     */
    public static class PrintPrnFileJob extends Job {
        private final JobModels.PrnFile prnFile;

        public PrintPrnFileJob(IConfiguration config, JobModels.PrnFile prnFile) {
            super(prnFile.PRID);
            this.prnFile = prnFile;
        }

        @Override
        void run(USBPrinterManager printerManager, PrinterResponse response) {
            send(printerManager, response, printData(PRID, prnFile.copyNumber, prnFile.data));
        }
    }

    /**
     * Sends the bitmap as rows of bytesPerRow bytes, one bit a pixel, dark = 1, leftmost pixel in
     * the high bit.
     */
    public static class PrintRasterJob extends Job {
        private final JobModels.Print print;

        public PrintRasterJob(JobModels.Print print, IConfiguration config) {
            super(print.PRID);
            this.print = print;
        }

        @Override
        void run(USBPrinterManager printerManager, PrinterResponse response) {
            PrintDocumentConfig raster = print.config;
            // The array starts zero-filled, so light or transparent pixels stay 0 bits.
            // bytesPerRow must cover width / 8 rounded up, and the bitmap must be at least width
            // by height, or the loop throws.
            byte[] rows = new byte[raster.bytesPerRow * raster.height];
            for (int y = 0; y < raster.height; y++) {
                for (int x = 0; x < raster.width; x++) {
                    int pixel = print.bitmap.getPixel(x, y);
                    // Dark means alpha of at least 128 and luminance under 0.5. For x = 10, y = 2
                    // and 48 bytes a row, the bit goes in byte 97 with mask 0x20.
                    if (Color.alpha(pixel) >= 128 && Color.luminance(pixel) < 0.5f)
                        rows[y * raster.bytesPerRow + x / 8] |= (byte) (0x80 >> (x & 7));
                }
            }
            send(printerManager, response, printData(PRID, print.copyNumber, rows));
        }
    }

    private static void log(String msg) {
        Log.d("PpJobs", msg);
    }
}
