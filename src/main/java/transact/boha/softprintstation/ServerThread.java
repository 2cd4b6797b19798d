/*
 * Accepts TCP connections on a server socket handed in by its owner and starts one ClientThread
 * per connection, each sharing the same context, executor and print manager. Client ids count up
 * from 0 in accept order. The loop ends only when accept() throws, which exit() causes by closing
 * the socket.
 */
package transact.boha.softprintstation;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

import com.galvator.boha.usbprinterlib.usbprint.USBPrinterManager;

import java.net.ServerSocket;
import java.net.Socket;

public class ServerThread extends Thread {
    private final Context context;
    private final IExecutor executor;
    private final ServerSocket serverSocket;
    private final USBPrinterManager printManager;

    public ServerThread(Context context, ServerSocket serverSocket, IExecutor executor, USBPrinterManager printManager) {
        this.context = context;
        this.serverSocket = serverSocket;
        this.executor = executor;
        this.printManager = printManager;
    }

    @Override
    public void run() {
        log("[Run Server Thread] " + serverSocket.getLocalPort());
        try {
            // Tags this thread and each accepted socket so Android traffic statistics count the
            // sockets' traffic under this tag.
            TrafficStats.setThreadStatsTag(1024);
            int clientId = 0;
            while (true) {
                Socket soc = serverSocket.accept();
                TrafficStats.tagSocket(soc);
                log("New client connected (" + clientId + ")");
                new ClientThread(context, clientId, soc, executor, printManager).start();
                clientId++;
            }
        } catch (Exception socketException) {
            log("Error: " + socketException.getMessage() + " [stop server]");
            socketException.printStackTrace();
            log("[End Server Thread]");
        }
    }

    public void exit() {
        interrupt();
        try {
            // Closing the socket is what unblocks accept() in run(); the interrupt alone does not
            // end the loop, since accept() does not react to it and the loop never checks it.
            serverSocket.close();
        } catch (Exception x) {
            // ignored: socket is being shut down anyway
        }
        log("exit");
    }

    private static void log(String text) {
        Log.d("ServerThread", text);
    }
}
