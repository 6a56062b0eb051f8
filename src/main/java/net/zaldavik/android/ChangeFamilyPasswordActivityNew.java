/*
 * Lets the user either change an existing family password or, when the activity is started with
 * intent extras, set the first password for a new family account and register it. onCreate picks
 * the mode by whether extras exist, and in setup mode it hides the current-password field; that
 * field's visibility then tells the submit handler which rules to apply. After validation, values
 * are written to Config and one of two AsyncTasks starts, but only when a network is available:
 * ChangePasswordRequest for a change, sendFamilyRequest for setup. pendingPassword carries the new
 * password from the click handler to where it is saved, and is cleared afterwards. Both tasks
 * treat a result of 200 as success.
 */
package net.zaldavik.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.Password;
import net.zaldavik.android.fragments.HomeFragment;
import net.zaldavik.android.material.CustomProgressDialog;
import net.zaldavik.android.material.PasswordChangeDialogFragment;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.sign_with_google.OneTapSignIn;

/**
 * Builds its UI in onCreate; the two inner AsyncTasks are non-static so they can read this
 * activity's fields, dialogs and Config writes.
 */
public class ChangeFamilyPasswordActivityNew extends BaseAppCompatActivity {

    /**
     * currentPasswordField also acts as the mode flag: it is GONE only in setup mode.
     */
    public EditText currentPasswordField, newPasswordField, confirmPasswordField;
    /**
     * Resolved once at construction from FamilyContant.appContext, so every string below comes
     * from the application context, not from this activity.
     */
    public final Resources resources = FamilyContant.appContext.getResources();
    /**
     * Holds the validated new password between the submit click and the point where it is saved;
     * it is reset to "" on every path that uses it.
     */
    public String pendingPassword="";
    /**
     * Filled from the intent extras in setup mode and otherwise left as "".
     */
    public String  familyName="", familyEmail="";
    public Uri familyPhoto=null;
    /**
     * Set by Glide's callback once the photo has loaded; it stays null if the load has not
     * finished or did not succeed when OK is tapped.
     */
    public Bitmap familyPhotoBitmap=null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_family_password_new);

        // Light status bar appearance needs API 23, so the white status bar with dark icons is
        // applied only from there on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = this.getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, window.getDecorView());
            insetsController.setAppearanceLightStatusBars(true);

            window.setStatusBarColor(getResources().getColor(R.color.tmo_bg_white));
        }

        MaterialToolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // -------- shape appearance - start
        MaterialShapeDrawable materialShapeDrawable = new MaterialShapeDrawable();
        materialShapeDrawable.setTint(getResources().getColor(R.color.tmo_bg_white));
        tb.setNavigationIcon(ContextCompat.getDrawable(this,R.drawable.ic_arrow_back_black));
// Extract the current shape model as a builder

        ShapeAppearanceModel shapeAppearanceModel = materialShapeDrawable.getShapeAppearanceModel().toBuilder()
// Round the bottom left and bottom right corners.
                .setBottomRightCorner(CornerFamily.ROUNDED, 40)
                .setBottomLeftCorner(CornerFamily.ROUNDED, 40)
                .build();
        materialShapeDrawable.setShapeAppearanceModel(shapeAppearanceModel);
        tb.setBackground(materialShapeDrawable);

