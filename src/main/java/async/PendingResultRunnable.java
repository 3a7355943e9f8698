/*
 * Runs a job on a worker thread and holds a broadcast open while it runs, for at most the given
 * number of seconds. The pending result is finished exactly once: when the job ends, throws, or
 * the time is up, whichever comes first.
 */
package async;

import android.content.BroadcastReceiver;
import android.util.Log;

/**
 * Runs a receiver's job while goAsync keeps its broadcast alive.
 */
public final class PendingResultRunnable implements Runnable {

    private final int seconds;
    private final Runnable job;
    private final BroadcastReceiver.PendingResult result;

    public PendingResultRunnable(int seconds, Runnable job, BroadcastReceiver.PendingResult result) {
        this.seconds = seconds;
        this.job = job;
        this.result = result;
    }

    @Override
    public void run() {
        Thread worker = new Thread(() -> {
            try {
                job.run();
            } catch (RuntimeException e) {
                Log.w("PendingResultRunnable", "job failed", e);
            }
        });
        worker.start();
        try {
            worker.join(seconds * 1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        result.finish();
    }
}
