/*
 * Shows the create-family form and sends the family-creation request. The create button runs
 * createFamily only when the checkbox is checked. Otherwise it just checks that the fields are
 * filled and shows a toast. createFamily reads the inputs and fills empty member values, which
 * onCreate loaded from preferences. It then validates the email and password, stores everything
 * through Config and, when a network is active, starts sendFamilyRequest. That task calls
 * Shortcuts.authorize in the background behind a non-cancelable progress dialog, then opens a
 * success dialog leading to EditProfileActivity or shows an error dialog. The join link asks the
 * host activity to switch tabs.
 */
package net.zaldavik.android;

import android.annotation.SuppressLint;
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
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;

public class CreateFamilyFragment extends Fragment implements View.OnClickListener {
	public EditText familyNameInput;
	public EditText emailInput;
	public EditText passwordInput;
	public CheckBox useExistingCheckBox;
	
	/**
	 * Member values are seeded from preferences in onCreate, while familyName, email and password
	 * are overwritten from the inputs on every create attempt.
	 */
	public String memberImage = "";
	public String familyName = "";
	public String email = "";
	public String password = "";
	public String memberName = "";
	public String memberEmailId = "";
	
	/**
	 * Resolved from the static application context when the fragment is constructed, so it does
	 * not need the fragment to be attached.
	 */
	public final Resources resources = FamilyContant.appContext.getResources();
	
	/**
	 * The host activity must implement this; onClick casts getActivity() to it to reach the join
	 * tab.
	 */
	public interface OnInvitationCodeSelectedListener {
		public abstract void switchToJoinTab();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.memberEmailId = Config.getPrefString("memberEmailID");
		this.memberName = Config.getPrefString("memberName");
		this.memberImage = Config.getPrefString("memberImage");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		final View view = inflater.inflate(R.layout.fragment_create_join_family, container, false);
		this.familyNameInput = (EditText) view.findViewById(R.id.familynameinput);
		this.emailInput = (EditText) view.findViewById(R.id.emailinput);
		this.passwordInput = (EditText) view.findViewById(R.id.passwordinput);
		this.useExistingCheckBox = (CheckBox) view.findViewById(R.id.existingmemchekcbox);
		
