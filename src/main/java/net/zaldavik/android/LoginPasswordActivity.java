/*
 * Screen where the user enters a password and, if the remember checkbox is ticked, saves it and
 * starts a login request. The request runs on a background thread through the inner AsyncTask,
 * which shows a blocking progress dialog. On a 200 result it opens the profile editor and closes
 * itself; any other code goes to the shared error handler. The screen also opens the
 * forgot-password screen and the privacy policy URL in a browser.
 */
package net.zaldavik.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;

public class LoginPasswordActivity extends BaseAppCompatActivity
  implements View.OnClickListener
{
  /**
   * View references are filled once in onCreate and read later by the click handlers and the touch
   * listener.
   */
  public LinearLayout mainView = null;
  public EditText passwordEditText = null;
  public CheckBox checkBox = null;
  /**
   * Resources come from the application context held in FamilyContant, which must be set before
   * this activity is constructed.
   */
  public final Resources res = FamilyContant.appContext.getResources();

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login_password);

    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);

    this.mainView = ((LinearLayout)findViewById(R.id.main));
    this.passwordEditText = ((EditText)findViewById(R.id.password));
    TextView tvForgotPassword = (TextView)findViewById(R.id.tv_forgot_password);
    tvForgotPassword.setOnClickListener(this);
    Button submitButton = (Button)findViewById(R.id.submit_button);

    this.checkBox = ((CheckBox)findViewById(R.id.checkbox_remember));

    TextView tvPrivacyPolicy = (TextView)findViewById(R.id.tv_privacy_policy);
    tvPrivacyPolicy.setOnClickListener(this);

    submitButton.setOnClickListener(this);

    // Tapping the right-hand drawable toggles password visibility
    this.passwordEditText.setOnTouchListener(new View.OnTouchListener()
    {
      @SuppressLint(value={"ClickableViewAccessibility"})
      public boolean onTouch(View v, MotionEvent event)
      {
        // Action 1 is MotionEvent.ACTION_UP, so the toggle acts only when the finger is released.
        if (event.getAction() == 1)
        {
          // A tap counts only inside the end drawable's width from the field's right edge. For
          // example, with right = 1000 and a 64-pixel drawable, taps at raw X 936 or more toggle
          // visibility.
          if (event.getRawX() >= LoginPasswordActivity.this.passwordEditText.getRight() - LoginPasswordActivity.this.passwordEditText.getCompoundDrawables()[2].getBounds().width())
          {
            if (LoginPasswordActivity.this.passwordEditText.getInputType() == 128)
            {
              LoginPasswordActivity.this.passwordEditText.setInputType(129);
              // Changing the input type can move the cursor, so it is put back at the end of the
              // text.
              LoginPasswordActivity.this.passwordEditText.setSelection(LoginPasswordActivity.this.passwordEditText.length());
            }
            else
            {
              LoginPasswordActivity.this.passwordEditText.setInputType(128);
              LoginPasswordActivity.this.passwordEditText.setSelection(LoginPasswordActivity.this.passwordEditText.length());
            }
            // Returning true consumes the tap so it does not also move the cursor; other touches
            // return false and keep normal editing.
            return true;
          }
        }
        return false;
      }
    });
    AnalyticsHelper.setCurrentScreen2(this, "LoginPasswordActivity");
  }

  public void onClick(View view)
  {
    switch (view.getId()) {
    case R.id.submit_button:
      String password = this.passwordEditText.getText().toString();
      if (this.checkBox.isChecked())
      {
        // The password is saved before the connectivity check, so it is kept even when the device
        // is offline.
        Config.setString("password", password);

        ConnectivityManager cm = (ConnectivityManager)getSystemService("connectivity");
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // A null active network means there is no connection at all.
        boolean isConnected = (activeNetwork != null) && (activeNetwork.isConnectedOrConnecting());
        if (isConnected)
          new sendLoginRequest().execute(new Void[0]);
        else
          Helper.showSettingsDialog(this);
      }
      else
      {
        // With the checkbox unticked, no login happens. An empty field gets a snackbar, and any
        // other text gets the save_pwd toast.
        if (password.equalsIgnoreCase(""))
          Helper.showSnackbar(this.mainView, this.res.getString(R.string.password_empty_error));
        else
          Toast.makeText(FamilyContant.appContext, this.res.getString(R.string.save_pwd), Toast.LENGTH_SHORT).show();
      }
      break;
    case R.id.tv_forgot_password:
      Intent intent = new Intent(this, ForgotFamilyPasswordActivity.class);
      startActivity(intent);
      break;
    case R.id.tv_privacy_policy:
      String url = this.res.getString(R.string.privacy_policy_url);
      Intent i = new Intent("android.intent.action.VIEW");
      i.setData(Uri.parse(url));

      // The intent is started only if some activity can handle it; otherwise startActivity would
      // throw ActivityNotFoundException.
      if (i.resolveActivity(getPackageManager()) != null)
        startActivity(i);
    }
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // 16908332 is android.R.id.home, the toolbar's up arrow.
    if (id == 16908332) {
      onBackPressed();
    }

    // Every menu item is reported as handled, including ones other than home.
    return true;
  }

  public class sendLoginRequest extends AsyncTask<Void, Void, Integer> {
    public final ProgressDialog mProgress = new ProgressDialog(LoginPasswordActivity.this);

    public void onPreExecute() {
      this.mProgress.setTitle(LoginPasswordActivity.this.res.getString(R.string.loading));
      this.mProgress.setMessage(LoginPasswordActivity.this.res.getString(R.string.login));
      this.mProgress.setIndeterminate(true);
      // The dialog cannot be cancelled, so the user cannot interact with the screen while
      // authorization runs.
      this.mProgress.setCancelable(false);
      this.mProgress.show();
    }

    public Integer doInBackground(Void[] p)
    {
      int result = Shortcuts.authorize(3, false);
      if (LogWriter.isLoggable(Log.DEBUG)) {
        Shortcuts.log("result : ", result, Log.DEBUG);
      }
      return Integer.valueOf(result);
    }

    public void onProgressUpdate(Void[] values)
    {
    }

    public void onPostExecute(Integer errorCode)
    {
      // Only 200 counts as success; every other value, including other 2xx codes, goes to
      // handleErrorCode.
      if (errorCode.intValue() == 200) {
        AnalyticsHelper.logEvent2(LoginPasswordActivity.this, "Already_Exist", null);
        FamilyViewActivity.isUserEnterFirstTime = true;

        // If the create/join screen is still alive it is finished, so back navigation from the
        // profile editor does not return to it.
        Activity en = CreateJoinFamilyActivity.instance;
        if (en != null) {
          en.finish();
        }
        DatabaseInterface.insertDefaultQuickNotes();
        Intent i = new Intent(LoginPasswordActivity.this, EditProfileActivity.class);
        LoginPasswordActivity.this.startActivity(i);
        LoginPasswordActivity.this.finish();
      } else {
        Helper.handleErrorCode(errorCode, "");
      }
      // finish() above does not destroy the activity at once, so the dialog is still dismissed on
      // success. The checks skip dismissal once the activity is destroyed or the dialog is no
      // longer showing.
      if (!LoginPasswordActivity.this.isDestroyed() && this.mProgress != null && this.mProgress.isShowing()) this.mProgress.dismiss();
    }
  }

}
