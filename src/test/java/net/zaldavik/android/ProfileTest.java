package net.zaldavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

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
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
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

    /** A JPEG of the given size, as a gallery or uCrop hands it over. */
    static byte[] jpeg(int width, int height) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void photoFromTheGalleryIsCroppedUploadedAndShownAgainFromTheServer() throws Exception {
        joinedFamily();
        EditProfileActivityNew screen = profileScreen();
        ShadowActivity shadow = Shadows.shadowOf(screen);

        // [edit photo] -> "Choose from library": the gallery (a host) answers with a content Uri
        screen.findViewById(R.id.ivEdit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        Shadows.shadowOf(screen.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(jpeg(640, 480)));
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // uCrop's screen gets the picked photo; it writes the square crop to its output Uri
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.intent.getComponent().getClassName());
        assertEquals(picked, crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        byte[] cropped = jpeg(480, 480);
        Files.write(new File(output.getPath()).toPath(), cropped);
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ((EditText) screen.findViewById(R.id.et_member_name)).setText("Anna");
        screen.findViewById(R.id.tv_submit).performClick();
        Intent next = AppTestSupport.nextStartedActivity(15000);
        assertEquals(FamilyViewActivityNew.class.getName(), next.getComponent().getClassName());
        String photo = "profile_" + Config.getString("uuidFP") + ".jpg";
        assertArrayEquals(cropped, serverRule.server.file(photo));

        // with no copy on this phone, the profile screen fetches the photo from the server again
        File local = new File(net.zaldavik.android.monitor.util.Helper.getProfilePhotoDirectory().findFile(photo).getUri().getPath());
        assertTrue(local.delete());
        EditProfileActivityNew again = profileScreen();
        assertTrue(AppTestSupport.idleUntil(() -> net.zaldavik.android.monitor.util.Helper.getProfilePhotoDirectory()
                .findFile("profile.jpg") != null, 10000));
        assertArrayEquals(cropped, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void aMembersPhotoOpensFullScreenFromTheServer() throws Exception {
        AppTestSupport.signUp();
        String uuid = Config.getString("uuidFP");
        byte[] photo = jpeg(480, 480);
        // the member's photo as its profile screen uploads it
        androidx.documentfile.provider.DocumentFile file = net.zaldavik.android.monitor.util.Helper.getProfilePhotoDirectory()
                .createFile("image/*", "profile_" + uuid + ".jpg");
        Files.write(new File(file.getUri().getPath()).toPath(), photo);
        net.zaldavik.android.util.UploadProfilePic upload = new net.zaldavik.android.util.UploadProfilePic(file, 2, uuid);
        upload.execute();
        // Its end message (68) goes to the handler of the screen in front: let it go before the photo screen opens.
        assertTrue(AppTestSupport.idleUntil(() -> serverRule.server.file(file.getName()) != null
                && upload.getStatus() == android.os.AsyncTask.Status.FINISHED, 10000));
        assertTrue(file.delete());

        // as the member information screen opens it
        ProfileImageActivity screen = Robolectric.buildActivity(ProfileImageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileImageActivity.class).putExtra("memberID", uuid)).setup().get();
        assertTrue(AppTestSupport.idleUntil(() -> screen.imageReady, 10000));
        assertEquals(480, screen.profileBitmap.getWidth());
        assertTrue(screen.imageView.getDrawable() != null);
    }
}
