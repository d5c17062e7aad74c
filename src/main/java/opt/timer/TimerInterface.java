/*
 * TimerRunner reads and updates these fields; a lastTimeStamp of 0 makes a task run at the first
 * check.
 */
package opt.timer;

/** A task for TimerRunner: execute() runs once interval ms have passed since lastTimeStamp. */
public abstract class TimerInterface {
    public long interval;
    public long lastTimeStamp;

    public abstract void execute();
}
