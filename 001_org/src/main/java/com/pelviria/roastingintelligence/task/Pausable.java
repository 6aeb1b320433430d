package com.pelviria.roastingintelligence.task;

/**
 * A task run at a fixed rate that can be paused without being cancelled. While paused, a run
 * does no work.
 */
public interface Pausable extends Runnable {

    boolean isPaused();

    void setPaused(boolean paused);
}
