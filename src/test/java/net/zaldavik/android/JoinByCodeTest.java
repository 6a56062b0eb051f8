package net.zaldavik.android;

import static net.zaldavik.android.OnboardingFixture.assertMessageDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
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
import org.robolectric.shadows.ShadowToast;

/** Job 3: join a family by its invitation code, typed into the six boxes or read from a QR code. */
@RunWith(RobolectricTestRunner.class)
public class JoinByCodeTest {

    @Rule
    public AppTestSupport.ServerRule serverRule = new AppTestSupport.ServerRule();

    /** The join screen as the create/join screen's [Join] button opens it. */
    private static JoinFamilyByCodeActivityNew joinScreen() {
        return OnboardingFixture.openedFromCreateJoin(R.id.btn_join, JoinFamilyByCodeActivityNew.class);
    }

    private static void type(Activity screen, String code) {
        int[] boxes = {R.id.digitInput1, R.id.digitInput2, R.id.digitInput3, R.id.digitInput4, R.id.digitInput5, R.id.digitInput6};
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) screen.findViewById(boxes[i])).setText(i < code.length() ? code.substring(i, i + 1) : "");
        }
    }

    /** Says yes to the screen's "join this family?" question. */
    private static void confirm() {
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private JSONObject otherFamily() throws Exception {
        return OnboardingFixture.otherPhoneCreatesFamily(serverRule.server, "other-phone", "parents@example.com", "secret1");
    }

    private void assertJoined(JSONObject family) {
        Intent next = AppTestSupport.nextStartedActivity(10000);
        assertEquals(EditProfileActivityNew.class.getName(), next.getComponent().getClassName());
        assertTrue(Authorize.isAuthenticated());
        assertEquals(family.optString("familyid"), Config.getString("familyid"));
        assertTrue(serverRule.server.family(Config.getString("familyid")).members.contains(Config.getString("uuidFP")));
    }

    @Test
    public void typedCodeJoinsTheFamily() throws Exception {
        JSONObject family = otherFamily();
        JoinFamilyByCodeActivityNew screen = joinScreen();

        type(screen, family.getString("icode"));
        screen.findViewById(R.id.btn_submit_code).performClick();
        confirm();

        assertJoined(family);
    }

    @Test
    public void scannedQrCodeJoinsTheFamily() throws Exception {
        JSONObject family = otherFamily();
        JoinFamilyByCodeActivityNew screen = joinScreen();

        screen.findViewById(R.id.scan_btn).performClick();
        Intent scan = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(BarcodeScannerActivity.class.getName(), scan.getComponent().getClassName());
        Robolectric.buildActivity(BarcodeScannerActivity.class, scan).setup().pause().stop().destroy();
        // the capture screen runs up to the camera: it asks for the camera permission
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // the camera's part: the capture screen answers with the text of the QR code it read
        Intent read = new Intent().putExtra("SCAN_RESULT", "https://zaldavik.example/" + family.getString("icode"));
        Shadows.shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, read);
        confirm();

        assertJoined(family);
    }

    @Test
    public void refusedCodesGetTheScreensMessages() throws Exception {
        JoinFamilyByCodeActivityNew screen = joinScreen();

        type(screen, "ABC");
        screen.findViewById(R.id.btn_submit_code).performClick();
        assertEquals(screen.getString(R.string.lbl_invitation_code_length_error), ShadowToast.getTextOfLatestToast());
        // One press of delete in the empty fourth box clears the third box only.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals("B", ((EditText) screen.findViewById(R.id.digitInput2)).getText().toString());
        assertEquals("", ((EditText) screen.findViewById(R.id.digitInput3)).getText().toString());

        // 409: no family has this code
        type(screen, "ZZZZZZ");
        screen.findViewById(R.id.btn_submit_code).performClick();
        confirm();
        assertMessageDialog(R.string.msg_device_already_linked);

        // 486: the family has no room for another member
        JSONObject family = otherFamily();
        OnboardingFixture.otherPhoneJoins(serverRule.server, "phone-2", family.getString("icode"));
        OnboardingFixture.otherPhoneJoins(serverRule.server, "phone-3", family.getString("icode"));
        type(screen, family.getString("icode"));
        screen.findViewById(R.id.btn_submit_code).performClick();
        confirm();
        assertMessageDialog(R.string.msg_invitation_not_exist);

        assertFalse(Authorize.isAuthenticated());
        assertFalse(screen.isFinishing());
    }
}
