package transact.boha.softprintstation;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LockJob implements Runnable {
    private final Runnable runnableJob;
    private final CountDownLatch doneSignal;

    public LockJob(Runnable runnableJob) {
        if(runnableJob == null)
            throw new AssertionError();
        doneSignal = new CountDownLatch(1);
        this.runnableJob = runnableJob;
    }
    /**
     * True once the job has run, or when the wait is interrupted; false if the time ran out.
     */
    public boolean await(long millis)  {
        try {
            return doneSignal.await(millis, TimeUnit.MILLISECONDS);
        } catch (Exception x) {
            x.printStackTrace();
        }
        return true;
    }
    public void run() {
        try {
            runnableJob.run();
        } finally {
            doneSignal.countDown();
        }
    }
}
