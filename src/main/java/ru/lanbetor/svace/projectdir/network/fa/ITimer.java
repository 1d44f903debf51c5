package ru.lanbetor.svace.projectdir.network.fa;

/**
 * Timer object interface for controlling timeouts.
 */
interface ITimer {

    /**
     * Starts timer.
     *
     * @return true if the timer has been successfully started
     */
    public boolean start();

    /**
     * Stops timer and returns results.
     *
     * @return timer results - true on success and false in case of problems.
     */
    public boolean stop();

    /**
     * Validates timer.
     *
     * @return true while the timer has not expired
     */
    public boolean isValid();

    /**
     * Request amount of time remaining before the timer expires.
     *
     * @return Milliseconds remaining before timeout. May return 0 for dummy
     * timers.
     */
    public long getRemainingTime();

}
