/*
 * Builds and posts Android notifications for location and check-in alerts, family messages,
 * tracking prompts and removal from families. Each show method picks the text, icon and an
 * activity intent wrapped in a PendingIntent, then creates a NotificationCompat.Builder on the id
 * from getChannelId. Most of them pass it to configureNotification, which applies the user's
 * sound, vibration, LED and screen-wake preferences and, on Android O and later, creates the
 * channel before the method builds and posts. The channel object is kept in the static
 * notificationChannel and shared by later calls, and notification ids are either fixed numbers or
 * derived from the family id.
 */
package net.zaldavik.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.HashMap;

import net.zaldavik.android.com.monitor.protocol.Msg;
import net.zaldavik.android.com.monitor.protocol.SendMessage;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;

public class ZaldaVikNotification
{
	/**
	 * Resolved once, when the class loads, from FamilyContant.appContext, so that context must be
	 * set before anything here is first touched.
	 */
	public static final NotificationManager notificationManager = (NotificationManager) FamilyContant
			.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
	public static final HashMap<String, Integer> notificationCache = new HashMap<String, Integer>();
	public static final HashMap<String, Integer> checkinCounts = new HashMap<String, Integer>();
	public static final HashMap<String, Integer> geofenceCounts = new HashMap<String, Integer>();
	/**
	 * Family id to notification id; showLocationNotification uses the value both as the notify id
	 * and as the PendingIntent request code, so each family keeps one location notification that
	 * later ones replace.
	 */
	public static final HashMap<String, Integer> notificationIds = new HashMap<String, Integer>();
	public static final HashMap<String, Integer> speedCounts = new HashMap<String, Integer>();
	public static final HashMap<String, Integer> messageCounts = new HashMap<String, Integer>();
	/**
	 * Last channel built or fetched by configureNotification; it stays null below Android O and
	 * until that method first runs.
	 */
	public static NotificationChannel notificationChannel = null;
	public static final String checkinAction = "checkin_action";

	/**
	 * Make a notification channel id to support for notification
	 * 
	 */
	public static String getChannelId()
	{
		// Returns the stored channel id. If none is stored, it makes "ZaldaVik_" followed by the
		// current time in ms and saves it, so later calls return the same id.
		String id = Config.getString2("notification_channel_id");

		// TextUtils.isEmpty treats both null and "" as no stored id.
		if (TextUtils.isEmpty(id))
		{
			id = "ZaldaVik_" + System.currentTimeMillis();
			Config.setString("notification_channel_id", id);
		}

		return id;
	}

