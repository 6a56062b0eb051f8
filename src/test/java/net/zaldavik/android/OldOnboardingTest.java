package net.zaldavik.android;

import static net.zaldavik.android.OnboardingFixture.assertMessageDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The old twin screens of job 3 and 4, on their one live path: the old member information screen,
 * after this phone leaves its family, opens the old create/join screen (tabs create and join).
 */
@RunWith(RobolectricTestRunner.class)
public class OldOnboardingTest {

    @Rule
    public AppTestSupport.ServerRule serverRule = new AppTestSupport.ServerRule();

    /** The old create/join screen, opened as MemberInformationActivity opens it. */
    private static ActivityController<CreateJoinFamilyActivity> createJoinScreen() {
        return Robolectric.buildActivity(CreateJoinFamilyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateJoinFamilyActivity.class)
                        .putExtra(FamilyContant.tag, "splashscreen")).setup();
    }

    private static View tab(CreateJoinFamilyActivity createJoin, Class<?> fragment) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return createJoin.getSupportFragmentManager().getFragments().stream()
                .filter(fragment::isInstance).findFirst().get().getView();
    }

    private static View joinTab() {
        CreateJoinFamilyActivity createJoin = createJoinScreen().get();
        createJoin.switchToJoinTab();
        return tab(createJoin, JoinFamilyByCodeFragment.class);
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The join tab's "I have a family" link -> the old e-mail screen; looks up the family e-mail. */
    private static Intent lookUpFamilyEmail(String email) {
        View join = joinTab();
        join.findViewById(R.id.join_existing).performClick();
        EmailVerifyActivity screen = start(EmailVerifyActivity.class, AppTestSupport.nextStartedActivity(1000));
        ((EditText) screen.findViewById(R.id.emailEditText)).setText(email);
        screen.findViewById(R.id.submitButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return AppTestSupport.nextStartedActivity(10000);
    }

    private JSONObject otherFamily() throws Exception {
        return OnboardingFixture.otherPhoneCreatesFamily(serverRule.server, "other-phone", "parents@example.com", "secret1");
    }

    @Test
    public void joinTabJoinsByCode() throws Exception {
        JSONObject family = otherFamily();
        View join = joinTab();
        ((EditText) join.findViewById(R.id.joinCode)).setText(family.getString("icode"));
        join.findViewById(R.id.agree_cb).performClick();
        join.findViewById(R.id.joinFamilyByCode).performClick();

        assertEquals(EditProfileActivity.class.getName(),
                AppTestSupport.nextStartedActivity(10000).getComponent().getClassName());
        assertTrue(Authorize.isAuthenticated());
        assertEquals(family.getString("familyid"), Config.getString("familyid"));
        assertEquals(2, serverRule.server.family(family.getString("familyid")).members.size());
    }

    @Test
    public void familyEmailAndPasswordLogIn() throws Exception {
        JSONObject family = otherFamily();
        LoginPasswordActivity login = start(LoginPasswordActivity.class, lookUpFamilyEmail("parents@example.com"));
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.checkbox_remember).performClick();
        login.findViewById(R.id.submit_button).performClick();

        assertEquals(EditProfileActivity.class.getName(),
                AppTestSupport.nextStartedActivity(10000).getComponent().getClassName());
        assertTrue(Authorize.isAuthenticated());
        assertEquals(family.getString("familyid"), Config.getString("familyid"));
        assertFalse(OnboardingFixture.progressShown());
    }

    @Test
    public void forgotPasswordMailsANewOne() throws Exception {
        otherFamily();
        LoginPasswordActivity login = start(LoginPasswordActivity.class, lookUpFamilyEmail("parents@example.com"));
        login.findViewById(R.id.tv_forgot_password).performClick();
        ForgotFamilyPasswordActivity forgot = start(ForgotFamilyPasswordActivity.class, Shadows.shadowOf(login).getNextStartedActivity());
        ((EditText) forgot.findViewById(R.id.forgot_email_field)).setText("parents@example.com");
        forgot.findViewById(R.id.forgot_submit_button).performClick();

        assertTrue(AppTestSupport.idleUntil(forgot::isFinishing, 10000));
        assertTrue(serverRule.server.outbox().get(0).startsWith("To: parents@example.com"));
        assertFalse(OnboardingFixture.progressShown());
    }

    @Test
    public void createTabCreatesAFamilyWithAHyphenInItsDomainEvenIfTheScreenIsLeftMeanwhile() {
        ActivityController<CreateJoinFamilyActivity> createJoin = createJoinScreen();
        View create = tab(createJoin.get(), CreateFamilyFragment.class);
        ((EditText) create.findViewById(R.id.familynameinput)).setText("Millers");
        ((EditText) create.findViewById(R.id.emailinput)).setText("millers@smith-family.org");
        ((EditText) create.findViewById(R.id.passwordinput)).setText("secret1");
        create.findViewById(R.id.existingmemchekcbox).performClick();
        create.findViewById(R.id.createbtn).performClick();
        createJoin.pause().stop().destroy();

        assertTrue(AppTestSupport.idleUntil(() -> !serverRule.server.families().isEmpty(), 10000));
        AppTestSupport.idleUntil(() -> false, 500);
        assertEquals("millers@smith-family.org", serverRule.server.families().get(0).email);
        assertTrue(Authorize.isAuthenticated());
    }

    @Test
    public void unknownEmailLeadsToCreatingAFamily() {
        FamilyNotAvailableActivity none = start(FamilyNotAvailableActivity.class, lookUpFamilyEmail("new@example.com"));
        assertEquals("new@example.com", ((TextView) none.findViewById(R.id.email_id)).getText().toString());
        none.findViewById(R.id.create_family).performClick();
        assertEquals(CreateFamilyActivity.class.getName(),
                Shadows.shadowOf(none).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void joinTabAnswersTheRefusingStatusCodes() throws Exception {
        View join = joinTab();
        EditText code = join.findViewById(R.id.joinCode);
        join.findViewById(R.id.agree_cb).performClick();

        // 409: no family has this code
        code.setText("ZZZZZZ");
        join.findViewById(R.id.joinFamilyByCode).performClick();
        assertMessageDialog(R.string.errr_accemailused);

        // 486: the family has no room for another member
        JSONObject family = otherFamily();
        OnboardingFixture.otherPhoneJoins(serverRule.server, "phone-2", family.getString("icode"));
        OnboardingFixture.otherPhoneJoins(serverRule.server, "phone-3", family.getString("icode"));
        code.setText(family.getString("icode"));
        join.findViewById(R.id.joinFamilyByCode).performClick();
        assertMessageDialog(R.string.error_invitation_code_expire);

        assertFalse(Authorize.isAuthenticated());
        assertEquals(3, serverRule.server.family(family.getString("familyid")).members.size());
    }
}
