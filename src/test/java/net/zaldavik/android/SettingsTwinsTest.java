package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;

import java.util.Map;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.util.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The old twins of the settings screens, started where the build still starts them: the old
 * alert history's panic tab opens CommonSettingsActivity, which opens ChangeFamilyPasswordActivity
 * and MembersListMultipurposeActivity -> AdminSettingsActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTwinsTest {

    @Rule
    public final AppTestSupport.ServerRule rule = new AppTestSupport.ServerRule();

    /** Taps the row of a preference in the list that shows it (the root list or a sub-screen's dialog). */
    private static void tap(ListView list, PreferenceScreen screen, String key) {
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (key.equals(((android.preference.Preference) screen.getRootAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, 0);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static CommonSettingsActivity oldSettings() {
        return Robolectric.buildActivity(CommonSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommonSettingsActivity.class)).setup().get();
    }

    /** The old settings screen with its account sub-screen open. */
    private static ListView oldAccountScreen(CommonSettingsActivity settings) {
        tap(settings.getListView(), settings.getPreferenceScreen(), "acc_pref_key");
        PreferenceScreen account = (PreferenceScreen) settings.findPreference("acc_pref_key");
        return account.getDialog().findViewById(android.R.id.list);
    }

    @Test
    public void panicHistoryOpensTheOldSettingsWhereAPickedContactIsSaved() {
        AppTestSupport.signUp();
        SettingsTest.contactsApp();
        AlertHistoryActivity history = Robolectric.buildActivity(AlertHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlertHistoryActivity.class).putExtra("TAB_INDEX", 2)).setup().get();
        ShadowLooper.idleMainLooper();
        for (Fragment f : history.getSupportFragmentManager().getFragments()) {
            if (f instanceof PanicAlertHistoryFragment) {
                f.getView().findViewById(R.id.btn_go_to_pref).performClick();
            }
        }
        Intent intent = AccountTest.nextScreen(CommonSettingsActivity.class);
        assertEquals(898, intent.getIntExtra("op", 0));
        ActivityController<CommonSettingsActivity> controller = Robolectric.buildActivity(CommonSettingsActivity.class, intent).setup();

        // the contact dialog is up: the contacts app answers, and one of two numbers is chosen
        SettingsTest.pickGrandmasSecondNumber(controller.get());
        assertEquals("+491717654321", RuntimeEnvironment.getApplication()
                .getSharedPreferences("SettingPreference", 0).getString("key_contact", null));
        // the settings go to the server when the screen stops
        controller.pause().stop();
        String uuid = Config.getString("uuidFP");
        assertTrue(AppTestSupport.idleUntil(() -> "+491717654321".equals(rule.server.member(uuid).customSettings.get("key_contact")), 10000));
    }

    @Test
    public void oldParentModeNeedsTheFamilyPassword() {
        AppTestSupport.signUp();
        CommonSettingsActivity settings = oldSettings();
        ListView account = oldAccountScreen(settings);
        PreferenceScreen accountScreen = (PreferenceScreen) settings.findPreference("acc_pref_key");
        for (String password : new String[]{"wrong-one", AppTestSupport.FAMILY_PASSWORD}) {
            tap(account, accountScreen, "key_parent_mode");
            AlertDialog dialog = (AlertDialog) SettingsTest.latestDialog();
            ((TextView) dialog.findViewById(R.id.edit_text)).setText(password);
            SettingsTest.press(dialog, AlertDialog.BUTTON_POSITIVE);
            if (!password.equals(AppTestSupport.FAMILY_PASSWORD)) {
                assertTrue(AppTestSupport.idleUntil(() -> settings.getString(R.string.auth_failed_msg)
                        .equals(ShadowToast.getTextOfLatestToast()), 10000));
                assertFalse(CommonSettingsActivity.isAdminMode());
            }
        }
        assertTrue(AppTestSupport.idleUntil(CommonSettingsActivity::isAdminMode, 10000));
    }

    @Test
    public void oldPasswordScreenChangesTheFamilyPassword() {
        AppTestSupport.signUp();
        CommonSettingsActivity settings = oldSettings();
        tap(oldAccountScreen(settings), (PreferenceScreen) settings.findPreference("acc_pref_key"), "change_password");
        ChangeFamilyPasswordActivity screen = Robolectric.buildActivity(ChangeFamilyPasswordActivity.class,
                AccountTest.nextScreen(ChangeFamilyPasswordActivity.class)).setup().get();

        screen.oldPasswordField.setText(AppTestSupport.FAMILY_PASSWORD);
        screen.newPasswordField.setText("newpass1");
        screen.confirmPasswordField.setText("newpass1");
        screen.findViewById(R.id.submit_new_pass).performClick();
        String family = Config.getFamilyId();
        assertTrue(AppTestSupport.idleUntil(() -> "newpass1".equals(rule.server.family(family).password), 10000));
        Config.setString("password", "newpass1");
        assertEquals(200, Authorize.authorize(3, false));
    }

    @Test
    public void oldAdminSettingsSendAMembersSpeedLimitToTheServer() {
        AppTestSupport.signUp();
        String kid = AccountTest.kidJoins();
        String family = Config.getFamilyId();
        DatabaseInterface.setAdminMode(family, true);
        CommonSettingsActivity settings = oldSettings();
        tap(oldAccountScreen(settings), (PreferenceScreen) settings.findPreference("acc_pref_key"), "key_admin_setting");
        ActivityController<AdminSettingsActivity> controller = AccountTest.kidsAdminSettings(MembersListMultipurposeActivity.class,
                R.id.membersView, AdminSettingsActivity.class, kid);
        AdminSettingsActivity admin = controller.get();
        tap(admin.getListView(), admin.getPreferenceScreen(), "key_speed_enable");
        tap(admin.getListView(), admin.getPreferenceScreen(), "key_speed_limit");
        for (int i = 0; i < 5; i++) {
            admin.increaseButton.performClick();
        }
        ((android.app.AlertDialog) SettingsTest.latestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        controller.pause().stop();
        assertTrue(AppTestSupport.idleUntil(() -> {
            Map<String, Object> s = rule.server.family(family).settings.get(kid);
            return s != null && "85".equals(s.get("speedlimit")) && "true".equals(s.get("speedlimitenabled"));
        }, 10000));
    }
}
