package net.zaldavik.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

import net.zaldavik.android.core.MemberSetting;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.MemberSettingResponse;
import net.zaldavik.android.speedometer.SpeedometerGauge;

public class AdminSettingPreference extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
  String uuid;
  boolean settingsChanged = false;
  public Activity activity;

  private Preference locationPreference;
  int scanInterval;

  private SwitchPreferenceCompat speedEnablePreference;
  private boolean speedEnabled;

  private Preference speedLimitPreference;
  private int speedLimit;

  private MemberSettingResponse memberSetting;
  private Handler handler;
  private SpeedometerGauge gauge;
  private Button increaseButton, decreaseButton;
  int minSpeed = 40; // km/h,mph
  private boolean useMiles = false;

  private int sliderIndex;

  /**
   * Redraws the units text so it shows the current gauge speed, truncated to an int, with its
   * unit.
   */
  private static void updateGaugeUnits(AdminSettingPreference ptr, SpeedometerGauge gauge) {
    if (ptr.useMiles) {
      gauge.setUnitsText((int) gauge.getSpeed() + " mile/h");
    } else {
      gauge.setUnitsText((int) gauge.getSpeed() + " km/h");
    }
  }

  /**
   * Steps once, then re-posts itself every 50 ms while the button stays pressed. The check sits in
   * finally so the repeat decision is made even if the step throws. It stops once the speed
   * reaches the gauge max.
   */
  private final Runnable increaseRunnable = new Runnable() {
    @Override
    public void run() {
      try {
        gauge.setSpeed(gauge.getSpeed() + 1);
        updateGaugeUnits(AdminSettingPreference.this, gauge);
      } finally {
        if (increaseButton.isPressed() && gauge.getSpeed() < gauge.getMaxSpeed()) {
          handler.postDelayed(this, 50);
        } else {
          handler.removeCallbacks(this);
        }
      }
    }
  };

  /**
   * Mirror of increaseRunnable, stopping at minSpeed instead of the gauge max.
   */
  private final Runnable decreaseRunnable = new Runnable() {
    @Override
    public void run() {
      try {
        gauge.setSpeed(gauge.getSpeed() - 1);
        updateGaugeUnits(AdminSettingPreference.this, gauge);
      } finally {
        if (decreaseButton.isPressed() && gauge.getSpeed() > minSpeed) {
          handler.postDelayed(this, 50);
        } else {
          handler.removeCallbacks(this);
        }
      }
    }
  };

  /**
   * Index order must match the OK-button switch in onPreferenceClick. Out-of-range indexes fall to
   * the default, which shares case 2 and gives "15 Min".
   */
  private static String intervalLabel(int index) {
    String t;
    switch (index) {
      case 0:
        t = "5 Min";
        break;
      case 1:
        t = "10 Min";
        break;
      default:
      case 2:
        t = "15 Min";
        break;
      case 3:
        t = "30 Min";
        break;
      case 4:
        t = "1 hour";
        break;
      case 5:
        t = "6 hour";
        break;
      case 6:
        t = "half day";
        break;
    }
    return t;
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // Without arguments uuid stays null, and that null is what gets passed to the MemberSetting
    // lookup.
    if (getArguments() != null) {
      uuid = getArguments().getString("uuid", "");
    }
    setPreferencesFromResource(R.xml.admin_preference, rootKey);

    locationPreference = findPreference("key_location_update");
    speedEnablePreference = findPreference("key_speed_enable");
    speedLimitPreference = findPreference("key_speed_limit");

    locationPreference.setOnPreferenceClickListener(this);
    speedEnablePreference.setOnPreferenceChangeListener(this);
    speedLimitPreference.setOnPreferenceClickListener(this);

    memberSetting = MemberSetting.getMemberSettingResponse(uuid);

    if (LogWriter.isLoggable(Log.INFO) && LogWriter.isLoggable(Log.DEBUG)) {
      LogWriter.log(Log.DEBUG, "init()");
    }

    MemberSettingResponse.GPSData gps = memberSetting.gps;
    scanInterval = gps.interval;
    speedLimit = memberSetting.speedLimit;
    speedEnabled = memberSetting.speedLimitEnabled;
    if (LogWriter.isLoggable(Log.DEBUG)) {
      LogWriter.log(Log.DEBUG, "scanInterval : " + scanInterval + " , isSpeedEnable : " + speedEnabled);
    }
    // A stored unit of 1 means miles; any other value, or none, means km/h.
    useMiles = CommonSettingsActivity.getIntPref(FamilyContant.appContext, 0, "key_speed_unit") == 1;
    // These minimums must match the 25 and 40 written into the speed-limit summaries below.
    minSpeed = useMiles ? 25 : 40;
    updateSummaries();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
    if (LogWriter.isLoggable(Log.INFO)) {
      LogWriter.log(Log.DEBUG, "need to update settings : " + settingsChanged);
    }
    // Edits are batched, and one request goes out when the fragment stops rather than one per
    // change.
    if (settingsChanged) {
      Object lock = MemberSetting.LOCK;
      Config.getInstance();
      new MemberSetting(1, uuid).sendSettingsRequestAsync(Config.getFamilyId());
    }
  }

  private void updateSummaries() {
    String sum;
    // Thresholds in hex are 300, 600, 900, 1800, 3600, 21600 and 43200, the values the location
    // dialog writes. An interval takes the label of the highest threshold at or below it, so 1200
    // shows "15 Min"; anything under 300 also shows "15 Min".
    if (scanInterval >= 0x12c && scanInterval < 0x258) {
      sum = "5 Min";
    } else if (scanInterval >= 0x258 && scanInterval < 0x384) {
      sum = "10 Min";
    } else if (scanInterval >= 0x384 && scanInterval < 0x708) {
      sum = "15 Min";
    } else if (scanInterval >= 0x708 && scanInterval < 0xe10) {
      sum = "30 Min";
    } else if (scanInterval >= 0xe10 && scanInterval < 0x5460) {
      sum = "1 hour";
    } else if (scanInterval >= 0x5460 && scanInterval < 0xa8c0) {
      sum = "6 hour";
    } else if (scanInterval >= 0xa8c0) {
      sum = "half day";
    } else {
      sum = "15 Min";
    }
    locationPreference.setSummary(sum);

    speedEnablePreference.setChecked(speedEnabled);
    if (useMiles) {
      speedLimitPreference.setSummary(String.valueOf(speedLimit) + " mile/hour" + " (" + getString(R.string.minimum) + " 25 mile/hour" + ")");
    } else {
      speedLimitPreference.setSummary(String.valueOf(speedLimit) + " km/hour" + " (" + getString(R.string.minimum) + " 40 km/hour" + ")");
    }

    // Set Settings for update
    boolean changed = false;
    // Changes go into the shared cached setting object and raise settingsChanged, so onStop sends
    // them to the server.
    if (memberSetting.gps.interval != scanInterval) {
      // Update scan interval
      memberSetting.gps.interval = scanInterval;
      changed = true;
    }
    if (memberSetting.speedLimit != speedLimit) {
      // Update speed limit
      memberSetting.speedLimit = speedLimit;
      changed = true;
    }
    if (memberSetting.speedLimitEnabled != speedEnabled) {
      memberSetting.speedLimitEnabled = speedEnabled;
      if (LogWriter.isLoggable(Log.DEBUG)) {
        LogWriter.log(Log.DEBUG, "isSpeedEnable : " + speedEnabled);
      }
      changed = true;
    }
    if (changed) {
      settingsChanged = true;
      MemberSetting.putMemberSettingResponse(uuid, memberSetting);
    }
  }

  @Override
  public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
    String value = newValue.toString();
    try {
      if (preference.getKey().equals("key_speed_enable")) {
        speedEnabled = Boolean.parseBoolean(value);
        if (speedEnabled) {
          AnalyticsHelper.logEvent2(activity, "Speed_Alert_Enabled", null);
        } else {
          AnalyticsHelper.logEvent2(activity, "Speed_Alert_Disabled", null);
        }
      } else if (preference.getKey().equals("key_speed_limit")) {
        // A limit under the unit's minimum is rejected, and returning false leaves the preference
        // unchanged.
        if (Integer.parseInt(value) < minSpeed) {
          return false;
        }
        speedLimit = Integer.parseInt(value);
        Bundle bundle = new Bundle();
        bundle.putInt("speed_limit", speedLimit);
        AnalyticsHelper.logEvent2(activity, "Speed_Limit_Changed", bundle);
      }
      updateSummaries();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public boolean onPreferenceClick(@NonNull Preference preference) {
    if (preference.getKey().equals("key_location_update")) {
      View customDialog = LayoutInflater.from(activity).inflate(R.layout.location_update_dialog, null);

      MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

      builder.setView(customDialog)
          .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
            switch (sliderIndex) {
              case 0:
                scanInterval = 300;
                break;//5:00
              case 1:
                scanInterval = 600;
                break;//10:00
              // An unknown index saves 900, matching the default label in intervalLabel.
              default:
              case 2:
                scanInterval = 900;
                break;//15:00
              case 3:
                scanInterval = 1800;
                break;//30:00
              case 4:
                scanInterval = 3600;
                break;//1:00:00
              case 5:
                scanInterval = 21600;
                break;//6:00:00
              case 6:
                scanInterval = 43200;
                break;//12:00:00
            }
            Bundle bundle = new Bundle();
            bundle.putInt("loc_update_time", scanInterval);
            AnalyticsHelper.logEvent2(activity, "Location_Updates_Interval_Changed", bundle);
            updateSummaries();
            if (LogWriter.isLoggable(Log.INFO)) {
              LogWriter.log(Log.DEBUG, "scanInterval : " + scanInterval);
            }
          }).setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss()).setTitle(getString(R.string.location_update)).setCancelable(true);

      AlertDialog dialog = builder.create();
      dialog.setCanceledOnTouchOutside(true);
      dialog.show();

      @SuppressLint({"MissingInflatedId", "LocalSuppress"}) TextView valueView = dialog.findViewById(R.id.value);
      Slider slider = dialog.findViewById(R.id.progress);
      int currentValue = scanInterval;
      int value;
      // Same buckets as updateSummaries, turned into a slider index. This chain, intervalLabel and
      // the OK-button switch must stay in step, or the slider, label and saved interval disagree.
      if (currentValue >= 0x12c && currentValue < 0x258) {
        value = 0;
      } else if (currentValue >= 0x258 && currentValue < 0x384) {
        value = 1;
      } else if (currentValue >= 0x384 && currentValue < 0x708) {
        value = 2;
      } else if (currentValue >= 0x708 && currentValue < 0xe10) {
        value = 3;
      } else if (currentValue >= 0xe10 && currentValue < 0x5460) {
        value = 4;
      } else if (currentValue >= 0x5460 && currentValue < 0xa8c0) {
        value = 5;
      } else if (currentValue >= 0xa8c0) {
        value = 6;
      } else {
        value = 2;
      }
      // Seeding sliderIndex here lets OK without touching the slider keep the current bucket. An
      // off-bucket interval such as 1200 is saved back as 900.
      sliderIndex = value;
      if (LogWriter.isLoggable(Log.DEBUG)) {
        LogWriter.log(Log.DEBUG, "location update progress: " + sliderIndex);
      }
      slider.setValue(sliderIndex);
      valueView.setText(intervalLabel(sliderIndex));
      slider.addOnChangeListener(new Slider.OnChangeListener() {
        @Override
        public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
          // Update the text in the TextView
          sliderIndex = (int) value;
          valueView.setText(intervalLabel((int) value));
          // The formatter reads sliderIndex, so the thumb label shows an interval name instead of
          // the raw index.
          slider.setLabelFormatter(new LabelFormatter() {
            @NonNull
            @Override
            public String getFormattedValue(float value) {
              return intervalLabel(sliderIndex);
            }
          });
          if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "slider value: " + value);
          }
        }
      });

      slider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
        @Override
        public void onStartTrackingTouch(@NonNull Slider slider) {
        }

        @Override
        public void onStopTrackingTouch(@NonNull Slider slider) {
        }
      });
    }
    if (preference.getKey().equals("key_speed_limit")) {
      LinearLayout parentLayout = new LinearLayout(activity);
      View speedAlertLimitDialog = LayoutInflater.from(activity).inflate(R.layout.speed_alert_limit_dialog, parentLayout, false);

      MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

      builder.setView(speedAlertLimitDialog).setPositiveButton(getString(R.string.ok), (dialog, which) -> {
        dialog.dismiss();
        // The gauge speed is a double and is truncated when stored, so 55.9 becomes 55.
        double speed = gauge.getSpeed();
        // Speeds below the minimum keep the previous limit
        if (speed >= minSpeed) {
          speedLimit = (int) speed;
        }
        updateSummaries();
      }).setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss()).setTitle(getString(R.string.speed_limit)).setCancelable(false);

      AlertDialog dialog = builder.create();
      // Only OK or Cancel close the speed dialog, so the chosen speed is never dropped by a stray
      // touch.
      dialog.setCanceledOnTouchOutside(false);
      dialog.show();

      // The repeat runnables use these fields, so they always act on the most recently opened
      // speed dialog.
      handler = new Handler();
      gauge = dialog.findViewById(R.id.gauge_view);

      increaseButton = dialog.findViewById(R.id.btn_plus);
      decreaseButton = dialog.findViewById(R.id.btn_minus);

      // The clamp writes to speedLimit itself, so the gauge never starts above its max of 100
      // mile/h or 160 km/h.
      if (useMiles) {
        if (speedLimit > 100) {
          speedLimit = 100;
        }
        gauge.setMaxSpeed(100);
        gauge.setLabelConverter(new SpeedometerGauge.LabelConverter() {
          @Override
          public String toLabel(double speed) {
            return String.valueOf((int) Math.round(speed));
          }
        });
        gauge.setMajorTickStep(20);
        gauge.setMinorTicks(8);

        // Add colored ranges
        gauge.addColoredRange(Color.GREEN, 0, 30);
        gauge.addColoredRange(Color.YELLOW, 30, 50);
        gauge.addColoredRange(Color.RED, 50, 100);

        gauge.setInitialSpeed(speedLimit);
        gauge.setUnitsText(speedLimit + " mile/h");
      } else {
        if (speedLimit > 160) {
          speedLimit = 160;
        }
        // Configure gauge
        gauge.setMaxSpeed(160);
        gauge.setLabelConverter(new SpeedometerGauge.LabelConverter() {
          @Override
          public String toLabel(double speed) {
            return String.valueOf((int) Math.round(speed));
          }
        });
        gauge.setMajorTickStep(20);
        gauge.setMinorTicks(8);

        // Add colored ranges
        gauge.addColoredRange(Color.GREEN, 0, 50);
        gauge.addColoredRange(Color.YELLOW, 50, 80);
        gauge.addColoredRange(Color.RED, 80, 160);

        gauge.setInitialSpeed(speedLimit);
        gauge.setUnitsText(speedLimit + " km/h");
      }

      increaseButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Single taps stop at the gauge max, the same bound the long-press repeat uses.
          if (gauge.getSpeed() < gauge.getMaxSpeed()) {
            gauge.setSpeed(gauge.getSpeed() + 1);
            updateGaugeUnits(AdminSettingPreference.this, gauge);
          }
        }
      });

      increaseButton.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          if (gauge.getSpeed() < gauge.getMaxSpeed()) {
            increaseRunnable.run();
          }
          // Returning true consumes the long press, so the click listener does not also add a step
          // when the button is released.
          return true;
        }
      });

      decreaseButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (gauge.getSpeed() > minSpeed) {
            gauge.setSpeed(gauge.getSpeed() - 1);
            updateGaugeUnits(AdminSettingPreference.this, gauge);
          } else {
            // Fills the "xxxxxx" placeholder in the resource string with the minimum and its unit,
            // for example "40 km/h".
            Toast.makeText(activity, getResources().getString(R.string.minimum_speed_toast).replace("xxxxxx", minSpeed + (useMiles ? " mile/h" : " km/h")), Toast.LENGTH_SHORT).show();
          }
        }
      });

      decreaseButton.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          if (gauge.getSpeed() > minSpeed) {
            decreaseRunnable.run();
          } else {
            Toast.makeText(activity, getResources().getString(R.string.minimum_speed_toast).replace("xxxxxx", minSpeed + (useMiles ? " mile/h" : " km/h")), Toast.LENGTH_SHORT).show();
          }
          return true;
        }
      });
    }
    return true;
  }
}
