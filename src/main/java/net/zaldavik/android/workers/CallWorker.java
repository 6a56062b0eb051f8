package net.zaldavik.android.workers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.core.listener.GPSListener;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.util.PermissionManager;

/**
 * Starts tracking this device's own location: listener asks for a fix every gpsinterval seconds,
 * and LocationReceiver uploads each one as a GPSEvent through Helper.uploadEvent. The updates go
 * on after the run ends, until Helper.deleteFamily removes them with the listener's
 * PendingIntent.
 */
public class CallWorker extends Worker {

    public static GPSListener listener = null;

    public CallWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Called while the own location is older than the gps interval. A run that is still pending
     * is kept rather than a second one added. FamilyContant.appContext must already be set.
     */
    public static void schedule() {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CallWorker.class)
                .addTag("CallWorker")
                .build();
        WorkManager.getInstance(FamilyContant.appContext).enqueueUniqueWork("CallWorker", ExistingWorkPolicy.KEEP, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        if (FamilyContant.appContext == null) {
            FamilyContant.appContext = getApplicationContext();
        }
        if (!PermissionManager.hasLocationPermission(FamilyContant.appContext)) {
            if (LogWriter.isLoggable(Log.WARN)) {
                LogWriter.log(Log.WARN, "CallWorker : no location permission");
            }
            return Result.failure();
        }
        try {
            if (listener == null) {
                listener = new GPSListener();
            }
            listener.startListening();
        } catch (Exception e) {
            LogWriter.logException(e);
            return Result.failure();
        }
        return Result.success();
    }
}
