package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.zaldavik.android.com.monitor.chat.media.AudioRecorder;
import net.zaldavik.android.com.monitor.core.MessagingService;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.fragments.ChatFragment;
import net.zaldavik.android.messages.MessagesListAdapter;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.msg.ui.MessengerConversationActivityNew;
import net.zaldavik.android.protocol.RegisterResponseNew;
import net.zaldavik.android.workers.RegistrarWorker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Chat (U29-U31): the Chats tab, a conversation with a member and with the family, media, and
 * feedback to support. This phone (Anna) and a second phone (Bob) are members of one family on
 * the replacement server; Bob's phone is played by the test through the server's paths, and the
 * server's push to this phone (FCM, a host part) by handing MessagingService the pushed JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Rule
    public AppTestSupport.ServerRule rule = new AppTestSupport.ServerRule();

    private String familyId;
    private String bob;
    private String bobAuth;

    private String post(String path, String body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(rule.server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private JSONObject addMember(JSONObject auth, String name) throws Exception {
        JSONObject m = new JSONObject().put("authid", auth.getString("authid")).put("familyid", auth.getString("familyid"))
                .put("uuid", auth.getString("uuid")).put("name", name).put("image", "").put("emailid", "").put("phone", "")
                .put("c2dm", "").put("clientversion", "1").put("model", "x").put("osversion", "15").put("osfamily", "1")
                .put("timezone", "UTC").put("rooted_type", "0").put("starttime", "1").put("status", "1");
        return new JSONObject(post("/family/api/deviceprofile/addmember", m.toString()));
    }

    /**
     * Anna's family on the server with Bob in it, and on this phone what log-in, profile and the
     * sync leave: the stored authorization and the family's members (the sync's own register
     * request, started as HomeFragment's refresh starts it).
     */
    @Before
    public void familyWithTwoMembers() throws Exception {
        // As on a phone, the public folders (DCIM) lie in external storage, which the app's
        // FileProvider serves.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM).getParentFile().toPath());
        // Each test has its own folders, while FileProvider keeps the roots of the first one.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        String device = net.zaldavik.android.monitor.util.Helper.getImei(RuntimeEnvironment.getApplication());
        JSONObject anna = new JSONObject(post("/family/api/authorize?type=1", new JSONObject().put("emailid", "smiths@example.com")
                .put("password", "secret1").put("deviceid", device).put("familyname", "Smiths").put("isfirst", "true").toString()));
        familyId = anna.getString("familyid");
        Config.setString("authid", anna.getString("authid"));
        Config.setString("uuidFP", anna.getString("uuid"));
        Config.setString("familyid", familyId);
        Config.setString("familyname", "Smiths");
        Config.setBoolean("isauthenticatedFP", true);
        Config.setBoolean("ismemberadded", true);
        addMember(anna, "Anna");

        post("/family/api/authorize/invitationcode", new JSONObject().put("icode", rule.server.family(familyId).icode)
                .put("deviceid", "bobs-phone").toString());
        JSONObject b = new JSONObject(post("/family/api/authorize?type=3", new JSONObject().put("emailid", "").put("password", "")
                .put("deviceid", "bobs-phone").put("familyname", "").put("isfirst", "false").toString()));
        bob = b.getString("uuid");
        bobAuth = b.getString("authid");
        addMember(b, "Bob");

        RegistrarWorker.registerResponse = new RegisterResponseNew();
        RegistrarWorker.sendRegisterRequest();
        assertEquals(2, net.zaldavik.android.core.GetFamilyMembers.getMemberList(familyId).size());
    }

    /** What the server pushes to this phone for a message Bob posted (msg_cmd's "msg"). */
    private void pushFromBob(long msgId, String body, String msgType, String contentType, String serverName, long size) throws Exception {
        JSONObject msg = new JSONObject().put("msgid", msgId).put("body", body).put("contenttype", contentType)
                .put("msgtype", msgType).put("familyid", familyId).put("sendername", serverName).put("senderuuid", bob)
                .put("status", 0).put("timestamp", msgId).put("timestampextra", size).put("placeid", 0);
        MessagingService.processRawIncomingMsg(RuntimeEnvironment.getApplication(),
                new JSONObject().put("type", 1).put("to", "all".equals(msgType) ? familyId : Config.getString2("uuidFP")).put("msg", msg).toString());
    }

    private static MessengerConversationActivityNew open(String number) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessengerConversationActivityNew.class);
        intent.putExtra("sms_number", number);
        return Robolectric.buildActivity(MessengerConversationActivityNew.class, intent).setup().get();
    }

    private static SMSData newest(MessengerConversationActivityNew screen) {
        return (SMSData) ((MessagesListAdapter.Wrapper) screen.adapter.items.get(0)).item;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private Map<String, Object> lastPosted() {
        java.util.List<Map<String, Object>> posted = rule.server.family(familyId).messages;
        return posted.isEmpty() ? null : posted.get(posted.size() - 1);
    }

    /** The main screen as the splash screen starts it, switched to its Chats tab once it shows this text. */
    private static RecyclerView chatsTabShowing(String text) {
        MainScreenFixture.freshInstall();
        FamilyViewActivityNew main = Robolectric.buildActivity(FamilyViewActivityNew.class,
                new Intent(RuntimeEnvironment.getApplication(), FamilyViewActivityNew.class)).setup().get();
        main.findViewById(R.id.bottomNavigationView).findViewById(R.id.menu_bar_chats).performClick();
        View root = main.getWindow().getDecorView();
        assertTrue(AppTestSupport.idleUntil(() -> MainScreenFixture.viewWithText(root, text) != null, 3000));
        return main.findViewById(R.id.chat_recycler_view);
    }

    @Test
    public void chatsTabListsFamilyAndMembersWithLastMessageAndUnreadCount() throws Exception {
        pushFromBob(1_700_000_000_000L, "Dinner at 7?", "", "", "", 0);

        RecyclerView list = chatsTabShowing("Dinner at 7?");
        ChatFragment chats = (ChatFragment) androidx.fragment.app.FragmentManager.findFragment(list);

        assertEquals(3, chats.chatItems.size());
        assertEquals(familyId, chats.chatItems.get(0).get("number"));
        assertEquals("Smiths", chats.chatItems.get(0).get("name"));
        assertEquals("Bob", chats.chatItems.get(1).get("name"));
        assertEquals("Dinner at 7?", chats.chatItems.get(1).get("LAST_MSG_KEY"));
        assertEquals("1", chats.chatItems.get(1).get("UNREADMSG_KEY"));

        list.getChildAt(1).performClick();
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MessengerConversationActivityNew.class.getName(), next.getComponent().getClassName());
        assertEquals(bob, next.getStringExtra("sms_number"));

        // Opening the conversation reads its messages.
        Robolectric.buildActivity(MessengerConversationActivityNew.class, next).setup();
        chats.refreshChats();
        assertEquals("0", chats.chatItems.get(1).get("UNREADMSG_KEY"));
    }

    @Test
    public void textIsSentThroughTheServerAndBobsReplyAppears() throws Exception {
        MessengerConversationActivityNew screen = open(bob);
        screen.messageInput.setText("Hello Bob");
        screen.actionButton.performClick();

        assertTrue(AppTestSupport.idleUntil(() -> lastPosted() != null, 15000));
        Map<String, Object> posted = lastPosted();
        assertEquals(1, ((Number) posted.get("type")).intValue());
        assertEquals(bob, posted.get("to"));
        assertEquals("Hello Bob", ((Map<?, ?>) posted.get("msg")).get("body"));
        assertEquals("Hello Bob", newest(screen).text);
        assertEquals(3, newest(screen).type);
        assertEquals("", screen.messageInput.getText().toString());

        pushFromBob(System.currentTimeMillis(), "Hi Anna", "", "", "", 0);
        AppTestSupport.idleUntil(() -> "Hi Anna".equals(newest(screen).text), 2000);
        assertEquals("Hi Anna", newest(screen).text);
    }

    /** The gallery app (a host): serves files from a folder with their MIME type, as MediaStore does. */
    public static class Gallery extends AppTestSupport.HostProvider {
        static File dir;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            File file = new File(dir, uri.getLastPathSegment());
            String[] columns = projection != null ? projection : new String[]{"_display_name", "_size", "mime_type"};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i].equals("_size") ? (Object) file.length() : columns[i].equals("mime_type") ? getType(uri) : file.getName();
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            String name = uri.getLastPathSegment();
            return name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    private static Uri galleryFile(String name, byte[] bytes) throws Exception {
        Gallery.dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery");
        Gallery.dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(Gallery.dir, name))) {
            out.write(bytes);
        }
        Robolectric.setupContentProvider(Gallery.class, "test.gallery");
        return Uri.parse("content://test.gallery/" + name);
    }

    /** Taps the attach button and a choice of the attachment popup; returns the picker it starts. */
    private static org.robolectric.shadows.ShadowActivity.IntentForResult attach(MessengerConversationActivityNew screen, int choice) {
        screen.findViewById(2131361915).performClick();
        screen.attachmentPopup.getContentView().findViewById(choice).performClick();
        return Shadows.shadowOf(screen).getNextStartedActivityForResult();
    }

    @Test
    public void galleryPhotoIsUploadedAndPostedAndBobsPhotoIsFetchedFromTheServer() throws Exception {
        byte[] photo = "PNG-bytes-of-a-photo".getBytes(StandardCharsets.UTF_8);
        Uri picked = galleryFile("beach.png", photo);
        MessengerConversationActivityNew screen = open(bob);

        org.robolectric.shadows.ShadowActivity.IntentForResult pick = attach(screen, R.id.attach_gallery);
        assertEquals(4, pick.requestCode);
        assertEquals("image/*", pick.intent.getType());
        Shadows.shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        assertTrue(AppTestSupport.idleUntil(() -> lastPosted() != null, 15000));
        Map<?, ?> msg = (Map<?, ?>) lastPosted().get("msg");
        assertEquals("image/png", msg.get("contenttype"));
        assertEquals(String.valueOf(photo.length), String.valueOf(msg.get("timestampextra")));
        assertTrue(java.util.Arrays.equals(photo, rule.server.file((String) msg.get("sendername"))));
        assertEquals(129, newest(screen).type);
        assertEquals(1, newest(screen).subType);

        // Bob sends the same photo back: this phone fetches it from the server.
        pushFromBob(System.currentTimeMillis(), "", "", "image/png", (String) msg.get("sendername"), photo.length);
        // 132 downloaded, and 131 once its row has shown it.
        assertTrue(AppTestSupport.idleUntil(() -> newest(screen).type == 132 || newest(screen).type == 131, 15000));
        SMSData received = newest(screen);
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(received.sender))) {
            assertTrue(java.util.Arrays.equals(photo, in.readAllBytes()));
        }

        // A tap on the photo opens the viewer with the message.
        layout(screen.messagesList);
        View row = screen.messagesList.getLayoutManager().findViewByPosition(0);
        row.findViewById(R.id.image).performClick();
        Intent viewer = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(net.zaldavik.android.zoomimage.ViewImages.class.getName(), viewer.getComponent().getClassName());
        assertEquals(received.messageId, viewer.getLongExtra("msgID", 0));
    }

    /**
     * Bob's phone sends back the media this phone posted last: it is fetched from the server into
     * the kind its MIME type names. Returns the message as this phone stored it.
     */
    private SMSData echoedByBob(MessengerConversationActivityNew screen, int sentCount, byte[] bytes) throws Exception {
        Map<?, ?> msg = posted(sentCount);
        assertTrue(java.util.Arrays.equals(bytes, rule.server.file((String) msg.get("sendername"))));
        long id = System.currentTimeMillis();
        pushFromBob(id, "", "", (String) msg.get("contenttype"), (String) msg.get("sendername"), bytes.length);
        // A video shows as 131 from its first binding (not downloadable by tap): the download's own file is what counts.
        assertTrue(AppTestSupport.idleUntil(() -> newest(screen).time == id && (newest(screen).type == 131 || newest(screen).type == 132)
                && newest(screen).sender.startsWith("content:"), 15000));
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(newest(screen).sender))) {
            assertTrue(java.util.Arrays.equals(bytes, in.readAllBytes()));
        }
        return newest(screen);
    }

    /** Waits until this phone has posted its count-th chat message (type 1); returns its "msg". */
    private Map<?, ?> posted(int count) {
        java.util.List<Map<?, ?>> chat = new java.util.ArrayList<>();
        assertTrue(AppTestSupport.idleUntil(() -> {
            chat.clear();
            for (Map<String, Object> m : new java.util.ArrayList<>(rule.server.family(familyId).messages)) {
                if (((Number) m.get("type")).intValue() == 1) {
                    chat.add((Map<?, ?>) m.get("msg"));
                }
            }
            return chat.size() == count;
        }, 15000));
        return chat.get(count - 1);
    }

    /** The camera app (a host) writes its take to the Uri the app passed and returns. */
    private static void cameraTakes(MessengerConversationActivityNew screen, int choice, byte[] take) throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult capture = attach(screen, choice);
        Uri output = capture.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            out.write(take);
        }
        Shadows.shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void cameraPhotoVideoAndVoiceNoteAreUploadedPostedAndFetchedAsTheirKind() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO);
        AppTestSupport.hostAnswers(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE));
        AppTestSupport.hostAnswers(new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE));
        // The decoder (a host part) reads every clip as 5 s long.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5000, 0));
        MessengerConversationActivityNew screen = open(bob);

        byte[] photo = "JPEG-from-the-camera".getBytes(StandardCharsets.UTF_8);
        cameraTakes(screen, R.id.attach_camera, photo);
        assertEquals("image/jpeg", posted(1).get("contenttype"));
        assertEquals(1, echoedByBob(screen, 1, photo).subType);

        byte[] video = "MP4-from-the-camera".getBytes(StandardCharsets.UTF_8);
        cameraTakes(screen, R.id.attach_record_video, video);
        assertEquals("video/mp4", posted(2).get("contenttype"));
        assertEquals(3, echoedByBob(screen, 2, video).subType);

        // The recorder: Record, the microphone (a host) fills the file, Stop, OK.
        org.robolectric.shadows.ShadowActivity.IntentForResult record = attach(screen, R.id.attach_record_audio);
        AudioRecorder recorder = Robolectric.buildActivity(AudioRecorder.class, record.intent).setup().get();
        recorder.findViewById(R.id.stopRecord).performClick();
        byte[] voice = "AAC-from-the-microphone".getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(recorder.outputFile.getUri())) {
            out.write(voice);
        }
        recorder.findViewById(R.id.stopRecord).performClick();
        recorder.findViewById(R.id.okButton).performClick();
        Shadows.shadowOf(screen).receiveResult(record.intent, Shadows.shadowOf(recorder).getResultCode(), Shadows.shadowOf(recorder).getResultIntent());
        assertEquals("audio/mpeg", posted(3).get("contenttype"));
        assertEquals(2, echoedByBob(screen, 3, voice).subType);
    }

    /** The contacts app's store (a host): one contact, Carol, with one number. */
    public static class Contacts extends Gallery {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = projection[i].equals("_id") ? "42" : projection[i].equals("data1") ? "+1 555-0100" : "Carol";
            }
            cursor.addRow(row);
            return cursor;
        }
    }

    @Test
    public void galleryVideoFileAndContactAreSentAndCopyTakesTheText() throws Exception {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5000, 0));
        byte[] video = "MP4-from-the-gallery".getBytes(StandardCharsets.UTF_8);
        Uri clip = galleryFile("clip.mp4", video);
        byte[] pdf = "%PDF-report".getBytes(StandardCharsets.UTF_8);
        Uri report = galleryFile("report.pdf", pdf);
        MessengerConversationActivityNew screen = open(bob);

        org.robolectric.shadows.ShadowActivity.IntentForResult pick = attach(screen, R.id.attach_video);
        Shadows.shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(clip));
        assertEquals("video/mp4", posted(1).get("contenttype"));
        assertEquals(3, echoedByBob(screen, 1, video).subType);

        pick = attach(screen, R.id.attach_file);
        Shadows.shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(report));
        assertEquals("application/pdf", posted(2).get("contenttype"));
        assertEquals("pdf file", newest(screen).text);
        // A tap on the file opens its stored content URI in a viewer app (a host).
        SMSData file = newest(screen);
        AppTestSupport.hostAnswers(new Intent(Intent.ACTION_VIEW, Uri.parse(file.sender)));
        layout(screen.messagesList);
        screen.messagesList.getLayoutManager().findViewByPosition(0).findViewById(R.id.image).performClick();
        Intent viewer = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse(file.sender), viewer.getData());
        assertEquals(5, echoedByBob(screen, 2, pdf).subType);

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, android.provider.ContactsContract.AUTHORITY);
        pick = attach(screen, R.id.attach_contact);
        Shadows.shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(android.provider.ContactsContract.Contacts.CONTENT_URI, "42")));
        assertEquals("Name : Carol\nNumber : +15550100", posted(3).get("body"));

        // Copy puts the selected message's text on the clipboard.
        layout(screen.messagesList);
        screen.messagesList.getLayoutManager().findViewByPosition(0).performLongClick();
        screen.onActionItemClicked(screen.actionMode, screen.actionMode.getMenu().findItem(2131362125));
        android.content.ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(android.content.ClipboardManager.class);
        assertEquals("Name : Carol\nNumber : +15550100", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aPhotoSharedIntoTheAppGoesToTheChatPickedInTheChatsTab() throws Exception {
        byte[] photo = "PNG-shared-from-the-gallery".getBytes(StandardCharsets.UTF_8);
        Intent share = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), FamilyViewActivityNew.class)
                .setType("image/png").putExtra(Intent.EXTRA_STREAM, galleryFile("shared.png", photo));
        MainScreenFixture.freshInstall();
        FamilyViewActivityNew main = Robolectric.buildActivity(FamilyViewActivityNew.class, share).setup().get();
        View root = main.getWindow().getDecorView();
        assertTrue(AppTestSupport.idleUntil(() -> MainScreenFixture.viewWithText(root, "Bob") != null, 3000));
        ((RecyclerView) main.findViewById(R.id.chat_recycler_view)).getChildAt(1).performClick();
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(MessengerConversationActivityNew.class, next).setup();

        Map<?, ?> msg = posted(1);
        assertEquals("image/png", msg.get("contenttype"));
        assertEquals(bob, lastPosted().get("to"));
        assertTrue(java.util.Arrays.equals(photo, rule.server.file((String) msg.get("sendername"))));
    }

    @Test
    public void theOldConversationScreenSendsTextAndAGalleryPhoto() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), net.zaldavik.android.msg.ui.MessengerConversationActivity.class)
                .putExtra("sms_number", bob);
        net.zaldavik.android.msg.ui.MessengerConversationActivity old = Robolectric.buildActivity(
                net.zaldavik.android.msg.ui.MessengerConversationActivity.class, intent).setup().get();
        old.messageInput.setText("Hello from the old screen");
        old.findViewById(2131362897).performClick();
        assertEquals("Hello from the old screen", posted(1).get("body"));

        byte[] photo = "PNG-for-the-old-screen".getBytes(StandardCharsets.UTF_8);
        Uri picked = galleryFile("old.png", photo);
        Shadows.shadowOf(old).clickMenuItem(2131361873);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(old).getNextStartedActivityForResult();
        Shadows.shadowOf(old).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Map<?, ?> msg = posted(2);
        assertEquals("image/png", msg.get("contenttype"));
        assertTrue(java.util.Arrays.equals(photo, rule.server.file((String) msg.get("sendername"))));
    }

    @Test
    public void feedbackFromTheChatsTabsSupportRowGoesToTheFeedbackEndpoint() throws Exception {
        RecyclerView list = chatsTabShowing(RuntimeEnvironment.getApplication().getString(R.string.help_feedback));
        list.getChildAt(2).performClick();
        Intent support = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("TiQuery", support.getStringExtra("sms_number"));
        MessengerConversationActivityNew screen = Robolectric.buildActivity(MessengerConversationActivityNew.class, support).setup().get();
        screen.messageInput.setText("too short");
        screen.actionButton.performClick();
        assertEquals("too short", screen.messageInput.getText().toString());
        assertEquals(screen.getString(R.string.msg_feedback_too_short), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        screen.messageInput.setText("The map does not refresh on my phone.");
        screen.actionButton.performClick();
        assertTrue(AppTestSupport.idleUntil(() -> !rule.server.feedback().isEmpty(), 15000));
        assertEquals("The map does not refresh on my phone.", rule.server.feedback().get(0).get("content"));
        assertTrue(AppTestSupport.idleUntil(() -> DatabaseInterface.getMessageById(familyId, newest(screen).messageId).type == 5, 2000));
        assertEquals("feedback", newest(screen).attachment);
    }

    @Test
    public void headerOfAMembersConversationOpensTheMembersInformationButNotInTheFamilyChat() throws Exception {
        // This phone's own position, as the app's quick-location request fetches it.
        AppTestSupport.Family.upload(rule.server, Config.getString("authid"), new double[] {System.currentTimeMillis(), 52.5, 13.4});
        assertEquals(200, net.zaldavik.android.core.GetQuickLocation.sendQuickLocationRequest());
        open(familyId).findViewById(R.id.material_toolbar).performClick();
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        open(bob).findViewById(R.id.material_toolbar).performClick();
        Intent info = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MemberInformationActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(bob, info.getStringExtra("MEMBER_UUID"));
        assertEquals(52.5, info.getDoubleExtra("CURRENT_LAT", 0), 1e-9);
    }

    /** A status report as the server pushes it for a message this phone sent. */
    private void report(SMSData sent, long status, String contentType) throws Exception {
        JSONObject msg = new JSONObject().put("msgid", sent.time).put("body", sent.text).put("contenttype", contentType)
                .put("msgtype", "").put("familyid", familyId).put("sendername", "").put("senderuuid", bob)
                .put("status", status).put("timestamp", System.currentTimeMillis()).put("timestampextra", 0).put("placeid", 0);
        MessagingService.processRawIncomingMsg(RuntimeEnvironment.getApplication(),
                new JSONObject().put("type", 2).put("to", bob).put("msg", msg).toString());
    }

    @Test
    public void messageStatesFollowTheReportsAndAFailedPhotoIsSentAgain() throws Exception {
        MessengerConversationActivityNew screen = open(bob);
        screen.messageInput.setText("Are you home?");
        screen.actionButton.performClick();
        SMSData text = newest(screen);
        assertEquals(3, text.type);                        // sending
        report(text, 0, "");
        assertEquals(1, DatabaseInterface.getMessageById(familyId, text.messageId).type);   // sent
        report(text, 1, "");
        assertEquals(5, DatabaseInterface.getMessageById(familyId, text.messageId).type);   // delivered
        report(text, -1, "");
        assertEquals(4, DatabaseInterface.getMessageById(familyId, text.messageId).type);   // failed

        // A photo whose upload the server refuses fails (130); resend uploads it again as new.
        Uri picked = galleryFile("cat.png", "cat".getBytes(StandardCharsets.UTF_8));
        Config.setString("authid", "0000");
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = attach(screen, R.id.attach_gallery);
        Shadows.shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        SMSData photo = newest(screen);
        assertTrue(AppTestSupport.idleUntil(() -> DatabaseInterface.getMessageById(familyId, photo.messageId).type == 130, 15000));
        Config.setString("authid", rule.server.families().isEmpty() ? "" : new JSONObject(
                post("/family/api/authorize?type=3", new JSONObject().put("emailid", "smiths@example.com").put("password", "secret1")
                        .put("deviceid", net.zaldavik.android.monitor.util.Helper.getImei(RuntimeEnvironment.getApplication()))
                        .put("familyname", "").put("isfirst", "false").toString())).getString("authid"));

        layout(screen.messagesList);
        int position = screen.adapter.getMessagePosition(photo);
        screen.messagesList.getLayoutManager().findViewByPosition(position).performLongClick();
        assertNotNull(screen.actionMode);
        assertTrue(screen.actionMode.getMenu().findItem(2131362765).isVisible());   // resend
        screen.onActionItemClicked(screen.actionMode, screen.actionMode.getMenu().findItem(2131362765));
        assertTrue(AppTestSupport.idleUntil(() -> lastPosted() != null && "image/png".equals(((Map<?, ?>) lastPosted().get("msg")).get("contenttype")), 15000));
    }

    @Test
    public void daysGetDateHeadersAndDeleteRemovesTheMessage() throws Exception {
        long day = 24L * 60 * 60 * 1000;
        pushFromBob(System.currentTimeMillis() - 3 * day, "Old news", "", "", "", 0);
        pushFromBob(System.currentTimeMillis() - 1000, "Fresh news", "", "", "", 0);
        MessengerConversationActivityNew screen = open(bob);

        // newest first: message, its day's header, older message, its header
        assertEquals(4, screen.adapter.getItemCount());
        assertTrue(((MessagesListAdapter.Wrapper) screen.adapter.items.get(1)).item instanceof java.util.Date);
        assertTrue(((MessagesListAdapter.Wrapper) screen.adapter.items.get(3)).item instanceof java.util.Date);
        layout(screen.messagesList);

        // select the old message, delete it: it goes from the list (with its header) and the store
        SMSData old = (SMSData) ((MessagesListAdapter.Wrapper) screen.adapter.items.get(2)).item;
        screen.messagesList.getLayoutManager().findViewByPosition(2).performLongClick();
        screen.onActionItemClicked(screen.actionMode, screen.actionMode.getMenu().findItem(2131362152));
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(2, screen.adapter.getItemCount());
        assertEquals(null, DatabaseInterface.getMessageById(familyId, old.messageId));
    }
}
