/*
 * Asks the user to confirm account deletion. The delete button stays disabled until the agree
 * checkbox is checked and a ten-second countdown has ended. The checkbox listener and the timer
 * both update shared flags and call updateDeleteButton, which derives the enabled state and colour
 * from them. The actual click is handled by DeleteAccountClickListener.
 */
package net.zaldavik.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class DeleteAccountActivity extends AppCompatActivity {
	/**
	 * Zero-second threshold used to tell whether the countdown still shows a number.
	 */
	public static final int NONE = 0;
	public MaterialCheckBox agreeCheckBox;
	public MaterialButton deleteButton;
	
	public boolean confirmed = false;
	public boolean timerRunning = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EdgeToEdge.enable(this);
		setContentView(R.layout.activity_delete_account);
		
		View linearMain = findViewById(R.id.linear1);
		ViewCompat.setOnApplyWindowInsetsListener(linearMain, new SystemBarsInsetsListener());
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setTitle(getResources().getString(R.string.delete_acc_with_dot));
		}
		
		agreeCheckBox = findViewById(R.id.chk_agree);
		deleteButton = findViewById(R.id.btn_delete);
		
		agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				confirmed = isChecked;
				updateDeleteButton();
			}
		});
		
		// Ticks about once a second for ten seconds from creation, e.g. 9400 ms left gives 9 and
		// the label " (09)"; a tick below one second gives 0, which drops the suffix and ends the
		// running state early.
		CountDownTimer countDownTimer = new CountDownTimer(10 * 1000, 1000) {  // CountDownTimer(10000, 1000) means 10sec with 1sec interval
			@SuppressLint("SetTextI18n")
			public void onTick(long millisLeft) {
				NumberFormat nf = new DecimalFormat("00");
				long time = (millisLeft / 1000) % 60;
				String timeText = time > NONE ? " (" + nf.format(time) + ")" : "";
				timerRunning = time > NONE;
				updateDeleteButton();
				deleteButton.setText(getResources().getText(R.string.delete_account) + timeText);
			}
			
			// The final update makes sure the button enables even if no tick reported zero.
			public void onFinish() {
				timerRunning = false;
				updateDeleteButton();
			}
		}.start();
		
		deleteButton.setOnClickListener(new DeleteAccountClickListener(this));

        AnalyticsHelper.setCurrentScreen2(DeleteAccountActivity.this, "DeleteAccountActivity");
	}
	
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();
		
		// Home acts as back, and every item is reported as handled, because true is always
		// returned.
		if (id == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}
	
	// The delete button is enabled only once confirmed and after the countdown has ended
	public void updateDeleteButton() {
		// The colour and the enabled state use the same condition, so the button looks active
		// exactly when it can be pressed.
		int buttonEnableColor = (confirmed && !timerRunning) ? R.color.dark_grey_stroke_color : R.color.text_disabled;
		int getColor = getResources().getColor(buttonEnableColor);
		deleteButton.setEnabled(confirmed && !timerRunning);
		deleteButton.setBackgroundColor(getColor);
	}
}
