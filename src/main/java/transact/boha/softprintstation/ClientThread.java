/*
 * Serves one socket connection on its own thread, handling a single request. runRead copies every
 * incoming byte into a temporary file under the cache's "prn" directory and keeps the first 32
 * bytes in inBuffer, where they are matched against command prefixes. A status request schedules a
 * port-status job on the USBPrinterManager, blocks on a latch until the job ends, and writes a
 * status frame. A firmware-id request writes the id string behind a short header. A print request
 * parses a header from the temporary file, schedules the rest as a print job and replies with the
 * job id; runImp's finally block then closes the socket and streams and deletes the file.
 */
package transact.boha.softprintstation;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.config.PrintDocumentConfig;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;
import com.galvator.boha.usbprinterlib.usbprint.CMD;
import com.galvator.boha.usbprinterlib.usbprint.IExecutable;
import com.galvator.boha.usbprinterlib.usbprint.JobModels;
import com.galvator.boha.usbprinterlib.usbprint.PpJobs;
import com.galvator.boha.usbprinterlib.usbprint.USBPrinterManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import transact.boha.softprintstation.datamodel.PrintJobData;

public class ClientThread  extends Thread {
    /**
     * Reply used when no status response is available; it has the 10-byte shape
     * bufferPrinterStatusResponse builds for two mechanisms (3*2+4 bytes, third byte 0x28+3*2+1 =
     * 0x2F) with all status bytes zero.
     */
    static final byte[] bufNoStat = new byte[] {0x06, 20, 0x2F, 0, 0, 0,  0, 0, 0, (byte)0xAB};
    /**
     * Result of parseBufferCommand; null means no known prefix matched or fewer than 2 bytes
     * arrived.
     */
    enum Command {GetStatus, Print, GetFWID}

    private final int id;
    private final Context context;
    private final Socket socket;
    private final IExecutor jobExecutor;
    private final USBPrinterManager printManager;
    /**
     * Created by createFileStream. The status and firmware-id branches delete it early and reset
     * it to null; otherwise runImp's finally block deletes it.
     */
    private File outputFile;
    /**
     * Opened by sendPCLFile and kept in a field so that runImp's finally block can close it on
     * every return path.
     */
    private FileInputStream fis;
    /**
     * Holds only the first 32 bytes of the request, which is enough for prefix matching; the whole
     * request goes to outputFile.
     */
    private byte[] inBuffer = null;
    private int inBufferSize = 0;
    /**
     * Written by the status job's callback on another thread and read after the latch in
     * getPrinterStatus is released; the latch's countDown/await pair makes the write visible to
     * this thread.
     */
    private PrinterStatusResponse printerStatusResponse = null;

    public ClientThread(Context cx, int id, Socket socket, IExecutor jobExecutor, USBPrinterManager printManager) {
        context = cx;
        this.id = id;
        this.socket = socket;
        this.jobExecutor = jobExecutor;
        this.printManager = printManager;
    }

    @Override
    public void run() {
        log("Run-begin");
        runImp();
        log("Run-End");
    }