// -------- shape appearance - end


        currentPasswordField = findViewById(R.id.et_currentpswd);
        newPasswordField = findViewById(R.id.et_newpswd);
        confirmPasswordField = findViewById(R.id.et_confirmpswd);
        TextView TextViewForgotPassword = findViewById(R.id.tv_forgot_password_link);


        // Extras present means setup mode: the current password and the forgot-password link are
        // hidden and the title changes.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            familyName = extras.getString("familyName");
            familyEmail = extras.getString("familyEmail");
            familyPhoto = extras.getParcelable("familyPhoto");

            currentPasswordField.setVisibility(View.GONE);
            TextViewForgotPassword.setVisibility(View.GONE);
            getSupportActionBar().setTitle(getResources().getString(R.string.set_new_password_tile));

            // The photo is loaded as a Bitmap into a CustomTarget, which only stores it in
            // familyPhotoBitmap for later encoding; nothing is shown on screen.
            RequestBuilder<Bitmap> requestBuilder = Glide.with(this).asBitmap();
            RequestBuilder<Bitmap> photoRequest = requestBuilder.load(familyPhoto);
            if (familyPhoto != null) {
                String scheme = familyPhoto.getScheme();
                if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
                    photoRequest = requestBuilder.load(familyPhoto);
                }
            }

            // Set the target of the request
            photoRequest.into(new CustomTarget<Bitmap>() {

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    // Handle the loaded bitmap
                    familyPhotoBitmap=resource;
                }
            });
        }

        // Forgot-password link opens ForgotFamilyPasswordActivityNew on top of this screen without
        // finishing it.
        TextViewForgotPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChangeFamilyPasswordActivityNew.this, ForgotFamilyPasswordActivityNew.class);
                startActivity(intent);
            }
        });


        Button buttonClick = (Button) findViewById(R.id.b_submit);
        buttonClick.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Setup mode: only the new and confirm fields are checked, and there is no
                // comparison with a current password.
                if (currentPasswordField.getVisibility() == View.GONE) {

                    String newPasswordStr = newPasswordField.getText().toString();
                    String confirmPasswordStr = confirmPasswordField.getText().toString();

                    // Emptiness is checked first, so an empty field gets the toast rather than the
                    // length error.
                    if (newPasswordStr.equalsIgnoreCase("") || confirmPasswordStr.equalsIgnoreCase("")) {
                        Toast.makeText(getApplicationContext(), resources.getString(R.string.please_enter_value),
                                Toast.LENGTH_LONG).show();

                    }
                    else if(newPasswordStr.length() < 6){

                        newPasswordField.setError(resources.getString(R.string.pswd_length_more_six));

                    }
                    else if (!confirmPasswordStr.equals(newPasswordStr)) {
                        confirmPasswordField.setError(resources.getString(R.string.password_not_match));

                    } else {
                        // Saved before the dialog appears because the fields are cleared right
                        // after show() and the OK handler runs later.
                        pendingPassword = newPasswordField.getText().toString();
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ChangeFamilyPasswordActivityNew.this);
                        // Not cancelable, so only OK closes it; the @fmlyemail placeholder in the
                        // message is replaced with the family email and the text is rendered as
                        // HTML.
                        builder.setCancelable(false)
                                .setMessage(Html.fromHtml(resources.getString(R.string.change_password_notify_message).replace("@fmlyemail", familyEmail)))
                                .setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        Bitmap photo = familyPhotoBitmap;
                                        // The loaded bitmap is encoded to Base64, decoded and
                                        // encoded again; with no bitmap, an empty string is handed
                                        // to the decoder.
                                        String memberImage = Helper.bitmapToBase64(Helper.decodeBase64Bitmap(photo != null ? Helper.bitmapToBase64(photo) : ""));
                                        // All account values are written to Config before the
                                        // request starts, since sendFamilyRequest passes no
                                        // account data to Authorize.authorize.
                                        Config.setString("familyname", familyName);
                                        Config.setString("emailid", familyEmail);
                                        Config.setString("password", pendingPassword);
                                        Config.setString("memberName",familyName);
                                        Config.setString("memberImage", memberImage);
                                        Config.setString("memberEmailID", familyEmail);
                                        // Cleared as soon as it is copied into Config;
                                        // sendFamilyRequest does not read it.
                                        pendingPassword="";
                                        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                                                .getActiveNetworkInfo();
                                        // A network that is still connecting counts as online;
                                        // when none is active, the settings dialog is shown and
                                        // nothing is sent, though the values stay in Config.
                                        boolean isOnline = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
                                        if (isOnline) {
                                            new sendFamilyRequest().execute();
                                        } else
                                            Helper.showSettingsDialog(ChangeFamilyPasswordActivityNew.this);


                                    }
                                });
                        builder.create().show();

                        // Runs right after the dialog opens, not after OK; the password is already
                        // kept in pendingPassword.
                        newPasswordField.setText("");
                        confirmPasswordField.setText("");

                    }

                } else {

                    String currentPasswordStr = currentPasswordField.getText().toString();
                    String newPasswordStr = newPasswordField.getText().toString();
                    String confirmPasswordStr = confirmPasswordField.getText().toString();

                    // Change mode adds the current password to the emptiness check.
                    if(currentPasswordStr.equalsIgnoreCase("") || newPasswordStr.equalsIgnoreCase("") || confirmPasswordStr.equalsIgnoreCase("")) {
                        Toast.makeText(getApplicationContext(), resources.getString(R.string.please_enter_value),
                                Toast.LENGTH_LONG).show();

                    } else if (newPasswordStr.length() < 6){

                        newPasswordField.setError(resources.getString(R.string.pswd_length_more_six));
                    }
                    else if (newPasswordStr.equals(currentPasswordStr) ){

                        newPasswordField.setError(resources.getString(R.string.new_and_current_pswd_not_same));
                    }
                    else if (!confirmPasswordStr.equals(newPasswordStr)) {
                        confirmPasswordField.setError(resources.getString(R.string.password_not_match));

                    } else {

                        // Kept until ChangePasswordRequest finishes, where it is stored as
                        // "adminpassword" only on a 200 result.
                        pendingPassword = newPasswordField.getText().toString();

                        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                                .getActiveNetworkInfo();
                        boolean isOnline = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
                        if (isOnline) {
                            // "password" receives the current password and "newpassword" the new
                            // one; the task's Password object gets only the constant 1, so these
                            // keys are written before it starts.
                            Config.setString("password", currentPasswordStr);
                            Config.setString("newpassword", newPasswordStr);

                            new ChangePasswordRequest().execute();
                            // Fields are cleared as soon as the task starts, without waiting for
                            // its result; when offline they keep their contents.
                            currentPasswordField.setText("");
                            newPasswordField.setText("");
                            confirmPasswordField.setText("");
                        } else
                            Helper.showSettingsDialog(ChangeFamilyPasswordActivityNew.this);

                    }
                }
            }

        });


        // Tapping the end drawable toggles the password visibility
        currentPasswordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (currentPasswordField.getCompoundDrawables()[2] != null) {
                        boolean clear = event.getRawX() >= (currentPasswordField.getRight() - currentPasswordField.getCompoundDrawables()[2].getBounds().width());

                        if (clear) {

                            // Each tap switches between the two input types and swaps the icon to
                            // match, then puts the cursor back at the end of the text.
                            if (currentPasswordField.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                                currentPasswordField.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.ic_tmo_hide_password), null);
                                currentPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                currentPasswordField.setSelection(currentPasswordField.length());
                            } else {
                                currentPasswordField.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.ic_tmo_show_password), null);
                                currentPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                currentPasswordField.setSelection(currentPasswordField.length());
                            }

                        }
                    }
                }
                // Returns false so the EditText still handles the touch itself (focus, cursor
                // placement).
                return false;
            }
        });

        // Same toggle for the new password field; the confirm field has none.
        newPasswordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (newPasswordField.getCompoundDrawables()[2] != null) {
                        boolean clear = event.getRawX() >= (newPasswordField.getRight() - newPasswordField.getCompoundDrawables()[2].getBounds().width());

                        if (clear) {

                            if (newPasswordField.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                                newPasswordField.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.ic_tmo_hide_password), null);
                                newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                newPasswordField.setSelection(newPasswordField.length());
                            } else {
                                newPasswordField.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.ic_tmo_show_password), null);
                                newPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                newPasswordField.setSelection(newPasswordField.length());
                            }

                        }
                    }
                }
                return false;
            }
        });

        AnalyticsHelper.setCurrentScreen2(ChangeFamilyPasswordActivityNew.this, "ChangeFamilyPasswordActivityNew");

    }

    /**
     * The toolbar's up arrow acts as back; every item is reported as handled.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Shows a progress dialog, sends the password change off the UI thread, then reports the
     * outcome and dismisses the dialog on the UI thread.
     */
    public class ChangePasswordRequest extends AsyncTask<Void, Void, Integer> {

        AlertDialog progressDialog;

        @Override
        public final void onPreExecute() {
            //show the progres dialog bar
            progressDialog = CustomProgressDialog.showProgressDialog(ChangeFamilyPasswordActivityNew.this, resources.getString(R.string.please_wait));

        }

        @Override
        public final Integer doInBackground(Void... params) {

            // The result is a status code, and onPostExecute treats only 200 as success.
            Password changePasswordObj = new Password(1);
            int result = changePasswordObj.sendPasswordRequest();
            // The result is logged only when debug logging is enabled in LogWriter.
            if (LogWriter.isValidLevel(Log.DEBUG)) {
                LogWriter.write("result : " + result);
            }

            return result;
        }


        @Override
        public final void onProgressUpdate(Void... values) {

        }

        @Override
        public final void onPostExecute(Integer result) {

            // On success the new password is saved under "adminpassword" and then cleared, and a
            // success dialog fragment is shown whose positive button finishes the activity.
            if(result == 200) {
                Config.setString("adminpassword", pendingPassword);
                pendingPassword="";

               
                String title = resources.getString(R.string.pwd_changed_msg_1);
                String subtitle = resources.getString(R.string.pwd_changed_msg_2);

                PasswordChangeDialogFragment newGameFragment = new PasswordChangeDialogFragment() ;

                Bundle args = new Bundle();
                // Keys the dialog fragment reads for its image, title and subtitle.
                args.putInt("arg_image_resource", R.drawable.ic_tmo_reset_password_success_img);
                args.putString("arg_title", title);
                args.putString("arg_subtitle", subtitle);
                newGameFragment.setArguments(args);

                newGameFragment.positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                };
                // No negative action is attached.
                newGameFragment.negativeListener = null;
                newGameFragment.show(getSupportFragmentManager(), "game");


            }
            else {

                // On failure the pending password is discarded, so a retry must go through
                // validation again.
                pendingPassword="";
                Helper.showMessageDialog(2, ChangeFamilyPasswordActivityNew.this,
                        resources.getString(R.string.oops_message), getString(R.string.password_change_failed));
            }

            // Dismiss the progress dialog
            if(!Helper.isActivityGone(ChangeFamilyPasswordActivityNew.this)) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }

    }

    /**
     * Registers the new family with the values the submit handler stored in Config, then sends the
     * user to profile editing on success.
     */
    public class sendFamilyRequest extends AsyncTask<Void, Void, Integer> {

        public AlertDialog progressDialog;
        @Override
        public final void onPreExecute() {
//show the progres dialog bar
             progressDialog = CustomProgressDialog.showProgressDialog(ChangeFamilyPasswordActivityNew.this, resources.getString(R.string.creating_family_dialog_msg));

        }
        @Override
        public final Integer doInBackground(Void... params) {
            // Returns a status code in which 200 means success.
            int result = Authorize.authorize(1, true);
            if (LogWriter.isValidLevel(Log.DEBUG)) {
                LogWriter.write("result : " + result);
            }

            return result;
        }

        @Override
        public final void onPostExecute(Integer result) {
            // Dismiss the progress dialog
            if(!Helper.isActivityGone(ChangeFamilyPasswordActivityNew.this)) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            if(result == 200) {

                // Marks setup as done for HomeFragment and finishes the sign-in activity held in
                // the static OneTapSignIn.activity, clearing that reference so it is not finished
                // twice.
                HomeFragment.skipSetupCheck = true;
                if(OneTapSignIn.activity != null) {
                    OneTapSignIn.activity.finish();
                    OneTapSignIn.activity = null;
                }

                // Default quick notes are added only after the family has been registered with a
                // 200 result.
                DatabaseInterface.insertDefaultQuickNotes();
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ChangeFamilyPasswordActivityNew.this);
                builder.setTitle(resources.getString(R.string.family_set_successfull));
                builder.setMessage(resources.getString(R.string.family_update_profile));


                // Not cancelable: the user must tap OK, which shows a hint, opens
                // EditProfileActivityNew and finishes this screen so back does not return here.
                builder.setCancelable(false)
                        .setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                Toast.makeText(getApplicationContext(), getString(R.string.please_update_profile),
                                        Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ChangeFamilyPasswordActivityNew.this, EditProfileActivityNew.class);
                                startActivity(intent);
                                finish();

                            }
                        });
                builder.create().show();


            }else {
                // Uses the application context for the toast; the activity stays open, and the
                // values written to Config are left in place.
                Toast.makeText(FamilyContant.appContext, R.string.operation_failed,
                        Toast.LENGTH_LONG).show();
            }
        }

    }
}
