/*
 * One shared instance posts each task to the main looper after delayMillis; a delay of 0 queues it
 * behind the work already waiting.
 */
package util;

import android.os.Handler;
import android.os.Looper;

/** Runs short tasks later on the main thread. */
public class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        return instance;
    }

    public void schedule(Runnable task, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }
}
