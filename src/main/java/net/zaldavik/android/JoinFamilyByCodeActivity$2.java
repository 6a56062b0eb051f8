package net.zaldavik.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;

/**
 * Handles "Yes" on the confirm dialog. A code already stored locally switches to that family, and
 * any other code is sent to the server.
 */
class JoinFamilyByCodeActivity$2 implements DialogInterface.OnClickListener {
    public final JoinFamilyByCodeActivity activity;

    public JoinFamilyByCodeActivity$2(JoinFamilyByCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // List 2 holds stored family codes in upper case, and list 1 below holds family IDs. The
        // lookup relies on both lists sharing positions.
        ArrayList<String> fCode = DatabaseInterface.getFamilyList(2);
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(3, "fCode size : " + fCode.size() + " , " + fCode);
        }
        // An unknown code needs a connection. Without one, the settings dialog is shown instead of
        // submitting.
        if (fCode.size() <= JoinFamilyByCodeActivity.defaultCount || !fCode.contains(activity.invitedCode.toUpperCase())) {
            NetworkInfo activeNetwork = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // Any active or connecting network counts here, not only Wi-Fi.
            boolean isWifiConn = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            if (isWifiConn) {
                activity.new sendInvitedCode().execute(new Void[0]);
            } else {
                Helper.showSettingsDialog(activity);
            }
        } else if (Authorize.isAuthenticated()) {
            String activeFamilyID = FamilyContant.activeFamilyId;
            ArrayList<String> familyList = DatabaseInterface.getFamilyList(1);
            // The code's position picks the ID: a code at index 2 selects the ID at index 2. An
            // empty ID leaves the active family unchanged.
            activeFamilyID = familyList.get(fCode.indexOf(activity.invitedCode.toUpperCase()));
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(3, "Familyid of Invitation code " + activity.invitedCode + " is " + activeFamilyID);
            }
            if (!TextUtils.isEmpty(activeFamilyID)) {
                DatabaseInterface.changeActiveFamily(activeFamilyID);
            }
            // If the member is already added, go to the family view. Otherwise go to the profile
            // editor.
            if (Config.getBoolean2("ismemberadded")) {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(3, "Already isAuthenticated");
                }
                activity.startActivity(new Intent(activity, FamilyViewActivity.class));
                activity.finish();
            } else {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(3, "Already isAuthenticated but add member");
                }
                activity.startActivity(new Intent(activity, EditProfileActivity.class));
                activity.finish();
            }
        }
    }
}
