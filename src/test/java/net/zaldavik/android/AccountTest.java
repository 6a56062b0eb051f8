package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.Slider;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.zaldavik.android.core.AddFamilyMember;
import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.InvitationCode;
import net.zaldavik.android.core.MemberSetting;
import net.zaldavik.android.core.ZaldaVikRegistrar;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.protocol.MemberSettingResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The account sub-screen of the settings: admin (parent) mode, the members' admin settings,
 * changing the family password and deleting the account, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Rule
    public final AppTestSupport.ServerRule rule = new AppTestSupport.ServerRule();

    private static ChildSettingPreference accountScreen() {
        CommonSettingActivityNew activity = Robolectric.buildActivity(CommonSettingActivityNew.class,
                new Intent(RuntimeEnvironment.getApplication(), CommonSettingActivityNew.class)).setup().get();
        ShadowLooper.idleMainLooper();
        SettingsTest.clickPreference((PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.preference_container_framelayout), "acc_pref_key");
        return (ChildSettingPreference) activity.getSupportFragmentManager().findFragmentById(R.id.preference_container_framelayout);
    }

    /** Types into the admin-password dialog that is showing and confirms it. */
    private static void enterPassword(String password) {
        Dialog dialog = SettingsTest.latestDialog();
        ((TextView) dialog.findViewById(R.id.uEditText)).setText(password);
        dialog.findViewById(R.id.okButton).performClick();
    }

    static Intent nextScreen(Class<?> expected) {
        Intent next = AppTestSupport.nextStartedActivity(10000);
        assertNotNull(next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * The members list (new or old) as the settings start it: Ann and Kid; tapping Kid opens
     * Kid's admin settings, returned set up.
     */
    static <T extends android.app.Activity> ActivityController<T> kidsAdminSettings(
            Class<? extends android.app.Activity> listScreen, int rowsId, Class<T> settingsScreen, String kid) {
        android.app.Activity members = Robolectric.buildActivity(listScreen, nextScreen(listScreen)).setup().get();
        RecyclerView rows = members.findViewById(rowsId);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        assertEquals(2, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent settings = nextScreen(settingsScreen);
        assertEquals(kid, settings.getStringExtra("uuId"));
        return Robolectric.buildActivity(settingsScreen, settings).setup();
    }

    /**
     * The phone's sync. Its result is not checked: it ends by restarting its timer, and that
     * timer belongs to the call service, which no test starts.
     */
    private static void sync() {
        new ZaldaVikRegistrar().registerWithServer();
    }

    /** A second phone, Kid's, joins by the family's invitation code; then this phone is Ann's again. */
    static String kidJoins() {
        String code = Config.getString("invitationcode");
        String annPhone = Config.getString("imei");
        Config.setString("imei", "kid-phone");
        Config.setString("memberName", "Kid");
        assertEquals(200, new InvitationCode(code).submitInvitationCode());
        assertEquals(200, Authorize.authorize(3, false));
        assertEquals(200, AddFamilyMember.addMember());
        String kid = Config.getString("uuidFP");
        Config.setString("imei", annPhone);
        Config.setString("memberName", "Ann");
        assertEquals(200, Authorize.authorize(3, false));
        sync();
        return kid;
    }

    @Test
    public void adminModeNeedsTheFamilyPassword() {
        AppTestSupport.signUp();
        ChildSettingPreference account = accountScreen();

        SettingsTest.clickPreference(account, "key_parent_mode");
        enterPassword("wrong-one");
        assertTrue(AppTestSupport.idleUntil(() -> RuntimeEnvironment.getApplication().getString(R.string.wrong_email_or_password)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(ChildSettingPreference.isAdminMode());
        assertFalse(account.parentModePref.isChecked());

        SettingsTest.clickPreference(account, "key_parent_mode");
        enterPassword(AppTestSupport.FAMILY_PASSWORD);
        assertTrue(AppTestSupport.idleUntil(ChildSettingPreference::isAdminMode, 10000));
        assertTrue(account.parentModePref.isChecked());

        // turning it off needs no password
        SettingsTest.clickPreference(account, "key_parent_mode");
        assertFalse(ChildSettingPreference.isAdminMode());
        assertFalse(account.parentModePref.isChecked());
    }

    @Test
    public void adminSetsAMembersSpeedAlertAndIntervalWhichReachItsPhoneAtTheNextSync() {
        AppTestSupport.signUp();
        String kid = kidJoins();
        ChildSettingPreference account = accountScreen();

        // not in admin mode: the password opens the members list
        SettingsTest.clickPreference(account, "key_admin_setting");
        enterPassword(AppTestSupport.FAMILY_PASSWORD);
        ActivityController<AdminSettingsActivityNew> controller = kidsAdminSettings(MembersListMultipurposeActivityNew.class,
                R.id.recyclerView, AdminSettingsActivityNew.class, kid);
        ShadowLooper.idleMainLooper();
        AdminSettingPreference admin = (AdminSettingPreference) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.settings_detail_container);

        SettingsTest.clickPreference(admin, "key_speed_enable");
        SettingsTest.clickPreference(admin, "key_speed_limit");
        AlertDialog gauge = (AlertDialog) SettingsTest.latestDialog();
        for (int i = 0; i < 5; i++) {
            gauge.findViewById(R.id.btn_plus).performClick();
        }
        SettingsTest.press(gauge, AlertDialog.BUTTON_POSITIVE);
        assertTrue(admin.findPreference("key_speed_limit").getSummary().toString().startsWith("85 km/hour"));

        SettingsTest.clickPreference(admin, "key_location_update");
        AlertDialog interval = (AlertDialog) SettingsTest.latestDialog();
        ((Slider) interval.findViewById(R.id.progress)).setValue(3);
        SettingsTest.press(interval, AlertDialog.BUTTON_POSITIVE);
        assertEquals("30 Min", admin.findPreference("key_location_update").getSummary().toString());

        controller.pause().stop();
        String family = Config.getFamilyId();
        assertTrue(AppTestSupport.idleUntil(() -> {
            Map<String, Object> s = rule.server.family(family).settings.get(kid);
            return s != null && "85".equals(s.get("speedlimit"));
        }, 10000));
        Map<String, Object> stored = rule.server.family(family).settings.get(kid);
        assertEquals("true", stored.get("speedlimitenabled"));
        assertEquals("1800", ((Map<?, ?>) stored.get("gps")).get("interval"));

        // Kid's phone (its own storage) syncs and takes them
        Config.setString("imei", "kid-phone");
        Config.setString("settingResponseFP", "");
        MemberSetting.settingsByUuid = null;
        assertEquals(200, Authorize.authorize(3, false));
        sync();
        MemberSettingResponse applied = MemberSetting.getMemberSettingResponse(kid);
        assertEquals(85, applied.speedLimit);
        assertTrue(applied.speedLimitEnabled);
        assertEquals(1800, applied.gps.interval);
    }

    @Test
    public void speedLimitStaysWithinTheUnitsBounds() {
        AppTestSupport.signUp();
        String kid = kidJoins();
        // per unit (key_speed_unit): a stored limit above the gauge's top, the top, the bottom, the unit's text
        Object[][] units = {{1, 120, "100 mile/hour", "25 mile/h"}, {0, 200, "160 km/hour", "40 km/h"}};
        for (Object[] unit : units) {
            RuntimeEnvironment.getApplication().getSharedPreferences("SettingPreference", 0).edit().putInt("key_speed_unit", (int) unit[0]).commit();
            MemberSettingResponse setting = MemberSetting.getMemberSettingResponse(kid);
            setting.speedLimit = (int) unit[1];
            MemberSetting.putMemberSettingResponse(kid, setting);
            AdminSettingPreference admin = (AdminSettingPreference) Robolectric.buildActivity(AdminSettingsActivityNew.class,
                            new Intent(RuntimeEnvironment.getApplication(), AdminSettingsActivityNew.class).putExtra("uuId", kid))
                    .setup().get().getSupportFragmentManager().findFragmentById(R.id.settings_detail_container);
            ShadowLooper.idleMainLooper();

            // the limit is held at the gauge's top, and one step up goes no further
            SettingsTest.clickPreference(admin, "key_speed_limit");
            AlertDialog gauge = (AlertDialog) SettingsTest.latestDialog();
            gauge.findViewById(R.id.btn_plus).performClick();
            SettingsTest.press(gauge, AlertDialog.BUTTON_POSITIVE);
            assertTrue(admin.findPreference("key_speed_limit").getSummary().toString().startsWith((String) unit[2]));

            // the minus button stops at the unit's minimum with a toast
            SettingsTest.clickPreference(admin, "key_speed_limit");
            gauge = (AlertDialog) SettingsTest.latestDialog();
            for (int i = 0; i < 130; i++) {
                gauge.findViewById(R.id.btn_minus).performClick();
            }
            assertTrue(ShadowToast.getTextOfLatestToast().contains((String) unit[3]));
            SettingsTest.press(gauge, AlertDialog.BUTTON_POSITIVE);
            assertTrue(admin.findPreference("key_speed_limit").getSummary().toString()
                    .startsWith(((String) unit[3]).replace("/h", "/hour")));
        }
    }

    @Test
    public void familyPasswordChangeChecksTheOldPasswordAndTheNewOneLogsIn() {
        AppTestSupport.signUp();
        ChildSettingPreference account = accountScreen();
        SettingsTest.clickPreference(account, "change_password");
        ChangeFamilyPasswordActivityNew screen = Robolectric.buildActivity(ChangeFamilyPasswordActivityNew.class,
                nextScreen(ChangeFamilyPasswordActivityNew.class)).setup().get();

        // rules checked on the phone: length, same as current, confirmation
        type(screen, "secret1", "abc", "abc");
        assertEquals(screen.getString(R.string.pswd_length_more_six), screen.newPasswordField.getError().toString());
        type(screen, "secret1", "secret1", "secret1");
        assertEquals(screen.getString(R.string.new_and_current_pswd_not_same), screen.newPasswordField.getError().toString());
        type(screen, "secret1", "newpass1", "newpass2");
        assertEquals(screen.getString(R.string.password_not_match), screen.confirmPasswordField.getError().toString());

        // a wrong old password is refused by the server
        type(screen, "not-it", "newpass1", "newpass1");
        assertTrue(AppTestSupport.idleUntil(() -> screen.getString(R.string.password_change_failed)
                .equals(textOf(SettingsTest.latestDialog())), 10000));
        assertEquals("secret1", rule.server.family(Config.getFamilyId()).password);

        type(screen, "secret1", "newpass1", "newpass1");
        assertTrue(AppTestSupport.idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("game") != null, 10000));
        assertEquals("newpass1", rule.server.family(Config.getFamilyId()).password);

        Config.setString("password", "secret1");
        assertEquals(401, Authorize.authorize(3, false));
        Config.setString("password", "newpass1");
        assertEquals(200, Authorize.authorize(3, false));
    }

    private static void type(ChangeFamilyPasswordActivityNew screen, String current, String next, String confirm) {
        screen.newPasswordField.setError(null);
        screen.confirmPasswordField.setError(null);
        screen.currentPasswordField.setText(current);
        screen.newPasswordField.setText(next);
        screen.confirmPasswordField.setText(confirm);
        screen.findViewById(R.id.b_submit).performClick();
    }

    private static String textOf(Dialog dialog) {
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void deleteAccountWaitsForTheCheckboxAndTheCountdownThenLeavesTheFamily() {
        AppTestSupport.signUp();
        // started by the library's own start-up provider in the installed app
        androidx.work.WorkManager.initialize(RuntimeEnvironment.getApplication(), new androidx.work.Configuration.Builder().build());
        String uuid = Config.getString("uuidFP");
        String family = Config.getFamilyId();
        DatabaseInterface.setAdminMode(family, true);
        ChildSettingPreference account = accountScreen();
        SettingsTest.clickPreference(account, "delete_account");
        DeleteAccountActivity screen = Robolectric.buildActivity(DeleteAccountActivity.class,
                nextScreen(DeleteAccountActivity.class)).setup().get();

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        screen.agreeCheckBox.performClick();
        assertFalse("the countdown still runs", screen.deleteButton.isEnabled());
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertTrue(screen.deleteButton.isEnabled());
        screen.agreeCheckBox.performClick();
        assertFalse("unticked", screen.deleteButton.isEnabled());
        screen.agreeCheckBox.performClick();

        screen.deleteButton.performClick();
        Intent next = nextScreen(CreateJoinFamilyActivityNew.class);
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(rule.server.family(family).members.contains(uuid));
        assertTrue(rule.server.member(uuid).families.isEmpty());
        assertTrue(screen.isFinishing());
    }
}
