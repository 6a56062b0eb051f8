/*
 * Checks and requests Android runtime permissions for location, background location,
 * notifications, audio, contacts and camera. The audio, contacts, camera and location request
 * methods first ask ActivityCompat whether a rationale is due. If one is due, they show the app's
 * own explanation through Helper.showAppPermissionDialog instead of the system prompt. Otherwise
 * they call requestPermissions with a code the activity's result callback receives: 1 audio, 3
 * contacts, 11 background and batched requests, 12 camera, and the caller's code for foreground
 * location. The has* checks treat a permission as held on releases that predate it.
 */
package net.zaldavik.android.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Helper;

public class PermissionManager {

    public static void requestAudioPermission(Activity activity) {
        // shouldShowRequestPermissionRationale is false both before the first request and after
        // the user chose not to be asked again, so both cases go straight to the system request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
            String message = activity.getResources()
                    .getString(2131952279);
            Helper.showAppPermissionDialog(activity, message);
        } else {
            String[] perms = {Manifest.permission.RECORD_AUDIO};

            ActivityCompat.requestPermissions(activity, perms, 1);
        }
    }

    public static void requestLocationPermission(final Activity activity,
                                                 int PERMISSION_REQUEST_CODE) {
        // The rationale shows only when it is due for both fine and coarse location; if just one
        // is due, control falls through to the later branches.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) &&
                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {

            String locationRationale = activity.getResources()
                    .getString(2131952067);

            Helper.showAppPermissionDialog(activity, locationRationale);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                hasLocationPermission(activity)) {

            // Reached on Android 10 and later when fine or coarse location is already granted,
            // e.g. on Android 11 with only coarse granted; background location is then explained
            // in a custom dialog before it is requested.
            final Dialog bgLocationDialog = new Dialog(activity);
            bgLocationDialog.setContentView(2131558548);
            // Not cancelable, so back and outside touches cannot close it; only the okay button
            // dismisses it.
            bgLocationDialog.setCancelable(false);

            // getWindow can return null, so the transparent background is applied only when a
            // window exists.
            if (bgLocationDialog.getWindow() != null) {
                bgLocationDialog.getWindow()
                        .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            ImageView icon = bgLocationDialog.findViewById(2131362711);
            icon.setImageResource(2131230868);

            TextView title = bgLocationDialog.findViewById(2131363030);
            title.setText(
                    activity.getResources().getString(2131951772));

            TextView descriptionTextview = bgLocationDialog.findViewById(
                    2131362713);
            // The string is parsed as HTML so that markup in it is rendered as formatting.
            descriptionTextview.setText(
                    Html.fromHtml(activity.getResources().getString(2131951771)));

            MaterialButton okayButton = bgLocationDialog.findViewById(2131362279);
            okayButton.setText(activity.getResources().getString(2131952250));
            okayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The rationale appears only when the system reports one is due. Otherwise
                    // background location is requested with code 11.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        String locationRationale =
                                activity.getResources()
                                        .getString(2131952067);
                        Helper.showAppPermissionDialog(activity, locationRationale);
                    } else {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 11);
                    }
                    // Dismissed after either branch, so one tap closes the dialog.
                    bgLocationDialog.dismiss();
                }
            });

            bgLocationDialog.show();

        } else {
            // Fine and coarse are requested together under the caller's code, which the caller
            // must match in its result handling.
            String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};

            ActivityCompat.requestPermissions(activity, perms, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Batches every missing permission into one request with code 11 and does nothing when all are
     * held. E.g. on Android 13 with fine location granted but coarse location and notifications
     * denied, it requests those two.
     */
    public static void requestMissingPermissions(Activity context) {
        int fineLocationPermissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        List<String> permissions = new ArrayList<>();
        if (fineLocationPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (coarseLocationPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // Background location joins the batch only on Android 10 exactly; from Android 11 it
        // cannot be requested together with foreground location, so showBackgroundLocationDialog
        // asks for it on its own.
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
                && (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED)) {
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                && (ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(context,
                    permissions.toArray(new String[permissions.size()]), 11);
        }
    }

    public static void showBackgroundLocationDialog(Activity context) {
        // Android 9 and earlier count as holding background location, so there the call goes
        // straight to requestMissingPermissions.
        if (!hasBackgroundLocationPermission(context)) {
            final Dialog dialog = new Dialog(context);
            dialog.setContentView(2131558456);

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            TextView descriptionTextview = dialog.findViewById(2131362889);
            descriptionTextview.setText(
                    Html.fromHtml(context.getResources().getString(2131951750)));
            // No cancels the dialog and Yes dismisses it; either way it closes, but only Yes
            // requests permissions.
            MaterialButton yesButton = dialog.findViewById(2131361961);
            View noButton = dialog.findViewById(2131362062);
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // E.g. on Android 12 with no location granted, Yes asks for fine and
                        // coarse only, and the dialog must be shown again to reach the background
                        // request.
                        perms = hasLocationPermission(context)
                                ? new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}
                                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION};
                    }
                    // Up to Android 10 the Yes button requests foreground and background location
                    // together; from Android 11 foreground comes first and background alone after.
                    // Both use the same code 11 as requestMissingPermissions.
                    ActivityCompat.requestPermissions(context, perms, 11);
                }
            });

            // Only outside touches are blocked; the dialog can still be cancelled with back, which
            // has the same effect as No.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            PermissionManager.requestMissingPermissions(context);
        }
    }

    public static boolean hasLocationPermission(Context context) {
        // Either fine or coarse location is enough, and before Android 6 permissions are granted
        // at install, so the check returns true.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ||
                ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasBackgroundLocationPermission(Context context) {
        // Before Android 10 there is no separate background permission, so the check returns true.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasNotificationPermission(Context context) {
        // The notification permission exists from Android 13; earlier releases return true.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context,
                        Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasContactsPermission(Context context) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_CONTACTS) ==
                        PackageManager.PERMISSION_GRANTED);
    }

    public static boolean needsPermissionRequest() {
        // Uses the application context rather than an activity and tests the same permissions
        // under the same version rules as requestMissingPermissions. It is true exactly when that
        // method would issue a request, and returns at the first missing permission.
        if (ContextCompat.checkSelfPermission(FamilyContant.appContext,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        if (ContextCompat.checkSelfPermission(FamilyContant.appContext,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
                && (ContextCompat.checkSelfPermission(FamilyContant.appContext,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED)) {
            return true;
        }

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                && (ContextCompat.checkSelfPermission(FamilyContant.appContext,
                Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)) {
            return true;
        }

        return false;
    }

    /**
     * Same rationale-or-request pattern as audio, with request code 3.
     */
    public static void requestContactsPermission(Activity activity) {

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {
            String message = activity.getResources()
                    .getString(2131952274);
            Helper.showAppPermissionDialog(activity, message);
        } else {
            String[] perms = {Manifest.permission.READ_CONTACTS};
            ActivityCompat.requestPermissions(activity, perms, 3);
        }
    }

    /**
     * Unlike the other has* checks, this one has no release cutoff.
     */
    public static boolean hasCameraPermission(AppCompatActivity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermission(AppCompatActivity activity) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            // The rationale text here is a literal, not a string resource.
            String message = "Camera";
            Helper.showAppPermissionDialog(activity, message);

        } else {
            String[] perms = {Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(activity, perms, 12);
        }

    }
}
