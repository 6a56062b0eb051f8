/*
 * Drives the create-family screen: it reads the family name, email and password, checks them, asks
 * the user to confirm, saves them to preferences and then runs a background request whose result
 * decides what follows. Control runs from the create button (or a granted permission result) into
 * validateAndConfirm, then to the confirm dialog, then to a network check and the
 * sendFamilyRequest task. The text fields and member fields are shared state: onCreate loads the
 * member values from preferences, and validateAndConfirm fills the rest just before they are
 * saved. On a 200 result the user sees a congratulations dialog and is sent to profile editing;
 * any other result shows an error toast.
 */
package net.zaldavik.android;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;

/**
 * Registers a family with its family name, email address and password.
 */
public class CreateFamilyActivity extends BaseAppCompatActivity implements View.OnClickListener {

    /**
     * Read when the activity object is built, from whatever context FamilyContant.appContext held
     * at that moment, before onCreate replaces it with this application's context.
     */
    public final Resources resources = FamilyContant.appContext.getResources();
    /**
     * Filled from preferences in onCreate and passed through a bitmap decode and re-encode before
     * it is saved again on confirm.
     */
    public String memberImage = "";
    public String familyName = "";
    public String email = "";
    public String password = "";
    /**
     * memberName and memberEmail come from preferences; when they are empty, validateAndConfirm
     * falls back to the family name and email.
     */
    public String memberName = "";
    public String memberEmail = "";
    public EditText familyNameFld;
    public EditText emailFld;
    public EditText passwordFld;
    public CheckBox termsCheckBox;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_create);
        // in app Bar
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The extra is read only so it can be logged; it does not change how the screen
            // behaves.
            String type = bundle.getString(FamilyContant.tag);
            if (LogWriter.isLoggable(Log.INFO)) {
                Shortcuts.log("type :: ", type, Log.DEBUG);
            }

        }
        // Stores the application context in a shared static so later toasts and lookups can use
        // it.
        FamilyContant.appContext = getApplicationContext();

        familyNameFld = findViewById(R.id.family_name_input);

        emailFld = findViewById(R.id.email_input_field);
        passwordFld = findViewById(R.id.password_input_field);

        memberEmail = Config.getPrefString("memberEmailID");
        memberName = Config.getPrefString("memberName");
        memberImage = Config.getPrefString("memberImage");

        // Password hide/show
        passwordFld.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables is the right-hand drawable, which acts as the
                // show/hide icon.
                final int Drawable_Right = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (passwordFld.getCompoundDrawables()[Drawable_Right] != null) {
                        // A touch counts as a tap on the icon when its x position is at or past
                        // the field's right edge minus the icon's width.
                        if (event.getRawX() >= (passwordFld.getRight() - passwordFld
                                .getCompoundDrawables()[Drawable_Right].getBounds().width())) {
                            // Switches between the two input type values on each tap; setSelection
                            // puts the cursor back at the end, because changing the input type
                            // moves it.
                            if (passwordFld.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                                passwordFld.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                passwordFld.setSelection(passwordFld.length());
                            } else {
                                passwordFld.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                passwordFld.setSelection(passwordFld.length());
                            }
                        }
                    }
                }

                // Returning false lets the EditText still handle the touch itself, for focus and
                // cursor placement.
                return false;
            }

        });

        // OnClickListener for the Button to get create a family.
        Button createButton = findViewById(R.id.create_button);
        createButton.setOnClickListener(this);

        termsCheckBox = findViewById(R.id.terms_checkbox);

        TextView learnMore = findViewById(R.id.learn_more);
        learnMore.setOnClickListener(this);
        AnalyticsHelper.setCurrentScreen2(this, CreateFamilyActivity.class.getSimpleName());
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow acts like the back button; every menu item returns true,
                // so none is passed on.
                onBackPressed();
                break;
        }

        return true;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 5:
                // Validation runs again only when exactly one permission result comes back
                // granted; a denial leaves the form as it is, with no message.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    validateAndConfirm();
                } // else Permission Denied

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {

            case R.id.create_button:
                // Check if user has agreed to T&Cs or not and Checkbox is checked or not
                if (termsCheckBox.isChecked()) {
                    validateAndConfirm();
                } else {
                    familyName = Shortcuts.trimmedText(familyNameFld);
                    email = Shortcuts.trimmedText(emailFld);
                    // The password is not trimmed, so leading and trailing spaces count toward its
                    // length.
                    password = passwordFld.getText().toString();

                    if (!familyName.equals("") && !email.equals("") && !password.equals("")) {
                        Toast.makeText(FamilyContant.appContext, resources.getString(R.string.Terms_Conditions_Validation),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), resources.getString(R.string.Invalid_create_form),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.learn_more:
                // Redirect to the Terms & Conditions page
                String learnMoreUrl = resources.getString(R.string.Learn_More_Link);
                Intent learnMoreIntent = new Intent(Intent.ACTION_VIEW);
                learnMoreIntent.setData(Uri.parse(learnMoreUrl));
                if (learnMoreIntent.resolveActivity(getPackageManager()) != null)
                    startActivity(learnMoreIntent);
                break;
        }
    }

    public final void validateAndConfirm() {
        familyName = Shortcuts.trimmedText(familyNameFld);
        email = Shortcuts.trimmedText(emailFld);
        password = passwordFld.getText().toString();

        // When the member values are empty in preferences they take the family name and email, so
        // the memberName check below fails only when the family name is also empty.
        if (TextUtils.isEmpty(memberName)) memberName = familyName;
        if (TextUtils.isEmpty(memberEmail)) memberEmail = email;

        if (familyName.equals("") || email.equals("") || password.equals("") || memberName.equals("")) {
            Toast.makeText(getApplicationContext(), resources.getString(R.string.Invalid_create_form),
                    Toast.LENGTH_SHORT).show();

        } else {

            if (email.matches("^[_A-Za-z0-9-]+(\\" + "." + "[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\" + "."
                    + "[A-Za-z0-9-]+)*(\\" + "." + "[A-Za-z]{2,})$")) {
                // At least six characters are needed, so "12345" puts an error on the password
                // field and no dialog opens.
                if (password.length() >= 6) {
                    // Instantiate instance of AlertDialog Builder class
                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateFamilyActivity.this);
                    // Confirmation alert dialog when user try to create Family
                    builder.setCancelable(false);

                    // We need to create dynamic email string to show same on alertbox
                    String msg = resources.getString(R.string.Confirmation_Alert).replace("@fmlyemail", email);
                    // The placeholder in the resource string is replaced with the entered email,
                    // and fromHtml renders any markup in that string.
                    builder.setMessage(Html.fromHtml(msg));
                    builder.setPositiveButton(resources.getString(R.string.confirm_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(final DialogInterface dialog, int which) {
                                    memberImage = Helper.bitmapToBase64(Helper.decodeBase64Bitmap(memberImage));
                                    // These preferences are written as soon as the user confirms,
                                    // before the network check, so they stay stored even if no
                                    // request is sent or the request fails.
                                    Config.setString("familyname", familyName);
                                    Config.setString("emailid", email);
                                    Config.setString("password", password);
                                    Config.setString("memberName", memberName);
                                    Config.setString("memberImage", memberImage);
                                    Config.setString("memberEmailID", memberEmail);
                                    // With no active or connecting network the settings dialog is
                                    // shown instead, and the task does not run.
                                    NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                                    boolean connected = networkInfo != null && networkInfo.isConnectedOrConnecting();
                                    if (connected) {
                                        new sendFamilyRequest().execute();
                                    } else {
                                        Helper.showSettingsDialog(CreateFamilyActivity.this);
                                    }
                                }


                            });

                    builder.setNegativeButton(resources.getString(R.string.confirm_no),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling only closes the dialog; the entered values stay
                                    // in the fields.
                                    dialog.cancel();
                                }
                            });

                    builder.create().show();
                } else {
                    passwordFld.setError(resources.getString(R.string.Invalid_password));

                }

            } else {

                emailFld.setError(resources.getString(R.string.Invalid_email));
            }

        }

    }

    /**
     * onPreExecute shows the progress dialog on the UI thread, doInBackground makes the authorize
     * call off it, and onPostExecute handles the result back on the UI thread.
     */
    public class sendFamilyRequest extends AsyncTask<Void, Void, Integer> {
        /**
         * Created together with the task, using the activity as its context; a new task is made
         * for each confirmation.
         */
        public final ProgressDialog progressDialog = new ProgressDialog(CreateFamilyActivity.this);

        @Override
        protected Integer doInBackground(Void... params) {
            // The returned int is treated as a status code: onPostExecute treats only 200 as
            // success.
            int resp = Shortcuts.authorize(1, true);
            if (LogWriter.isLoggable(Log.DEBUG)) {
                Shortcuts.log("result : ", resp, Log.DEBUG);
            }
            return resp;
        }

        @Override
        protected final void onPostExecute(Integer result) {
            final Activity activity = CreateFamilyActivity.this;

            // The dialog is dismissed only if the activity is still alive and the dialog is still
            // showing, which avoids touching a window that has already been destroyed.
            if (!Helper.isActivityGone(activity) && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The Integer is unboxed here; 200 means success and every other value goes to the
            // error toast.
            if (result == 200) {
                // This static flag is set for FamilyViewActivity to read.
                FamilyViewActivity.isUserEnterFirstTime = true;
                if (CreateJoinFamilyActivity.instance != null) {
                    // Closes the earlier create/join screen, if its static instance is set, so
                    // going back does not return to it.
                    CreateJoinFamilyActivity.instance.finish();
                }
                // Once user creates family by default creating quick notes to database
                DatabaseInterface.insertDefaultQuickNotes();
                // Instantiate instance of AlertDialog Builder class
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(CreateFamilyActivity.this);
                alertDialog.setTitle(resources.getString(R.string.congrats));
                alertDialog.setMessage(resources.getString(R.string.Congrats_Msg));
                // The dialog cannot be cancelled, so its single button is the only way forward.
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(resources.getString(R.string.confirm_yes),
                        new DialogInterface.OnClickListener() {

                            @Override
				public final void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(getApplicationContext(), getString(R.string.Congrats_Msg_part_2), Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(CreateFamilyActivity.this,
                                        EditProfileActivityNew.class);
                                startActivity(intent);
                                // Closing this screen after starting profile editing keeps the
                                // form out of the back stack.
                                CreateFamilyActivity.this.finish();
                            }
                        });
                alertDialog.create().show();
            } else {
                // After a failure the user stays on the form with the values still in place and
                // can try again.
                Toast.makeText(FamilyContant.appContext, R.string.Save_Error, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected final void onPreExecute() {
            progressDialog.setTitle(resources.getString(R.string.pdTitle4));
            progressDialog.setMessage(resources.getString(R.string.pdMsg4));
            progressDialog.setIndeterminate(true);
            // The progress dialog cannot be cancelled and has no fixed length; it blocks input
            // until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

}