    /**
     * Creates the temporary file, reads and classifies the request, then dispatches to the handler
     * that writes the reply to the same socket. Any exception is caught here, so the finally block
     * still releases resources.
     */
    private void runImp() {
        FileOutputStream fileOS = null;

        try {
            fileOS = createFileStream();
            if(fileOS == null) {
                log("Error: cannot create file stream");
                return;
            }

            Command c = runRead(fileOS);
            log("read (" + c + ")");
            if (c == null) {
                log("undefined command, end");
                return;
            }
            // Status and firmware-id requests never use the captured bytes, so the file is deleted
            // at once. Setting outputFile to null stops the finally block from deleting it a
            // second time.
            if(Command.GetStatus == c) {
                OutputStream osw = socket.getOutputStream();
                exeGetStatusCmd(osw);
                if(outputFile != null) {
                    if(!outputFile.delete())
                        log("cannot delete tmp file: " + outputFile.getAbsolutePath());
                    outputFile = null;
                }
                log("GetStatus done");
            } else if(Command.GetFWID == c) {
                OutputStream osw = socket.getOutputStream();
                exeGetFWIDCmd(osw);
                if(outputFile != null) {
                    if(!outputFile.delete())
                        log("cannot delete tmp file: " + outputFile.getAbsolutePath());
                    outputFile = null;
                }
                log("GetFWID done");
            } else if(Command.Print == c) {
                OutputStream osw = socket.getOutputStream();
                exePrintCmd(osw);
                log("Print done");
            }
        } catch (Exception x) {
            x.printStackTrace();
            log("END");
        } finally {

            // Runs on every path, including the early returns above, so the client always sees the
            // connection close after its reply.
            if(socket != null) {
                log("close socket");
                try {
                    socket.close();
                } catch (Exception x) {
                }
            }
            if(fileOS != null) {
                try {
                    fileOS.close();
                } catch (Exception x) {
                }
            }
            // The stream opened by sendPCLFile is closed before the file is deleted in the next
            // step.
            if(fis != null) {
                try {
                    fis.close();
                } catch (Exception x) {
                }
            }
            if(outputFile != null && !outputFile.delete())
                log("cannot delete tmp file: " + outputFile.getAbsolutePath());
        }
    }

    /**
     * Reads until the peer ends its stream or the parsed command is not Print. Any other result,
     * including null, ends the loop after the chunk is stored. For Print, reading continues until
     * end of stream so the whole payload reaches the file. The return value is the command parsed
     * from the last chunk read.
     */
    public Command runRead(FileOutputStream fileOS) {
        Command c = null;
        InputStream is = null;
        try {
            is =  socket.getInputStream();
            log("in-stream-open");
            byte[] bufRead = new byte[1024];

            int len = 0;
            int tot = 0;
            int offset = 0;
            inBuffer = new byte[32]; // limit
            inBufferSize = 0;
            while((len = is.read(bufRead)) >= 0) {
                if(len == 0)
                    continue;
                tot += len;
                // Once offset has passed the 32-byte buffer, later chunks go only to the file.
                // Util.memcpy's return value advances offset.
                if(offset <= inBuffer.length)
                    offset += Util.memcpy(inBuffer, bufRead, offset, len);
                inBufferSize = Math.min(offset, inBuffer.length);

                fileOS.write(bufRead, 0, len);
                // Parses the prefix buffer but passes tot, the total bytes read so far, as the
                // length, so the two-byte minimum counts all received bytes.
                c = parseBufferCommand(inBuffer, tot);
                if(c != Command.Print )
                    break;
            }

        } catch (Exception x) {
            log("Read-Error: " + x.getMessage());
            x.printStackTrace();
        }
        if(fileOS != null)
            try {
                fileOS.flush();
            } catch (Exception x) {
                x.printStackTrace();
            }

        return c;
    }

