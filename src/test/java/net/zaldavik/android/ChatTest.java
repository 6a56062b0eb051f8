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

        assertTrue(AppTestSupport.idleUntil(() -> lastPosted() != null, 5000));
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
}
