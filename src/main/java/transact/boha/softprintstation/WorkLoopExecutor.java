package transact.boha.softprintstation;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Single background thread with its own Looper; work posted here runs in order on it.
 */
public class WorkLoopExecutor extends Thread implements IExecutor {
    private volatile Looper looper;
    private Handler workHandler;

    public WorkLoopExecutor() {
        super("work-loop-default");
    }

    @Override
    public boolean postAndWait(Runnable runnable) {
        // workHandler exists only after run() has prepared the looper, so posting earlier returns
        // false.
        Handler handler = workHandler;
        if (handler == null) return false;
        if (runnable == null) return false;
        LockJob job = new LockJob(runnable);
        boolean queued = handler.post(job);
        // The caller waits here for a queued job until it has run or quit() has ended this thread
        // and dropped it; the return value only reports whether it was queued.
        while (queued && !job.await(100) && isAlive());
        return queued;
    }

    @Override
    public boolean post(Runnable runnable) {
        // Read once into a local so a concurrent quit() nulling the field cannot cause a null
        // dereference between check and use.
        Handler handler = workHandler;
        if (handler == null) return false;
        if (runnable == null) return false;
        return handler.post(runnable);
    }

    @Override
    public void run() {
        try {
            Looper.prepare();
            looper = Looper.myLooper();
            // The no-arg Handler binds to this thread's looper, prepared just above.
            workHandler = new Handler();
            // quit() interrupts before it looks for the looper, so one that came earlier is seen here.
            if (isInterrupted()) Looper.myLooper().quit();
            Looper.loop();
            log("Runloop-End-OK");
        } catch (Exception x) {
            log("Runloop-End-Err " + x.getMessage());
        }
    }

    public void quit() {
        interrupt();

        if (looper != null) {
            looper.quit();
            looper = null;
        }

        if (workHandler != null) {
            // Pending posted work is dropped without running.
            workHandler.removeCallbacksAndMessages(null);
            workHandler = null;
        }
    }

    private static void log(String text) {
        Log.d("WorkLoopThread", text);
    }
}