    /**
     * Writes the header {0x06, 0x22, 40+length} followed by the firmware-id bytes. For example, a
     * 5-byte id gives a third byte of 45 and an 8-byte reply. The length byte is cast, so it wraps
     * once 40+length exceeds 255. The reply is written before the logging runnable is posted, and
     * postAndWait then blocks until the executor has handled it.
     */
    private void exeGetFWIDCmd(OutputStream osw) throws IOException {
        byte[] bufVer = SoftPrintManager.fwid.getBytes();
        byte[] bufHead = new byte[] {0x06, 0x22, (byte)(40 + bufVer.length)};
        byte[] bufOut = new byte[bufHead.length + bufVer.length];
        Util.memcpy(bufOut, bufHead, 0, bufHead.length);
        Util.memcpy(bufOut, bufVer, bufHead.length, bufVer.length);
        osw.write(bufOut);

        jobExecutor.postAndWait(new Runnable() {
            public void run() {
                log("do get fwid");
            }
        });
    }
    /**
     * Blocks until the status job ends. A null response is serialized as bufNoStat.
     */
    private void exeGetStatusCmd(OutputStream osw) throws IOException, InterruptedException {
        log("exeGetStatusCmd");
        PrinterStatusResponse ps = getPrinterStatus();

        byte[] bufOutput = bufferPrinterStatusResponse(ps);
        log("STATUS: " + Util.buf2String(bufOutput));
        osw.write(bufOutput);
        log("stat sent");
    }
    /**
     * A null from sendPCLFile means the request was rejected before its header was parsed, and
     * CMD.AckNoPrinter is sent instead. Otherwise the reply is either the two-byte {0x15, prid}
     * frame or the six-byte job acknowledgement.
     */
    private void exePrintCmd(OutputStream osw) throws IOException {
        byte[] bufOutput = sendPCLFile();
        if(bufOutput == null)
            bufOutput = CMD.AckNoPrinter;
        log("wr-out: " + Util.buf2String(bufOutput));
        osw.write(bufOutput);
        log("wr-done");
    }

    private byte[] sendPCLFile() {
        // Returned for failures found after the header is parsed. Its second byte is set to the
        // job's prid64() value.
        byte [] bufAck = new byte[] { 0x15, 0 };
        log("print file " + outputFile);
        if(outputFile == null) {
            log("null file");
            return null;
        }
        long fSize = outputFile.length();
        if(fSize < PrintJobData.MIN_SIZE) {
            log("file too short (" + outputFile.getAbsolutePath() + ")");
            return null;
        }
        PrintJobData job;
        try {
            fis = new FileInputStream(outputFile);
            // The header is parsed from at most the first 256 bytes of the file.
            byte[] bufHdr = new byte[256];
            int ln = fis.read(bufHdr);

            job = PrintJobData.fromData(bufHdr, ln);
            if(job != null) {
                // Moving the channel position also moves fis, so the next read starts at the first
                // byte after the header.
                fis.getChannel().position(job.headerSize);
            }
            log("print header: " + job);
        } catch (Exception x) {
            x.printStackTrace();
            return null;
        }
        // read rest of the file and pass
        if(job == null) {
            log("wrong file (" + outputFile.getAbsolutePath() + ")");
            return null;
        }
        bufAck[1] = job.prid64();
        if(job.headerSize < 0 || job.headerSize > fSize) {
            log("wrong header size [" + job.headerSize + "] " + outputFile.getAbsolutePath());
            return bufAck;
        }
        if(fSize > Integer.MAX_VALUE) {
            log("file too large [" + fSize + "] " + outputFile.getAbsolutePath());
            return bufAck;
        }
        if(!printManager.isPrinterOnline(job.PRID)) {
            log("printer offline " + String.format("#%04x", job.PRID));
            return bufAck;
        }
        // The status is fetched and logged only; it never stops the job from being scheduled. This
        // call blocks until the status job ends.
        PrinterStatusResponse stat = getPrinterStatus();
        PrinterMechStatus mechStat = stat == null ? null : stat.getStatus(job.PRID) ;
        log("Use m status: " + mechStat);
        if(mechStat != null) {
            log ("state:"  + mechStat.state);
        } else {
            log("null mech status");
        }

        // Sized to the payload after the header. For example, fSize 1000 and headerSize 64 give
        // 936 bytes. The fSize check above keeps the cast within int range.
        byte[] bufPrn = new byte[(int) (fSize - job.headerSize)];
        try {
            // A single read fills the buffer. Only a negative count counts as a failure, and the
            // count is not compared with the buffer length.
            int szPrn = fis.read(bufPrn);
            if(szPrn < 0) {
                log("cannot read file2 (" + outputFile.getAbsolutePath() + ")");
                return bufAck;
            }
        } catch (Exception x) {
            x.printStackTrace();
            return bufAck;
        }
        JobModels.PrnFile prnFile = new JobModels.PrnFile(job.PRID, job.copyNumber, bufPrn);

        // The callbacks only log, so the reply is sent as soon as the job is scheduled, without
        // waiting for printing.
        IExecutable prnJob = new PpJobs.PrintPrnFileJob(null, prnFile);
        IExecutable.IExecutorCompletion exCallback = new IExecutable.IExecutorCompletion() {
            @Override
            public void onJobStarted(PrinterResponse printResponse) {
                log("prn-start " + printResponse);
            }

            @Override
            public void onJobEnded(PrinterResponse printResponse) {
                log("prn-end " + printResponse);
            }

            @Override
            public void onJobRescheduled(PrinterResponse printResponse) {
                log("prn-rst " + printResponse);
            }
        };
        prnJob.setJobResultCallback(exCallback);

        int jobId = printManager.scheduleJob(prnJob);
        log("print job scheduled #" + jobId);
        byte prid = job.prid64();
        // The acknowledgement is 0x06, the prid byte, then jobId in big-endian order. For example,
        // jobId 258 (0x00000102) gives bytes 0, 0, 1, 2.
        byte[] bufAckJob = new byte[] { 0x06, prid, 0, 0, 0, 0};
        bufAckJob[2] = (byte)(((jobId >> 24) & 0xFF));
        bufAckJob[3] = (byte)(((jobId >> 16) & 0xFF));
        bufAckJob[4] = (byte)(((jobId >> 8) & 0xFF));
        bufAckJob[5] = (byte)(((jobId >> 0) & 0xFF));
        return bufAckJob;
    }

