/*
 * A daemon thread that polls its registered tasks and runs each due one on itself, one after
 * another.
 */
package opt.timer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Checks its tasks every 100 ms and runs each one whose interval has passed, stamping it anew. */
public class TimerRunner extends Thread {
    /**
     * CopyOnWriteArrayList lets register add tasks while run is iterating.
     */
    private final List<TimerInterface> tasks = new CopyOnWriteArrayList<>();

    public TimerRunner() {
        // A daemon thread does not keep the JVM alive once the other threads end.
        setDaemon(true);
    }

    public void register(TimerInterface task) {
        tasks.add(task);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            long now = System.currentTimeMillis();
            for (TimerInterface task : tasks) {
                // The stamp is set before execute, so a task that takes 3 s with a 1 s interval
                // runs again at the first check after it returns, not in a burst.
                if (now - task.lastTimeStamp >= task.interval) {
                    task.lastTimeStamp = now;
                    task.execute();
                }
            }
            try {
                sleep(100);
            } catch (InterruptedException e) {
                // An interrupt during sleep ends the loop; one that arrives during execute is seen
                // by the while check.
                return;
            }
        }
    }
}
