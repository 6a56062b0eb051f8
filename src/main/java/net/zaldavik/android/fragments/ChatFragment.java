package net.zaldavik.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.HashMap;

import net.zaldavik.android.AnalyticsHelper;
import net.zaldavik.android.MessengerMembersListAdapter;
import net.zaldavik.android.ProfileImageActivity;
import net.zaldavik.android.R;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.MMSHelper;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.msg.ui.MessengerConversationActivityNew;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.util.DividerItemDecoration;
import net.zaldavik.android.util.ScreenBars;

/**
 * Chats tab of FamilyViewActivityNew: the family chat of the active family first, then one row per
 * other member, then the support conversation, each with its last message, time and unread count.
 * A row opens MessengerConversationActivityNew; the family chat is addressed by the family id, a
 * member by its uuid, support by "TiQuery", where feedback is sent. Files shared into the app are
 * handed over by the activity through onFragmentVisible and go to the conversation picked next.
 */
public class ChatFragment extends Fragment {

    /**
     * Implemented by the hosting activity, which is told each time this tab becomes visible.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentVisible(Fragment fragment);
    }

    /**
     * Files shared into the app, set by the activity. They are sent to the first conversation
     * opened from this list and then dropped.
     */
    public ArrayList<Parcelable> sharedFiles;

    public OnFragmentInteractionListener listener;
    public RecyclerView recyclerView;
    public TextView emptyView;
    public MaterialToolbar toolbar;
    public MessengerMembersListAdapter adapter;
    /**
     * The rows shown, in the map form MessengerMembersListAdapter binds, each with the
     * conversation number under "number" as well.
     */
    public ArrayList<HashMap<String, Object>> chatItems = new ArrayList<HashMap<String, Object>>();

    /**
     * Registered with SmsBroadcastReceiver while resumed: a stored message (1) or a changed message
     * status (5) reloads the list.
     */
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (LogWriter.isLoggable(Log.INFO))
                LogWriter.log(Log.INFO, "ChatFragment: Handler Msg: " + msg.what);
            if (msg.what == 1 || msg.what == 5) {
                refreshChats();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        toolbar = (MaterialToolbar) rootView.findViewById(R.id.chat_toolbar);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.chat_recycler_view);
        emptyView = (TextView) rootView.findViewById(R.id.chat_empty_view);

        toolbar.setTitle(R.string.chats_title);
        // Same toolbar look as the other tabs: tinted background with rounded bottom corners.
        ScreenBars.roundedBackground(toolbar, R.color.bar_background);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), Helper.dpToPx(0)));

        AnalyticsHelper.setCurrentScreen2(getActivity(), "ChatFragment");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        SmsBroadcastReceiver.handler = handler;
        // The activity hands over any shared files now.
        if (listener != null) {
            listener.onFragmentVisible(this);
        }
        refreshChats();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister only if the receiver still holds this handler.
        if (handler.equals(SmsBroadcastReceiver.handler))
            SmsBroadcastReceiver.handler = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            adapter = null;
        }
    }

    /**
     * Rebuilds the rows from the members of the active family and the message store.
     */
    public final void refreshChats() {
        if (recyclerView == null) {
            return;
        }
        String familyId = Config.getFamilyId();
        String myUuid = Config.getString2("uuidFP");
        chatItems = new ArrayList<HashMap<String, Object>>();

        // The family chat: its messages are stored with _msgtype "all", its unread count is asked
        // for with the family id.
        if (!TextUtils.isEmpty(familyId)) {
            String familyName = Helper.getFamilyNameById(familyId);
            if (TextUtils.isEmpty(familyName)) {
                familyName = getString(R.string.chats_all_members);
            }
            chatItems.add(buildRow(familyId, familyName, Helper.getDrawableBitmap(R.drawable.ic_person_default),
                    DatabaseInterface.getLatestMessage("all"), DatabaseInterface.getMessageCount(familyId)));
        }

        ArrayList members = GetFamilyMembers.getMemberList(familyId);
        if (members != null) {
            for (int i = 0; i < members.size(); i++) {
                Member member = (Member) members.get(i);
                // No conversation with oneself; members without a name are left out as in the
                // member lists.
                if (TextUtils.isEmpty(member.name) || member.uuid == null || member.uuid.equals(myUuid)) {
                    continue;
                }
                chatItems.add(buildRow(member.uuid, member.name, member.getPhoto(),
                        DatabaseInterface.getLatestMessage(member.uuid), DatabaseInterface.getMessageCount(member.uuid)));
            }
        }
        chatItems.add(buildRow("TiQuery", getString(R.string.help_feedback), Helper.getDrawableBitmap(R.drawable.ic_team_avatar),
                DatabaseInterface.getLatestMessage("TiQuery"), DatabaseInterface.getMessageCount("TiQuery")));
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "refreshChats : rows " + chatItems.size());

        adapter = new MessengerMembersListAdapter(chatItems);
        adapter.itemClickListener = new MessengerMembersListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                if (position > -1 && position < chatItems.size()) {
                    onChatClick(chatItems.get(position), view);
                }
            }
        };
        recyclerView.setAdapter(adapter);
        emptyView.setVisibility(chatItems.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * One row in the form MessengerMembersListAdapter binds. The last message shows its text, or
     * the media kind for a media message; LAST_MSG_STATUS_KEY is its _type, which picks the
     * status icon.
     */
    public final HashMap<String, Object> buildRow(String number, String name, Bitmap image, SMSData lastMessage, int unreadCount) {
        HashMap<String, Object> row = new HashMap<String, Object>();
        row.put("number", number);
        row.put("name", name);
        row.put("image", image);
        if (lastMessage != null) {
            String text = lastMessage.subType != 0 ? MMSHelper.getMediaTypeName(lastMessage.subType) : lastMessage.text;
            row.put("LAST_MSG_KEY", text == null ? "" : text);
            row.put("TIME_KEY", Helper.formatRelativeTimestamp(lastMessage.time));
            row.put("LAST_MSG_STATUS_KEY", lastMessage.type);
        } else {
            row.put("LAST_MSG_KEY", "");
            row.put("TIME_KEY", "");
            row.put("LAST_MSG_STATUS_KEY", -1);
        }
        row.put("UNREADMSG_KEY", String.valueOf(unreadCount));
        return row;
    }

    /**
     * The avatar of a member (not of the family or support) opens the member's photo; anything
     * else opens the conversation, with the shared files when there are any.
     */
    public final void onChatClick(HashMap<String, Object> row, View view) {
        String number = row.get("number").toString();
        String familyId = Config.getFamilyId();
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "chat clicked : " + number);

        if (view != null && view.getId() == R.id.iv_contact_avatar && !number.equals(familyId)
                && !number.equals("TiQuery")) {
            Intent photoIntent = new Intent(getActivity(), ProfileImageActivity.class);
            photoIntent.putExtra("memberID", number);
            startActivity(photoIntent);
            return;
        }
        // Members over the family's member limit stay closed, as in the member lists.
        if (!number.equals(familyId) && Config.getString2("extramembersuuid").contains(number)) {
            Helper.showPremiumDialog(getActivity(), R.drawable.premium_icon_160, getResources().getString(R.string.memberLimitReached));
            return;
        }
        Intent intent = new Intent(getActivity(), MessengerConversationActivityNew.class);
        intent.putExtra("sms_number", number);
        if (sharedFiles != null && sharedFiles.size() > 0) {
            intent.putParcelableArrayListExtra("shared_files", sharedFiles);
            // Handed over once; the next conversation opened gets none.
            sharedFiles = null;
        }
        startActivity(intent);
    }
}
