/*
 * Lets a user join a family by typing or deep-linking a six-character invitation code, after
 * accepting the terms. onCreateView binds the views first, and then onActivityCreated pre-fills
 * the code from the launch URI. When the fragment is started from the splash screen,
 * onActivityCreated also sends an authenticated user onward, or clears stored data for the current
 * family. A join click first looks the code up in the locally stored family list and switches the
 * active family on a match. Otherwise sendInvitationIfConnected checks the network and runs
 * sendInvitedCode, which submits the code, authorizes, and routes on the resulting status code.
 */
package net.zaldavik.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.InvitationCode;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;

public class JoinFamilyByCodeFragment extends Fragment implements View.OnClickListener {
    /**
     * Read once when the fragment is constructed, so FamilyContant.appContext must already be set
     * by then. Both onClick and the background task take their strings from it.
     */
    public final Resources resources = FamilyContant.appContext.getResources();

    public EditText codeInpt;
    public CheckBox agreeCheckBox;

    /**
     * Set in onAttach only when the host context is an Activity. onActivityCreated and the
     * successful-join path dereference it, so the fragment must be hosted by an Activity.
     */
    public Activity activity;

    /**
     * Overwritten by each join click with the trimmed input. The background task reads this field,
     * so it submits whatever was captured at the most recent click.
     */
    public String invitedCode;
    /**
     * Defaults to the splash-screen flow when the launch intent carries no extras.
     * onActivityCreated may replace it, and the join_existing click forwards it to
     * EmailVerifyActivity.
     */
    public String startType = "splashscreen";

    public JoinFamilyByCodeFragment() { }

    @Override public final void onAttach(@NonNull Context context){
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Needs codeInpt, which onCreateView has already assigned by the time this callback runs.
        super.onActivityCreated(savedInstanceState);
        Uri data = activity.getIntent().getData();
        // For a deep link, the first path segment is taken as the code and pre-filled into the
        // input. For example, a URI whose path is /AB12CD fills in AB12CD.
        if (data != null && !data.getPathSegments().isEmpty()){
            String u=data.getPathSegments().get(0);
            if (LogWriter.isLoggable(Log.DEBUG)) Shortcuts.log("invitation code : ",u,Log.DEBUG);
            codeInpt.setText(u);
        }
        if(activity.getIntent().getExtras() !=null){
            Bundle bundle = activity.getIntent().getExtras();
            // If extras exist but lack the FamilyContant.tag key, this yields null, and the null
            // check below then skips all splash-screen routing.
            startType =bundle.getString(FamilyContant.tag) ;
            if (LogWriter.isLoggable(Log.INFO)) Shortcuts.log(new StringBuilder("type :: "),startType,Log.DEBUG);
        }

        if (LogWriter.isLoggable(Log.INFO)) LogWriter.log(Log.DEBUG, "ZaldaVikStartupActivity :: onCreate");
        if(startType!=null && startType.equals("splashscreen")){
            // An authenticated user never stays here on the splash path. With the ismemberadded
            // flag set they go to the family view, otherwise to profile editing. The host activity
            // is finished in both cases, so back does not return to it.
            if (Authorize.isAuthenticated()) {
                //Now if member is added on family start family view activity
                if(Config.getBoolean2("ismemberadded")) {
                    if (LogWriter.isLoggable(Log.INFO)) LogWriter.log(Log.DEBUG, "Already isAuthenticated");
                    startActivity(new Intent(activity, FamilyViewActivity.class));
                    activity.finish();

                }else  {
                    //If user authenticated but not added here we will ask for members details
                    if (LogWriter.isLoggable(Log.INFO)) LogWriter.log(Log.DEBUG, "Already isAuthenticated but add member");
                    startActivity(new Intent(activity, EditProfileActivity.class));
                    activity.finish();
                }
            }else {
                // An unauthenticated user on the splash path stays on this screen, but SMS, family
                // location and location records stored for the current family id are deleted
                // first. Nothing is deleted when no family id is stored.
                String familyId = Config.getFamilyId();
                if (!TextUtils.isEmpty(familyId)) {
                    DatabaseInterface.deleteSmsByFamily(familyId);
                    DatabaseInterface.deleteFamilyLocations(familyId);
                    DatabaseInterface.deleteLocationRecords(familyId);
                }
            }
        }
    }

