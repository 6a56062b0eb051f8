package net.zaldavik.android;

import static net.zaldavik.android.OnboardingFixture.assertMessageDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.monitor.util.Config;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: find my family by e-mail, log in with the family password, forgot password, no family. */
@RunWith(RobolectricTestRunner.class)
public class FamilyLoginTest {

    @Rule
    public AppTestSupport.ServerRule serverRule = new AppTestSupport.ServerRule();

    /** The e-mail screen as the create/join screen's [Verify] button opens it. */
    private static EmailVerifyActivityNew emailScreen() {
        return OnboardingFixture.openedFromCreateJoin(R.id.btn_verify, EmailVerifyActivityNew.class);
    }

    /** Looks up the family e-mail (the screen's second tab) and answers its question with OK. */
    private static Intent lookUpFamilyEmail(String email) {
        EmailVerifyActivityNew screen = emailScreen();
        screen.findViewById(R.id.btn_code).performClick();
        ((EditText) screen.findViewById(R.id.et_email)).setText(email);
        screen.findViewById(R.id.btn_verify).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return AppTestSupport.nextStartedActivity(10000);
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private JSONObject otherFamily() throws Exception {
        return OnboardingFixture.otherPhoneCreatesFamily(serverRule.server, "other-phone", "parents@example.com", "secret1");
    }

    @Test
    public void memberEmailFindsTheFamilyAndTakesOverThatMember() throws Exception {
        JSONObject family = otherFamily();
        // the family lists a member under this e-mail (as that member's profile saved it)
        OnboardingFixture.post(serverRule.server, "/family/api/deviceprofile/addmember", new JSONObject()
                .put("authid", family.getString("authid")).put("familyid", family.getString("familyid"))
                .put("name", "Anna").put("emailid", "anna@example.com"));
        EmailVerifyActivityNew screen = emailScreen();

        ((EditText) screen.findViewById(R.id.et_email)).setText("anna@example.com");
        screen.findViewById(R.id.btn_verify).performClick();

        assertEquals(EditProfileActivityNew.class.getName(),
                AppTestSupport.nextStartedActivity(10000).getComponent().getClassName());
        assertTrue(Authorize.isAuthenticated());
        assertEquals(family.getString("uuid"), Config.getString("uuidFP"));
        assertEquals(family.getString("familyid"), Config.getString("familyid"));
    }

    @Test
    public void familyEmailAndPasswordLogIn() throws Exception {
        JSONObject family = otherFamily();
        LoginPasswordActivityNew login = start(LoginPasswordActivityNew.class, lookUpFamilyEmail("parents@example.com"));

        ((EditText) login.findViewById(R.id.etPassword)).setText("secret1");
        login.findViewById(R.id.checkboxRememberPassword).performClick();
        login.findViewById(R.id.sendButton).performClick();

        assertEquals(EditProfileActivityNew.class.getName(),
                AppTestSupport.nextStartedActivity(10000).getComponent().getClassName());
        assertTrue(Authorize.isAuthenticated());
        assertEquals(family.getString("familyid"), Config.getString("familyid"));
        assertEquals(2, serverRule.server.family(family.getString("familyid")).members.size());
        assertFalse(OnboardingFixture.progressShown());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        JSONObject family = otherFamily();
        LoginPasswordActivityNew login = start(LoginPasswordActivityNew.class, lookUpFamilyEmail("parents@example.com"));

        ((EditText) login.findViewById(R.id.etPassword)).setText("guess12");
        login.findViewById(R.id.checkboxRememberPassword).performClick();
        login.findViewById(R.id.sendButton).performClick();

        assertNull(AppTestSupport.nextStartedActivity(3000));
        assertFalse(Authorize.isAuthenticated());
        assertFalse(login.isFinishing());
        assertEquals(1, serverRule.server.family(family.getString("familyid")).members.size());
    }

    @Test
    public void forgotPasswordMailsANewOneOrSaysItCouldNot() throws Exception {
        otherFamily();
        LoginPasswordActivityNew login = start(LoginPasswordActivityNew.class, lookUpFamilyEmail("parents@example.com"));
        login.findViewById(R.id.forgotPassword).performClick();
        ForgotFamilyPasswordActivityNew forgot = start(ForgotFamilyPasswordActivityNew.class,
                Shadows.shadowOf(login).getNextStartedActivity());
        EditText email = forgot.findViewById(R.id.forgot_email_field);

        email.setText("nobody@example.com");
        forgot.findViewById(R.id.forgot_submit_button).performClick();
        assertMessageDialog(R.string.msg_password_reset_failed);
        assertTrue(serverRule.server.outbox().isEmpty());

        email.setText("parents@example.com");
        forgot.findViewById(R.id.forgot_submit_button).performClick();
        assertMessageDialog(R.string.msg_password_reset_sent);
        assertTrue(serverRule.server.outbox().get(0).startsWith("To: parents@example.com"));
        assertTrue(forgot.isFinishing());
        assertFalse(OnboardingFixture.progressShown());
    }

    @Test
    public void unknownFamilyEmailLeadsToCreatingOne() {
        FamilyNotAvailableActivityNew none = start(FamilyNotAvailableActivityNew.class, lookUpFamilyEmail("new@example.com"));

        assertEquals("new@example.com", ((TextView) none.findViewById(R.id.email_id)).getText().toString());
        none.findViewById(R.id.create_family).performClick();
        assertEquals(CreateFamilyActivity.class.getName(),
                Shadows.shadowOf(none).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emailChecksRefuseEmptyAndMalformedAddresses() {
        EmailVerifyActivityNew screen = emailScreen();
        EditText email = screen.findViewById(R.id.et_email);

        screen.findViewById(R.id.btn_verify).performClick();
        assertTrue(shows(screen, screen.getString(R.string.err_empty_email)));

        email.setText("anna@example");
        screen.findViewById(R.id.btn_verify).performClick();
        assertTrue(shows(screen, screen.getString(R.string.err_invalid_email)));

        assertNull(AppTestSupport.nextStartedActivity(1000));
    }

    private static boolean shows(Activity screen, String text) {
        return AppTestSupport.idleUntil(() -> contains(screen.getWindow().getDecorView(), text), 3000);
    }

    private static boolean contains(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
