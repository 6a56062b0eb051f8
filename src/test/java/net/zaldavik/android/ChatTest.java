package net.zaldavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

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

    @Test
    public void chatListShowsFamilyAndMembersWithLastMessageAndUnreadCount() throws Exception {
        pushFromBob(1_700_000_000_000L, "Dinner at 7?", "", "", "", 0);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ChatFragment chats = new ChatFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chats).commitNow();

        assertEquals(2, chats.chatItems.size());
        assertEquals(familyId, chats.chatItems.get(0).get("number"));
        assertEquals("Smiths", chats.chatItems.get(0).get("name"));
        assertEquals("Bob", chats.chatItems.get(1).get("name"));
        assertEquals("Dinner at 7?", chats.chatItems.get(1).get("LAST_MSG_KEY"));
        assertEquals("1", chats.chatItems.get(1).get("UNREADMSG_KEY"));

        layout(chats.recyclerView);
        chats.recyclerView.getChildAt(1).performClick();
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
            return name.endsWith(".png") ? "image/png" : name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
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

    @Test
    public void feedbackGoesToTheFeedbackEndpoint() throws Exception {
        MessengerConversationActivityNew screen = open("TiQuery");
        screen.messageInput.setText("too short");
        screen.actionButton.performClick();
        assertEquals("too short", screen.messageInput.getText().toString());

        screen.messageInput.setText("The map does not refresh on my phone.");
        screen.actionButton.performClick();
        assertTrue(AppTestSupport.idleUntil(() -> !rule.server.feedback().isEmpty(), 15000));
        assertEquals("The map does not refresh on my phone.", rule.server.feedback().get(0).get("content"));
        assertTrue(AppTestSupport.idleUntil(() -> DatabaseInterface.getMessageById(familyId, newest(screen).messageId).type == 5, 2000));
        assertEquals("feedback", newest(screen).attachment);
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
