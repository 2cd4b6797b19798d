/*
 * Shows the station's state. On creation it starts the shared print manager if it is not running
 * and displays the server info as text, or "not running" when there is none; when the activity
 * finishes for good, it stops the manager.
 */
package transact.boha.softprintstation;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Starts the print station and shows where it serves; finishing it stops the station.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SoftPrintManager printManager = MainApplication.sharedApplication().getPrintManager();
        if (!printManager.isRunning())
            printManager.start();
        SoftPrintManager.ServerInfo serverInfo = printManager.getServerInfo();
        TextView textView = new TextView(this);
        textView.setText(serverInfo != null ? serverInfo.toString() : "not running");
        setContentView(textView);
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false on a configuration-change restart, so rotating the screen keeps the
        // station running.
        if (isFinishing())
            MainApplication.sharedApplication().getPrintManager().stop();
        super.onDestroy();
    }
}
