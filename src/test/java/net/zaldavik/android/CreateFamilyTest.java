package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.credentials.CredentialManager;
import androidx.credentials.GetCredentialRequest;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.zaldavik.android.core.Authorize;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.sign_with_google.OneTapSignIn;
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
        return OnboardingFixture.openedFromCreateJoin(R.id.btn_create, CreateFamilyActivity.class);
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

        // the profile screen adds the named member and opens the main screen
        Intent profile = AppTestSupport.nextStartedActivity(5000);
        assertEquals(EditProfileActivityNew.class.getName(), profile.getComponent().getClassName());
        EditProfileActivityNew profileScreen = Robolectric.buildActivity(EditProfileActivityNew.class, profile).setup().get();
        ((EditText) profileScreen.findViewById(R.id.et_member_name)).setText("Anna");
        profileScreen.findViewById(R.id.tv_submit).performClick();
        assertEquals(FamilyViewActivityNew.class.getName(),
                AppTestSupport.nextStartedActivity(15000).getComponent().getClassName());
        assertEquals("Anna", serverRule.server.member(Config.getString("uuidFP")).profile.get("name"));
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

    /** The system's credential service (a host) answers as it does with no provider: no credential. */
    private static void systemCredentialServiceHasNoProvider(Activity screen) throws Exception {
        android.credentials.CredentialManager framework = screen.getSystemService(android.credentials.CredentialManager.class);
        Class<?> service = Class.forName("android.credentials.ICredentialManager");
        java.lang.reflect.Field binder = framework.getClass().getDeclaredField("mService");
        binder.setAccessible(true);
        binder.set(framework, java.lang.reflect.Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, (proxy, method, args) -> {
            if (method.getName().equals("executeGetCredential")) {
                args[1].getClass().getMethod("onError", String.class, String.class).invoke(args[1],
                        android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available");
            }
            return null;
        }));
    }

    @Test
    public void googleSignInRunsUpToCredentialManagerWhichHasNoProviderHere() throws Exception {
        CreateFamilyActivity screen = createScreen();
        systemCredentialServiceHasNoProvider(screen);
        // the fields set as a caller sets them (nothing in this tree calls signIn)
        OneTapSignIn.activity = screen;
        OneTapSignIn.credentialManager = CredentialManager.create(screen);
        OneTapSignIn.credentialRequest = new GetCredentialRequest.Builder().addCredentialOption(
                new GetGoogleIdOption.Builder().setServerClientId("zaldavik-web-client").build()).build();
        List<String> logged = new CopyOnWriteArrayList<>();
        Handler log = new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Logger.getLogger("").addHandler(log);
        try {
            OneTapSignIn.signIn();
            assertTrue(AppTestSupport.idleUntil(() -> logged.stream().anyMatch(m -> m.startsWith("Error getting credential")), 10000));
        } finally {
            Logger.getLogger("").removeHandler(log);
        }
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(serverRule.server.families().isEmpty());
    }

    @Test
    public void googleAccountSetsAPasswordAndCreatesTheFamily() {
        // the screen as OneTapSignIn's onResult starts it (an account with no picture)
        Intent fromGoogle = new Intent(RuntimeEnvironment.getApplication(), ChangeFamilyPasswordActivityNew.class)
                .putExtra("familyName", "Ann").putExtra("familyEmail", "ann.smith@example.com")
                .putExtra("familyPhoto", (android.net.Uri) null);
        ChangeFamilyPasswordActivityNew screen = Robolectric.buildActivity(ChangeFamilyPasswordActivityNew.class, fromGoogle).setup().get();
        ((EditText) screen.findViewById(R.id.et_newpswd)).setText("secret1");
        ((EditText) screen.findViewById(R.id.et_confirmpswd)).setText("secret1");
        screen.findViewById(R.id.b_submit).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String done = screen.getString(R.string.family_update_profile);
        assertTrue(AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && latestAlert().isShowing()
                && done.equals(((android.widget.TextView) latestAlert().findViewById(android.R.id.message)).getText().toString()), 10000));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ZaldaVikServer.Family family = serverRule.server.families().get(0);
        assertEquals("Ann", family.name);
        assertEquals("ann.smith@example.com", family.email);
        assertEquals("secret1", family.password);
        assertEquals(List.of(Config.getString("uuidFP")), family.members);
        assertEquals(EditProfileActivityNew.class.getName(),
                AppTestSupport.nextStartedActivity(5000).getComponent().getClassName());
    }
}
