/*
 * Plays the same tone a set number of times on whichever thread runs it, sleeping a settable pause
 * (500 ms unless changed) after each tone. Any failure, including an interrupt during the sleep,
 * ends the loop as an unchecked exception.
 */
package org.pelviria.roastingintelligence.tasks;

import org.pelviria.roastingintelligence.util.SwingUtil;

public class BeepTask implements Runnable {
    private final int times;
    private final int hz;
    private final int millis;
    private int pause = 500;

    public BeepTask(int times, int hz, int millis) {
        this.times = times;
        this.hz = hz;
        this.millis = millis;
    }

    public void setPause(int pause) {
        this.pause = pause;
    }

    @Override
    public void run() {
        for (int i = 0; i < times; i++) {
            try {
                SwingUtil.tone(hz, millis, 2.0);
                Thread.sleep(pause);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
