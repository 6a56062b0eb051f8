/*
 * Collects a feedback subject and message and hands them to an email app through a chooser. A
 * block of device and account details, built once in onCreate, is added to the message. onCreate
 * gathers carrier data, the family id and the Android and kernel versions and formats them into
 * infoForSupport. onClick checks the fields and sends the intent, and onActivityResult clears both
 * fields when the chooser returns. A second view opens a help page through ACTION_VIEW.
 */
package net.zaldavik.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;

public class ContactUsActivity extends BaseAppCompatActivity implements View.OnClickListener {

	public Intent emailIntent;
	public String infoForSupport;
	public EditText subjectEditText, messageEditText;



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LogWriter.log(
				Log.DEBUG, "requestcode : " + requestCode + " , resultcode : " + resultCode);
		// Only the request code is checked, so both fields are cleared whatever result the chooser
		// reports.
		if (requestCode == 511) {
			subjectEditText.setText("");
			messageEditText.setText("");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {

		// An empty subject or an empty message shows a toast and sends nothing. Otherwise the
		// message is followed by the support block under a header line.
		switch (v.getId()) {
		case R.id.send_feedback_button:
			StringBuilder sb = new StringBuilder();
			String subject = subjectEditText.getText().toString();
			String message = messageEditText.getText().toString();
			if (TextUtils.isEmpty(subject)) {
				Toast.makeText(this, R.string.no_subject_error_text, Toast.LENGTH_SHORT).show();
				return;
			} else if (TextUtils.isEmpty(message)) {
				Toast.makeText(this, R.string.no_content_text, Toast.LENGTH_SHORT).show();
				return;
			}
			sb.append(message);
			if (infoForSupport != null) {
				sb.append("\n\n--- Support Information ---\n");
				sb.append(infoForSupport);
			}
			if (TextUtils.isEmpty(subject)) {
				subject = "App Question/Feedback";
			}
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@example-app.example"});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
			// Request code 511 is the one that onActivityResult watches to clear the form.
			startActivityForResult(
					Intent.createChooser(
							emailIntent, ContactUsActivity.this.getString(R.string.send_email_text)),
					511);
			break;
		case R.id.howto_tv:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://kb.example/knowledgebase"));
			// The page opens only if some app can handle the view intent, which avoids a crash
			// when none can.
			if (intent.resolveActivity(getPackageManager()) != null) startActivity(intent);
			break;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = ContactUsActivity.this.getWindow();
		// This flag lets the window draw the status bar background, which the color below needs in
		// order to appear.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(
				ContactUsActivity.this.getResources().getColor(BaseAppCompatActivity.colorPrimaryDark));
		setContentView(R.layout.activity_contact_us);
		Toolbar toolbar = (Toolbar) findViewById(R.id.contact_toolbar);
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		subjectEditText = (EditText) findViewById(R.id.subject_text);
		messageEditText = (EditText) findViewById(R.id.message_text);
		TextView mTextView = (TextView) findViewById(R.id.howto_tv);
		mTextView.setTextColor(
				ContactUsActivity.this.getResources().getColor(BaseAppCompatActivity.colorPrimaryDark));
		Button sendButton = (Button) findViewById(R.id.send_feedback_button);
		sendButton.setOnClickListener(this);
		mTextView.setOnClickListener(this);

		emailIntent = new Intent(Intent.ACTION_SEND);
		// This MIME type narrows the chooser to apps that handle email messages.
		emailIntent.setType("message/rfc822");

		// Arrays act as output parameters that Helper.getNetworkOperatorInfo fills: two ints and
		// one carrier name string.
		int[] imei = new int[2];
		String carrierName[] = new String[1];
		Helper.getNetworkOperatorInfo(ContactUsActivity.this, imei, carrierName);
		String family = Config.getString2("familyid");

		String kernelVersion;
		String androidVersion = Build.VERSION.RELEASE;
		try {
			// Reads only the first line of /proc/version. If the regex fails to match, gives fewer
			// than four groups, or reading throws IOException, the value becomes "Unavailable". On
			// a match, group 1 is followed by a line break, then groups 2 and 3 joined by a space,
			// then a line break and group 4.
			BufferedReader br = new BufferedReader(new FileReader("/proc/version"), 256);
			kernelVersion = "";
			try {
				String pattern =
						"\\w+\\s+\\w+\\s+([^\\s]+)\\s+\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+\\([^)]+\\)\\s+([^\\s]+)\\s+(?:PREEMPT\\s+)?(.+)";
				// should match unless something is broken
				final String lineOne = br.readLine();
				Pattern p = Pattern.compile(pattern);
				Matcher m = p.matcher(lineOne);
				if (!m.matches()) {
					kernelVersion = "Unavailable";
					Log.e("AndroidLogCollector", "Regex did not match on /proc/version: " + lineOne);
				} else if (m.groupCount() < 4) {
					kernelVersion = "Unavailable";
					Log.e(
							"AndroidLogCollector",
							"Regex match on /proc/version only returned " + m.groupCount() + " groups");
				} else {
					kernelVersion =
							(new StringBuilder(m.group(1))).append("\n").append(m.group(2)).append(" ")
							.append(m.group(3)).append("\n").append(m.group(4)).toString();
				}
			} finally {
				br.close();
			}
		} catch (IOException e) {
			Log.e(
					"AndroidLogCollector",
					"IO Exception when getting kernel version for Device Info screen",
					e);
			kernelVersion = "Unavailable";
		}
		// The version is a fixed string in the code rather than a value read from the package.
		String apkVersion = "1.1.44_08Aug24" ;
		// The order of these thirteen arguments must match the placeholders in carrier_info_text.
		infoForSupport =
				ContactUsActivity.this.getString(
						R.string.carrier_info_text,
						apkVersion,
						Build.BRAND,
						Build.MANUFACTURER,
						Build.MODEL,
						androidVersion,
						kernelVersion,
						Build.DISPLAY,
						Config.getString2("uuidFP"),
						Config.getString2("memberEmailID"),
						family,
						carrierName[0],
						imei[0],
						imei[1]);

		AnalyticsHelper.setCurrentScreen2(ContactUsActivity.this, "ContactUsActivity");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		// Returns true for every item, so no menu selection is passed on to the superclass.
		return true;
	}

}
