/*
 * Dialog button handler that requests the selected member's location. It queues a message of type
 * 3 with the attachment "locationrequest" through the fragment's SendMsg task.
 */
package net.zaldavik.android.fragments;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.util.Connectivity;

class HomeFragment$6 implements DialogInterface.OnClickListener {
    public final HomeFragment fragment;

    public HomeFragment$6(HomeFragment homeFragment) {
        fragment = homeFragment;
    }

    @Override
    public void onClick(DialogInterface dialog,
            int which) {
        // Nothing is sent unless CallService.connectivityListener is set. Without a network
        // connection, the user gets a settings dialog instead.
        if (CallService.connectivityListener != null) {
            if (Connectivity.isConnected(fragment.activity)) {
                // The message is stamped with the current time and addressed to
                // selectedMemberUuid, so it goes to the member selected when the button is
                // pressed.
                SMSData data = new SMSData(System.currentTimeMillis(),
                        "", 1);
                data.status = 3;
                data.contact = fragment.selectedMemberUuid;
                data.type = 3;
                data.attachment = "locationrequest";
                fragment.new SendMsg(data).execute();
            } else {
                Helper.showSettingsDialog(fragment.activity);
            }
        } else {
            FragmentActivity activity = fragment.activity;
            String tag = FamilyContant.tag;
        }
    }
}
