package net.zaldavik.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.DeleteFamilyMember;
import net.zaldavik.android.material.CustomProgressDialog;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;

/**
 * The delete button handler of DeleteAccountActivity. Deleting the account removes this phone's
 * member from every family it belongs to on the server, then removes those families locally (the
 * last one also clears the stored credentials) and opens the create/join screen.
 */
public final class DeleteAccountClickListener implements View.OnClickListener {

    public final DeleteAccountActivity activity;

    public DeleteAccountClickListener(DeleteAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        new DeleteAccountTask().execute();
    }

    /**
     * The families are left one after the other and the first failure stops the task. The ones
     * already left are removed locally either way; the account screen stays open after a failure.
     */
    public class DeleteAccountTask extends AsyncTask<Void, Void, Integer> {

        public AlertDialog progressDialog;
        public final ArrayList<String> deletedFamilyIds = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            progressDialog = CustomProgressDialog.showProgressDialog(activity,
                    activity.getResources().getString(R.string.loading));
        }

        @Override
        protected Integer doInBackground(Void... params) {
            String memberId = Config.getString2("uuidFP");
            ArrayList familyIds = DatabaseInterface.getFamilyList(1);
            int result = HttpURLConnection.HTTP_OK;
            for (int i = 0; i < familyIds.size(); i++) {
                String familyId = (String) familyIds.get(i);
                result = new DeleteFamilyMember(memberId, familyId).deleteMember();
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "delete account, family " + familyId + " result : " + result);
                if (result != HttpURLConnection.HTTP_OK) {
                    break;
                }
                deletedFamilyIds.add(familyId);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (!Helper.isActivityGone(activity) && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            for (String familyId : deletedFamilyIds) {
                Helper.deleteFamily(familyId);
            }
            if (result == HttpURLConnection.HTTP_OK) {
                AnalyticsHelper.logEvent2(activity, "Delete_Account", null);
                // The screens of the deleted account behind this one are closed with it.
                Intent intent = new Intent(activity, CreateJoinFamilyActivityNew.class);
                intent.putExtra(FamilyContant.tag, "splashscreen");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            } else {
                Helper.handleErrorCode(result, activity.getResources().getString(R.string.failed_to_request_server));
            }
        }
    }
}
