/*
 * Handles messages posted to the home screen's handler by switching on Message.what. Codes 1 and 7
 * refresh the family name, reload the member list and redraw the map markers. Codes 4 and 3 read a
 * member id from obj and a family id from arg1, then open a confirmation dialog through
 * HomeFragment.showInputDialog. Any other code is only logged.
 */
package net.zaldavik.android.fragments;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import net.zaldavik.android.ChildSettingPreference;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;
import net.zaldavik.android.monitor.util.StringConcat;

class HomeFragment$1 extends Handler {
    public final HomeFragment fragment;

    public HomeFragment$1(final HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void handleMessage(final Message message) {
        // The message code is logged at INFO before dispatch, whatever its value, so unhandled
        // codes still leave a trace.
        if (LogWriter.isLoggable(Log.INFO)) {
            Shortcuts.log(new StringBuilder("BlockedSMSLogListView: Handler Msg: "), message.what, Log.INFO);
        }
        switch (message.what) {
            // Loads members before refreshing markers; case 7 makes the same two calls in the
            // opposite order.
            case 1: {
                boolean isForeground = HomeFragment.isForeground;
                this.fragment.updateFamilyName();
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "mHandler REGISTER_REQUEST updateMemberLocation");
                this.fragment.loadMembers();
                this.fragment.refreshMemberMarkers();
                return;
            }

            case 7: {
                boolean isForeground = HomeFragment.isForeground;
                this.fragment.updateFamilyName();
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "mHandler UPDATE_QUICK_LOCATION");
                this.fragment.refreshMemberMarkers();
                this.fragment.loadMembers();
                return;
            }

            case 4: {
                // obj must hold the member id as a String, or the cast throws ClassCastException;
                // arg1 is turned into text, so arg1 = 42 gives familyId "42".
                final String memberId = (String) message.obj;
                final String familyId = String.valueOf(message.arg1);
                if (LogWriter.isLoggable(Log.INFO)) {
                    Shortcuts.log("memberIDRemove : ", memberId, " , FamilyId : ", familyId, Log.INFO);
                }

                String title = fragment.getResources().getString(2131952361);
                String body;
                // The body text depends on admin mode, while the title and button text stay the
                // same in both branches.
                if (ChildSettingPreference.isAdminMode()) {
                    body = fragment.getResources().getString(2131952363);
                } else {
                    body = fragment.getResources().getString(2131952362);
                }
                HomeFragment.showInputDialog(fragment, title, body, fragment.getResources().getString(2131952360), memberId, familyId);
                return;
            }

            case 3: {
                final String memberId = (String) message.obj;
                final String familyId = String.valueOf(message.arg1);
                // Reads field 0 of the family record for this id, the value logged as familyName;
                // a value of Home gives the dialog title Leave From 'Home'.
                final String familyField = DatabaseInterface.getFamilyField(0, String.valueOf(familyId));
                if (LogWriter.isLoggable(Log.INFO)) {
                    Shortcuts.log(StringConcat.builder("memberIDLeave : ", memberId, " , FamilyId : ", familyId, " , familyName : "), familyField, Log.INFO);
                }

                // Here only the title is built at runtime, while the body and button text come
                // from resources.
                HomeFragment.showInputDialog(fragment, StringConcat.concat("Leave From '", familyField, "'"), fragment.getResources().getString(2131951882), fragment.getResources().getString(2131952043), memberId, familyId);
                return;
            }
        }
    }
}