    /**
     * len is the total number of bytes received, not the size of the buffer. Prefixes are tried in
     * the order status, firmware id, print, so the first match wins. Util.hasPrefix counts as a
     * match only when it returns a value above zero.
     */
    private Command parseBufferCommand(byte[] bufRead, int len) {
        if(len < 2)
            return null;
        if(Util.hasPrefix(bufRead, CMD.CmdStatus) > 0)
            return Command.GetStatus;
        else if(Util.hasPrefix(bufRead, CMD.CmdGetFWID) > 0)
            return Command.GetFWID;
        else if(Util.hasPrefix(bufRead, CMD.CmdPrint) > 0)
            return Command.Print;
        return null;
    }

    /**
     * Sets outputFile as a side effect, and runImp relies on that field to delete the file later.
     * mkdir creates only the "prn" level inside the cache directory. A failure throws, and
     * runImp's catch block handles it.
     */
    private FileOutputStream createFileStream() throws Exception {
        File dir = new File(context.getCacheDir(), "prn");
        if(!dir.exists() && !dir.mkdir()) {
            String msg = "cannot create tmp dir at: " + dir.getAbsolutePath();
            log(msg);
            throw new IOException(msg);
        }
        outputFile = File.createTempFile("pcl", ".prn", dir);
        return new FileOutputStream(outputFile);
    }

    /**
     * Clears the shared field, schedules a port-status job for all ports, and waits on a one-count
     * latch released by onJobEnded. The await has no timeout, so this thread stays blocked until
     * the job ends. If the wait is interrupted, whatever the field holds, possibly null, is
     * returned.
     */
    private PrinterStatusResponse getPrinterStatus() {
        printerStatusResponse = null;
        final CountDownLatch doneSignal = new CountDownLatch(1);
        IExecutable prnJob = new PpJobs.GetPortStatusAllJob(0, null);
        IExecutable.IExecutorCompletion exCallback = new IExecutable.IExecutorCompletion() {
            @Override
            public void onJobStarted(PrinterResponse printResponse) {
                log("job-started");
            }

            @Override
            public void onJobEnded(PrinterResponse printResponse) {
                log("job-ended");
                printerStatusResponse = printResponse == null ? null : printResponse.printerStatusResponse;
                doneSignal.countDown();
            }

            @Override
            public void onJobRescheduled(PrinterResponse printResponse) {
                log("job-rescheduled");
            }
        };
        prnJob.setJobResultCallback(exCallback);

        int jobId = printManager.scheduleJob(prnJob);
        log("status job scheduled #" + jobId);
        try {
            doneSignal.await();
        } catch (Exception x) {
            x.printStackTrace();
        }
        log("status job exit #" + jobId);
        return printerStatusResponse;
    }

