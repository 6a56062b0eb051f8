/*
 * Runs a countdown whose length in seconds comes from the key_panic_time preference (default 10),
 * vibrating and updating the countdown text each second. When it reaches zero, or send is pressed,
 * sendPanicAlert builds the panic text plus a map link when a location is known. It saves one
 * message per entry of DatabaseInterface.getFamilyList(1) and uploads them on a background task.
 * It then opens the SMS composer, and optionally the dialer, for the configured contact and
 * finishes. Cancel, back and onDestroy stop the timer, so no alert fires after the screen is gone.
 */
package net.zaldavik.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import net.zaldavik.android.com.monitor.core.HTTPTransport;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.workers.GetLocationWorker;

/**
 *  Countdown screen shown when the panic button is pressed.
 *  When the countdown ends or the send button is pressed, the panic message is sent
 *  to the family members and the panic contact.
 */
public class PanicAlertActivity extends BaseAppCompatActivity implements View.OnClickListener {
	/**
	 * Set in onCreate before the timer starts, because both onTick and sendPanicAlert vibrate.
	 */
	public Vibrator vibrator;
	public MyCountDownTimer countDownTimer;
	public TextView countdownText, statusText;
	public static final int DEFAULT_INT = 0;

	@Override
	public final void onBackPressed() {
		super.onBackPressed();
		// Cancelling keeps onFinish from sending an alert after the user has left.
		countDownTimer.cancel();
		PanicAlertActivity.this.finish();
		
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cancel) {
			countDownTimer.cancel();
			PanicAlertActivity.this.finish();
		} else if (v.getId() == R.id.btn_send) {
			// The timer is cancelled first so that onFinish cannot send a second alert.
			countDownTimer.cancel();
			try {
				sendPanicAlert();
				finish();
			} catch (Exception e) {
				LogWriter.logException(e);
			}
		}
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parent_panic_alert);
		// The light status bar appearance is applied only from API level 23 up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), decorView);
			controller.setAppearanceLightStatusBars(true);
			getWindow().setStatusBarColor(getResources().getColor(R.color.white));
		}
		statusText = (TextView)findViewById(R.id.status_txt);
		// Seconds become milliseconds, so the default of 10 gives 10000.
		long alarmTime=ChildSettingPreference.getIntPref(PanicAlertActivity.this,10, "key_panic_time")*1000;
		countdownText = (TextView)findViewById(R.id.panic_countdown_tv);
		// The seconds are appended to the label text already set in the layout.
		countdownText.setText(countdownText.getText()+String.valueOf(alarmTime/1000));
		((Button) findViewById(R.id.btn_cancel)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_send)).setOnClickListener(this);
		// The vibrator is set first: a zero delay finishes the countdown inside start().
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Ticks arrive every 1000 ms.
		countDownTimer = new MyCountDownTimer(alarmTime);
		countDownTimer.start();
		AnalyticsHelper.setCurrentScreen2(this, "PanicAlertActivity");
	}
	@Override
	public final void onDestroy() {
		super.onDestroy();
		// A screen recreated on rotation starts its own countdown, so the old one must not send too.
		countDownTimer.cancel();
	}
	/**
	 * The class is inner, so its callbacks can update this activity's views and call
	 * sendPanicAlert.
	 */
	public class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long startTime) {
			super(startTime, 1000);
		}
		@Override
		public final void onFinish() {
			try {
				// Exceptions are only logged, and nothing retries the send.
				sendPanicAlert();
			} catch (Exception e) {
			    LogWriter.logException(e);
			}
		}
		@Override
		public final void onTick(long millisUntilFinished) {
			if(LogWriter.isLoggable(Log.DEBUG)) {
		           LogWriter.log(Log.DEBUG, "onTick -> millisUntilFinished : "+millisUntilFinished);
			} 
			// Integer division truncates, so 9400 ms left shows 9.
			countdownText.setText(""+millisUntilFinished/1000);
			vibrator.vibrate(200);
		}
	}
	/**
	 * This method touches views and starts activities, so it must run on the main thread, as its
	 * button and timer callers do.
	 */
	public final void sendPanicAlert() {
		vibrator.vibrate(200);
		countdownText.setText(""+0);
		statusText.setText(R.string.sent);
		// An empty contact skips the composer and dialer and shows a toast instead, but the server
		// upload still runs. The panic text falls back to the secret_alert string.
		String phoneNo = ChildSettingPreference.getStringPref(FamilyContant.appContext, "key_contact","");
		String panicKey = getString(R.string.secret_alert);
		String panicMsg =  ChildSettingPreference.getStringPref(FamilyContant.appContext, "key_panic_button",panicKey);
		boolean smsEnable =true;
		boolean phoneEnable=ChildSettingPreference.getBooleanPref(FamilyContant.appContext, "key_phone_enable", true);

		if(LogWriter.isLoggable(Log.DEBUG)) LogWriter.log(Log.DEBUG, "message before : "+panicMsg+","+phoneNo+","+smsEnable+","+smsEnable+","+phoneEnable);
		String message = "Panic message : \n"+panicMsg;
		// A null location leaves the message without a map link.
		LatLng ll = GetLocationWorker.getLatLng(Config.getString2("uuidFP"));
		if(ll!=null){
			message+="\nMy Location : \nhttp://maps.google.com/?q="+ll.latitude+","+ll.longitude ;
		}
		ArrayList<String> panicList=DatabaseInterface.getFamilyList(1);
		SMSData sd=null;
		ArrayList<SMSData> msgList=new ArrayList<SMSData>();
		// Each family entry gets its own SMSData, saved locally first so it has a message id
		// before upload. An empty family list uploads nothing.
		for(int j=0;j<panicList.size();j++){
			// Each timestamp is the current time minus HOUR_IN_MILLIS/1000, which is 3600 ms
			// earlier.
			long timeInMills= System.currentTimeMillis()-(DateUtils.HOUR_IN_MILLIS/1000);
			sd =new SMSData(timeInMills,message,1);
			sd.status =3;
			sd.contact =panicList.get(j);
			sd.type=3;
			sd.attachment ="Panic";
			sd.configKey =panicList.get(j);
			sd.messageId = SmsBroadcastReceiver.addMessageInDatabase(sd);
			msgList.add(sd);
		}
		
		// Uploads run on the task below and may still be running after the activity finishes.
		new SendMsg(msgList).execute();
		if(LogWriter.isLoggable(Log.DEBUG)) LogWriter.log(Log.DEBUG, "contact number : "+phoneNo+" , message to sent :  "+message);

		if (phoneNo.length() > 0 && panicMsg.length() > 0) {
			try {
				// The contact is read again from preferences rather than taken from phoneNo.
				Uri smsURI = Uri.parse("smsto:" + ChildSettingPreference.getStringPref(FamilyContant.appContext, "key_contact", ""));
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				sendIntent.setData(smsURI);
				sendIntent.putExtra("sms_body", message);
				startActivity(sendIntent);
			} catch (Exception e) {
				// startActivity throws ActivityNotFoundException when no app handles SENDTO. That
				// is reported with a toast, and the dial step still runs.
				Toast.makeText(this.getApplicationContext(), R.string.send_err,
						Toast.LENGTH_LONG).show();
			}
			if (phoneEnable){
				// ACTION_DIAL only fills in the number, and the user still has to place the call.
				Intent dialIntent = new Intent(Intent.ACTION_DIAL);
				dialIntent.setData(Uri.parse("tel:" + phoneNo));
				startActivity(dialIntent);
			}
		}else
			Toast.makeText(getBaseContext(),
					R.string.panic_message_alert, Toast.LENGTH_SHORT).show();
		// Finishing here means the countdown path also closes the screen.
		PanicAlertActivity.this.finish();
	}
	public class SendMsg extends AsyncTask<Void, Void, Boolean> {
		public ArrayList<SMSData> mlist=null;
		public SendMsg(ArrayList<SMSData> msgList){
		mlist=msgList;	
		}
		@Override
		public final Boolean doInBackground(Void... his) {
			// Messages are sent in list order, each through a new HTTPTransport. The task reports
			// true whatever each send does.
			for(int i=0;i<mlist.size();i++){
				HTTPTransport h = new HTTPTransport(PanicAlertActivity.this);
				h.sendSmsData(mlist.get(i));
			}
			return true;
				}
		@Override
		public final void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Runs on the main thread after all sends, whether or not they succeeded.
			AnalyticsHelper.logEvent2(PanicAlertActivity.this, "Sos_Msg_Sent" ,null);
		}
   }
}