    @Override public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_join_family_by_code, container, false);
        Button join_family = view.findViewById(R.id.joinFamilyByCode);
        codeInpt = view.findViewById(R.id.joinCode);
        TextView createFam =view.findViewById(R.id.join_existing);
        agreeCheckBox =view.findViewById(R.id.agree_cb);
        TextView policyText=view.findViewById(R.id.policy_text);
        policyText.setOnClickListener(this);
        createFam.setOnClickListener(this);
        join_family.setOnClickListener(this);
        return view;
    }

    @Override public final void onClick(View view) {
        if(view.getId()==R.id.joinFamilyByCode) {
            invitedCode = Shortcuts.trimmedText(codeInpt);
            if(agreeCheckBox.isChecked()) {

                if (LogWriter.isLoggable(Log.DEBUG)) LogWriter.log(Log.DEBUG, "invitedCode : " + invitedCode + " and length : " + invitedCode.length());
                // Only exactly six characters after trimming are accepted. A five- or
                // seven-character entry shows the invitation-code error instead.
                if (invitedCode.length() == 6) {
                    ArrayList<String> fCode = DatabaseInterface.getFamilyList(2);
                    if (LogWriter.isLoggable(Log.INFO)) {LogWriter.log(Log.DEBUG, "fCode size : " + fCode.size() + " , " + fCode);}
                    // The code is uppercased before lookup, so typing ab12cd matches a stored
                    // AB12CD. A match means the family is already known locally, and no network
                    // request is made.
                    if(fCode.size() >0 && fCode.contains(invitedCode.toUpperCase())){
                        // When the code matches but the user is not authenticated, this click does
                        // nothing further.
                        if (Authorize.isAuthenticated()) {
                            String tag2 = FamilyContant.tag;
                            // The list fetched with argument 1 is indexed with the position found
                            // in the list fetched with 2, so both lists must keep the same order.
                            // The value found there is used as the family id to activate.
                            String s2 = (String) DatabaseInterface.getFamilyList(1).get(fCode.indexOf(invitedCode.toUpperCase()));
                            if (LogWriter.isLoggable(Log.INFO)) {Shortcuts.log("Familyid of Invitation code ",invitedCode," is ",s2,Log.DEBUG);}
                            if (!TextUtils.isEmpty(s2)) {
                                DatabaseInterface.changeActiveFamily(s2);
                            }
                            //Now if member is added on family start family view activity
                            if(Config.getBoolean2("ismemberadded")) {
                                if (LogWriter.isLoggable(Log.INFO)) LogWriter.log(Log.DEBUG, "Already isAuthenticated");
                                startActivity(new Intent(getActivity(), FamilyViewActivity.class));
                                getActivity().finish();

                            }else  {
                            //If user authenticated but not added here we will ask for members details
                                if (LogWriter.isLoggable(Log.INFO)) LogWriter.log(Log.DEBUG, "Already isAuthenticated but add member");
                                startActivity(new Intent(getActivity(), EditProfileActivity.class));
                                getActivity().finish();
                            }
                        }
                    }
                    else {
                        // A code not found locally is sent to the server, which requires a live
                        // connection.
                        sendInvitationIfConnected();
                    }
                }else {
                    Helper.showSnackbar(getView(), resources.getString(R.string.err_invitationcode));
                }
            } else {
                // With the terms box unchecked, a wrong length is reported first, so the terms
                // toast appears only for a six-character code.
                if(invitedCode.length()!=6){
                    Helper.showSnackbar(getView(), resources.getString(R.string.err_invitationcode));
                }else {
                    Toast.makeText(FamilyContant.appContext, resources.getString(R.string.toast_agreetermms), Toast.LENGTH_SHORT).show();
                }
            }
        } else if(view.getId()==R.id.join_existing) {
            // Marks the profile as completed before moving to email verification, and passes the
            // current start type along.
            Config.setString("isprofilecompleted","true");
            Intent intent = new Intent(getActivity(), EmailVerifyActivity.class);
            intent.putExtra(FamilyContant.tag,startType);
            startActivity(intent);
        }else if(view.getId()==R.id.policy_text) {
            String url = resources.getString(R.string.helpmate_tems_link);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            // Starts the browser only if some activity can handle the terms URL, so on a device
            // without one the tap is ignored.
            if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(i);
            }
        }
    }

    /**
     * A connected or connecting active network starts a new sendInvitedCode. With no active
     * network, the settings dialog is shown instead.
     */
    public final void sendInvitationIfConnected() {
        ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        boolean  isConected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        if(isConected){
            new sendInvitedCode().execute();
        }else {
            Helper.showSettingsDialog(getActivity());
        }
    }

    /**
     * Request code 5 with exactly one granted permission retries the invitation send. Every other
     * request code is passed to the superclass.
     */
    @Override public final void onRequestPermissionsResult(int res, String[] permission, int[] grant) {
        String p = Arrays.toString(permission);
        String g = Arrays.toString(grant);
        switch (res)  {
            case 5 :
                if (grant.length ==1 && grant[0] == PackageManager.PERMISSION_GRANTED) {
                    sendInvitationIfConnected();
                }
                break;
            default:
                super.onRequestPermissionsResult(res, permission, grant);
                break;
        }
    }

    /**
     * Runs the network part of a join off the main thread and turns its status code into
     * navigation or an error message.
     */
    public class sendInvitedCode extends AsyncTask<Void,Void,Integer> {
        /**
         * Created together with the task, so the task must be constructed while the fragment is
         * attached to its activity.
         */
        public final ProgressDialog progressDialog = new ProgressDialog(getActivity());

        @Override public final Integer doInBackground(Void... params) {
            // A 200 from submitting the code leads to an authorization call whose status replaces
            // it. onPostExecute therefore sees 200 only when both steps returned 200.
            int result = new InvitationCode(invitedCode).submitInvitationCode();
            if (LogWriter.isLoggable(Log.DEBUG)) Shortcuts.log("result invite : ",result,Log.DEBUG);
            if (result == 200) {
                result = Shortcuts.authorize(Log.DEBUG,false);
                if (LogWriter.isLoggable(Log.DEBUG)) Shortcuts.log("result auth : ",result,Log.DEBUG);
            }
            return result;
        }

        @Override  public final void onProgressUpdate(Void... values) {}

        @Override public final void onPreExecute() {
            progressDialog.setTitle(resources.getString(R.string.dialog_please_wait));
            progressDialog.setMessage(resources.getString(R.string.err_join_family_SendInvitation));
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot dismiss it before onPostExecute runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override public final void onPostExecute(Integer result) {
            // Dismisses only while the activity is still alive and the dialog still showing.
            if (!Helper.isActivityGone(getActivity()) && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if ( result == 200) {
                // On success, the static first-time flag for the family view is raised, any open
                // CreateJoinFamilyActivity is finished, and default quick notes are inserted. The
                // user is then sent to profile editing if the fragment is still attached.
                FamilyViewActivity.isUserEnterFirstTime = true;
                if(CreateJoinFamilyActivity.instance!=null){
                    CreateJoinFamilyActivity.instance.finish();
                }
                DatabaseInterface.insertDefaultQuickNotes();
                if (isAdded()) {
                    startActivity(new Intent(activity, EditProfileActivity.class));
                    getActivity().finish();

                 }
                AnalyticsHelper.logEvent2(getActivity(),"Join_Family",null);
            } else if (result == 409 && isAdded()) {
                String msg = getResources().getString(R.string.errr_accemailused);
                Helper.showMessageDialog(2,getActivity(),"",msg);
            }else if(result==486 && isAdded()) {
                String msg = getResources().getString(R.string.error_invitation_code_expire);
                Helper.showMessageDialog(2,getActivity(),"",msg);
            }else if (result == 500) {
                Toast.makeText(getActivity(), R.string.err_oops, Toast.LENGTH_LONG).show();
            }
        }
    }
}
