/*
 * Fills the current task's progress slice by elapsed time, for work that reports no progress of
 * its own.
 */
package de.norrivia.authenticator.diagnostics.utils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressManagerUtil {

    private static Logger LOGGER = LoggerFactory.getLogger(ProgressManagerUtil.class);
    
    
    /**
     * Ticks once per second, starting immediately, raising the fraction by 1/seconds and capping
     * it at 1.0. With seconds = 10 the ticks report 0.1, 0.2 and so on up to 1.0, which then
     * repeats. new Timer() starts a non-daemon thread, so the caller must cancel the returned
     * timer.
     */
    public static Timer startProgressTimer(ProgressManager progressManager, int seconds) {
        AtomicInteger duration = new AtomicInteger(0);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (progressManager != null) {
                    progressManager.reportSubProcess(Math.min(1.0, 1.0 / seconds * duration.incrementAndGet()));
                }
            }
        }, 0, 1000);
        return timer;
    }
}