	/**
	 * configure notification setup
	 * 
	 */
	public static void configureNotification(String chanelId, NotificationCompat.Builder builder, int notificationSmallIconId, Bitmap notificationLargeIcon, String tickerText, String contentTitle, String contentText)
	{
		int sdkVersion = Build.VERSION.SDK_INT;

		if (sdkVersion >= Build.VERSION_CODES.O)
		{
			// On Android O and later an existing channel is reused as is. Only a new channel is
			// configured here, and its id is saved under "notification_channel_id" (getChannelId
			// has usually saved it already), so getChannelId keeps returning that id.
			if (notificationManager.getNotificationChannel(chanelId) == null)
			{
				notificationChannel = new NotificationChannel(chanelId, "ZaldaVik", NotificationManager.IMPORTANCE_HIGH);

				notificationChannel.enableLights(true);
				notificationChannel.enableVibration(true);
				notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
				Config.setString("notification_channel_id", chanelId);
			}
			else
			{
				notificationChannel = notificationManager.getNotificationChannel(chanelId);
			}
		}

		// Timestamp shown on the notification, taken when it is configured rather than when the
		// event happened.
		long when = System.currentTimeMillis();
		Context appContext = FamilyContant.appContext;
		builder.setSmallIcon(notificationSmallIconId);
		builder.setTicker(tickerText);
		builder.setWhen(when);
		builder.setAutoCancel(true);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
        builder.setColor(FamilyContant.appContext.getResources().getColor(R.color.colorPrimary));

		if (notificationLargeIcon != null)
		{
            builder.setLargeIcon(notificationLargeIcon);
		}

		// Starts from the system default notification sound and switches to the saved ringtone
		// only when that preference string is non-empty.
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		if (TextUtils.isEmpty(ChildSettingPreference.getRingtone(appContext)) == false)
		{
			soundUri = Uri.parse(ChildSettingPreference.getRingtone(appContext));
		}

		// An empty URI string turns sound off on both the builder and the channel in the else
		// branch below.
		if (TextUtils.isEmpty(soundUri.toString()) == false)
		{
			// A ringtone given as a path on shared storage is wrapped as a content URI through the
			// app's FileProvider with authority "<package>.provider", and read access is granted
			// to "com.android.systemui" so it can open the file. getUriForFile throws
			// IllegalArgumentException if the file lies outside the provider's configured paths.
			if (soundUri.toString().contains("storage/emulated/0"))
			{
				String authority = FamilyContant.appContext.getPackageName() + ".provider";
				Uri chooseRingtoneUri = FileProvider.getUriForFile(appContext, authority, new File(soundUri.toString()));
				FamilyContant.appContext.grantUriPermission("com.android.systemui", chooseRingtoneUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

				if (LogWriter.isValidLevel(Log.INFO))
				{
					LogWriter.log(Log.DEBUG, "soundUri: " + chooseRingtoneUri);
				}

                builder.setSound(chooseRingtoneUri);

				if (sdkVersion >= Build.VERSION_CODES.O)
				{
					// Sonification content with notification usage, so the channel plays the sound
					// as a notification sound.
					AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
							.setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

					if (notificationChannel != null)
					{
						notificationChannel.setSound(chooseRingtoneUri, audioAttributes);
					}
				}
			}
			else
			{
                builder.setSound(soundUri);

				if (sdkVersion >= Build.VERSION_CODES.O)
				{
					AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
							.setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

					if (notificationChannel != null)
					{
						notificationChannel.setSound(soundUri, audioAttributes);
					}
				}

			}
		}
		else
		{
			// With no sound, the channel and the builder are both set to silent.
			if (sdkVersion >= Build.VERSION_CODES.O)
			{
				if (notificationChannel != null)
				{
					notificationChannel.setSound(null, null);
				}
			}

            builder.setSound(null);
		}

		// Defaults to 1. Zero or less means no vibration; 1, 2 and 3 pick a pattern; any other
		// positive value keeps the initial pattern.
		int vibrationPref = ChildSettingPreference.getIntPref(FamilyContant.appContext, 1, "key_vibration");

		if (vibrationPref > 0)
		{
			if (LogWriter.isValidLevel(Log.INFO))
			{
				LogWriter.log(Log.INFO, "vibrate");
			}

			// Pattern values alternate wait and vibrate in ms: here wait 500, buzz 200, pause 200,
			// buzz 500.
			long vibPattern[] = { 500, 200, 200, 500 };

			if (vibrationPref == 1)
			{
				vibPattern = new long[] { 500, 200, 200, 500 };
			}
			else if (vibrationPref == 2)
			{
				vibPattern = new long[] { 200, 100, 100, 200 };
			}
			else if (vibrationPref == 3)
			{
				vibPattern = new long[] { 1000, 400, 400, 1000 };
			}

			builder.setVibrate(vibPattern);

			if (sdkVersion >= Build.VERSION_CODES.O)
			{
				if (notificationChannel != null)
				{
					notificationChannel.setVibrationPattern(vibPattern);
				}
			}
		}

		// Defaults to 1 (green); values 1 to 7 pick a colour, any other positive value stays
		// green, and zero or less turns the LED off.
		Integer ledColor = ChildSettingPreference.getIntPref(FamilyContant.appContext, 1, "key_led_pref");

		if (ledColor > 0)
		{
			int color = Color.GREEN;

			if (ledColor == 1)
			{
				color = Color.GREEN;
			}
			else if (ledColor == 2)
			{
				color = Color.CYAN;
			}
			else if (ledColor == 3)
			{
				color = Color.YELLOW;
			}
			else if (ledColor == 4)
			{
				color = Color.BLUE;
			}
			else if (ledColor == 5)
			{
				color = Color.WHITE;
			}
			else if (ledColor == 6)
			{
				color = Color.RED;
			}
			else if (ledColor == 7)
			{
				color = Color.MAGENTA;
			}

            // LED blinks 300 ms on and 1000 ms off.
            builder.setLights(color, 300, 1000);

			if (sdkVersion >= Build.VERSION_CODES.O)
			{
				if (notificationChannel != null)
				{
					notificationChannel.setLightColor(color);
				}
			}
		}

		// Off by default; when on, the screen is woken while the notification is configured.
		boolean wakeScreen = ChildSettingPreference.getBooleanPref(appContext, "key_turn_on_screen", false);

		if (wakeScreen)
		{
			acquireScreenWakeLock(appContext);
		}

		// Registers the channel with everything set above; for an id that already exists this
		// leaves its sound, vibration and light as they were.
		if (sdkVersion >= Build.VERSION_CODES.O)
		{
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	/**
	 * Only "checkin", "in", "out" and "speed" can return true, each controlled by its own
	 * preference that defaults to on; any other type, including "Panic", returns false.
	 * Comparisons are case-sensitive and type must not be null.
	 */
	public static boolean shouldNotify(String type)
	{
		Context appContext = FamilyContant.appContext;
		boolean show = false;

		if (type.equals("checkin") && ChildSettingPreference.getBooleanPref(appContext, "key_checkin_notification", true))
		{
			show = true;
		}
		else if ((type.equals("in") || type.equals("out")) && ChildSettingPreference.getBooleanPref(appContext, "key_geofence_notification", true))
		{
			show = true;
		}
		else if (type.equals("speed") && ChildSettingPreference.getBooleanPref(appContext, "key_speed_notification", true))
		{
			show = true;
		}

		return show;
	}

	/**
	 * Because of the shouldNotify gate, only check-in, geofence ("in"/"out") and speed locations
	 * are shown; every non-check-in type gets the generic "location received" text.
	 */
	public static void showLocationNotification(Double latitude, Double longitude, Float accuracy, String sender, Long
			notificationTime, String type, String familyid, String address)
	{
		// we may not want location notification
		if (shouldNotify(type) == false)
		{
			return;
		}

		// if family id is not stored in hashtable assign it notification id
		if (notificationIds.containsKey(familyid) == false)
		{
			Helper.assignNotificationIds(familyid);
		}

		// Unboxing throws NullPointerException if the family still has no entry after
		// Helper.assignNotificationIds.
		int notificationId = (Integer) notificationIds.get(familyid);
		String familyName = Helper.getFamilyNameById(familyid);
		String contactName = GetFamilyMembers.getMemberName(sender, familyid);
		int smallIconId = R.drawable.ic_checkin_48dp;
		String tickerText = "";
		String contentTitle = "";
		String contentText = "";
		String tag = FamilyContant.tag;
		int messageCount = 0;
		// Unread check-in count for the family drives both the text and the tap target below.
		messageCount = DatabaseInterface.getCheckinCount(familyid);

		if (LogWriter.isValidLevel(Log.INFO))
		{
			LogWriter.log(Log.DEBUG, "CHECKIN unread COUNT : " + messageCount);
		}

		Bitmap notificationLargeIcon = GetFamilyMembers.getMemberPhoto(sender, familyid);

		// checkin
		if (type.equals("checkin"))
		{
			smallIconId = R.drawable.ic_checkin_48dp;
			tickerText = FamilyContant.appContext.getString(R.string.ZaldaVik_checked_in);

			// check how many unread checkins are present in ZaldaVik
			if (messageCount > 1)
			{
				String unreadCheckins = FamilyContant.appContext.getString(R.string.unread_checkins);
				// The "xx" placeholder becomes the count; for example, 3 unread check-ins put "3"
				// in the text.
				contentText = unreadCheckins.replace("xx", messageCount + "");
			}
			else
			{
				// A single check-in shows the address appended to a resource string, or latitude
				// and longitude when the address is empty.
				if (TextUtils.isEmpty(address) == false)
				{
					contentText = FamilyContant.appContext.getString(2131951802) + address;
				}
				else
				{
					contentText = FamilyContant.appContext.getString(2131951802) + " " + FamilyContant.appContext.getString(R.string.latitude) + " : " + latitude + ", " + FamilyContant.appContext.getString(R.string.longitude) + " : " + longitude;
				}
			}

			contentTitle = contactName + " - " + familyName;

		} // checkin
		else
		{
			tickerText = FamilyContant.appContext.getString(R.string.location_received);
			contentText = FamilyContant.appContext.getString(R.string.latitude) + " : " + latitude + " , " + FamilyContant.appContext.getString(R.string.longitude) + " : " + longitude;
			contentTitle = FamilyContant.appContext.getString(R.string.location_received_from).replace("xxxxxx",
					contactName);
		}

		Intent intentNew = new Intent(FamilyContant.appContext, AlertHistoryActivity.class);
		Intent notIntent = null;

		// if there are more than one unread checkins open the alert fragment
		if (type.equals("checkin") && messageCount > 1)
		{
			notIntent = new Intent(FamilyContant.appContext, FamilyViewActivityNew.class);
			int showAlertPageNotification = FamilyViewActivityNew.zero;
			notIntent.putExtra("FRAGMENT", "alert_fragment");
			notIntent.putExtra("FAMILY_ID", familyid);
		}
		else
		{
			notIntent = new Intent(FamilyContant.appContext, CheckInDetailActivityNew.class);

			if (type.equals("checkin"))
			{
				notIntent.putExtra(FamilyContant.tag, "ZaldaVikNotificationCheckin");
			}
			else
			{
				notIntent.putExtra(FamilyContant.tag, "ZaldaVikNotificationInstantLocation");
			}

			notIntent.putExtra("latitude", latitude);
			notIntent.putExtra("longitude", longitude);
			notIntent.putExtra("accuracy", accuracy);
			notIntent.putExtra("sender", contactName);
			notIntent.putExtra("notificationTime", notificationTime);
			notIntent.putExtra("familyid", familyid);
			notIntent.putExtra("address", address);
		}

		// Restricts the intent to this app's package.
		notIntent.setPackage("net.zaldavik.android");
		PendingIntent pIntent = null;

		// FLAG_IMMUTABLE exists only from API 23, hence the split. With the family's notification
		// id as request code and FLAG_UPDATE_CURRENT, a newer location for the same family
		// overwrites the extras of the earlier PendingIntent.
		if (Build.VERSION.SDK_INT >= 23)
		{
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(FamilyContant.appContext);
			stackBuilder.addNextIntentWithParentStack(notIntent);

			pIntent = stackBuilder.getPendingIntent(notificationId,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		else
		{
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(FamilyContant.appContext);
			stackBuilder.addNextIntentWithParentStack(notIntent);

			pIntent = stackBuilder.getPendingIntent(notificationId,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// getChannelId returns the same stored id in both calls here.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(FamilyContant.appContext, getChannelId());
		builder.setContentIntent(pIntent);
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		builder.setCategory(NotificationCompat.CATEGORY_EVENT);
		// 0 is PRIORITY_DEFAULT.
		builder.setPriority(0);

		configureNotification(getChannelId(), builder, smallIconId, notificationLargeIcon, tickerText, contentTitle,
				contentText);

		Notification notification = builder.build();
		// Reusing the family's id replaces its previous location notification.
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Alert types are filtered by the notification preferences; "Panic" and any other message type
	 * always pass this check.
	 */
	public static void showMessageNotification(SendMessage message)
	{
		Msg msg = message.msg;
		String type = msg.msgType;

		// alert messages follow the notification settings
		if ((type.equals("checkin") || type.equals("speed") || type.equals("in") || type.equals("out")) && shouldNotify(type) == false)
		{
			return;
		}

		// skip messages sent from this device
		if (msg.senderUuid.equals(Config.getString2("uuidFP")))
		{
			return;
		}

		String familyId = msg.familyId;
		String familyName = Helper.getFamilyNameById(familyId);
		String contactName = GetFamilyMembers.getMemberName(msg.senderUuid, familyId);
		Bitmap notificationLargeIcon = GetFamilyMembers.getMemberPhoto(msg.senderUuid, familyId);
		// Defaults kept only by the final else branch; every named type overwrites both.
		String contentTitle = "Message - " + familyName;
		String contentText = "Message from " + contactName;
		String tickerText;
		int smallIconId;

		if (type.equalsIgnoreCase("checkin"))
		{
			tickerText = FamilyContant.appContext.getString(R.string.ZaldaVik_checked_in);
			contentTitle = FamilyContant.appContext.getString(R.string.ZaldaVik_checked_in) + " - " + familyName;
			// The "xxxxxx" placeholder in the body becomes the sender's member name; the same
			// replacement is used in the branches below.
			contentText = FamilyContant.appContext.getString(2131951803).replace("xxxxxx", contactName);
			smallIconId = R.drawable.ic_checkin_48dp;
		}
		else if (type.equalsIgnoreCase("in") || type.equalsIgnoreCase("out"))
		{
			tickerText = FamilyContant.appContext.getString(2131952296);
			contentTitle = FamilyContant.appContext.getString(2131952296) + " - " + familyName;
			contentText = FamilyContant.appContext.getString(2131952297).replace("xxxxxx", contactName);
			smallIconId = 2131231088;
		}
		else if (type.equalsIgnoreCase("speed"))
		{
			tickerText = FamilyContant.appContext.getString(2131952436);
			contentTitle = FamilyContant.appContext.getString(2131952436) + " - " + familyName;
			contentText = FamilyContant.appContext.getString(2131952437).replace("xxxxxx", contactName);
			smallIconId = 2131231090;
		}
		else if (type.equalsIgnoreCase("Panic"))
		{
			tickerText = FamilyContant.appContext.getString(2131952256);
			contentTitle = FamilyContant.appContext.getString(2131952256) + " - " + familyName;
			contentText = FamilyContant.appContext.getString(2131952257).replace("xxxxxx", contactName);
			smallIconId = 2131231089;
		}
		else
		{
			tickerText = "Message";
			smallIconId = 2131231078;
		}

		// Every message, whatever its type, opens InAppBillingIntroActivity with the subscription
		// dialog flag set.
		Intent notIntent = new Intent(FamilyContant.appContext, InAppBillingIntroActivity.class);
		notIntent.setPackage("net.zaldavik.android");
		notIntent.putExtra("need_to_show_subscription_dialog", true);

		PendingIntent pIntent = null;

		if (Build.VERSION.SDK_INT >= 23)
		{
			// Request code is the current time in seconds, so messages in different seconds get
			// separate PendingIntents, while two in the same second share one and
			// FLAG_UPDATE_CURRENT updates it.
			pIntent = PendingIntent.getActivity(FamilyContant.appContext, (int) (System.currentTimeMillis() / 1000), notIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		else
		{
			pIntent = PendingIntent.getActivity(FamilyContant.appContext, (int) (System.currentTimeMillis() / 1000), notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(FamilyContant.appContext, getChannelId());
		builder.setContentIntent(pIntent);
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		builder.setCategory(NotificationCompat.CATEGORY_EVENT);
		builder.setPriority(0);
		configureNotification(getChannelId(), builder, smallIconId, notificationLargeIcon, tickerText, contentTitle,
				contentText);

		Notification notification = builder.build();
		// Fixed id 10, so each new message notification replaces the previous one.
		notificationManager.notify(10, notification);
	}

	/**
	 * familyId must be a decimal integer string: it becomes both the request code and the notify
	 * id, and Integer.valueOf and parseInt throw NumberFormatException otherwise. This path skips
	 * configureNotification, so no sound, vibration, LED or wake preference is applied.
	 */
	public static void showFamilyNotification(String familyId)
	{
		String contentTitle = Helper.getFamilyNameById(familyId) + " - " + FamilyContant.appContext.getString(R.string.Tracking_notification);
		String contentText = FamilyContant.appContext.getString(R.string.tap_to_enable);
		Intent intent = new Intent(FamilyContant.appContext, CommonSettingActivityNew.class);
		intent.setPackage("net.zaldavik.android");
		intent.putExtra("familyid", familyId);

		PendingIntent pIntent = null;

		if (Build.VERSION.SDK_INT >= 23)
		{
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(FamilyContant.appContext);
			stackBuilder.addNextIntentWithParentStack(intent);
			pIntent = stackBuilder.getPendingIntent(Integer.valueOf(familyId),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		else
		{
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(FamilyContant.appContext);
			stackBuilder.addNextIntentWithParentStack(intent);
			pIntent = stackBuilder.getPendingIntent(Integer.valueOf(familyId),
					PendingIntent.FLAG_UPDATE_CURRENT);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(FamilyContant.appContext, getChannelId());
		builder.setContentIntent(pIntent);
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		builder.setCategory(NotificationCompat.CATEGORY_EVENT);
		builder.setPriority(0);
		builder.setSmallIcon(R.drawable.ic_notification);
		builder.setAutoCancel(true);

		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
        builder.setColor(FamilyContant.appContext.getResources().getColor(R.color.colorPrimary));

		// Registers the channel only if an earlier configureNotification call left one in
		// notificationChannel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (notificationChannel != null)
				notificationManager.createNotificationChannel(notificationChannel);
		}

		notificationManager.notify(Integer.parseInt(familyId), builder.build());

	}

	/**
	 * number replaces "xx" in the title, for example 2 families gives "2"; familyName is the body
	 * text. The logout title doubles as the ticker text.
	 */
	public static void showRemoveFromFamilyNotification(int number,String familyName)
	{
		Bitmap notificationLargeIcon = Helper.getDrawableBitmap(R.drawable.ic_warning_black_24dp);
		String title = FamilyContant.appContext.getString(R.string.logout_title);
		String contentTitle = FamilyContant.appContext.getString(R.string.logged_out_from_families).replace("xx", number + "");
		String contentText = familyName;

		Intent notIntent = new Intent(FamilyContant.appContext, RemoveFromFamily.class);
		notIntent.setPackage("net.zaldavik.android");
		notIntent.putExtra("contentTitle", contentTitle);
		notIntent.putExtra("contentText", contentText);
		// FLAG_ACTIVITY_CLEAR_TOP brings back an existing RemoveFromFamily instance instead of
		// stacking a new one on top of it.
		notIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pIntent = null;

		if (Build.VERSION.SDK_INT >= 23)
		{
			pIntent = PendingIntent.getActivity(FamilyContant.appContext, (int) (System.currentTimeMillis() / 1000), notIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		else
		{
			pIntent = PendingIntent.getActivity(FamilyContant.appContext, (int) (System.currentTimeMillis() / 1000), notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(FamilyContant.appContext, getChannelId());
		builder.setContentIntent(pIntent);
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		builder.setCategory(NotificationCompat.CATEGORY_EVENT);
		builder.setPriority(0);
		configureNotification(getChannelId(), builder, R.drawable.ic_notification,
				notificationLargeIcon, title, contentTitle, contentText);

		Notification notification = builder.build();
		// Fixed id 9, so a later removal notice replaces the earlier one.
		notificationManager.notify(9, notification);

	}

	/**
	 * Acquire screen wake lock to turn on screen on receiving notification
	 */
	public static void acquireScreenWakeLock(Context context)
	{
		PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context
				.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ZaldaVik:notificationScreen");
		wakeLock.acquire(15000);
	}
}
