/*
 * Application subclass that, at process start, publishes itself through a static accessor and
 * turns on StrictMode defaults in debug builds. It builds the SoftPrintManager from the stored
 * configuration and a new USBPrinterManager, then starts the PServiceConsumer's connection to the
 * print service.
 */
package transact.boha.softprintstation;

import android.app.Application;
import android.content.Context;
import android.net.TrafficStats;
import android.os.StrictMode;
import android.util.Log;

import com.galvator.boha.usbprinterlib.client.PrinterProxy;
import com.galvator.boha.usbprinterlib.config.Configuration;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.usbprint.USBPrinterManager;

public class MainApplication extends Application {
    private static MainApplication mainApplication;

    public static MainApplication sharedApplication() {return  mainApplication;}

    private SoftPrintManager softPrintManager;
    private PServiceConsumer pServiceConsumer;

    @Override
    public void onCreate() {
        // Assigned before super.onCreate so that sharedApplication returns this instance during
        // the rest of start-up.
        mainApplication = this;
        super.onCreate();
        log("onCreate");

        if (BuildConfig.DEBUG) {
            log("-enableDefaults()");
            // Tags this thread's socket traffic; StrictMode's defaults can flag untagged sockets.
            TrafficStats.setThreadStatsTag(10000);
            StrictMode.enableDefaults();
        }

        // createPrintManager also assigns pServiceConsumer, so it must run before the next line
        // dereferences that field.
        softPrintManager = createPrintManager();
        pServiceConsumer.connectToPrintService();
    }

    private SoftPrintManager createPrintManager() {
        Context cx = getApplicationContext();
        pServiceConsumer = new PServiceConsumer(cx, PrinterProxy.newInstance(cx));
        IConfiguration config = Configuration.loadConfiguration(cx);
        USBPrinterManager pm = new USBPrinterManager(cx, config);
        return new SoftPrintManager(cx, config, pm);
    }

    public SoftPrintManager getPrintManager(){
        return softPrintManager;
    }

    public PServiceConsumer getPServiceConsumer() {
        return pServiceConsumer;
    }


    private static void log(String msg) {
        Log.d("MainApplication", msg);
    }
}
