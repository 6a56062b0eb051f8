package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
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

import com.google.android.material.bottomnavigation.BottomNavigationView;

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

    /** Signed up, with the settings screen open at one of its sub-screens. */
    private static ChildSettingPreference signedInAt(String key) {
        AppTestSupport.signUp();
        return openSubScreen(settingsScreen(new Intent(app(), CommonSettingActivityNew.class)).get(), key);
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

    /** Opens the preference's dialog, taps a row of its list (ListView or RecyclerView) and presses a button. */
    private static void choose(ChildSettingPreference child, String key, int list, int row, int button) {
        clickPreference(child, key);
        Dialog dialog = latestDialog();
        View rows = dialog.findViewById(list);
        if (rows instanceof ListView) {
            clickRow((ListView) rows, row);
        } else {
            rows.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 2000, 200);
            ((RecyclerView) rows).findViewHolderForAdapterPosition(row).itemView.performClick();
        }
        dialog.findViewById(button).performClick();
    }

    /** The contacts app is installed (the host) and the user allowed reading contacts. */
    static void contactsApp() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
    }

    /**
     * With the contact dialog showing: its neutral button starts the contacts app, which answers
     * with Grandma; of her two numbers the second is chosen (ChildSettingPreference$15).
     */
    static void pickGrandmasSecondNumber(Activity activity) {
        press((AlertDialog) latestDialog(), AlertDialog.BUTTON_NEUTRAL);
        Intent pick = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Shadows.shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        ListView list = ((AlertDialog) latestDialog()).getListView();
        layOut(list);
        list.performItemClick(list.getChildAt(1), 1, 1);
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
    public static class ContactsProvider extends AppTestSupport.HostProvider {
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
    }

    @Test
    public void profileTabOpensTheSettingsWhereAPickedContactReachesThePreference() {
        MainScreenFixture.freshInstall();
        MainScreenFixture.createOwnFamily(rule.server, "mom@example.com", "Smiths", "Mom");
        contactsApp();
        FamilyViewActivityNew main = Robolectric.buildActivity(FamilyViewActivityNew.class,
                new Intent(app(), FamilyViewActivityNew.class)).setup().get();
        BottomNavigationView tabs = main.findViewById(R.id.bottomNavigationView);
        tabs.findViewById(R.id.menu_bar_profile).performClick();

        Intent hub = AppTestSupport.nextStartedActivity(5000);
        assertEquals(CommonSettingActivityNew.class.getName(), hub.getComponent().getClassName());
        CommonSettingActivityNew activity = settingsScreen(hub).get();
        ChildSettingPreference child = openSubScreen(activity, "panic_pref_key");
        clickPreference(child, "key_contact");
        pickGrandmasSecondNumber(activity);
        assertEquals("+491717654321", setting("key_contact"));
        assertTrue(child.contactPref.getSummary().toString().startsWith("+491717654321"));

        // back on the main screen, Back leads from the Profile tab to Home
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.menu_bar_home, tabs.getSelectedItemId());
    }

    @Test
    public void emergencyContactFromThePickerAndATypedNumber() {
        AppTestSupport.signUp();
        contactsApp();
        CommonSettingActivityNew activity = settingsScreen(
                new Intent(app(), CommonSettingActivityNew.class).putExtra("op", 898)).get();
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);

        // the contact dialog opens by itself
        pickGrandmasSecondNumber(activity);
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
    }

    @Test
    public void eachCustomPreferenceSavesOnConfirmAndKeepsTheOldValueOnCancel() {
        // the help text of the emergency screen: confirmed if not empty, cancel keeps the old one
        ChildSettingPreference child = signedInAt("panic_pref_key");
        CommonSettingActivityNew activity = (CommonSettingActivityNew) child.getActivity();
        clickPreference(child, "key_panic_button");
        Dialog help = latestDialog();
        ((TextView) help.findViewById(R.id.editTextId)).setText("Come quick");
        help.findViewById(R.id.buttonConfirm).performClick();
        assertEquals("Come quick", setting("key_panic_button"));
        clickPreference(child, "key_panic_button");
        help = latestDialog();
        ((TextView) help.findViewById(R.id.editTextId)).setText("");
        help.findViewById(R.id.buttonConfirm).performClick();
        assertTrue("an empty text is refused", help.isShowing());
        ((TextView) help.findViewById(R.id.editTextId)).setText("Other");
        help.findViewById(R.id.buttonCancel).performClick();
        assertFalse(help.isShowing());
        assertEquals("Come quick", setting("key_panic_button"));

        // the list preferences: screen, key, list, row tapped, button, value stored, summary shown
        Object[][] steps = {
                {"panic_pref_key", "key_panic_time", R.id.list_view, 4, R.id.save, "30", "30 sec"},
                {"panic_pref_key", "key_panic_time", R.id.list_view, 0, R.id.cancel, "30", "30 sec"},
                {"appearance_pref_screen", "key_font_size", R.id.listViewId, 3, R.id.buttonConfirm, "18"},
                {"appearance_pref_screen", "key_font_size", R.id.listViewId, 0, R.id.buttonCancel, "18"},
                {"appearance_pref_screen", "key_speed_unit", R.id.list_view, 1, R.id.cancel, "null"},
                {"appearance_pref_screen", "key_speed_unit", R.id.list_view, 1, R.id.save, "1", "mph"},
                {"appearance_pref_screen", "key_language_support", R.id.listViewId, 3, R.id.buttonCancel, "null"},
                {"notification_pref_screen", "key_vibration", R.id.vibrate_list_view, 3, R.id.btn_dialog_negative, "null"},
                {"notification_pref_screen", "key_vibration", R.id.vibrate_list_view, 3, R.id.btn_dialog_positive, "3", "Long"},
                {"notification_pref_screen", "key_led_pref", R.id.list_view, 6, R.id.save, "6"},
                {"notification_pref_screen", "key_led_pref", R.id.list_view, 2, R.id.cancel, "6"}};
        String screen = "panic_pref_key";
        for (Object[] step : steps) {
            if (!screen.equals(step[0])) {
                activity.onBackPressed();
                screen = (String) step[0];
                child = openSubScreen(activity, screen);
            }
            String key = (String) step[1];
            choose(child, key, (int) step[2], (int) step[3], (int) step[4]);
            assertEquals(key, step[5], setting(key));
            if (step.length > 6) {
                assertEquals(key, step[6], child.findPreference(key).getSummary().toString());
            }
        }

        // a row tapped, then the dialog closed with Back: confirming it reopened keeps the stored colour
        clickPreference(child, "key_led_pref");
        clickRow((ListView) latestDialog().findViewById(R.id.list_view), 2);
        latestDialog().cancel();
        clickPreference(child, "key_led_pref");
        latestDialog().findViewById(R.id.save).performClick();
        assertEquals("6", setting("key_led_pref"));
    }

    @Test
    public void languageRestartsThroughTheSplashScreenAndMediaDownloadSwitches() {
        ChildSettingPreference child = signedInAt("appearance_pref_screen");
        CommonSettingActivityNew activity = (CommonSettingActivityNew) child.getActivity();

        // media auto-download
        clickPreference(child, "key_media_download_enable");
        assertEquals("false", setting("key_media_download_enable"));

        // language: confirm stores it and restarts through the splash screen
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        choose(child, "key_language_support", R.id.listViewId, 3, R.id.buttonConfirm);
        assertEquals("3", setting("key_language_support"));
        Intent restart = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ZaldaVikSplashScreen.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
        assertEquals("fr", app().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void themeColourIsSavedOnlyWhenTheRestartIsConfirmed() {
        ChildSettingPreference child = signedInAt("appearance_pref_screen");
        CommonSettingActivityNew activity = (CommonSettingActivityNew) child.getActivity();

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
    public void notificationSettingsRingtoneAndPerAlertSwitches() {
        ChildSettingPreference child = signedInAt("notification_pref_screen");
        CommonSettingActivityNew activity = (CommonSettingActivityNew) child.getActivity();

        // ringtone: the system picker's answer comes back to the settings screen
        clickPreference(child, "key_ringtone_pref");
        Intent picker = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/42");
        Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), setting("key_ringtone_pref"));

        // per-alert switches
        clickPreference(child, "key_checkin_notification");
        clickPreference(child, "key_geofence_notification");
        clickPreference(child, "key_speed_notification");
        assertEquals("false", setting("key_checkin_notification"));
        assertEquals("false", setting("key_geofence_notification"));
        assertEquals("false", setting("key_speed_notification"));
    }
}
