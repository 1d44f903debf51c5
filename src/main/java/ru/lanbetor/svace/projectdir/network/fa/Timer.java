package ru.lanbetor.svace.projectdir.network.fa;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * the class is used to limit working hours of network requests
 */

public class Timer implements ITimer {
    private long time;
    private int threadsNum;
    private final Object lock = new Object();
    private final AtomicBoolean isValid;
    private long sessionTime;

    /**
     * @param exceedTime time in milliseconds
     */
    Timer (long exceedTime)  {
        time = exceedTime;
        threadsNum = 0;
        isValid = new AtomicBoolean(true);
        sessionTime = 0;
    }

    /**
     * Method is used to notify timer that awaiting will be started.
     * If timer is already started, timer just saves another thread which is waiting
     * @return <tt>true</tt> if timer will limit thread working time, otherwise <tt>false</tt>
     */
    @Override
    public boolean start () {
        // Checked without the lock for speed, then again under the lock because another thread may
        // expire the timer in between.
        if (!isValid.get()) {
            return false;
        }

        synchronized (lock) {
            if (!isValid.get()) {
                return false;
            }

            // The first waiting thread opens the session. Later threads join it without resetting
            // its start.
            if (threadsNum == 0) {
                sessionTime = System.currentTimeMillis();
            }
            threadsNum++;
            return true;
        }
    }

    /**
     * Method is used to notify timer that thread wake up and has done with waiting
     * @return <tt>true</tt> if timer was not expired at the moment of call, otherwise <tt>false</tt>
     */
    @Override
    public boolean stop () {
        if (!isValid.get()) {
            return false;
        }

        synchronized (lock) {
            // The last thread to finish charges the whole session. For example, a 10000 ms budget
            // with two waits overlapping for 3000 ms leaves 7000. Only a negative balance expires
            // the timer, for good.
            threadsNum--;
            if (threadsNum == 0) {
                long worked = System.currentTimeMillis() - sessionTime;
                time -= worked;
                sessionTime = 0;
                if (time < 0) {
                    isValid.set(false);
                }
            }
        }
        return true;
    }

    /**
     * Method returns current status of timer.
     * If returns <tt>false</tt> threads are not need to call any methods on this timer anymore, because
     * timer is expired and will always return <tt>false</tt> on these methods.
     * @return <tt>true</tt> if timer is valid and works
     */
    @Override
    public boolean isValid() {
        return isValid.get();
    }

    /**
     * Method is used to determine remaining time to exceed waiting time limit.
     * @return remaining time in milliseconds. If timer is idle, returns initial amount of time (set via constructor).
     */
    @Override
    public long getRemainingTime() {
        synchronized (lock) {
            // A sessionTime of zero marks the timer as idle.
            if (sessionTime == 0) {
                return time;
            }
            // Deducts the running session, for example 7000 minus 2000 elapsed gives 5000. The
            // result can be negative.
            return time - (System.currentTimeMillis() - sessionTime);
        }
    }
}
