package net.zaldavik.android.monitor.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A thread running its own Looper. It starts when constructed, and the constructor returns only
 * once handler is set, so work can be posted to handler straight away.
 */
public class LooperThread extends Thread {

    public Handler handler = null;

    public LooperThread() {
        super("LooperThread");
        start();
        synchronized (this) {
            while (handler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    LogWriter.logException(e);
                }
            }
        }
    }

    @Override
    public void run() {
        Looper.prepare();
        synchronized (this) {
            handler = new Handler(Looper.myLooper());
            notifyAll();
        }
        Looper.loop();
    }
}
