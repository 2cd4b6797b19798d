/*
 * Runs a network print endpoint: it opens a listening socket, advertises it over DNS-SD through
 * Android's NsdManager, and starts a WorkLoopExecutor and a ServerThread that share the print
 * manager. stop() withdraws the advertisement, closes the server and quits the executor, in that
 * order, and skips anything that was never started. NSD callbacks keep the registration state and
 * build the ServerInfo returned by getServerInfo(), so it is null until registration succeeds and
 * again after stop() or unregistration. isRunning() reflects only whether a ServerThread exists.
 */
package transact.boha.softprintstation;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.usbprint.USBPrinterManager;

import java.net.ServerSocket;

public class SoftPrintManager implements NsdManager.RegistrationListener {
    static final String fwid = "1.2.3";
    static final String serviceType = "_printer._tcp";
    static final String DefaultServiceName = "BOHA! Virtual Print Station";
    private Context context;
    private final IConfiguration config;
    private final USBPrinterManager printManager;
    /**
     * Set once registerService() has handed this listener to NSD; it blocks a second registration
     * and tells stop() whether to unregister.
     */
    private boolean registrationRequested = false;
    private boolean serviceRegistered = false;
    private ServerThread serverThread = null;
    private WorkLoopExecutor workLoopExecutor = null;
    private ServerInfo serverInfo;
    /**
     * Port of the advertised socket, reset to -1 when registration fails or the service is
     * unregistered.
     */
    private int tmpLocalPort;

    public SoftPrintManager(Context cx, IConfiguration config, USBPrinterManager printManager) {
        this.context = cx;
        this.config = config;
        this.printManager = printManager;
    }

    public boolean isRunning() {
        return serverThread != null;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public void start() {
        ServerSocket serverSocket = initializeServerSocket();
        // Nothing is registered or started here, so isRunning() stays false.
        if (serverSocket == null) {
            log("cannot init s.socket");
            return;
        }
        int localPort = serverSocket.getLocalPort();
        // Kept so the registration callback, which may come inside registerService, can pair this
        // port with the registered name.
        tmpLocalPort = localPort;
        // Registration is requested before the executor and server thread exist; ServerInfo
        // appears only once onServiceRegistered fires.
        registerService(localPort);

        workLoopExecutor = new WorkLoopExecutor();
        workLoopExecutor.start();
        serverThread = new ServerThread(context, serverSocket, workLoopExecutor, printManager);
        serverThread.start();
    }

    public void stop() {
        // Cleared first so callers see no server info even before the unregistration callback
        // arrives.
        serverInfo = null;

        if (registrationRequested) {
            registrationRequested = false;
            NsdManager nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
            nsdManager.unregisterService(this);
        }

        if (serverThread != null) {
            serverThread.exit();
            serverThread = null;
        }

        if (workLoopExecutor != null) {
            workLoopExecutor.quit();
            workLoopExecutor = null;
        }
    }

    public ServerSocket initializeServerSocket() {
        try {
            // Tries port 9100 first; start() reads back whichever port was actually bound and
            // advertises that one.
            return new ServerSocket(9100);
        } catch (Exception eport9100) {
            log("Cannot open port 9100");
        }
        // fall back to any free port
        try {
            return new ServerSocket(0);
        } catch (Exception eport0) {
            log("Cannot open port (0)");
            eport0.printStackTrace();
        }
        // Reached only when both binds fail.
        return null;
    }

    public void registerService(int port) {
        if (registrationRequested) {
            log("already registered, skip");
            return;
        }
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(DefaultServiceName);
        serviceInfo.setServiceType(serviceType);
        serviceInfo.setPort(port);
        // TXT record attributes shown to DNS-SD browsers; the firmware id is published under two
        // keys.
        serviceInfo.setAttribute("location", "Tablet Virt");
        serviceInfo.setAttribute("txtvers", "1");
        serviceInfo.setAttribute("FirmwareV", fwid);
        serviceInfo.setAttribute("fwid", fwid);
        serviceInfo.setAttribute("mech-count", "2");
        serviceInfo.setAttribute("MFG", "Transact Technologies, Inc.");
        serviceInfo.setAttribute("MDL", "BOHA! Print Station");
        serviceInfo.setAttribute("Note", "//TODO: write a note");
        serviceInfo.setAttribute("rev-app", "//TODO: write app version");
        serviceInfo.setAttribute("build-tm", "//TODO: write timestamp");
        NsdManager nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        try {
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, this);
            // Set only when the call returns without throwing, so a failed attempt leaves
            // registration open to a later retry.
            registrationRequested = true;
        } catch (Exception x) {
            log("Error:" + x.getMessage());
        }
    }

    @Override
    public void onServiceRegistered(NsdServiceInfo serviceInfo) {
        serviceRegistered = true;
        // Uses the name NSD reports, which can differ from DefaultServiceName, paired with the
        // port saved in start().
        serverInfo = new ServerInfo(serviceInfo.getServiceName(), tmpLocalPort);
        log("ss.Registered " + serverInfo);
    }

    @Override
    public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        // NSD has dropped the listener, so stop() must not unregister it.
        registrationRequested = false;
        tmpLocalPort = -1;
        log("ss.Failed " + errorCode);
    }

    @Override
    public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
        serviceRegistered = false;
        tmpLocalPort = -1;
        serverInfo = null;
        log("ss.Unregistered");
    }

    @Override
    public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        log("ss.un.Failed " + errorCode);
    }

    private static void log(String text) {
        Log.d("SoftPrintManager", text);
    }

    /**
     * Immutable name and port of the advertised service; toString() joins them as name:port.
     */
    public static class ServerInfo {
        public final String name;
        public final int port;

        public ServerInfo(String name, int port) {
            this.name = name;
            this.port = port;
        }

        @Override
        public String toString() {
            return name + ":" + port;
        }
    }
}
