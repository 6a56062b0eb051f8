package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.core.InvitationCode;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.stub.server.ZaldaVikServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: set up my profile after joining a family. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Rule
    public AppTestSupport.ServerRule serverRule = new AppTestSupport.ServerRule();

    /** This phone joins another phone's family by its code, as the join screen does. */
    private JSONObject joinedFamily() throws Exception {
        JSONObject family = OnboardingFixture.otherPhoneCreatesFamily(serverRule.server, "other-phone", "parents@example.com", "secret1");
        assertEquals(200, new InvitationCode(family.getString("icode")).submitInvitationCode());
        assertEquals(200, Authorize.authorize(3, false));
        return family;
    }

    /** The profile screen as the join, log-in and splash screens open it. */
    private static EditProfileActivityNew profileScreen() {
        return Robolectric.buildActivity(EditProfileActivityNew.class,
                new Intent(RuntimeEnvironment.getApplication(), EditProfileActivityNew.class)).setup().get();
    }

    @Test
    public void newMemberSavesTheNameAndTellsTheFamily() throws Exception {
        JSONObject family = joinedFamily();
        EditProfileActivityNew screen = profileScreen();

        ((EditText) screen.findViewById(R.id.et_member_name)).setText("Anna");
        screen.findViewById(R.id.tv_submit).performClick();

        Intent next = AppTestSupport.nextStartedActivity(15000);
        assertEquals(FamilyViewActivityNew.class.getName(), next.getComponent().getClassName());
        ZaldaVikServer.Member me = serverRule.server.member(Config.getString("uuidFP"));
        assertEquals("Anna", me.profile.get("name"));
        assertTrue(AppTestSupport.idleUntil(() -> serverRule.server.family(family.optString("familyid"))
                .messages.toString().contains("Hey, I have joined our family now."), 10000));
    }

    @Test
    public void aNameAnotherMemberHasIsRefused() throws Exception {
        JSONObject family = joinedFamily();
        OnboardingFixture.post(serverRule.server, "/family/api/deviceprofile/addmember", new JSONObject()
                .put("authid", family.getString("authid")).put("familyid", family.getString("familyid")).put("name", "Anna"));
        EditProfileActivityNew screen = profileScreen();

        ((EditText) screen.findViewById(R.id.et_member_name)).setText("anna");
        screen.findViewById(R.id.tv_submit).performClick();

        // 409: the code's "member exists" warning; its button closes the screen
        String exists = screen.getString(R.string.member_exist);
        assertTrue(AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_warning_message) != null
                && exists.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_warning_message)).getText().toString()), 10000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancelPfWarning).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("", serverRule.server.member(Config.getString("uuidFP")).profile.getOrDefault("name", ""));
    }
}
