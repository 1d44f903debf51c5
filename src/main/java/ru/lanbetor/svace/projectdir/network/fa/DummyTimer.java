/*
 * An ITimer that never expires: start, stop and isValid always report success, and
 * getRemainingTime reports 0.
 */
package ru.lanbetor.svace.projectdir.network.fa;

public class DummyTimer implements ITimer {

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public long getRemainingTime() {
        // No time limits for dummies.
        return 0;
    }

}
