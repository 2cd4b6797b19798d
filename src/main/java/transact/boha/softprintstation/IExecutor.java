/*
 * Runs Runnables, either queued or waited on; both report success.
 */
package transact.boha.softprintstation;

public interface IExecutor {
    boolean post(Runnable runnableJob);
    boolean postAndWait(Runnable runnableJob);
}