    /**
     * Frame layout is 0x06, 20, a length byte, 3 status bytes per slot, then 0xAB. Slots 0 and 1
     * are always present, and one more is added for each of mechanisms 2 and 3 that has a status.
     * For example, with both present sc is 4, the frame is 16 bytes and the length byte is 0x28+13
     * = 0x35.
     */
    private static byte[] bufferPrinterStatusResponse(PrinterStatusResponse psr) {
        if(psr == null) {
            return bufNoStat;
        }

        byte[] bufRet;
        //fill-status-head
        int sc = 2;
        if(psr.getStatus(2) != null)
            ++sc;
        if(psr.getStatus(3) != null)
            ++sc;

        // 3- byte per status + head + foot
        int total = 3*sc + 4;
        bufRet = new byte[total];
        bufRet[0] = 0x06;
        bufRet[1] = 20;
        bufRet[2] = (byte)(0x28 + 3*sc + 1);
        bufRet[total - 1] = (byte)0xAB;

        // per-mechanism status, up to the closing byte
        for(int i = 0; i <= 3; i++) {
            // Stops before the slot that would reach the trailer. For a 13-byte frame, i=3 gives
            // offset 12, which equals 13-1, so only slots 0 to 2 are written.
            if(3*i + 3 >= bufRet.length - 1)
                break;
            PrinterMechStatus ms = psr.getStatus(i);
            if(ms == null) {
                // When mechanism 2 is absent, slot 2 takes mechanism 3's status. This way a frame
                // with only mechanism 3 present still carries it in its single extra slot.
                if(2 == i)
                    ms = psr.getStatus(3);
                if(ms == null) {
                    // Any slot still without a status gets a placeholder marked NoPrinter.
                    ms = new PrinterMechStatus(i, DeviceInfo.Kind.Wireless);
                    ms.state = PrinterMechStatus.State.NoPrinter;
                }
            }
            byte [] bufStat = ms.buffer3();
            Util.memcpy(bufRet, bufStat, 3*i + 3);
        }

        return bufRet;
    }

    /**
     * The row width in bytes is rounded up to whole bytes. For example, w=100 gives 12 + 1 = 13
     * because 100 & 7 is 4. The job is scheduled with empty callbacks and nothing waits for it.
     */
    private void printBitmap(Bitmap bitmap, int PRID, int copyNumber) {
        if(bitmap == null)
            throw new AssertionError();
        PrintDocumentConfig printDocumentConfig = new PrintDocumentConfig();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int wb = (w / 8) + ((w & 0x07) == 0 ? 0 : 1);
        printDocumentConfig.setRasterSize(w, h, wb);

        JobModels.Print printJobModel = new JobModels.Print(PRID, copyNumber, bitmap, printDocumentConfig);
        IExecutable prnJob = new PpJobs.PrintRasterJob(printJobModel, null);
        IExecutable.IExecutorCompletion exCallback = new IExecutable.IExecutorCompletion() {
            @Override
            public void onJobStarted(PrinterResponse printResponse) {
            }

            @Override
            public void onJobEnded(PrinterResponse printResponse) {
            }

            @Override
            public void onJobRescheduled(PrinterResponse printResponse) {
            }
        };
        prnJob.setJobResultCallback(exCallback);

        int jobId = printManager.scheduleJob(prnJob);
        log("print job scheduled #" + jobId);
    }

    /**
     * Every message is prefixed with this connection's id so that interleaved threads can be told
     * apart.
     */
    private void log(String msg) {
        Log.d("ClientThread", "[" + id + "] " + msg);
    }
}
