package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.stub.server.ZaldaVikServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 2: create a family from the create/join screen. */
@RunWith(RobolectricTestRunner.class)
public class CreateFamilyTest {

    @Rule
    public AppTestSupport.ServerRule serverRule = new AppTestSupport.ServerRule();

    /** The create screen as the create/join screen's [Create] button opens it. */
    private static CreateFamilyActivity createScreen() {
        CreateJoinFamilyActivityNew createJoin = Robolectric.buildActivity(CreateJoinFamilyActivityNew.class).setup().get();
        createJoin.findViewById(R.id.btn_create).performClick();
        Intent next = Shadows.shadowOf(createJoin).getNextStartedActivity();
        assertEquals(CreateFamilyActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CreateFamilyActivity.class, next).setup().get();
    }

    private static void fill(Activity screen, String name, String email, String password) {
        ((EditText) screen.findViewById(R.id.family_name_input)).setText(name);
        ((EditText) screen.findViewById(R.id.email_input_field)).setText(email);
        ((EditText) screen.findViewById(R.id.password_input_field)).setText(password);
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void createsTheFamilyWithThisPhoneAsItsAdmin() {
        CreateFamilyActivity screen = createScreen();
        fill(screen, "Millers", "millers@example.com", "secret1");
        screen.findViewById(R.id.terms_checkbox).performClick();
        screen.findViewById(R.id.create_button).performClick();

        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the request runs behind a progress dialog; the congratulations follow its answer
        assertTrue(AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && latestAlert().isShowing(), 10000));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ZaldaVikServer.Family family = serverRule.server.families().get(0);
        assertEquals("Millers", family.name);
        assertEquals("millers@example.com", family.email);
        assertEquals("secret1", family.password);
        assertEquals(java.util.List.of(Config.getString("uuidFP")), family.members);
        assertTrue(Authorize.isAuthenticated());
        assertEquals(family.id, Config.getString("familyid"));
        assertEquals(FamilyViewActivity.class.getName(),
                AppTestSupport.nextStartedActivity(5000).getComponent().getClassName());
    }

    @Test
    public void theFormsChecksRefuseAnEmptyNameAMalformedEmailAndMissingTerms() {
        CreateFamilyActivity screen = createScreen();
        String invalidForm = RuntimeEnvironment.getApplication().getString(R.string.Invalid_create_form);

        fill(screen, "", "millers@example.com", "secret1");
        screen.findViewById(R.id.terms_checkbox).performClick();
        screen.findViewById(R.id.create_button).performClick();
        assertEquals(invalidForm, ShadowToast.getTextOfLatestToast());

        fill(screen, "Millers", "millers@example", "secret1");
        screen.findViewById(R.id.create_button).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Invalid_email),
                ((EditText) screen.findViewById(R.id.email_input_field)).getError().toString());

        fill(screen, "Millers", "millers@example.com", "secret1");
        screen.findViewById(R.id.terms_checkbox).performClick();
        screen.findViewById(R.id.create_button).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Terms_Conditions_Validation),
                ShadowToast.getTextOfLatestToast());

        assertTrue(serverRule.server.families().isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