		TextView termsOfService = (TextView) view.findViewById(R.id.txttermsofservice);
		termsOfService.setOnClickListener(this);
		Button createBtn = (Button) view.findViewById(R.id.createbtn);
		createBtn.setOnClickListener(this);
		TextView joinFamilyLink = (TextView) view.findViewById(R.id.joinfamilybtn);
		String createAccount = getResources().getString(R.string.or);
		String login = getResources().getString(R.string.have_invitation_code);
		String terms = login + " " + createAccount;
		joinFamilyLink.setText(terms);
		joinFamilyLink.setOnClickListener(this);
		// Tapping the end drawable of the password field toggles its input type
		passwordInput.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					// Index 2 of getCompoundDrawables is the end drawable, and only a finger lift
					// over a field that has one is considered.
					if (event.getAction() == MotionEvent.ACTION_UP && passwordInput.getCompoundDrawables()[2] != null) {
						// A touch counts as hitting the drawable when its raw X reaches the right
						// edge minus the drawable width, e.g. right 1000 and width 60 means x of
						// 940 or more.
						if (event.getRawX() >= (passwordInput.getRight() - passwordInput.getCompoundDrawables()[2].getBounds().width())) {
							// Only the bare password variation switches to variation plus text
							// class; any other type, including that combined one, switches back to
							// the bare variation, and the cursor is then moved to the end.
							if ((passwordInput.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
								
								passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT);
								passwordInput.setSelection(passwordInput.length());
							} else {
								
								passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
								passwordInput.setSelection(passwordInput.length());
							}
						}
					}
				} catch (Exception e) {
				}
				// Returning false lets the EditText still handle the touch normally, for focus and
				// cursor placement.
				return false;
			}
		});
		return view;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
			// For request code 5, exactly one granted result runs createFamily; an empty
			// (cancelled) or denied result does nothing.
			case 5:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					createFamily();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
	
	@Override
	public void onClick(final View v) {
		int id = v.getId();
		if (id == R.id.createbtn) {
			
			// Checked runs the full validation and request; unchecked only checks for empty fields
			// and shows a toast, and no request is sent.
			if (useExistingCheckBox.isChecked()) {
				createFamily();
			} else {
				View rootView = getView();
				// The keyboard is hidden first so it does not cover the snackbar.
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
				
				familyName = Shortcuts.trimmedText(familyNameInput);
				email = Shortcuts.trimmedText(emailInput);
				// The password is not trimmed, unlike the other two fields, so surrounding spaces
				// count toward its content and length.
				password = passwordInput.getText().toString();
				
				if (familyName.equals("") || email.equals("") || password.equals("")) {
					String errMsg = resources.getString(R.string.all_fields_are_required);
					Helper.showSnackbar(getView(), errMsg);
					return;
				}
				
				String successfully_msg = resources.getString(R.string.invitation_display_msg);
				Toast.makeText(FamilyContant.appContext, successfully_msg, Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.txttermsofservice) {
			String url = resources.getString(R.string.tmca_url);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			// Starting the intent only when some app resolves it avoids an exception when nothing
			// can open the URL.
			if (i.resolveActivity(getActivity().getPackageManager()) != null) {
				startActivity(i);
			}
		} else if (id == R.id.joinfamilybtn) {
			try {
				// A host that does not implement the interface throws ClassCastException here,
				// which is logged and otherwise ignored.
				OnInvitationCodeSelectedListener listener = (OnInvitationCodeSelectedListener) getActivity();
				listener.switchToJoinTab();
			} catch (Exception e) {
				LogWriter.logException(e);
			}
		}
	}
	
	/**
	 * Reads the form, validates it, persists it and starts the network request, stopping at the
	 * first failed check with a snackbar.
	 */
	public void createFamily() {
		View rootView = getView();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		
		familyName = Shortcuts.trimmedText(familyNameInput);
		email = Shortcuts.trimmedText(emailInput);
		password = passwordInput.getText().toString();
		
		// Empty member values fall back to the form, e.g. no stored member name and family
		// "Smiths" gives member name "Smiths".
		if (TextUtils.isEmpty(memberName))
			memberName = familyName;
		if (TextUtils.isEmpty(memberEmailId))
			memberEmailId = email;
		
		if (familyName.equals("") || email.equals("") || password.equals("") || memberName.equals("")) {
			String errMsg = resources.getString(R.string.all_fields_are_required);
			Helper.showSnackbar(getView(), errMsg);
			return;
		}
		
		Pattern pattern = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");
		Matcher matcher = pattern.matcher(email);
		if (!matcher.matches()) {
			String errMsg = resources.getString(R.string.invalid_email);
			Helper.showSnackbar(getView(), errMsg);
			return;
		} else if (password.length() < 6) {
			String errMsg = resources.getString(R.string.password_length);
			Helper.showSnackbar(getView(), errMsg);
			return;
		}
		
		// Values are stored before the network check, so they stay saved even when no request is
		// sent.
		Config.setString("familyname", familyName);
		Config.setString("emailid", email);
		Config.setString("password", password);
		Config.setString("memberName", memberName);
		Config.setString("memberImage", memberImage);
		Config.setString("memberEmailID", memberEmailId);
		
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// A connection that is still connecting also counts as online.
		boolean isInternet = activeNetInfo != null && activeNetInfo.isConnectedOrConnecting();
		
		if (isInternet) {
			new sendFamilyRequest().execute();
		} else {
			Helper.showSettingsDialog(getActivity());
		}
		// The inputs are cleared in both branches, after the task has been started.
		familyNameInput.setText("");
		emailInput.setText("");
		passwordInput.setText("");
	}
	
	@SuppressLint("StaticFieldLeak")
	public class sendFamilyRequest extends AsyncTask<Void, Void, Integer> {
		/**
		 * Built with getActivity() when the task is constructed, so createFamily must run while
		 * the fragment is attached.
		 */
		public final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		
		@Override
		public void onPreExecute() {
			progressDialog.setTitle(resources.getString(R.string.family_creation));
			progressDialog.setMessage(resources.getString(R.string.please_wait));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		public Integer doInBackground(Void... arg0) {
			// Runs off the UI thread; the returned int is the status code checked in
			// onPostExecute.
			int result = Shortcuts.authorize(1, true);
			if (LogWriter.isLoggable(Log.DEBUG)) {
				Shortcuts.log("result : ", result, Log.DEBUG);
			}
			return result;
		}
		
		/**
		 * After completing background task
		 * **/
		@Override
		public void onPostExecute(final Integer result) {
			// dismiss the progress dialog
			if (getActivity() != null && !Helper.isActivityGone(getActivity())) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			
			// Only 200 counts as success; any other value leads to the error dialog, provided the
			// fragment is still added.
			if (result == 200) {
				FamilyViewActivity.isUserEnterFirstTime = true;
				DatabaseInterface.insertDefaultQuickNotes();
				// A fragment detached meanwhile has no context to show the dialog in.
				if (!isAdded())
					return;
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				String alertTitle = resources.getString(R.string.family_created_successfully);
				builder.setTitle(alertTitle);
				String alertMessage = resources.getString(R.string.please_add_family_member);
				builder.setMessage(alertMessage);
				builder.setCancelable(false);
				
				String positive_Label = resources.getString(R.string.ok);
				
				builder.setPositiveButton(positive_Label, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent editProfileIntent = new Intent(getActivity(), EditProfileActivity.class);
						startActivity(editProfileIntent);
						// Finishing the host means going back from the profile screen does not
						// return to this form.
						getActivity().finish();
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
				AnalyticsHelper.logEvent2(getActivity(), "Create_Family", null);
				
			} else if (isAdded()) {
				String abrupt_msg = getResources().getString(R.string.abrupt_msg);
				Helper.showMessageDialog(2, getActivity(), "", abrupt_msg);
			}
		}
	}
}
