package transact.boha.softprintstation;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Single background thread with its own Looper; work posted here runs in order on it.
 */
public class WorkLoopExecutor extends Thread implements IExecutor {
    private Looper looper;
    private Handler workHandler;

    public WorkLoopExecutor() {
        super("work-loop-default");
    }

    @Override
    public boolean postAndWait(Runnable runnable) {
        // workHandler exists only after run() has prepared the looper, so posting earlier returns
        // false.
        if (workHandler == null) return false;
        if (runnable == null) return false;
        LockJob job = new LockJob(runnable);
        boolean br = workHandler.post(job);
        // The caller waits here for the job; the return value only reports whether it was queued.
        job.await();
        return br;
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
            Looper.loop();
            log("Runloop-End-OK");
        } catch (Exception x) {
            log("Runloop-End-Err " + x.getMessage());
        }
    }

    public void quit() {
        if (looper != null) {
            looper.quit();
            looper = null;
        }

        interrupt();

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
