package transact.boha.softprintstation;

import java.util.concurrent.CountDownLatch;

public class LockJob implements Runnable {
    private final Runnable runnableJob;
    private final CountDownLatch doneSignal;

    public LockJob(Runnable runnableJob) {
        if(runnableJob == null)
            throw new AssertionError();
        doneSignal = new CountDownLatch(1);
        this.runnableJob = runnableJob;
    }
    public void await( )  {
        try {
            doneSignal.await();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }
    public void run() {
        runnableJob.run();
        doneSignal.countDown();
    }
}
