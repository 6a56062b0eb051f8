/*
 * Lets a user join an existing family with a six-character invitation code entered one character
 * per box, or through a QR scan started from the scan button. The activity itself is the text
 * watcher and key listener for all six boxes, moving focus forward as a box fills and back on
 * delete, so the boxes behave like one field. Submit requires every box to be non-blank, joins
 * them into invitedCode and opens a confirmation dialog. Its yes button either switches to a
 * family already stored locally under that code or, when a network is up, runs sendInvitedCode,
 * which submits the code, authorizes after a 200 response and routes to profile editing or shows a
 * status message.
 */
package net.zaldavik.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.InvitationCode;
import net.zaldavik.android.fragments.HomeFragment;
import net.zaldavik.android.material.CustomProgressDialog;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;

/**
 * One instance serves all boxes and buttons through the three listener interfaces; handlers tell
 * sources apart by view id or by which box has focus.
 */
public class JoinFamilyByCodeActivityNew extends AppCompatActivity
        implements View.OnClickListener, View.OnKeyListener, TextWatcher {

    /**
     * Rebuilt from the six boxes on each valid submit; showConfirmDialog, the confirm listener and
     * sendInvitedCode read it, so they see the last submitted code, not what the boxes show now.
     */
    public String invitedCode;
    public final Resources resources = FamilyContant.appContext.getResources();
    public static final int defaultCount = 0;
    /**
     * The six boxes in left-to-right order; afterTextChanged moves focus forward and onKey back
     * along this order.
     */
    public EditText digitInput1, digitInput2, digitInput3, digitInput4, digitInput5, digitInput6;

    /**
     * Registered as a field initializer, during construction and so before the activity starts, as
     * registerForActivityResult requires; scan results go to QrScanResultCallback, which is given
     * this activity.
     */
    public final ActivityResultLauncher<ScanOptions> scanLauncher = registerForActivityResult(new ScanContract(),
            new QrScanResultCallback(this));

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_family_by_code_new);
        final Window window = this.getWindow();
        final WindowManager.LayoutParams attrs = window.getAttributes();
        // Clears the translucent-status flag so the explicit status bar color set below takes
        // effect.
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        window.setAttributes(attrs);
        // Lay the content out behind the status bar
        getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        View v = getWindow().getDecorView();
        WindowInsetsControllerCompat windowInsets = new WindowInsetsControllerCompat(window, v);
        // Light status bars means the status bar icons are drawn dark.
        windowInsets.setAppearanceLightStatusBars(true);
        window.setStatusBarColor(getResources().getColor(R.color.black_bg_color));
        TextView email_verify = findViewById(R.id.email_verify);
        ImageView scan_btn = findViewById(R.id.scan_btn);
        MaterialButton btnSubmit = findViewById(R.id.btn_submit_code);
        digitInput1 = findViewById(R.id.digitInput1);
        digitInput2 = findViewById(R.id.digitInput2);
        digitInput3 = findViewById(R.id.digitInput3);
        digitInput4 = findViewById(R.id.digitInput4);
        digitInput5 = findViewById(R.id.digitInput5);
        digitInput6 = findViewById(R.id.digitInput6);

        // The same watcher and key listener go on every box, so the per-box logic lives in
        // afterTextChanged and onKey.
        digitInput1.addTextChangedListener(this);
        digitInput2.addTextChangedListener(this);
        digitInput3.addTextChangedListener(this);
        digitInput4.addTextChangedListener(this);
        digitInput5.addTextChangedListener(this);
        digitInput6.addTextChangedListener(this);

        digitInput1.setOnKeyListener(this);
        digitInput2.setOnKeyListener(this);
        digitInput3.setOnKeyListener(this);
        digitInput4.setOnKeyListener(this);
        digitInput5.setOnKeyListener(this);
        digitInput6.setOnKeyListener(this);
        // Starting focus on the first box is what the forward chain in afterTextChanged begins
        // from.
        digitInput1.requestFocus();

        btnSubmit.setOnClickListener(this);
        email_verify.setOnClickListener(this);
        scan_btn.setOnClickListener(this);

        // The first path segment of the launching URI is only logged here; it is not put into the
        // boxes, so the user still types or scans the code.
        Uri data = getIntent().getData();
        if (data != null && !data.getPathSegments().isEmpty()) {
            List<String> map = data.getPathSegments();
            String invitationCode = map.get(0);
            if (LogWriter.isLoggable(Log.DEBUG)) {
                Shortcuts.log("invitation code : ", invitationCode, Log.DEBUG);
            }
        }
        AnalyticsHelper.setCurrentScreen2(this, "JoinFamilyByCodeActivityNew");
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow acts like back; every item returns true, so none is passed on.
        if (id == android.R.id.home) {

            onBackPressed();
        }
        return true;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        Arrays.toString(permissions);
        Arrays.toString(grantResults);
        // Request 5 with exactly one granted result reopens the confirmation dialog with the
        // current invitedCode; other request codes go to the superclass.
        switch (requestCode) {
            case 5:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showConfirmDialog();
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_create_family) {
            startActivity(new Intent(this, CreateFamilyActivity.class));
            finish();
        }
        if (v.getId() == R.id.btn_submit_code) {
            // Any blank box shows the length error as a toast and returns before invitedCode is
            // touched, so the previously submitted value stays as it was.
            if (digitInput1.getText().toString().trim().isEmpty() ||
                    digitInput2.getText().toString().trim().isEmpty() ||
                    digitInput3.getText().toString().trim().isEmpty() ||
                    digitInput4.getText().toString().trim().isEmpty() ||
                    digitInput5.getText().toString().trim().isEmpty() ||
                    digitInput6.getText().toString().trim().isEmpty()) {
                Toast.makeText(this, resources.getString(R.string.lbl_invitation_code_length_error), Toast.LENGTH_SHORT).show();
                return;
            }
            // Joined untrimmed in box order: boxes a, b, 1, 2, c, d give "ab12cd"; case is kept
            // and only upper-cased for display and lookup.
            invitedCode = digitInput1.getText().toString() + digitInput2.getText().toString() + digitInput3.getText().toString() +
                    digitInput4.getText().toString() + digitInput5.getText().toString() + digitInput6.getText().toString();

            if (LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "invitedCode : " + invitedCode + " and length : " + invitedCode.length());
            }
            showConfirmDialog();

        }
        // Email verification starts its own screen and finishes this one.
        if (v.getId() == R.id.email_verify) {
            startActivity(new Intent(this, EmailVerifyActivityNew.class));
            finish();
        }
        if (v.getId() == R.id.scan_btn) {
            // Capture runs in BarcodeScannerActivity; the scan result arrives through
            // scanLauncher's callback, not in this method.
            ScanOptions options = new ScanOptions();
            options.setCaptureActivity(BarcodeScannerActivity.class);
            scanLauncher.launch(options);
        }

    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // Delete key moves back to the previous digit and clears it. A box that still holds its
        // digit deletes that digit itself.
        if (event.getAction() != KeyEvent.ACTION_DOWN || ((EditText) v).length() > 0) {
            return false;
        }
        // Box 1 has no case, so a delete there does nothing beyond the return value below.
        switch (v.getId()) {
            case R.id.digitInput2:
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    digitInput1.setText("");
                    digitInput1.requestFocus();
                }
                break;
            case R.id.digitInput3:
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    digitInput2.setText("");
                    digitInput2.requestFocus();
                }

                break;
            case R.id.digitInput4:
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    digitInput3.setText("");
                    digitInput3.requestFocus();
                }
                break;
            case R.id.digitInput5:
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    digitInput4.setText("");
                    digitInput4.requestFocus();
                }
                break;
            case R.id.digitInput6:
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    digitInput5.setText("");
                    digitInput5.requestFocus();
                }
                break;
        }
        // A delete in boxes 2 to 6 is consumed here. Other keys are left for the focused box.
        return keyCode == KeyEvent.KEYCODE_DEL && v.getId() != R.id.digitInput1;
    }

    public final void showConfirmDialog() {
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
        // The message resource contains the literal placeholder xxxxxx, replaced by the
        // upper-cased code before HTML rendering; with setCancelable(false) only the two buttons
        // close it.
        alertDialogBuilder.setCancelable(false).setMessage(Html.fromHtml(resources.getString(R.string.msg_invitation_confirm).replace("xxxxxx", invitedCode.toUpperCase())))
                .setPositiveButton(resources.getString(R.string.lbl_yes),
                        new ConfirmJoinClickListener(this)).setNegativeButton(resources.getString(R.string.lbl_no),
                new CancelJoinClickListener());
        // show() on this builder both creates and displays the dialog.
        alertDialogBuilder.show();

    }

    /**
     * Non-static inner task so it can read invitedCode and start or finish the enclosing activity;
     * network work runs off the main thread and the status comes back to onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    public class sendInvitedCode extends AsyncTask<Void, Void, Integer> {
        /**
         * Set in onPreExecute from CustomProgressDialog; onPostExecute checks it for null and
         * visibility before dismissing.
         */
        public AlertDialog dialog;

        @Override
        public final void onPreExecute() {
            dialog = CustomProgressDialog.showProgressDialog(JoinFamilyByCodeActivityNew.this, resources.getString(R.string.lbl_contact_family_member));
        }

        @Override
        public final void onProgressUpdate(Void... values) {
        }

        @Override
        public final Integer doInBackground(Void... params) {

            InvitationCode verifyInvitationCode = new InvitationCode(invitedCode);
            // The submit status is returned as is unless it equals 200; then the authorization
            // status replaces it, so success reports the authorization outcome.
            int result = verifyInvitationCode.submitInvitationCode();
            if (LogWriter.isLoggable(Log.DEBUG)) {
                Shortcuts.log("result invite : ", result, Log.DEBUG);
            }
            if (result == 200) {
                result = Shortcuts.authorize(3, false);
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    Shortcuts.log("result auth : ", result, Log.DEBUG);
                }
            }
            return result;
        }

        @Override
        public final void onPostExecute(Integer result) {
            JoinFamilyByCodeActivityNew activity = JoinFamilyByCodeActivityNew.this;
            // Dismisses only while the activity still exists and the dialog is visible.
            if (!Helper.isActivityGone(activity) && (dialog != null) && (dialog.isShowing())) {
                dialog.dismiss();
            }

            // Success sets HomeFragment.skipSetupCheck, finishes a still-open
            // CreateJoinFamilyActivity, seeds default quick notes, then replaces this screen with
            // EditProfileActivityNew.
            if (result == HttpURLConnection.HTTP_OK) {
                HomeFragment.skipSetupCheck = true;
                if (CreateJoinFamilyActivity.instance != null) {
                    (CreateJoinFamilyActivity.instance).finish();
                }
                DatabaseInterface.insertDefaultQuickNotes();
                startActivity(new Intent(JoinFamilyByCodeActivityNew.this, EditProfileActivityNew.class));
                finish();
            } else if (result == 409) {
                Helper.showMessageDialog(2, JoinFamilyByCodeActivityNew.this, "", getResources().getString(R.string.msg_device_already_linked));
            } else if (result == 486) {
                Helper.showMessageDialog(2, JoinFamilyByCodeActivityNew.this, "", getResources().getString(R.string.msg_invitation_not_exist));
            } else if (result == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                Toast.makeText(getApplicationContext(), R.string.msg_something_went_wrong, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Runs for every box and tests focus rather than which Editable changed; the checks run in
     * order, so after typing "7" in box 3 focus goes to box 4, and if box 4 already holds one
     * character the next check moves focus on to box 5.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // Move focus to the next digit once the current one is filled
        if (digitInput1.isFocused() && digitInput1.getText().toString().length() == 1) {
            digitInput2.requestFocus();
        }
        if (digitInput2.isFocused() && digitInput2.getText().toString().length() == 1) {
            digitInput3.requestFocus();
        }
        if (digitInput3.isFocused() && digitInput3.getText().toString().length() == 1) {
            digitInput4.requestFocus();
        }
        if (digitInput4.isFocused() && digitInput4.getText().toString().length() == 1) {
            digitInput5.requestFocus();
        }
        if (digitInput5.isFocused() && digitInput5.getText().toString().length() == 1) {
            digitInput6.requestFocus();
        }
        if (digitInput6.isFocused() && digitInput6.getText().toString().length() == 1) {

        }
    }

    /**
     * Static with no activity reference; cancel only closes the dialog.
     */
    static class CancelJoinClickListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
        }
    }

    /**
     * Static, so the activity is passed in explicitly from showConfirmDialog and used for
     * invitedCode, navigation and system services.
     */
    static class ConfirmJoinClickListener implements DialogInterface.OnClickListener {
        public final JoinFamilyByCodeActivityNew activity;

        public ConfirmJoinClickListener(JoinFamilyByCodeActivityNew activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(DialogInterface dialog, int id) {
            ArrayList<String> fCode = DatabaseInterface.getFamilyList(2);
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "fCode size : " + fCode.size() + " , " + fCode);
            }
            // The server is used when the stored list is empty or lacks the upper-cased code; e.g.
            // list [ABC123] with code "abc123" matches locally and skips the network.
            if (fCode.size() <= JoinFamilyByCodeActivityNew.defaultCount || !fCode.contains(activity.invitedCode.toUpperCase())) {
                NetworkInfo activeNetwork = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                // Any connected or connecting network counts, whatever its type.
                boolean isWifiConn = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                if (isWifiConn) {
                    activity.new sendInvitedCode().execute(new Void[0]);
                } else {
                    Helper.showSettingsDialog(activity);
                }
            } else if (Authorize.isAuthenticated()) {
                String activeFamilyID = FamilyContant.activeFamilyId;
                ArrayList<String> familyList = DatabaseInterface.getFamilyList(1);
                // Picks the family ID at the code's index in the code list, so both lists must
                // keep the same order; e.g. the code at index 0 selects the first ID.
                activeFamilyID = familyList.get(fCode.indexOf(activity.invitedCode.toUpperCase()));
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "Familyid of Invitation code " + activity.invitedCode + " is " + activeFamilyID);
                }
                // An empty ID keeps the current active family, but the navigation below still
                // runs.
                if (!TextUtils.isEmpty(activeFamilyID)) {
                    DatabaseInterface.changeActiveFamily(activeFamilyID);
                }
                // The stored ismemberadded flag chooses the family view when set and profile
                // editing otherwise; both finish this screen.
                if (Config.getBoolean2("ismemberadded")) {
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.DEBUG, "Already isAuthenticated");
                    }
                    activity.startActivity(new Intent(activity, FamilyViewActivityNew.class));
                    activity.finish();
                } else {
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.DEBUG, "Already isAuthenticated but add member");
                    }
                    activity.startActivity(new Intent(activity, EditProfileActivityNew.class));
                    activity.finish();
                }
            }
        }
    }
}
