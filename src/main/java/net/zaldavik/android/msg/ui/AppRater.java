package net.zaldavik.android.msg.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import net.zaldavik.android.AnalyticsHelper;
import net.zaldavik.android.R;
import net.zaldavik.android.monitor.util.LogWriter;

/**
 * Asks the user to rate the app in the Play Store, once the app has been launched a number of
 * times and some days have passed since the first launch. The counts are kept in the "apprater"
 * preferences. "Rate" opens the store page and "No, thanks" stop the prompts for good; "Later"
 * starts the count again.
 */
public class AppRater {

    private static final String PREFS_NAME = "apprater";
    private static final String KEY_DONT_SHOW_AGAIN = "dontshowagain";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_DATE_FIRST_LAUNCH = "date_firstlaunch";

    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    /**
     * Counts one launch (and records the date of the first one). From the seventh launch on, the
     * dialog is shown once three days have passed since the first launch.
     */
    public static void appLaunched(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, 0);
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return;
        }
        long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_LAUNCH_COUNT, launchCount);
        if (prefs.getLong(KEY_DATE_FIRST_LAUNCH, 0) == 0) {
            editor.putLong(KEY_DATE_FIRST_LAUNCH, System.currentTimeMillis());
        }
        editor.commit();
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "AppRater launch count : " + launchCount);
        if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
            showRateDialogIfNeeded(activity);
        }
    }

    /**
     * Shows the dialog unless the user has rated or declined, or fewer than three days have
     * passed since the first launch (or, after "Later", since then). The first call records the
     * date when no launch has been recorded yet.
     */
    public static void showRateDialogIfNeeded(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, 0);
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return;
        }
        long firstLaunch = prefs.getLong(KEY_DATE_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            prefs.edit().putLong(KEY_DATE_FIRST_LAUNCH, System.currentTimeMillis()).commit();
            return;
        }
        if (System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(activity, prefs);
        }
    }

    private static void showRateDialog(final Activity activity, final SharedPreferences prefs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.rate_app_title));
        builder.setMessage(activity.getString(R.string.rate_app_message));
        builder.setPositiveButton(activity.getString(R.string.rate_app_rate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
                AnalyticsHelper.logEvent2(activity, "Rating_Event", null);
                Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                storeIntent.setData(Uri.parse("market://details?id=net.zaldavik.android"));
                storeIntent.setPackage("com.android.vending");
                if (storeIntent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(storeIntent);
                }
            }
        });
        builder.setNeutralButton(activity.getString(R.string.rate_app_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ask again after as many launches and days as the first time.
                prefs.edit()
                        .putLong(KEY_LAUNCH_COUNT, 0)
                        .putLong(KEY_DATE_FIRST_LAUNCH, System.currentTimeMillis())
                        .commit();
            }
        });
        builder.setNegativeButton(activity.getString(R.string.rate_app_no_thanks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
            }
        });
        builder.show();
    }
}
