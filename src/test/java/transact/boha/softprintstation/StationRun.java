package transact.boha.softprintstation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import transact.boha.softprintstation.standin.UsbPrinterStandIn;

/**
 * The start, run by hand, not by the plain test command: Robolectric is the host. Plugs in the USB
 * printer stand-in, launches MainActivity and serves for station.seconds seconds:
 * mvn -q test -Dtest=StationRun -Dstation.seconds=120
 */
@RunWith(RobolectricTestRunner.class)
public class StationRun {
    @Test
    public void serve() throws Exception {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            System.out.println(item.tag + ": " + item.msg);
        ShadowLog.stream = System.out;
        UsbPrinterStandIn.plugIn(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("station: " + MainApplication.sharedApplication().getPrintManager().getServerInfo());
        Thread.sleep(Long.getLong("station.seconds", 60) * 1000);
        activity.get().finish();
        activity.destroy();
    }
}
