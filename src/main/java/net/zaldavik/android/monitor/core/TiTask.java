package net.zaldavik.android.monitor.core;

/**
 * A task driven by CallService.timerManager: start2 begins its work, and each timer it started
 * with timerManager.startTimer calls onTimerFired with that timer's id.
 */
public abstract class TiTask {

    public TiTask() {
    }

    public abstract void start2();

    public abstract void onTimerFired(int timerId);
}
