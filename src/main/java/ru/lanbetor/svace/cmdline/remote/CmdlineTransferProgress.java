/*
 * Shows a running count of transferred objects and bytes on one overwritten console line. create
 * returns this counter only in interactive mode and otherwise an empty callback.
 */
package ru.lanbetor.svace.cmdline.remote;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import ru.lanbetor.svace.projectdir.util.svacerun.SvaceTransferCallbacks;
import ru.lanbetor.svace.util.CommonStaticScope;

public class CmdlineTransferProgress implements SvaceTransferCallbacks {

    /**
     * Atomic counters keep the totals consistent if notifyObjectSent is called concurrently.
     */
    private final AtomicInteger tranferredObjects = new AtomicInteger(0);
    private final AtomicLong transferredBytes = new AtomicLong();

    @Override
    public void notifyObjectSent(long size) {
        int objectNum = tranferredObjects.incrementAndGet();
        long bytes = transferredBytes.addAndGet(size);
        // Decimal megabytes: 2,500,000 bytes prints as 2.5Mb.
        float megabytes = bytes / 1E6f;
        System.out.print(String.format("Objects transferred: %d,  %.1fMb\r", objectNum, megabytes));
    }

    public static SvaceTransferCallbacks create() {
        boolean interactive = CommonStaticScope.isInteractiveMode();
        if (interactive) {
            return new CmdlineTransferProgress();
        } else {
            return SvaceTransferCallbacks.createEmptyCallback();
        }
    }
}
