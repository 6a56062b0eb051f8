package net.zaldavik.android.monitor.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.zaldavik.android.core.ZaldaVikRegistrar;
import net.zaldavik.android.monitor.core.listener.GPSListener;
import net.zaldavik.android.monitor.core.listener.NetworkConnectivityListener;
import net.zaldavik.android.monitor.protocol.BaseEvent;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;

/**
 * The background service of the older screens. While it runs it holds the registrar, which syncs
 * on its own timer and on reconnect, the timers of the TiTasks and the event upload. Its state is
 * static so the screens can reach it; serviceRunning is read under the CallService.class lock.
 * connectivityListener is set at app start and does not depend on the service.
 */
public class CallService extends Service {

    public static NetworkConnectivityListener connectivityListener = null;
    public static final ArrayList<GPSListener> listeners = new ArrayList<GPSListener>();
    public static GPSListener mGPSListener = null;
    public static ZaldaVikRegistrar registrar = null;
    public static TimerManager timerManager = null;
    public static UploadManager uploadManager = null;
    public static boolean serviceRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.INFO, "CallService : onCreate");
        }
        synchronized (CallService.class) {
            serviceRunning = true;
        }
        if (connectivityListener == null) {
            connectivityListener = new NetworkConnectivityListener();
        }
        timerManager = new TimerManager();
        uploadManager = new UploadManager();
        registrar = new ZaldaVikRegistrar();
        // Syncs now and registers for reconnects; the registrar then keeps its own timer.
        registrar.start2();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.INFO, "CallService : onDestroy");
        }
        synchronized (CallService.class) {
            serviceRunning = false;
        }
        timerManager.timer.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * One-shot timers. Ids count up from 1, so a stored id of -1 or 0 never names a timer. When a
     * timer fires, its task's onTimerFired gets the id, on the timer thread.
     */
    public static class TimerManager {

        public final Timer timer = new Timer("CallService", true);
        public final HashMap<Long, TimerTask> timers = new HashMap<Long, TimerTask>();
        public long lastTimerId = 0;

        public final synchronized long startTimer(int delay, final TiTask task) {
            final long timerId = ++lastTimerId;
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    synchronized (TimerManager.this) {
                        timers.remove(timerId);
                    }
                    task.onTimerFired((int) timerId);
                }
            };
            timers.put(timerId, timerTask);
            timer.schedule(timerTask, delay);
            return timerId;
        }

        public final synchronized void cancelTimer(long timerId) {
            TimerTask timerTask = timers.remove(timerId);
            if (timerTask != null) {
                timerTask.cancel();
            }
        }
    }

    /**
     * Events saved here go to the same upload queue as Helper.uploadEvent.
     */
    public static class UploadManager {

        public final void saveEvent(BaseEvent event) {
            Helper.uploadEvent(event);
        }
    }
}
