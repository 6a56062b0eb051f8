package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import net.zaldavik.android.monitor.util.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The settings hub and its four sub-screens (account, emergency contact, appearance,
 * notifications), run from the screens that host it, with the app signed in to a family on the
 * replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final AppTestSupport.ServerRule rule = new AppTestSupport.ServerRule();

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String setting(String key) {
        return String.valueOf(app().getSharedPreferences("SettingPreference", Context.MODE_PRIVATE).getAll().get(key));
    }

    /** The settings screen as the Alerts tab's panic banner starts it, or plain. */
    private static ActivityController<CommonSettingActivityNew> settingsScreen(Intent intent) {
        return Robolectric.buildActivity(CommonSettingActivityNew.class, intent).setup();
    }

    private static Fragment shown(FragmentActivity activity, int container) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    /** Scrolls the preference into view and clicks its row. */
    static void clickPreference(PreferenceFragmentCompat fragment, String key) {
        RecyclerView list = fragment.getListView();
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens one entry of the hub in CommonSettingActivityNew and returns the sub-screen. */
    private static ChildSettingPreference openSubScreen(CommonSettingActivityNew activity, String key) {
        clickPreference((PreferenceFragmentCompat) shown(activity, R.id.preference_container_framelayout), key);
        return (ChildSettingPreference) shown(activity, R.id.preference_container_framelayout);
    }

    /** Clicks a button of an AlertDialog; its handler runs on the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static Dialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the row of a list view in a dialog, laid out first. */
    private static void clickRow(ListView list, int position) {
        layOut(list);
        list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
    }

    private static void layOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    @Test
    public void hubOpensEachSubScreenAndSendsTheSettingsWhenItStops() {
        AppTestSupport.signUp();
        ActivityController<CommonSettingActivityNew> controller = settingsScreen(new Intent(app(), CommonSettingActivityNew.class));
        CommonSettingActivityNew activity = controller.get();
        assertTrue(shown(activity, R.id.preference_container_framelayout) instanceof SettingPreference);

        String[][] screens = {
                {"acc_pref_key", "key_parent_mode", "key_contact"},
                {"panic_pref_key", "key_contact", "key_font_size"},
                {"appearance_pref_screen", "key_app_theme", "key_vibration"},
                {"notification_pref_screen", "key_vibration", "delete_account"}};
        for (String[] screen : screens) {
            ChildSettingPreference child = openSubScreen(activity, screen[0]);
            assertEquals(screen[0], child.getArguments().getString("preferenceTitle"));
            assertTrue(child.findPreference(screen[1]).isVisible());
            assertFalse(child.findPreference(screen[2]).isVisible());
            activity.onBackPressed();
            assertTrue(shown(activity, R.id.preference_container_framelayout) instanceof SettingPreference);
            assertEquals(activity.getString(R.string.setting_title), activity.toolbar.getTitle().toString());
        }

        ChildSettingPreference notifications = openSubScreen(activity, "notification_pref_screen");
        clickPreference(notifications, "key_message_notification");
        clickPreference(notifications, "key_turn_on_screen");
        controller.pause().stop();

        String uuid = Config.getString("uuidFP");
        assertTrue(AppTestSupport.idleUntil(() -> "false".equals(rule.server.member(uuid).customSettings.get("key_message_notification")), 10000));
        assertEquals("false", setting("key_turn_on_screen"));
    }

    /** The contacts app's part: one contact with two numbers. */
    public static class ContactsProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                phones.addRow(new Object[]{"+49 30 1234567"});
                phones.addRow(new Object[]{"+49 171 7654321"});
                return phones;
            }
            MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.PhoneLookup.DISPLAY_NAME});
            contact.addRow(new Object[]{"7", "Grandma"});
            return contact;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void emergencyContactFromThePickerTypedNumberAndPanicTimeOut() {
        AppTestSupport.signUp();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
        CommonSettingActivityNew activity = settingsScreen(
                new Intent(app(), CommonSettingActivityNew.class).putExtra("op", 898)).get();
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);

        // the contact dialog opens by itself; its neutral button starts the contacts app
        AlertDialog contactDialog = (AlertDialog) latestDialog();
        press(contactDialog, AlertDialog.BUTTON_NEUTRAL);
        Intent pick = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Shadows.shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));

        // two numbers: ChildSettingPreference$15 takes the one chosen
        AlertDialog numbers = (AlertDialog) latestDialog();
        ListView list = numbers.getListView();
        layOut(list);
        list.performItemClick(list.getChildAt(1), 1, 1);
        ChildSettingPreference child = (ChildSettingPreference) shown(activity, R.id.preference_container_framelayout);
        assertEquals("+491717654321", setting("key_contact"));
        assertEquals("Grandma", setting("key_contact_name"));
        assertTrue(child.contactPref.getSummary().toString().startsWith("+491717654321"));

        // a number typed into the same dialog replaces it
        clickPreference(child, "key_contact");
        AlertDialog typed = (AlertDialog) latestDialog();
        ((TextView) typed.findViewById(R.id.uEditText)).setText("5550100");
        press(typed, AlertDialog.BUTTON_POSITIVE);
        assertEquals("5550100", setting("key_contact"));
        assertEquals("", setting("key_contact_name"));

        // panic time-out: a tapped value is saved on confirm, and cancel keeps it
        clickPreference(child, "key_panic_time");
        Dialog timeOut = latestDialog();
        RecyclerView values = timeOut.findViewById(R.id.list_view);
        values.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        values.layout(0, 0, 2000, 200);
        values.findViewHolderForAdapterPosition(4).itemView.performClick();
        timeOut.findViewById(R.id.save).performClick();
        assertEquals("30", setting("key_panic_time"));
        assertEquals("30 sec", child.panicTimePref.getSummary().toString());

        clickPreference(child, "key_panic_time");
        timeOut = latestDialog();
        values = timeOut.findViewById(R.id.list_view);
        values.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        values.layout(0, 0, 2000, 200);
        values.findViewHolderForAdapterPosition(0).itemView.performClick();
        timeOut.findViewById(R.id.cancel).performClick();
        assertEquals("30", setting("key_panic_time"));
    }

    @Test
    public void appearanceListsSaveOnConfirmAndKeepTheOldValueOnCancel() {
        AppTestSupport.signUp();
        CommonSettingActivityNew activity = settingsScreen(new Intent(app(), CommonSettingActivityNew.class)).get();
        ChildSettingPreference child = openSubScreen(activity, "appearance_pref_screen");

        // font size: values 12..20, stored as the size
        clickPreference(child, "key_font_size");
        Dialog font = latestDialog();
        clickRow(font.findViewById(R.id.listViewId), 3);
        font.findViewById(R.id.buttonConfirm).performClick();
        assertEquals("18", setting("key_font_size"));
        clickPreference(child, "key_font_size");
        font = latestDialog();
        clickRow(font.findViewById(R.id.listViewId), 0);
        font.findViewById(R.id.buttonCancel).performClick();
        assertEquals("18", setting("key_font_size"));

        // speed unit: stored as the row
        clickPreference(child, "key_speed_unit");
        Dialog unit = latestDialog();
        clickRow(unit.findViewById(R.id.list_view), 1);
        unit.findViewById(R.id.cancel).performClick();
        assertEquals("null", setting("key_speed_unit"));
        clickPreference(child, "key_speed_unit");
        unit = latestDialog();
        clickRow(unit.findViewById(R.id.list_view), 1);
        unit.findViewById(R.id.save).performClick();
        assertEquals("1", setting("key_speed_unit"));
        assertEquals("mph", child.speedUnitPreference.getSummary().toString());

        // media auto-download
        clickPreference(child, "key_media_download_enable");
        assertEquals("false", setting("key_media_download_enable"));

        // language: cancel keeps it, confirm stores it and restarts through the splash screen
        clickPreference(child, "key_language_support");
        Dialog language = latestDialog();
        clickRow(language.findViewById(R.id.listViewId), 3);
        language.findViewById(R.id.buttonCancel).performClick();
        assertEquals("null", setting("key_language_support"));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        clickPreference(child, "key_language_support");
        language = latestDialog();
        clickRow(language.findViewById(R.id.listViewId), 3);
        language.findViewById(R.id.buttonConfirm).performClick();
        assertEquals("3", setting("key_language_support"));
        Intent restart = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ZaldaVikSplashScreen.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
        assertEquals("fr", app().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void themeColourIsSavedOnlyWhenTheRestartIsConfirmed() {
        AppTestSupport.signUp();
        CommonSettingActivityNew activity = settingsScreen(new Intent(app(), CommonSettingActivityNew.class)).get();
        ChildSettingPreference child = openSubScreen(activity, "appearance_pref_screen");

        clickPreference(child, "key_app_theme");
        latestDialog().getWindow().getDecorView().findViewWithTag(305).performClick();
        AlertDialog restart = (AlertDialog) latestDialog();
        restart.dismiss();
        assertEquals("null", setting("key_app_theme"));

        clickPreference(child, "key_app_theme");
        latestDialog().getWindow().getDecorView().findViewWithTag(305).performClick();
        restart = (AlertDialog) latestDialog();
        press(restart, AlertDialog.BUTTON_POSITIVE);
        assertEquals("305", setting("key_app_theme"));
        assertEquals(ZaldaVikSplashScreen.class.getName(),
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationSettingsRingtoneVibrateAndLight() {
        AppTestSupport.signUp();
        CommonSettingActivityNew activity = settingsScreen(new Intent(app(), CommonSettingActivityNew.class)).get();
        ChildSettingPreference child = openSubScreen(activity, "notification_pref_screen");

        // ringtone: the system picker's answer comes back to the settings screen
        clickPreference(child, "key_ringtone_pref");
        Intent picker = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/42");
        Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), setting("key_ringtone_pref"));

        // vibration and light: rows, saved on confirm only
        clickPreference(child, "key_vibration");
        Dialog vibrate = latestDialog();
        clickRow(vibrate.findViewById(R.id.vibrate_list_view), 3);
        vibrate.findViewById(R.id.btn_dialog_negative).performClick();
        assertEquals("null", setting("key_vibration"));
        clickPreference(child, "key_vibration");
        vibrate = latestDialog();
        clickRow(vibrate.findViewById(R.id.vibrate_list_view), 3);
        vibrate.findViewById(R.id.btn_dialog_positive).performClick();
        assertEquals("3", setting("key_vibration"));
        assertEquals("Long", child.vibratePreference.getSummary().toString());

        clickPreference(child, "key_led_pref");
        Dialog light = latestDialog();
        clickRow(light.findViewById(R.id.list_view), 6);
        light.findViewById(R.id.save).performClick();
        assertEquals("6", setting("key_led_pref"));
        clickPreference(child, "key_led_pref");
        light = latestDialog();
        clickRow(light.findViewById(R.id.list_view), 2);
        light.findViewById(R.id.cancel).performClick();
        assertEquals("6", setting("key_led_pref"));

        // per-alert switches
        clickPreference(child, "key_checkin_notification");
        clickPreference(child, "key_geofence_notification");
        clickPreference(child, "key_speed_notification");
        assertEquals("false", setting("key_checkin_notification"));
        assertEquals("false", setting("key_geofence_notification"));
        assertEquals("false", setting("key_speed_notification"));
    }
}
