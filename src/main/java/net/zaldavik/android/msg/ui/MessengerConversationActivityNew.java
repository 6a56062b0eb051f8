/*
 * Shows one conversation and lets the user send into it. The conversation can be with one family
 * member, with the whole family (keyed by the family id) or the TiQuery feedback thread. Messages
 * are read from the SMSHISTORY table in pages of 50 and put into MessagesListAdapter: older pages
 * go at the end when scrolling goes idle, newer ones at the start on restart, and the search
 * watcher filters loaded items while the static searchText narrows later queries. Media from
 * cameras, pickers, the recorder, shares and forwards is copied into app directories, stored with
 * addMessageInDatabase, shown in the adapter and passed to UploadMediaFile, while texts go out
 * through AsyncSendSMS. New and status-changed messages reach the list through handler, which
 * SmsBroadcastReceiver holds only between onResume and onPause. Audio players started from list
 * rows are tracked in playingHolders so that action mode, back navigation and onStop can stop and
 * release them.
 */
package net.zaldavik.android.msg.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.shape.MaterialShapeDrawable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.zaldavik.android.AnalyticsHelper;
import net.zaldavik.android.BaseAppCompatActivity;
import net.zaldavik.android.MemberInformationActivity;
import net.zaldavik.android.ProfileImageActivity;
import net.zaldavik.android.ZaldaVikSplashScreen;
import net.zaldavik.android.com.monitor.chat.media.AudioRecorder;
import net.zaldavik.android.com.monitor.chat.media.UploadMediaFile;
import net.zaldavik.android.com.monitor.chat.media.VideoPlayActivity;
import net.zaldavik.android.com.monitor.core.HTTPTransport;
import net.zaldavik.android.com.monitor.protocol.Msg;
import net.zaldavik.android.com.monitor.protocol.SendMessage;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.ZaldaVikFeedBack;
import net.zaldavik.android.fragments.HomeFragment;
import net.zaldavik.android.messages.AttachmentPopup;
import net.zaldavik.android.messages.IMessage;
import net.zaldavik.android.messages.MessageHolders;
import net.zaldavik.android.messages.MessagesList;
import net.zaldavik.android.messages.MessagesListAdapter;
import net.zaldavik.android.messages.ViewHolder;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.MMSHelper;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.msg.UserEntryListView;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.window.inset.ControlFocusInsetsAnimationCallback;
import net.zaldavik.android.window.inset.RootViewDeferringInsetsCallback;
import net.zaldavik.android.window.inset.TranslateDeferringInsetsAnimationCallback;
import net.zaldavik.android.workers.GetLocationWorker;
import net.zaldavik.android.zoomimage.ViewImages;

public class MessengerConversationActivityNew extends AppCompatActivity implements
        View.OnClickListener, ActionBar.OnNavigationListener, MessagesListAdapter.SelectionListener,
        MessagesListAdapter.OnScrollStateIdle, MessagesListAdapter.OnLoadMoreListener, MessagesListAdapter.OnMessageViewClickListener, ActionMode.Callback {

    /**
     * Static pointer to the live screen, set in onCreate and cleared in onDestroy, so code outside
     * this class can reach it while it exists.
     */
    public static MessengerConversationActivityNew instance;
    /**
     * Static id of the shown conversation: a member uuid, the family id for the all-members
     * thread, or the literal TiQuery. onCreate overwrites the class-load value from the sms_number
     * extra, and onNavigationItemSelected can switch it later.
     */
    public static String conversationNumber = Config.getFamilyId();
    /**
     * True from onResume or onRestart until onPause or onStop, so other code can tell whether the
     * conversation is on screen.
     */
    public static boolean isActive = false;
    /**
     * Static, so a search typed before the activity was recreated is still seen in onCreate.
     * loadMessages adds it as a LIKE filter on _text, so the watcher, showSearch and hideSearch
     * all keep it in step with the search box.
     */
    public static String searchText = "";
    /**
     * Static map from member uuid to member name, filled in onCreate from the family member list
     * and cleared in onDestroy.
     */
    public static final HashMap<String, String> namesByNumber = new HashMap<String, String>();

    public LinearLayout messageContainer;
    public String outputFile;
    /**
     * Ids of messages to forward into this conversation, taken from the forward_text extra in
     * onCreate and consumed once in onResume, which sets it back to null.
     */
    public long[] forwardMessageIds;
    public ActionMode actionMode;
    public AdView adView;
    /**
     * Screen-dim wake lock created in onCreate; it is taken while an audio row is playing and
     * released on pause, completion and onStop.
     */
    public PowerManager.WakeLock wakeLock;
    public TextView emptyView;
    public FloatingActionButton fab;
    public AttachmentPopup attachmentPopup;
    public final String myUuid = Config.getString2("uuidFP");
    /**
     * Spinner labels in display order, where index 0 is always All; onNavigationItemSelected turns
     * a position into a label and then into a Member through membersByName.
     */
    public final ArrayList<String> navigationItems = new ArrayList<String>();
    public final HashMap<String, Member> membersByName = new HashMap<String, Member>();
    public final HashMap<String, Bitmap> avatarsByNumber = new HashMap<String, Bitmap>();
    public final Resources resource = FamilyContant.appContext.getResources();
    public String familyId = Config.getFamilyId();
    public String contactName = "";
    public MessagesList messagesList = null;
    public TextView dateHeader = null;
    public MessengerConversationActivityNew activity = null;
    public Bitmap myAvatar = null;
    public Bitmap partnerAvatar = null;
    public Bitmap largeAvatar = null;
    public UserEntryListView userEntry = null;
    public EditText searchInput = null;
    public MessagesListAdapter adapter = null;
    /**
     * Filters the list live as the search text changes. Non-empty text replaces the adapter items
     * with the loaded SMSData whose text contains the query. Empty text puts back the full list
     * saved in filterBackup.
     */
    public final TextWatcher mSearchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            MessengerConversationActivityNew.searchText = s.toString();
            // A null adapter or empty text falls through to the restore branch below.
            if (adapter != null && !TextUtils.isEmpty(s.toString())) {
                MessagesListAdapter listAdapter = adapter;
                String query = s.toString();
                ArrayList items = listAdapter.items;
                if (LogWriter.isLoggable(Log.INFO))
                    LogWriter.log(Log.DEBUG, "setFilter : items size : " + items.size());
                // keep the unfiltered list so it can be restored when the filter is cleared
                if (listAdapter.filterBackup == null) {
                    listAdapter.filterBackup = new ArrayList<>();
                    listAdapter.filterBackup.addAll(items);
                }
                // items is the adapter's own backing list, so clearing it empties the view before
                // the matching messages are added back from the backup.
                items.clear();
                if (LogWriter.isLoggable(Log.INFO))
                    LogWriter.log(Log.DEBUG, "setFilter : SubItem Size : " + listAdapter.filterBackup.size() + " , items size : " + items.size());
                // Both sides are lower-cased, so the match ignores case: the query Hi matches a
                // message reading say hi there.
                String lowerQuery = query.toLowerCase();
                ArrayList<IMessage> filteredList = new ArrayList<>();
                for (Object element : listAdapter.filterBackup) {
                    // Only SMSData entries are tested. Wrapped items of any other type are left
                    // out of the filtered view and come back only when the filter is cleared.
                    Object item = ((MessagesListAdapter.Wrapper) element).item;
                    if (item instanceof net.zaldavik.android.msg.SMSData) {
                        IMessage message = (IMessage) item;
                        if (LogWriter.isLoggable(Log.INFO))
                            LogWriter.log(Log.DEBUG, "setFilter : item.mMessage : " + message.getText() + " , search String : " + lowerQuery
                                    + ",contains : " + message.getText().contains(lowerQuery));
                        if (message.getText().toLowerCase().contains(lowerQuery)) {
                            filteredList.add(message);
                        }
                    }
                }
                listAdapter.addToEnd(filteredList);
                listAdapter.notifyDataSetChanged();
                // With fewer than five matches the database is asked for more, and loadMessages
                // adds searchText as a LIKE condition. For example, three matches give a count of
                // 3, which is above 2, so rows older than the second-from-end item are fetched.
                if (adapter.getItemCount() < 5) loadMessages(0);
            } else if (adapter.filterBackup != null) {
                adapter.items.clear();
                adapter.items.addAll(adapter.filterBackup);
                adapter.notifyDataSetChanged();
                adapter.filterBackup.clear();
                // Nulling the backup makes the next non-empty query take a fresh copy of the
                // then-current items.
                adapter.filterBackup = null;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * Rebuilt on every loadMessages call, so it holds only the rows from the latest page query and
     * not everything the adapter shows.
     */
    public ArrayList<net.zaldavik.android.msg.SMSData> messages = null;
    public ImageView actionButton = null;
    public AppCompatEditText messageInput = null;
    /**
     * Only saved and restored across instance state and written to the log by the incoming-message
     * branch of handler.
     */
    public int lastScrollPosition = -1;
    public int firstPosition = -1;
    /**
     * Row limit appended to every conversation query in loadMessages as limit 50.
     */
    public final int pageSize = 50;
    /**
     * Stored as the status of every outgoing message built here; AsyncSendSMS sends over
     * HTTPTransport only when this is 3.
     */
    public final int transportType = 3;

    /**
     * Rows whose MediaPlayer was created by onMessageViewClick; releasePlayers walks this list to
     * stop and free their players.
     */
    public final ArrayList<MessageHolders.BaseMessageViewHolder> playingHolders = new ArrayList<>();

    /**
     * Registered as SmsBroadcastReceiver.handler in onResume and removed in onPause. what 1
     * carries a newly received SMSData, what 5 carries a message whose type changed, and what 101
     * is only logged.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "BlockedSMSLogListView: Handler Msg: " + message.what);
            int what = message.what;
            // A new message is shown only when its contact contains the open conversation id; any
            // other message just redraws the current list.
            if (what == 1) {
                net.zaldavik.android.msg.SMSData incoming = (net.zaldavik.android.msg.SMSData) message.obj;
                if (incoming != null && incoming.contact.contains(conversationNumber)) {
                    int total = messages != null ? messages.size() : 0;
                    if (LogWriter.isLoggable(Log.INFO))
                        LogWriter.log(Log.DEBUG, "MessengerConversationActivity :: Handler : MESSAGE_NEWINCOMING : mLastScrollPosition: "
                                + lastScrollPosition + ", mFirstPosition:" + firstPosition + ", total record:" + total);
                    // The message is on screen now, so its notification is dismissed.
                    SmsBroadcastReceiver.clearNotification(activity);
                    ArrayList<SendMessage> sendMessages = new ArrayList<>();
                    SendMessage sendMessage = new SendMessage(incoming);
                    long id = incoming.messageId;
                    Msg msg = sendMessage.msg;
                    msg.id = id;
                    msg.localId = id;
                    msg.number = incoming.contact;
                    sendMessages.add(sendMessage);
                    // The adapter is nulled in onDestroy, so a message arriving later is not
                    // added.
                    if (adapter != null) {
                        adapter.addMessage(incoming);
                    }
                } else if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (what == 5) {
                net.zaldavik.android.msg.SMSData updated = (net.zaldavik.android.msg.SMSData) message.obj;
                // messages is ascending by time after loadMessages sorts it, so counting down from
                // size-1 checks the newest rows first.
                for (int index = messages.size() - 1; index >= 0; index--) {
                    net.zaldavik.android.msg.SMSData item = messages.get(index);
                    if (item.messageId != updated.messageId) {
                        continue;
                    }
                    if (LogWriter.isLoggable(Log.DEBUG))
                        LogWriter.log(Log.DEBUG, "id- " + item.messageId + "=" + updated.messageId + ", Index:" + index + " :msg :"
                                + item.text + ", Type: " + updated.type);
                    item.type = updated.type;
                    break;
                }
                if (adapter != null) {
                    // A fresh Wrapper is set at the adapter position so notifyItemChanged rebinds
                    // that row with the new type; a message not in the adapter is skipped.
                    int position = adapter.getMessagePosition(updated);
                    if (position >= 0) {
                        MessagesListAdapter.Wrapper wrapper = new MessagesListAdapter.Wrapper(updated);
                        adapter.items.set(position, wrapper);
                        adapter.notifyItemChanged(position);
                    }
                }
            } else if (what == 101 && LogWriter.isLoggable(Log.DEBUG)) {
                LogWriter.log(Log.DEBUG, "Exit timer fired isActive:" + isActive);
            }
        }
    };

    /**
     * Shows the empty-state text only when the list adapter has no rows, so it is called after
     * each page load.
     */
    public final void updateEmptyView() {
        if (messagesList.getAdapter().getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * SHOW_FORCED opens the keyboard even when the field was focused in code, and hiding uses the
     * field's window token, so the field must be attached to a window.
     */
    public static void toggleKeyboard(Context context, EditText editText, boolean shouldShow) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        if (shouldShow) {
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        } else {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Clearing the text fires the search watcher with empty text, which restores any filtered-out
     * rows before a new query is typed.
     */
    public final void showSearch() {
        searchInput.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
        searchInput.setText("");
        searchText = "";
        toggleKeyboard(this, searchInput, true);
    }

    /**
     * Besides hiding the box, clearing the text makes the watcher put the unfiltered list back.
     */
    public final void hideSearch() {
        searchInput.setVisibility(View.GONE);
        searchInput.setText("");
        searchText = "";
        toggleKeyboard(this, searchInput, false);
    }

    /**
     * Converts the current position from milliseconds to a mm:ss label: 61500 ms becomes 61 s,
     * which shows as 01:01. Minutes are not capped at 59, so 3700 s shows as 61:40.
     */
    public static void updateTimeText(final MessageHolders.BaseMessageViewHolder wrapperVo) {
        if (wrapperVo.mediaPlayer != null) {
            final int playTime = wrapperVo.mediaPlayer.getCurrentPosition() / 1000;
            final int mins = playTime / 60;
            final int secs = playTime % 60;
            final String display = String.format("%02d", mins) + ":" + String.format("%02d", secs);
            wrapperVo.progressText.setText(display);
        } else {
            wrapperVo.progressText.setText("00:00");
        }
    }

    /**
     * Self-rescheduling progress loop. While the player is playing it updates the seek bar and
     * time, posts itself again after 1000 ms on the row's progressHandler and makes sure the wake
     * lock is held. The first call that finds playback stopped pauses, resets the button image,
     * releases the lock and ends the loop.
     */
    public final void updatePlayback(final MessageHolders.BaseMessageViewHolder wrapperVo) {
        if (wrapperVo.mediaPlayer != null) {
            wrapperVo.seekBar.setProgress(wrapperVo.mediaPlayer.getCurrentPosition());
            updateTimeText(wrapperVo);
            if (wrapperVo.mediaPlayer.isPlaying()) {
                final Runnable notification = new Runnable() {
                    public void run() {
                        updatePlayback(wrapperVo);
                    }
                };

                wrapperVo.progressHandler.postDelayed(notification, 1000);
                // The lock is acquired only if not already held, so one second per tick never
                // stacks acquisitions.
                if (wakeLock != null && !wakeLock.isHeld()) {
                    wakeLock.acquire();
                    System.out.println("POWER MANAGER mWakeLock acquired -->");
                }
            } else {
                // Reached once playback has stopped, either by pause or by completion; pausing
                // again leaves the player in a state where start can resume it.
                wrapperVo.mediaPlayer.pause();
                wrapperVo.playPauseButton.setImageDrawable(ContextCompat.getDrawable(activity, 2131231107));
                wrapperVo.seekBar.setProgress(wrapperVo.mediaPlayer.getCurrentPosition());
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                    System.out.println("POWER MANAGER mWakeLock released <--");
                }
            }
        }
    }

    /**
     * Completion handler: the seek bar jumps to the full duration, updatePlayback runs once to see
     * the stopped player and reset the row, and the wake lock is dropped even if no player is
     * attached.
     */
    public final void onPlaybackComplete(final MessageHolders.BaseMessageViewHolder wrapperVo) {
        if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "on complete media...");
        if (wrapperVo.mediaPlayer != null) {
            wrapperVo.seekBar.setProgress(wrapperVo.mediaPlayer.getDuration());
            // runOnUiThread runs the task at once when already on the UI thread and posts it
            // otherwise, so the view updates in updatePlayback always happen on the UI thread.
            this.runOnUiThread(new Runnable() {
                public void run() {
                    updatePlayback(wrapperVo);
                }
            });
        }
        // The progress label goes back to 00:00 only for rows that have a duration view.
        if (wrapperVo.durationText != null)
            wrapperVo.progressText.setText("00:00");

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            System.out.println("POWER MANAGER mWakeLock released <--");
        }
    }

    /**
     * Plays the file behind pfd through the row's existing player and wires the seek bar,
     * completion and progress loop to it. It returns at once if the row has no player, which is
     * why onMessageViewClick creates one first.
     */
    public final void playAudio(final MessageHolders.BaseMessageViewHolder wrapperVo, ParcelFileDescriptor pfd) {
        try {
            if (wrapperVo.mediaPlayer == null) {
                return;
            }

            // Reset brings a player that was used before back to idle, the only state in which
            // setDataSource is accepted.
            wrapperVo.mediaPlayer.reset();
            wrapperVo.mediaPlayer.setDataSource(pfd.getFileDescriptor());
            wrapperVo.mediaPlayer.prepare();
            wrapperVo.mediaPlayer.start();
            // The seek bar range is the duration in milliseconds, the same unit getCurrentPosition
            // feeds to setProgress.
            wrapperVo.seekBar.setMax(wrapperVo.mediaPlayer.getDuration());
            wrapperVo.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Only user drags seek the player; the progress updates made by updatePlayback
                // arrive with fromUser false and are ignored.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && wrapperVo.mediaPlayer != null) {
                        wrapperVo.mediaPlayer.seekTo(progress);
                        updateTimeText(wrapperVo);
                    }
                }
            });

            wrapperVo.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mediaPlayer) {
                    onPlaybackComplete(wrapperVo);
                }
            });

            // Starts the one-second progress loop now that the player is running.
            updatePlayback(wrapperVo);
            wrapperVo.playPauseButton.setImageDrawable(ContextCompat.getDrawable(MessengerConversationActivityNew.this, 2131231097));
            // Total length shown beside the row: 125000 ms is 125 s, which becomes 02 minutes and
            // 05 seconds, shown as 02:05.
            final int playTime = wrapperVo.mediaPlayer.getDuration() / 1000;
            final int mins = playTime / 60;
            final int secs = playTime % 60;
            final String display = String.format("%02d", mins) + ":" + String.format("%02d", secs);
            wrapperVo.durationText.setVisibility(View.VISIBLE);
            wrapperVo.durationText.setText(display);

        } catch (final IOException e) {
        }
    }

    /**
     * Called by the adapter when scrolling stops; direction 0 fetches the page older than what is
     * loaded, so history is read on demand.
     */
    @Override
    public final void onScrollStateIdle() {
        loadMessages(0);
    }

    @Override
    public final boolean onNavigationItemSelected(int position, long itemId) {
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "onNavigationItemSelected : " + position);

        if (position < Integer.parseInt(Config.getString2("maxfamilyfp"))) {
            // The label at the position is looked up in membersByName. Position 0 is the All entry
            // added in onCreate, whose uuid is the family id.
            conversationNumber = membersByName.get(this.navigationItems.get(position)).uuid;
            partnerAvatar = membersByName.get(this.navigationItems.get(position)).getPhoto();

            String name = membersByName.get(this.navigationItems.get(position)).name;

            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "mNumber : " + conversationNumber);

            // Opening a conversation marks all of its messages read for the current family.
            DatabaseInterface.setAllMsgRead(MessengerConversationActivityNew.this, conversationNumber, Config.getFamilyId());

            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "position ::" + position);

            if (name.equals("All")) {
                Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), 2131231298),
                        Helper.dpToPx(40), Helper.dpToPx(40), true);
            } else {
                Bitmap.createScaledBitmap(partnerAvatar, Helper.dpToPx(40), Helper.dpToPx(40), true);
            }
        } else {
            // Blocked positions put the spinner back on the entry at the index of the current
            // family id in the family list.
            Helper.showPremiumDialog(MessengerConversationActivityNew.this,
                    2131231258,
                    getResources().getString(2131951938));

            ActionBar actionBar = getSupportActionBar();
            actionBar.setSelectedNavigationItem(DatabaseInterface.getFamilyList(1).indexOf(Config.getFamilyId()));
        }
        return true;
    }

    @Override
    public final void onMessageViewClick(ViewHolder wrapper, View itemView, IMessage messageVo) {
        if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "MessengerConversationActivity  :: onMessageViewClick : " + itemView.getId() + " message id" + messageVo.getId());

        int viewId = itemView.getId();
        // If the row already has a player, the tap only toggles pause and play and restarts the
        // progress loop. Otherwise the file named by sender is opened and played with a new
        // player.
        if (viewId == 2131361985) {
            if (messageVo instanceof net.zaldavik.android.msg.SMSData) {
                MessageHolders.BaseMessageViewHolder holderRx = (MessageHolders.BaseMessageViewHolder) wrapper;
                if (LogWriter.isLoggable(Log.INFO))
                    LogWriter.log(Log.DEBUG, "MediaPlayer :: " + holderRx.mediaPlayer);
                if (holderRx.mediaPlayer != null) {
                    if (LogWriter.isLoggable(Log.INFO))
                        LogWriter.log(Log.DEBUG, "MediaPlayer :: mediaPlayer isPlaying() : " + holderRx.mediaPlayer.isPlaying());
                    if (holderRx.mediaPlayer.isPlaying()) {
                        holderRx.mediaPlayer.pause();
                        holderRx.playPauseButton.setImageDrawable(ContextCompat.getDrawable(this.activity, 2131231107));
                    } else {
                        holderRx.mediaPlayer.start();
                        holderRx.playPauseButton.setImageDrawable(ContextCompat.getDrawable(this.activity, 2131231097));
                    }
                    updatePlayback(holderRx);
                } else {
                    net.zaldavik.android.msg.SMSData smsData = (net.zaldavik.android.msg.SMSData) messageVo;
                    if (LogWriter.isLoggable(Log.INFO))
                        LogWriter.log(Log.DEBUG, "startAudioIntent -> smsData.mFilePath : " + smsData.sender);
                    // sender holds the media Uri for media messages, and playback starts only when
                    // that file exists.
                    DocumentFile documentFile = DocumentFile.fromSingleUri(this.activity, Uri.parse(smsData.sender));
                    if (documentFile.exists()) {
                        // A row is tracked once, even if its player is recreated after a release.
                        if (!playingHolders.contains(holderRx))
                            playingHolders.add(holderRx);
                        holderRx.mediaPlayer = new MediaPlayer();
                        try {
                            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(documentFile.getUri(), "r");
                            playAudio(holderRx, pfd);
                        } catch (final Exception e) {
                            LogWriter.logException(e);
                        }
                    } else {
                        if (LogWriter.isLoggable(Log.INFO))
                            LogWriter.log(Log.DEBUG, "Download file first...");
                    }
                }
            }
        } else if (viewId == com.google.android.material.R.id.image && messageVo instanceof net.zaldavik.android.msg.SMSData) {
            net.zaldavik.android.msg.SMSData smsData = (net.zaldavik.android.msg.SMSData) messageVo;
            if (smsData != null) {
                if (LogWriter.isLoggable(Log.INFO))
                    LogWriter.log(Log.INFO, "onMediaClick: MediaType: " + smsData.subType + " mediaSize >> " + smsData.timestampExtra);
                Uri fileURI = Uri.parse(smsData.sender);
                String filePath = fileURI.getPath();
                if (LogWriter.isLoggable(Log.INFO))
                    LogWriter.log(Log.INFO, "onMediaClick: filePath: " + filePath);
                // Media type 2 opens VideoPlayActivity with the stored Uri, types 1 and 3 open
                // ViewImages keyed by message id, and type 5 hands the file to any app that views
                // it; other types do nothing.
                if (MMSHelper.getMediaTypeFromMime(smsData.subject) == 2) {
                    Intent videolaunchIntent = new Intent(MessengerConversationActivityNew.this.activity, VideoPlayActivity.class);
                    videolaunchIntent.putExtra("path", smsData.sender);
                    if (videolaunchIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(videolaunchIntent);
                    }
                } else if (MMSHelper.getMediaTypeFromMime(smsData.subject) == 1 ||
                        MMSHelper.getMediaTypeFromMime(smsData.subject) == 3) {
                    Intent viewIntent = new Intent(MessengerConversationActivityNew.this.activity, ViewImages.class);
                    viewIntent.putExtra("msgID", smsData.messageId);
                    viewIntent.putExtra("msgSender", smsData.contact);
                    viewIntent.putExtra("msgType", smsData.attachment);
                    if (viewIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(viewIntent);
                    }
                } else if (MMSHelper.getMediaTypeFromMime(smsData.subject) == 5) {
                    Intent fileIntent = new Intent();
                    fileIntent.setAction(Intent.ACTION_VIEW);

                    DocumentFile documentFile = DocumentFile.fromSingleUri(this, Uri.parse(smsData.sender));
                    // The MIME type given to other apps is application/ plus the file extension,
                    // so a report.pdf is offered as application/pdf.
                    String fileType = "application/" + MMSHelper.getFileExtension(smsData.sender);
                    // content Uris are passed as they are; anything else is turned into a
                    // file-provider Uri under the package name plus .provider, since the receiving
                    // app is given read access through FLAG_GRANT_READ_URI_PERMISSION.
                    Uri data = "content".equals(documentFile.getUri().getScheme()) ? documentFile.getUri()
                            : FileProvider.getUriForFile(activity, this.getApplicationContext().getPackageName() + ".provider",
                            new File(documentFile.getUri().getPath()));
                    fileIntent.setDataAndType(data, fileType);
                    fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (fileIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(fileIntent);
                    } else {
                        Toast.makeText(MessengerConversationActivityNew.this, 2131952508, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public final void onScrollPositionChanged(int position) {
        if (position != RecyclerView.NO_POSITION &&
                messagesList.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            Object item = ((MessagesListAdapter.Wrapper) adapter.items.get(position)).item;
            if (item instanceof net.zaldavik.android.msg.SMSData) {
                net.zaldavik.android.msg.SMSData smsData = (net.zaldavik.android.msg.SMSData) item;
                dateHeader.setText(net.zaldavik.android.msg.Helper.formatDateLabel(smsData.time));
                dateHeader.setVisibility(View.VISIBLE);
            }
        } else {
            dateHeader.setVisibility(View.GONE);
        }
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            // Copies the texts of all selected messages, separated by a blank line, to the
            // clipboard and closes the action mode.
            case 2131362125: {
                StringBuilder builder = new StringBuilder();
                ArrayList<IMessage> selected = adapter.getSelectedMessages();
                for (IMessage message : selected) {
                    builder.append(message.getText().toString());
                    builder.append("\n\n");
                }
                // Removes the separator after the last text: texts a and b build a, blank line, b,
                // blank line, and the trim leaves a, blank line, b.
                builder.replace(builder.length() - 2, builder.length(), "");

                String text = builder.toString();
                ClipboardManager clipboard = (ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(text, text);
                clipboard.setPrimaryClip(clip);
                adapter.clearSelection();
                Toast.makeText(activity, "Copied", Toast.LENGTH_SHORT).show();
                if (actionMode != null) {
                    actionMode.finish();
                }
                return true;
            }

            // Acts on the first selected message only. Types outside 128 to 135 share their text
            // as plain text; types in that range export their media file and share it as a stream.
            case 2131362834: {
                ArrayList<IMessage> selectedMessages = adapter.getSelectedMessages();
                if (selectedMessages.size() > 0) {
                    net.zaldavik.android.msg.SMSData selectedMessage = (net.zaldavik.android.msg.SMSData) selectedMessages.get(0);
                    if (selectedMessage.type < 128 || selectedMessage.type > 135) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, selectedMessage.text);
                        startActivity(Intent.createChooser(shareIntent, "Share Message"));
                    } else {
                        // Exports go to a temp folder under the cache directory, which is created
                        // on first use and reused later.
                        DocumentFile appWorkDir = DocumentFile.fromFile(FamilyContant.appContext.getCacheDir());
                        DocumentFile exportFolder = appWorkDir.findFile("temp");
                        if (exportFolder == null) {
                            exportFolder = appWorkDir.createDirectory("temp");
                        }
                        DocumentFile fileForShare = ViewImages.exportMedia(selectedMessage, MessengerConversationActivityNew.this, false, exportFolder);

                        if (fileForShare != null) {
                            Uri file = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider",
                                    new File(fileForShare.getUri().getPath()));
                            final Intent downloadShareIntent = new Intent(
                                    Intent.ACTION_SEND);
                            downloadShareIntent
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                            downloadShareIntent.setType(fileForShare.getType());
                            downloadShareIntent
                                    .putExtra(Intent.EXTRA_STREAM, file);
                            final Intent chooserIntent = Intent.createChooser(
                                    downloadShareIntent, "Share using");
                            startActivity(chooserIntent);
                        }
                    }
                }

                if (actionMode != null) {
                    actionMode.finish();
                }
                return true;
            }

            // Asks for confirmation, then deletes each selected SMSData from the database by
            // messageId and removes it from the adapter; cancel does nothing.
            case 2131362152: {
                MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(activity);
                alertDialog.setTitle("Are you sure to delete?");
                alertDialog.setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ArrayList<IMessage> selectedMessages = adapter.getSelectedMessages();
                                for (IMessage message : selectedMessages) {
                                    if (message instanceof net.zaldavik.android.msg.SMSData) {
                                        DatabaseInterface.deleteSmsById(
                                                ((net.zaldavik.android.msg.SMSData) message).messageId);
                                        adapter.del((net.zaldavik.android.msg.SMSData) message);
                                    }
                                }
                            }
                        })
                        .setNegativeButton(2131951791, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                Dialog dlg = alertDialog.create();

                // The dialog is shown only while the activity is alive, since showing a dialog on
                // a finishing activity fails.
                if (activity != null && !isFinishing() && !isDestroyed()) {
                    dlg.show();
                }
                return true;
            }

            // Resends selected messages. Type 4 is sent again as it is. Type 130 gets a new type
            // 129 copy with its own row and upload, so the old row stays as it was.
            case 2131362765: {
                ArrayList<IMessage> selectedMessages = adapter.getSelectedMessages();
                if (selectedMessages.size() > 0) {
                    for (int i = 0; i < selectedMessages.size(); i++) {
                        net.zaldavik.android.msg.SMSData smsData = (net.zaldavik.android.msg.SMSData) selectedMessages.get(i);

                        // Each message is rewrapped at its adapter position so the row redraws
                        // before the send starts.
                        int status = adapter.getMessagePosition(smsData);
                        if (status >= 0) {
                            MessagesListAdapter.Wrapper wrapperVo = new MessagesListAdapter.Wrapper(smsData);
                            adapter.items.set(status, wrapperVo);
                            adapter.notifyItemChanged(status);
                        }
                        if (smsData.type == 4) {
                            AsyncSendSMS sendSMS = new AsyncSendSMS(smsData);
                            sendSMS.execute();
                        } else if (smsData.type == 130) {
                            net.zaldavik.android.msg.SMSData tempData = new net.zaldavik.android.msg.SMSData(System.currentTimeMillis(), "", 129);
                            tempData.contact = new String(smsData.contact);
                            tempData.sender = smsData.sender;
                            tempData.subType = smsData.subType;
                            tempData.subject = smsData.subject;
                            tempData.attachment = smsData.attachment;
                            tempData.timestampExtra = smsData.timestampExtra;
                            tempData.status = transportType;
                            tempData.messageId = SmsBroadcastReceiver.addMessageInDatabase(tempData);
                            // The stored file is a content Uri (the FileProvider), not a file path.
                            UploadMediaFile mediaFile = new UploadMediaFile("/agtalk/", DocumentFile.fromSingleUri(activity, Uri.parse(tempData.sender)), tempData, false);
                            mediaFile.execute();
                        }
                    }
                }
                if (actionMode != null) {
                    actionMode.finish();
                }
                return true;
            }

            // Exports the first selected message's media through ViewImages.exportMedia, only on
            // Android versions newer than Q.
            case 2131362790: {
                ArrayList<IMessage> selectedMessages = adapter.getSelectedMessages();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    if (selectedMessages.size() > 0) {
                        ViewImages.exportMedia((net.zaldavik.android.msg.SMSData) selectedMessages.get(0), activity, true, null);
                    }
                }
                if (actionMode != null) {
                    actionMode.finish();
                }
                return true;
            }

            default:
                return false;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogWriter.log(Log.INFO, this.toString() + "onActivityResult: requestCode:" + requestCode + ", mNumber:" + conversationNumber + ", mOutputFile:" + outputFile);

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                DocumentFile fileForMedia = null;
                // Some camera apps return no data Uri when given EXTRA_OUTPUT, so the Uri saved by
                // takePicture in outputFile is used instead.
                Uri mediaUri = data != null ? data.getData() : null;
                if (mediaUri == null && outputFile != null) {
                    mediaUri = Uri.parse(outputFile);
                }
                if (outputFile != null) {
                    fileForMedia = DocumentFile.fromSingleUri(MessengerConversationActivityNew.this.activity, mediaUri);
                }

                if (LogWriter.isLoggable(Log.INFO))
                    LogWriter.log(Log.DEBUG, " URI : " + mediaUri + " , file exists : " + fileForMedia.exists());
                if (mediaUri != null) {
                    net.zaldavik.android.msg.SMSData tempData = new net.zaldavik.android.msg.SMSData(System.currentTimeMillis(), "", 129);

                    tempData.contact = conversationNumber;

                    // For the all-members conversation the message is marked with attachment all,
                    // the same marker loadMessages selects with _msgtype='all'.
                    if (tempData.contact.equalsIgnoreCase(Config.getFamilyId())) {
                        tempData.attachment = "all";
                    }
                    tempData.sender = outputFile;
                    tempData.subType = 1;
                    tempData.subject = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MMSHelper.getFileExtension(outputFile));
                    // timestampExtra carries the media size in bytes; loadMessages reads it back
                    // from _mediasize.
                    tempData.timestampExtra = fileForMedia.length();
                    tempData.status = transportType;
                    tempData.messageId = SmsBroadcastReceiver.addMessageInDatabase(tempData);

                    // The row is stored even if the activity is closing; only the on-screen list
                    // update is skipped.
                    if (!isDestroyed() && !isFinishing()) {
                        adapter.addMessage(tempData);
                    }

                    UploadMediaFile mediaFile = new UploadMediaFile(fileForMedia, tempData);
                    mediaFile.execute();
                }

            } else {
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "Unknown Activity Result from mediaImport: " + resultCode);
            }
        }
        // Same flow as request 1 but stored with subType 3; any exception is logged and nothing is
        // stored or uploaded.
        if (requestCode == 8) {
            try {
                if (resultCode == RESULT_OK) {
                    Uri mediaUri = data != null ? data.getData() : null;
                    if (mediaUri == null && outputFile != null) {
                        mediaUri = Uri.parse(outputFile);
                    }

                    DocumentFile file = null;
                    if (outputFile != null) {
                        file = DocumentFile.fromSingleUri(MessengerConversationActivityNew.this.activity, mediaUri);
                    }
                    if (LogWriter.isLoggable(Log.INFO))
                        LogWriter.log(Log.DEBUG, " URI : " + mediaUri + " , file exists : " + file.exists());

                    MediaPlayer mp = null;
                    if (this.activity != null && file != null) {
                        mp = MediaPlayer.create(this.activity, file.getUri());
                    }
                    if (mp != null) {
                        mp.getDuration();
                    }

                    if (mediaUri != null) {
                        net.zaldavik.android.msg.SMSData tempData = new net.zaldavik.android.msg.SMSData(System.currentTimeMillis(), "", 129);

                        tempData.contact = conversationNumber;

                        if (tempData.contact.equalsIgnoreCase(Config.getFamilyId()))
                            tempData.attachment = "all";

                        tempData.sender = outputFile;
                        tempData.subType = 3;
                        tempData.subject = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MMSHelper.getFileExtension(outputFile));
                        tempData.timestampExtra = file.length();
                        tempData.status = transportType;
                        tempData.messageId = SmsBroadcastReceiver.addMessageInDatabase(tempData);

                        if (!isDestroyed() && !isFinishing())
                            adapter.addMessage(tempData);

                        UploadMediaFile mediaFile = new UploadMediaFile(file, tempData);
                        mediaFile.execute();
                    }
                } else {
                    Log.w("MessengerConversation", "Unknown Activity Result from mediaImport: " + resultCode);
                }
            } catch (Exception e) {
                LogWriter.logException(e);
            }
        }

        // A picked contact is turned into a text message. Several numbers, which arrive as one
        // comma-joined string, go to showNumberChooser. A single number is sent as a name and
        // number card.
        if (requestCode == 6 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            messageInput.setText("");
            String number = PhoneNumberUtils
                    .stripSeparators(net.zaldavik.android.msg.Helper.getContactPhoneNumbers(data.getData(), this));

            if (number.contains(",")) {
                showNumberChooser(number);
            } else {
                String name = net.zaldavik.android.msg.Helper.getContactName(
                        this, number);
                // The card text is put in the input first and then read back and trimmed as the
                // message body.
                messageInput.setText("Name : " + name + "\nNumber : " + number);
                // Nothing is sent when no contact name is found for the number; the card text
                // stays in the input.
                if (!TextUtils.isEmpty(name)) {
                    String msgText = messageInput.getText().toString().trim();
                    if (LogWriter.isLoggable(Log.DEBUG))
                        LogWriter.log(Log.DEBUG, "smstext = " + msgText + " length = " + msgText.length());

                    net.zaldavik.android.msg.SMSData tempData = new net.zaldavik.android.msg.SMSData(System.currentTimeMillis(), msgText, 1);
                    tempData.status = transportType;
                    tempData.contact = conversationNumber;

                    if (tempData.contact.equalsIgnoreCase(familyId)) {
                        tempData.attachment = "all";
                    }
                    // Outgoing text messages built in this class use type 3.
                    tempData.type = 3;
                    tempData.messageId = SmsBroadcastReceiver.addMessageInDatabase(tempData);
                    if (!isDestroyed() && !isFinishing())
                        adapter.addMessage(tempData);
                    if (LogWriter.isLoggable(Log.DEBUG))
                        LogWriter.log(Log.DEBUG, "android_im_button :: mNumber : " + conversationNumber + ", type : " + tempData.type);

                    AsyncSendSMS sendSMS = new AsyncSendSMS(tempData);
                    sendSMS.execute();

                    messageInput.setText("");
                }
            }
        }

        // The recorder returns a file path in the output extra. The file is copied into the app
        // audio directory under the same name and the original is scheduled for deletion when the
        // process exits.
        if (requestCode == 2 && data != null) {
            Uri audiouri = Uri.parse(data.getStringExtra("output"));
            if (audiouri != null) {
                DocumentFile documentFile = net.zaldavik.android.msg.Helper.getAudioDir().createFile("audio/*", new File(audiouri.getPath()).getName());
                try {
                    net.zaldavik.android.msg.Helper.copyUri(audiouri, documentFile.getUri());
                    File file = new File(audiouri.getPath());
                    file.deleteOnExit();
                } catch (Exception e) {
                }

                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "Recorded audio size :: " + documentFile.length() / 1024 + " KB");

                net.zaldavik.android.msg.SMSData tempData = new net.zaldavik.android.msg.SMSData(System.currentTimeMillis(), "", 129);

                tempData.contact = conversationNumber;

                if (tempData.contact.equalsIgnoreCase(Config.getFamilyId())) {
                    tempData.attachment = "all";
                }

                // Recorded audio is stored as media type 2 through storeMedia, which also gives it
                // its database id.
                storeMedia(tempData, documentFile, 2);

                if (!isDestroyed() && !isFinishing())
                    adapter.addMessage(tempData);

                UploadMediaFile mediaFile = new UploadMediaFile(documentFile, tempData);
                mediaFile.execute();
            }
        } else if (requestCode == 5 && data != null && data.getData() != null) {
            Uri audiouri = data.getData();
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "Pick audio : " + audiouri + " , " + URLUtil.guessFileName(audiouri.toString(), null, null));
            if (audiouri != null) {
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "Pick audio : " + audiouri);
                DocumentFile originalFile = DocumentFile.fromSingleUri(this.activity,
                        audiouri);

                DocumentFile documentFile = net.zaldavik.android.msg.Helper.getAudioDir().createFile(originalFile.getType(), "Audio_" + System.currentTimeMillis());

                try {
                    net.zaldavik.android.msg.Helper.copyUri(originalFile.getUri(), documentFile.getUri());
                } catch (Exception ex) {
                }

                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "Pick audio size :: " + documentFile.length() / 1024 + " KB");
                net.zaldavik.android.msg.SMSData tempData = new net.zaldavik.android.msg.SMSData(System.currentTimeMillis(), "", 129);

                tempData.contact = conversationNumber;

                if (tempData.contact.equalsIgnoreCase(Config.getFamilyId())) {
                    tempData.attachment = "all";
                }

                storeMedia(tempData, documentFile, 2);

                if (!isDestroyed() && !isFinishing())
                    adapter.addMessage(tempData);

                UploadMediaFile mediaFile = new UploadMediaFile(documentFile, tempData);
                mediaFile.execute();
            }
        } else if (requestCode == 4 && data != null && data.getData() != null) {
            Uri returnUri = data.getData();
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "Image uri : " + returnUri);
            if (returnUri != null) {
                try {
                    DocumentFile imageFile = DocumentFile.fromSingleUri(this.activity, returnUri);
                    if (LogWriter.isLoggable(Log.INFO))
                        LogWriter.log(Log.DEBUG, MessengerConversationActivityNew.class.getCanonicalName() + " :: imageFilePath : " + imageFile.getUri().getPath() + " , " + imageFile.exists());

                    DocumentFile documentFile = Helper.getImageDirectory().createFile(imageFile.getType(), "TiImage_" + System.currentTimeMillis());

                    try {
                        net.zaldavik.android.msg.Helper.copyUri(imageFile.getUri(), documentFile.getUri());
                    } catch (Exception ex) {
                    }

                    if (LogWriter.isLoggable(Log.DEBUG))
                        LogWriter.log(Log.DEBUG, "Gallery photo size :: " + documentFile.length() / 1024 + " KB");

                    net.zaldavik.android.msg.SMSData tempData = new net.zaldavik.android.msg.SMSData(System.currentTimeMillis(), "", 129);

                    tempData.contact = conversationNumber;

                    if (tempData.contact.equalsIgnoreCase(Config.getFamilyId())) {
                        tempData.attachment = "all";
                    }

                    storeMedia(tempData, documentFile, 1);

                    if (!isDestroyed() && !isFinishing())
                        adapter.addMessage(tempData);

                    if (LogWriter.isLoggable(Log.DEBUG))
                        LogWriter.log(Log.DEBUG, "Gallery photo size :: " + tempData.subType);

                    UploadMediaFile mediaFile = new UploadMediaFile(documentFile, tempData);
                    mediaFile.execute();

                } catch (Exception e) {
                }
            }
        } else if (requestCode == 7 && data != null && data.getData() != null) {
            Uri returnUri = data.getData();
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "File uri : " + returnUri);

            if (returnUri != null) {
                DocumentFile originalFile = DocumentFile.fromSingleUri(this.activity,
                        returnUri);
                // The stored name adds the provider's display name after the timestamp, so
                // report.pdf becomes TiFile_ plus milliseconds followed by .report.pdf, and the
                // extension used for the MIME lookup is still pdf.
                DocumentFile documentFile = net.zaldavik.android.msg.Helper.getAudioDir().createFile(originalFile.getType(), "TiFile_" + System.currentTimeMillis() + "." + getDisplayName(this, returnUri));

                try {
                    net.zaldavik.android.msg.Helper.copyUri(originalFile.getUri(), documentFile.getUri());

                    if (LogWriter.isLoggable(Log.DEBUG))
                        LogWriter.log(Log.DEBUG, "File size :: " + documentFile.length() / 1024 + " KB");
                } catch (Exception e) {
                }

                net.zaldavik.android.msg.SMSData tempData = new net.zaldavik.android.msg.SMSData(System.currentTimeMillis(), "", 129);

                tempData.contact = conversationNumber;

                if (tempData.contact.equalsIgnoreCase(Config.getFamilyId())) {
                    tempData.attachment = "all";
                }

                tempData.sender = FileProvider.getUriForFile(activity, this.activity.getApplicationContext().getPackageName() + ".provider",
                        new File(documentFile.getUri().getPath())).toString();
                tempData.subType = 5;

                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MMSHelper.getFileExtension(documentFile.getName()));
                tempData.subject = mimeType;
                // If no MIME type is known for the extension, a toast is shown and the method
                // returns before anything is stored or uploaded; the copied file stays in the
                // directory.
                if (mimeType == null || TextUtils.isEmpty(mimeType)) {
                    Toast.makeText(MessengerConversationActivityNew.this, 2131952515, Toast.LENGTH_LONG).show();
                    return;
                }
                // File messages carry a visible text such as pdf file, since they have no preview.
                tempData.text = MMSHelper.getFileExtension(documentFile.getName()) + " file";
                tempData.timestampExtra = documentFile.length();
                tempData.status = transportType;
                tempData.messageId = SmsBroadcastReceiver.addMessageInDatabase(tempData);

                if (!isDestroyed() && !isFinishing())
                    adapter.addMessage(tempData);
                UploadMediaFile mediaFile = new UploadMediaFile(documentFile, tempData);
                mediaFile.execute();
            }

        } else if (requestCode == 9 && data != null && data.getData() != null) {
            Uri returnUri = data.getData();

            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "Video uri : " + returnUri);
            if (returnUri != null) {
                try {
                    DocumentFile videoFile = DocumentFile.fromSingleUri(this.activity, returnUri);
                    int duration = MediaPlayer.create(this.activity, videoFile.getUri()).getDuration();
                    if (LogWriter.isLoggable(Log.INFO))
                        LogWriter.log(Log.DEBUG, MessengerConversationActivityNew.class.getCanonicalName() + " :: videoFilePath : " + videoFile.getUri().getPath() + " , " + videoFile.exists());

                    DocumentFile documentFile = net.zaldavik.android.msg.Helper.getVideosDir().createFile(videoFile.getType(), "TiVideo_" + System.currentTimeMillis());

                    try {
                        net.zaldavik.android.msg.Helper.copyUri(videoFile.getUri(), documentFile.getUri());
                    } catch (Exception ex) {
                    }

                    if (LogWriter.isLoggable(Log.DEBUG))
                        LogWriter.log(Log.DEBUG, "Gallery video size :: " + documentFile.length() / 1024 + " KB");

                    // Duration is in milliseconds and truncated by integer division: 25900 ms
                    // gives 25 and is sent, 26000 ms gives 26 and is refused with a toast.
                    if (duration / 1000 < 26) {
                        net.zaldavik.android.msg.SMSData tempData = new net.zaldavik.android.msg.SMSData(System.currentTimeMillis(), "", 129);

                        tempData.contact = conversationNumber;

                        if (tempData.contact.equalsIgnoreCase(Config.getFamilyId())) {
                            tempData.attachment = "all";
                        }

                        storeMedia(tempData, documentFile, 3);
                        if (!isDestroyed() && !isFinishing())
                            adapter.addMessage(tempData);
                        UploadMediaFile mediaFile = new UploadMediaFile(documentFile, tempData);
                        mediaFile.execute();
                    } else {
                        Toast.makeText(activity, "File Exceeded 25sec Limit.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public final void onBackPressed() {
        toggleKeyboard(this, messageInput, false);

        if (searchInput.getVisibility() == View.VISIBLE) {
            hideSearch();
            return;
        }
        releasePlayers();
        NavUtils.navigateUpFromSameTask(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == 2131362180 || viewId == 2131362216 || viewId == 2131362324) {
            return;
        }

        LogWriter.log(Log.DEBUG, "mNumber : " + conversationNumber);
        if (!conversationNumber.equals("TiQuery") && !conversationNumber.equals(Config.getFamilyId())) {
            if (view.getTag().equals("tagTitle") || view.getTag().equals("tagSubTitle")) {
                Intent intent = new Intent(this, MemberInformationActivity.class);
                intent.putExtra("MEMBER_UUID", conversationNumber);
                // Member details open only when a location is known for the current user's uuid,
                // since the activity is started with that position; without one the tap does
                // nothing.
                LatLng latLng = GetLocationWorker.getLatLng(Config.getString2("uuidFP"));
                if (latLng != null) {
                    intent.putExtra("CURRENT_LAT", latLng.latitude);
                    intent.putExtra("CURRENT_LNG", latLng.longitude);
                    startActivity(intent);
                }
            } else if (view.getTag().equals("tagIcon")) {
                Intent intent = new Intent(this, ProfileImageActivity.class);
                intent.putExtra("memberID", conversationNumber);
                startActivity(intent);
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "onConfigurationChanged");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558479);

        Window window = getWindow();
        // The layout draws behind the system bars; the inset callbacks set up below move the input
        // area, list and button as the keyboard animates.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        View decorView = window.getDecorView();
        new WindowInsetsControllerCompat(window, decorView).setAppearanceLightStatusBars(true);
        window.setStatusBarColor(getResources().getColor(2131100921));

        final PowerManager pm = (PowerManager) MessengerConversationActivityNew.this.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Hearth:MsgCon");

        System.currentTimeMillis();
        instance = this;

        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "onCreate");
        this.activity = this;

        // A familyid extra that differs from the configured family switches the active family
        // before any query below uses Config.getFamilyId.
        if (getIntent().hasExtra("familyid")) {

            familyId = getIntent().getStringExtra("familyid");

            if (familyId != null && !familyId.equals(Config.getFamilyId())) {
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "Family id switch : " + familyId);
                DatabaseInterface.changeActiveFamily(familyId);
            }
        }

        // Any sms_type or sms_number extra sets HomeFragment.locationDialogShown to true.
        if (getIntent().hasExtra("sms_type") ||
                getIntent().hasExtra("sms_number")) {
            HomeFragment.locationDialogShown = true;
        }
        int smsType = getIntent().getIntExtra("sms_type", 0);
        conversationNumber = getIntent().getStringExtra("sms_number");
        ArrayList<Uri> sharedFiles = getIntent().getParcelableArrayListExtra("shared_files");
        forwardMessageIds = getIntent().getLongArrayExtra("forward_text");

        // Without an sms_number extra the all-members conversation for the family is opened.
        if (conversationNumber == null) {
            conversationNumber = familyId;
        }

        final String myNumber = myUuid;

        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "mMyNumber :: " + myNumber);

        // The title comes from the stored user entry, then from the family member name. If both
        // are empty it becomes the fixed team name for TiQuery and All members for any other id.
        this.userEntry = net.zaldavik.android.core.DatabaseInterface.findUserByNumber(
                this, conversationNumber);
        if (this.userEntry == null) {
            this.userEntry = new UserEntryListView();
            this.userEntry.number = conversationNumber;
        }

        if (this.userEntry != null) {
            contactName = this.userEntry.name;
        }

        if (TextUtils.isEmpty(contactName)) {
            contactName = GetFamilyMembers.getMemberName(conversationNumber, Config.getFamilyId());
        }

        if (TextUtils.isEmpty(contactName) && conversationNumber.equals("TiQuery")) {
            contactName = "Team Hearth";
        } else if (TextUtils.isEmpty(contactName)) {
            contactName = "All members";
        }

        MaterialToolbar toolbar = (MaterialToolbar) findViewById(2131363013);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(contactName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable();
        shapeDrawable.setTint(getResources().getColor(2131100921));

        toolbar.setNavigationIcon(ContextCompat.getDrawable(activity, 2131231141));
        // Only the bottom corners of the toolbar background are rounded, with a 40-pixel radius.
        shapeDrawable.setShapeAppearanceModel(shapeDrawable.getShapeAppearanceModel().toBuilder().setBottomRightCorner(0,
                40.0F).setBottomLeftCorner(0, 40.0F).build());
        toolbar.setBackground(shapeDrawable);
        toolbar.setTitleTextColor(getResources().getColor(2131099681));
        toolbar.setSubtitleTextColor(getResources().getColor(2131099681));

        // The subtitle shows the family name everywhere except TiQuery.
        if (!conversationNumber.equals("TiQuery"))
            getSupportActionBar().setSubtitle(Helper.getFamilyNameById(Config.getFamilyId()));
        findViewById(2131362395).setBackgroundDrawable(getResources().getDrawable(2131230920));

        Bitmap avtar = GetFamilyMembers.getMemberPhoto(conversationNumber, Config.getFamilyId());
        // TiQuery and the family conversation replace the member photo with fixed images scaled to
        // 50 dp.
        if (conversationNumber.equals("TiQuery")) {
            avtar = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(FamilyContant.appContext.getResources(), 2131231298),
                    Helper.dpToPx(50), Helper.dpToPx(50), true);
        } else if (conversationNumber.equalsIgnoreCase(Config.getFamilyId())) {
            avtar = Bitmap.createScaledBitmap(Helper.getDrawableBitmap(2131231008), Helper.dpToPx(50), Helper.dpToPx(50), true);
        }
        // Glide rounds the avatar and sets it as the toolbar logo when loading finishes, so the
        // logo appears after onCreate returns.
        if (avtar != null) {
            ((RequestBuilder) Glide
                    .with(MessengerConversationActivityNew.this)
                    .asDrawable()
                    .load(avtar)
                    .transform(new RoundedCorners(30)))
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource,
                                                    Transition<? super Drawable> transition) {
                            ((MaterialToolbar) findViewById(2131363013)).setLogo(resource);
                        }
                    });
        }

        emptyView = (TextView) findViewById(2131362603);
        messagesList = (MessagesList) findViewById(2131361968);
        searchInput = (EditText) findViewById(2131362816);
        messageInput = (AppCompatEditText) findViewById(2131362216);
        ImageView attachBtn = (ImageView) findViewById(2131361915);
        searchInput.addTextChangedListener(mSearchWatcher);
        dateHeader = (TextView) findViewById(2131362142);

        fab = (FloatingActionButton) findViewById(2131362897);
        this.messageContainer = (LinearLayout) findViewById(2131362121);
        RelativeLayout adLayout = (RelativeLayout) findViewById(2131361910);

        // The container defers inset changes while the keyboard animates, and the other views
        // translate with the animation, so the input moves with the keyboard.
        RootViewDeferringInsetsCallback defer = new RootViewDeferringInsetsCallback();
        ViewCompat.setWindowInsetsAnimationCallback(messageContainer, defer);
        ViewCompat.setOnApplyWindowInsetsListener(messageContainer, defer);

        ViewCompat.setWindowInsetsAnimationCallback(findViewById(2131362395), new TranslateDeferringInsetsAnimationCallback(
                findViewById(2131362395), 1));

        ViewCompat.setWindowInsetsAnimationCallback(messagesList, new TranslateDeferringInsetsAnimationCallback(messagesList, 0));

        ViewCompat.setWindowInsetsAnimationCallback(fab, new TranslateDeferringInsetsAnimationCallback(fab, 0));

        ViewCompat.setWindowInsetsAnimationCallback(messageInput, new ControlFocusInsetsAnimationCallback(messageInput));

        attachmentPopup = new AttachmentPopup(
                this,
                messageContainer,
                messageInput,
                findViewById(2131362395),
                adLayout
        );

        attachBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attachmentPopup.show();
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messagesList.smoothScrollToPosition(0);
            }
        });

        // The activity listens to the adapter for selection, load-more, idle scroll and clicks on
        // the two view ids that onMessageViewClick handles.
        this.adapter = new MessagesListAdapter();
        this.adapter.selectionListener = this;

        this.adapter.viewClickListeners.append(com.google.android.material.R.id.image, this);
        this.adapter.viewClickListeners.append(2131361985, this);
        this.adapter.loadMoreListener = this;
        this.adapter.scrollIdleListener = this;
        this.messagesList.setAdapter(this.adapter);
        // players started from the list are tracked here so they can be stopped in onStop()
        this.playingHolders.clear();

        // With an empty adapter, direction 0 loads the newest page of up to 50 messages.
        loadMessages(0);

        DatabaseInterface.setAllMsgRead(MessengerConversationActivityNew.this, conversationNumber, Config.getFamilyId());
        if (conversationNumber.equals("TiQuery")) {
            // mark all of feedback to be read
            DatabaseInterface.setAllFeedbackRead(MessengerConversationActivityNew.this, conversationNumber);
        }

        // Rebuilt on each create: All first, then each family member by name. Two members with the
        // same name get two spinner entries, but membersByName keeps the later one, so both
        // positions resolve to it.
        navigationItems.clear();
        membersByName.clear();
        navigationItems.add("All");

        Member member = new Member();
        member.name = "All";
        member.uuid = familyId;
        membersByName.put("All", member);

        Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.activity.getResources(), 2131231298),
                Helper.dpToPx(40), Helper.dpToPx(40), true);
        ArrayList<Member> familyMembers = GetFamilyMembers.getMemberList(Config.getFamilyId());
        if (familyMembers != null && familyMembers.size() > 0) {
            for (Member m : familyMembers) {
                String memberName = m.name;
                String memberNumber = m.uuid;
                Bitmap memberAvatar = m.getPhoto();
                int unreadSmsCountNumber = DatabaseInterface.getMessageCount(memberNumber);
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "unreadSmsCountNumber : " + unreadSmsCountNumber);

                navigationItems.add(memberName);
                membersByName.put(memberName, m);
                avatarsByNumber.put(memberNumber, memberAvatar);
                namesByNumber.put(memberNumber, memberName);
            }
        }

        // The partner photo is kept at 100 by 100 pixels and at 48 by 48, and the full-size source
        // is recycled once both copies exist; the user's own photo gets the same treatment at 48.
        Bitmap memberPhoto = GetFamilyMembers.getMemberPhoto(conversationNumber, Config.getFamilyId());
        this.partnerAvatar = memberPhoto;
        if (memberPhoto != null) {
            this.largeAvatar = Bitmap.createScaledBitmap(memberPhoto, 100, 100, true);
            this.partnerAvatar = Bitmap.createScaledBitmap(this.partnerAvatar, 48, 48, true);
            memberPhoto.recycle();
        }
        if (!TextUtils.isEmpty(myNumber))
            this.myAvatar = GetFamilyMembers.getMemberPhoto(Config.getString2("uuidFP"), Config.getFamilyId());
        Bitmap originalAvatar = this.myAvatar;
        if (originalAvatar != null) {
            this.myAvatar = Bitmap.createScaledBitmap(originalAvatar, 48, 48, true);
            originalAvatar.recycle();
        }

        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "smstype: " + smsType);

        // The ad container is sized from the splash screen's recorded screen height; a failure
        // while loading is only logged and leaves the container shown.
        if (Helper.areAdsEnabled()) {
            try {
                adLayout.setVisibility(View.VISIBLE);

                int adHeight = Helper.getAdmobContainerHeight(ZaldaVikSplashScreen.screenHeight);
                final ViewGroup.LayoutParams lp = adLayout.getLayoutParams();
                lp.height = adHeight;
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                adLayout.setLayoutParams(lp);

                this.adView = (AdView) findViewById(2131361905);
                AdRequest adRequest = new AdRequest.Builder().build();

                // Start loading the ad in the background.
                this.adView.loadAd(adRequest);
            } catch (Exception e) {
                if (LogWriter.isLoggable(Log.ERROR))
                    LogWriter.log(Log.DEBUG, "ads load fail.");
            }
        } else {
            adLayout.setVisibility(View.GONE);
        }

        this.actionButton = (ImageView) this.findViewById(2131362215);
        PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);

        // showSearch clears the text and searchText again, so a remembered search only reopens the
        // box, empty.
        if (!TextUtils.isEmpty(searchText)) {
            showSearch();
        } else {
            hideSearch();
        }

        searchInput.addTextChangedListener(mSearchWatcher);

        try {
            // One theme id gets a black message background; every other theme uses the color
            // resource.
            if (BaseAppCompatActivity.themeResId == 2132017827) {
                messageContainer.setBackgroundColor(Color.parseColor("#000000"));
            } else {
                messageContainer.setBackgroundColor(getResources().getColor(2131100920));
            }
        } catch (Exception e) {
        }

        // files shared into the conversation from other apps
        if (sharedFiles != null && sharedFiles.size() > 0) {
            LogWriter.log(Log.DEBUG, "SharedFiles List Size : " + sharedFiles.size());
            for (int i = 0; i < sharedFiles.size(); i++) {
                // Each shared Uri is classed by the prefix of its MIME type as image, video or
                // audio; anything else, including a null type, is skipped.
                Uri sharingUri = sharedFiles.get(i);
                LogWriter.log(Log.DEBUG, "SharedFiles Uri : " + sharingUri.getPath());
                String sharedFileType;
                String mimeType = getContentResolver().getType(sharingUri);
                if (mimeType != null) {
                    if (mimeType.startsWith("image/")) {
                        sharedFileType = "image";
                    } else if (mimeType.startsWith("video/")) {
                        sharedFileType = "video";
                    } else if (mimeType.startsWith("audio/")) {
                        sharedFileType = "audio";
                    } else
                        sharedFileType = "unknown";
                } else
                    sharedFileType = "unknown";

                if (!TextUtils.isEmpty(sharingUri.getPath())) {

                    if (sharedFileType.equals("image")) {
                        DocumentFile originalFile = DocumentFile.fromSingleUri(this, sharingUri);

                        // When the source has no MIME type the new name is the timestamp plus the
                        // source's extension; otherwise it is the bare timestamp.
                        DocumentFile file = Helper.getImageDirectory().createFile(originalFile.getType(), originalFile.getType() == null ?
                                System.currentTimeMillis() + "." + MMSHelper.getFileExtension(originalFile.getName()) :
                                String.valueOf(System.currentTimeMillis()));

                        LogWriter.log(Log.DEBUG, "SharedFiles file : " + file.getUri().getPath() + " , fileType : " + file.getType());
                        try {
                            net.zaldavik.android.msg.Helper.copyUri(originalFile.getUri(), file.getUri());
                        } catch (Exception ex) {
                        }

                        net.zaldavik.android.msg.SMSData tempData = new net.zaldavik.android.msg.SMSData(System.currentTimeMillis(), "", 129);
                        tempData.contact = conversationNumber;
                        tempData.sender = FileProvider.getUriForFile(this.activity, this.activity.getApplicationContext().getPackageName() + ".provider",
                                new File(file.getUri().getPath())).toString();
                        tempData.subType = 1;
                        tempData.subject = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MMSHelper.getFileExtension(file.getName()));
                        tempData.timestampExtra = file.length();
                        // Shared files are stored with status 3, the same value as transportType,
                        // and uploaded right away; this loop does not add them to the adapter.
                        tempData.status = 3;
                        if (conversationNumber.equalsIgnoreCase(familyId)) {
                            tempData.attachment = "all";// when effective number is all so family id then set type all
                        }
                        tempData.messageId = SmsBroadcastReceiver.addMessageInDatabase(tempData);

                        UploadMediaFile mediaFile = new UploadMediaFile("", file, tempData, false);
                        mediaFile.execute();

                    } else if (sharedFileType.equals("video")) {
                        DocumentFile videoFile = DocumentFile.fromSingleUri(this, sharingUri);

                        // A video the player cannot open is skipped without a message. One of 26
                        // seconds or more is skipped with a toast, while the rest of the shared
                        // files are still handled.
                        MediaPlayer videoPlayer = MediaPlayer.create(this.activity, videoFile.getUri());
                        if (videoPlayer == null) {
                            continue;
                        }
                        int duration = videoPlayer.getDuration();
                        if (duration / 1000 < 26) {

                            DocumentFile file = net.zaldavik.android.msg.Helper.getVideosDir().createFile(videoFile.getType(), videoFile.getType() == null ?
                                    System.currentTimeMillis() + "." + MMSHelper.getFileExtension(videoFile.getName()) :
                                    String.valueOf(System.currentTimeMillis()));

                            LogWriter.log(Log.DEBUG, "SharedFiles file : " + file.getUri().getPath() + " , fileType : " + file.getType());
                            try {
                                net.zaldavik.android.msg.Helper.copyUri(videoFile.getUri(), file.getUri());
                            } catch (Exception ex) {
                            }

                            net.zaldavik.android.msg.SMSData tempData = new net.zaldavik.android.msg.SMSData(System.currentTimeMillis(), "", 129);
                            tempData.contact = conversationNumber;
                            tempData.sender = FileProvider.getUriForFile(this.activity, this.activity.getApplicationContext().getPackageName() + ".provider",
                                    new File(file.getUri().getPath())).toString();
                            tempData.subType = 3;
                            tempData.subject = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MMSHelper.getFileExtension(file.getName()));
                            tempData.timestampExtra = file.length();
                            tempData.status = 3;
                            if (conversationNumber.equalsIgnoreCase(familyId)) {
                                tempData.attachment = "all";// when effective number is all so family id then set type all
                            }
                            tempData.messageId = SmsBroadcastReceiver.addMessageInDatabase(tempData);

                            UploadMediaFile mediaFile = new UploadMediaFile("", file, tempData, false);
                            mediaFile.execute();
                        } else {
                            Toast.makeText(this.activity, "File is more than 25 sec will be skipped", Toast.LENGTH_LONG).show();
                        }

                    } else if (sharedFileType.equals("audio")) {
                        DocumentFile originalFile = DocumentFile.fromSingleUri(this, sharingUri);
                        DocumentFile file = net.zaldavik.android.msg.Helper.getAudioDir().createFile(originalFile.getType(), originalFile.getType() == null ?
                                System.currentTimeMillis() + "." + MMSHelper.getFileExtension(originalFile.getName()) :
                                String.valueOf(System.currentTimeMillis()));

                        LogWriter.log(Log.DEBUG, "SharedFiles file : " + file.getUri().getPath() + " , fileType : " + file.getType());
                        try {
                            net.zaldavik.android.msg.Helper.copyUri(originalFile.getUri(), file.getUri());
                        } catch (Exception ex) {
                        }

                        net.zaldavik.android.msg.SMSData tempData = new net.zaldavik.android.msg.SMSData(System.currentTimeMillis(), "", 129);
                        tempData.contact = conversationNumber;
                        tempData.sender = FileProvider.getUriForFile(this.activity, this.activity.getApplicationContext().getPackageName() + ".provider",
                                new File(file.getUri().getPath())).toString();
                        tempData.subType = 2;
                        tempData.subject = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MMSHelper.getFileExtension(file.getName()));
                        tempData.timestampExtra = file.length();
                        tempData.status = 3;
                        if (conversationNumber.equalsIgnoreCase(familyId)) {
                            tempData.attachment = "all";// when effective number is all so family id then set type all
                        }
                        tempData.messageId = SmsBroadcastReceiver.addMessageInDatabase(tempData);

                        UploadMediaFile mediaFile = new UploadMediaFile("", file, tempData, false);
                        mediaFile.execute();
                    }
                }
            }
        }

        AnalyticsHelper.setCurrentScreen2(this, "MessengerConversationActivityNew");
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(2131689474, menu);
        return true;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131689494, menu);
        if (conversationNumber.equals("TiQuery")) {
            menu.removeItem(2131361900);
            menu.removeItem(2131361870);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onDestroy() {
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "onDestroy");

        if (this.partnerAvatar != null && !this.partnerAvatar.isRecycled()) {
            this.partnerAvatar.recycle();
            this.partnerAvatar = null;
        }

        if (this.largeAvatar != null && !this.largeAvatar.isRecycled()) {
            this.largeAvatar.recycle();
            this.largeAvatar = null;
        }

        if (this.myAvatar != null && !this.myAvatar.isRecycled()) {
            this.myAvatar.recycle();
            this.myAvatar = null;
        }
        if (this.messages != null) {
            for (net.zaldavik.android.msg.SMSData smsData : this.messages) {
                if (smsData.view != null && smsData.view.getTag() instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder) smsData.view.getTag();
                    smsData.view = null;
                }
            }

            this.messages.clear();
            this.messages = null;
        }

        if (adapter != null) {
            if (this.adapter.items != null) {
                this.adapter.items.clear();
                this.adapter.notifyDataSetChanged();
            }
            this.adapter = null;
        }

        // After this, the handler checks that reference only where the adapter is also null, so
        // nothing more is shown.
        this.handler = null;

        if (this.adView != null) {
            this.adView.destroy();
        }

        if (this.activity != null) {
            this.activity = null;
        }

        if (instance != null) {
            instance = null;
        }

        if (namesByNumber != null) namesByNumber.clear();

        super.onDestroy();
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        if (this.adapter != null) {
            adapter.clearSelection();
        }

        if (actionMode != null) {
            actionMode = null;
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            // Confirms with the conversation's display name, then opens the dialer with tel: plus
            // conversationNumber; ACTION_DIAL only fills in the number and places no call.
            case 2131361866: {
                String familyName;
                if (conversationNumber.equals(Config.getFamilyId())) {
                    familyName = "All member";
                } else if (conversationNumber.equals("TiQuery")) {
                    familyName = "Team Hearth";
                } else {
                    familyName = GetFamilyMembers.getMemberName(conversationNumber, Config.getFamilyId());
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MessengerConversationActivityNew.this);
                builder.setTitle(getString(2131951877));
                builder.setMessage(resource.getString(2131951873) + " '" + familyName + "'?");
                builder.setCancelable(true);
                builder.setNegativeButton(getString(2131951791),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );

                builder.setPositiveButton(getString(2131952078),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + conversationNumber));
                                startActivity(callIntent);
                            }
                        }
                );

                builder.create().show();
                break;
            }

            // Writes the conversation to a plain-text file in app storage and offers it through a
            // share chooser. Unlike loadMessages, the query has no page limit and no family
            // filter, so it covers every stored row for the number.
            case 2131361870: {
                String currentDateandTime = "Conversation with " + contactName;
                DocumentFile file = null;
                OutputStream fos = null;
                Cursor cursor = null;
                try {
                    DocumentFile appWorkDir = DocumentFile.fromFile(FamilyContant.appContext.getFilesDir());
                    file = appWorkDir.createFile("text/plain", "Converstion" + System.currentTimeMillis() + ".txt");
                    fos = getContentResolver().openOutputStream(file.getUri());

                    // No rows are written until loadMessages has run at least once, but the empty
                    // file is still shared.
                    if (messages != null) {
                        DatabaseInterface dbInterface = DatabaseInterface.getInstance();
                        String[] projection = new String[]{"_id", "_number", "time", "_text", "_type",
                                "_file", "_mmsct", "_msgtype", "_delivertime", "_network", "_mediasize"};
                        String selection;
                        String formattednumber = Helper.formatAbbreviatedId(conversationNumber);
                        // A formatted id containing % is matched with LIKE so it acts as a
                        // wildcard pattern; otherwise the number must match exactly.
                        boolean includeMaybe = formattednumber.contains("%");
                        if (includeMaybe) {
                            selection = "_number LIKE ?";
                        } else {
                            selection = "_number=?";
                        }
                        cursor = dbInterface.query("SMSHISTORY", projection, selection, new String[]{formattednumber}, "time DESC");

                        // Rows come back newest first, so walking from the last row backwards
                        // writes the file oldest first.
                        if (cursor != null && cursor.moveToLast()) {
                            cursor.getCount();
                            do {
                                try {
                                    net.zaldavik.android.msg.SMSData message = new net.zaldavik.android.msg.SMSData(cursor.getLong
                                            (cursor.getColumnIndex("time")), cursor.
                                            getString(cursor.getColumnIndex("_text")),
                                            cursor.getInt(cursor.getColumnIndex("_type")));

                                    message.sender = cursor.getString(cursor.getColumnIndex("_file"));
                                    message.messageId = cursor.getLong(cursor.getColumnIndex("_id"));
                                    message.subject = cursor.getString(cursor.getColumnIndex("_mmsct"));
                                    message.attachment = cursor.getString(cursor.getColumnIndex("_msgtype"));

                                    if (message.subject == null)
                                        message.subject = "";

                                    if (message.attachment == null)
                                        message.attachment = "";

                                    message.threadId = cursor.getLong(cursor.getColumnIndex("_delivertime"));
                                    message.status = cursor.getInt(cursor.getColumnIndex("_network"));
                                    message.timestampExtra = cursor.getLong(cursor.getColumnIndex("_mediasize"));

                                    String dateString = DateFormat.format("hh:mmaa, MMM dd", new Date(message.time)).toString();
                                    fos.write(dateString.getBytes());
                                    // Types 0, 2, 131, 6 and 8 are written as the user's own
                                    // lines; all others are attributed to contactName.
                                    if (message.type != 0 && message.type != 2 &&
                                            message.type != 131 && message.type != 6 &&
                                            message.type != 8) {
                                        fos.write(" - ".concat(contactName).getBytes());
                                        fos.write(": ".getBytes());
                                    } else {
                                        fos.write(" - Me:".getBytes());
                                    }
                                    // Types 131 and 128 are written as an MMS placeholder instead
                                    // of their text.
                                    if (message.type == 131 || message.type == 128) {
                                        fos.write("<MMS>".getBytes());
                                    } else {
                                        fos.write(message.text.getBytes());
                                    }
                                    fos.write("\r\n".getBytes());
                                } catch (Exception ex) {
                                }
                            }
                            while (cursor.moveToPrevious());
                        }
                    }

                } catch (Exception ex) {
                    // an export that failed part-way is not shared
                    file = null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (final IOException e) {
                        }
                    }
                }

                // file is null when anything in the try block threw, so a partly written export is
                // not shared.
                if (file != null) {
                    Intent buildemailIntent = new Intent(Intent.ACTION_SEND);
                    buildemailIntent.setType("text/plain");
                    buildemailIntent.putExtra(Intent.EXTRA_SUBJECT, currentDateandTime);
                    buildemailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider",
                            new File(file.getUri().getPath())));

                    startActivity(
                            Intent.createChooser(buildemailIntent, "Send eMail.."));
                }
                break;
            }

            // The search item toggles the box; hideSearch also clears any active filter.
            case 2131361898: {
                if (searchInput.getVisibility() == View.GONE)
                    showSearch();
                else
                    hideSearch();
                break;
            }

            default:
                break;
        }

        return (super.onOptionsItemSelected(item));
    }

    @Override
    public final void onPause() {
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "onPause");

        if (this.adView != null) {
            this.adView.pause();
        }

        // A newer instance may already have put its own handler in the receiver, and it is left in
        // place.
        if (this.handler.equals(SmsBroadcastReceiver.handler)) {
            SmsBroadcastReceiver.handler = null;
        }

        isActive = false;
        // The draft saved here is put back into the input by onResume.
        UserEntryListView userEntry = net.zaldavik.android.core.DatabaseInterface.findUserByNumber(
                this, conversationNumber);
        if (userEntry != null) {
            userEntry.draftText = messageInput.getText().toString();
            net.zaldavik.android.core.DatabaseInterface.updateUserEntry(conversationNumber, userEntry, this);
        }
        super.onPause();
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        if (this.playingHolders.size() > 0) {
            for (int index = 0; index < this.playingHolders.size(); index++) {
                MessageHolders.BaseMessageViewHolder holder = this.playingHolders.get(index);
                if (holder.mediaPlayer != null && holder.mediaPlayer.isPlaying()) {
                    holder.mediaPlayer.pause();
                }
                onPlaybackComplete(holder);
            }
        }
        releasePlayers();
        playingHolders.clear();

        this.actionMode = mode;
        // Returning false tells the system the menu was not changed here.
        return false;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        Intent myIntent = new Intent(
                                FamilyContant.appContext,
                                AudioRecorder.class);
                        startActivityForResult(myIntent, 2);
                    } catch (Exception ex) {
                        Toast.makeText(FamilyContant.appContext,
                                2131952349, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        Intent contactIntent = new Intent(Intent.ACTION_PICK,
                                ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(contactIntent, 6);
                    } catch (Exception ex) {
                        Toast.makeText(FamilyContant.appContext,
                                2131952496, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        isActive = true;
        loadMessages(1);
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "onRestart");
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "onRestoreInstanceState");

        this.firstPosition = savedInstanceState.getInt("lastTopScrollPosition");
        savedInstanceState.getInt("lastTopPosition");
        this.lastScrollPosition = savedInstanceState.getInt("lastScrollPosition");
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "onResume");

        if (this.adView != null) {
            this.adView.resume();
        }

        View sendButton = findViewById(2131362776);
        // The send button: text to the conversation, or feedback in the TiQuery conversation.
        actionButton.setOnClickListener(new MessengerConversationActivityNew$5(this));

        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Each forwarded id is read from the family it came from, given by familyidOfMessage or
        // the current family. It is then copied into this conversation with a new time, contact
        // and database row, and its configKey is switched to the current family.
        if (this.forwardMessageIds != null) {
            String fid = getIntent().getStringExtra("familyidOfMessage");
            if (fid == null)
                fid = Config.getFamilyId();

            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "Familyid of message : " + fid + " and configFid : " + Config.getFamilyId());

            for (int index = 0; index < this.forwardMessageIds.length; index++) {
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "Element for forward : " + index + " " + forwardMessageIds[index]);

                net.zaldavik.android.msg.SMSData selecteditem = DatabaseInterface.getMessageById(fid, this.forwardMessageIds[index]);
                if (selecteditem != null) {
                    selecteditem.configKey = fid;
                    int mediaType = selecteditem.subType;
                    // Images are decoded through MMSHelper and saved as PNG into a new image file,
                    // which becomes the forwarded message's file-provider Uri and size.
                    if (mediaType == 1) {
                        Bitmap imgBitmap = MMSHelper.getMmsImage(this, selecteditem, false);

                        if (LogWriter.isLoggable(Log.DEBUG))
                            LogWriter.log(Log.DEBUG, "selecteditem.mFilePath : " + selecteditem.sender);
                        DocumentFile imageFile = Helper.getImageDirectory().createFile(selecteditem.subject, "" + System.currentTimeMillis());

                        try {
                            Helper.saveBitmapAsPng(imgBitmap, imageFile);
                        } catch (Exception e) {
                        }

                        selecteditem.time = System.currentTimeMillis();

                        selecteditem.contact = conversationNumber;

                        if (selecteditem.contact.equalsIgnoreCase(Config.getFamilyId()))
                            selecteditem.attachment = "all";// when effective number is all so family id then set type all
                        else
                            selecteditem.attachment = "";

                        String authority = this.getApplicationContext().getPackageName() + ".provider";
                        selecteditem.sender = FileProvider.getUriForFile(this, authority,
                                new File(imageFile.getUri().getPath())).toString();
                        selecteditem.timestampExtra = imageFile.length();

                        selecteditem.type = 129;
                        selecteditem.configKey = Config.getFamilyId();
                        selecteditem.messageId = SmsBroadcastReceiver.addMessageInDatabase(selecteditem);

                        UploadMediaFile mediaFile = new UploadMediaFile("/agtalk/", imageFile, selecteditem, false);
                        mediaFile.execute();
                    } else if (mediaType != 2 && mediaType != 3 && mediaType != 5) {
                        if (mediaType == 0 && !selecteditem.subject.equals("checkin") && !selecteditem.subject.equals("Panic")) {
                            selecteditem.time = System.currentTimeMillis();

                            selecteditem.contact = conversationNumber;

                            if (selecteditem.contact.equalsIgnoreCase(Config.getFamilyId()))
                                selecteditem.attachment = "all";// when effective number is all so family id then set type all
                            else
                                selecteditem.attachment = "";

                            selecteditem.type = 3;
                            selecteditem.configKey = Config.getFamilyId();
                            selecteditem.messageId = SmsBroadcastReceiver.addMessageInDatabase(selecteditem);
                            AsyncSendSMS sendSMS = new AsyncSendSMS(selecteditem);
                            sendSMS.execute();
                        } else {
                            Toast.makeText(activity, 2131952432, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Media types 2, 3 and 5 copy the source file into the app audio directory
                        // under a timestamp name and upload that copy.
                        DocumentFile audioFile = DocumentFile.fromSingleUri(activity, Uri.parse(selecteditem.sender));
                        DocumentFile destinationFolder = net.zaldavik.android.msg.Helper.getAudioDir().createFile(audioFile.getType(), "" + System.currentTimeMillis());
                        try {
                            net.zaldavik.android.msg.Helper.copyUri(audioFile.getUri(), destinationFolder.getUri());
                        } catch (Exception ex) {
                        }
                        selecteditem.time = System.currentTimeMillis();

                        selecteditem.contact = new String(conversationNumber);

                        if (selecteditem.contact.equalsIgnoreCase(Config.getFamilyId()))
                            selecteditem.attachment = "all";// when effective number is all so family id then set type all
                        else
                            selecteditem.attachment = "";

                        selecteditem.sender = destinationFolder.getUri().toString();
                        selecteditem.timestampExtra = destinationFolder.length();
                        selecteditem.type = 129;
                        selecteditem.configKey = Config.getFamilyId();
                        selecteditem.messageId = SmsBroadcastReceiver.addMessageInDatabase(selecteditem);

                        UploadMediaFile mediaFile = new UploadMediaFile("/agtalk/", destinationFolder, selecteditem, false);
                        mediaFile.execute();
                    }

                    // Forwarded messages are added to the list after storing, so they show with
                    // their new ids.
                    if (this.adapter != null)
                        this.adapter.addMessage(selecteditem);
                }
            }
            // Cleared so another onResume does not forward the same messages twice.
            forwardMessageIds = null;
        }

        SmsBroadcastReceiver.handler = this.handler;
        isActive = true;

        UserEntryListView userEntry = net.zaldavik.android.core.DatabaseInterface.findUserByNumber(
                this, conversationNumber);
        if (userEntry != null) {
            this.messageInput.setText(userEntry.draftText);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "onSaveInstanceState");

        super.onSaveInstanceState(outState);
        outState.putInt("lastTopScrollPosition", this.firstPosition);
        outState.putInt("lastTopPosition", this.lastScrollPosition);
        outState.putInt("lastScrollPosition", this.lastScrollPosition);
    }

    @Override
    public final boolean onSearchRequested() {
        if (searchInput.getVisibility() == View.GONE)
            showSearch();
        else
            hideSearch();

        return false;
    }

    @Override
    public final void onSelectionChanged(int count) {
        if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "MessengerConversationActivity :: onSelectionChanged : " + count);

        if (count > 0) {
            if (actionMode == null && count == 1) {
                actionMode = startActionMode(this);
            }
            if (actionMode != null)
                actionMode.setTitle(String.valueOf(count));

            if (actionMode != null) {
                ArrayList<IMessage> selectedMessages = this.adapter.getSelectedMessages();
                // copying is only offered when no media message is selected
                for (int index = 0; index <= selectedMessages.size(); index++) {
                    if (index == selectedMessages.size()) {
                        actionMode.getMenu().findItem(2131362125).setVisible(true);
                        break;
                    }
                    net.zaldavik.android.msg.SMSData smsData = (net.zaldavik.android.msg.SMSData) selectedMessages.get(index);
                    if (smsData != null) {
                        if (smsData.subType == 1 ||
                                smsData.subType == 2 ||
                                smsData.subType == 3) {
                            actionMode.getMenu().findItem(2131362125).setVisible(false);
                            break;
                        }
                    }
                }
                // Several selected messages hide share, resend and download. A single type 4 or
                // 130 shows only resend, and other singles show share and download only for media
                // subtypes 1, 2 and 3.
                if (selectedMessages.size() > 1) {
                    actionMode.getMenu().findItem(2131362834).setVisible(false);
                    actionMode.getMenu().findItem(2131362765).setVisible(false);
                    actionMode.getMenu().findItem(2131362790).setVisible(false);
                } else if (selectedMessages.size() == 1) {
                    net.zaldavik.android.msg.SMSData smsData = (net.zaldavik.android.msg.SMSData) selectedMessages.get(0);

                    if (smsData.type == 4 ||
                            smsData.type == 130) {
                        actionMode.getMenu().findItem(2131362765).setVisible(true);
                        actionMode.getMenu().findItem(2131362834).setVisible(false);
                        actionMode.getMenu().findItem(2131362790).setVisible(false);
                    } else {
                        actionMode.getMenu().findItem(2131362765).setVisible(false);
                        if (smsData.subType == 1 ||
                                smsData.subType == 2 ||
                                smsData.subType == 3) {
                            actionMode.getMenu().findItem(2131362834).setVisible(true);
                        } else {
                            actionMode.getMenu().findItem(2131362834).setVisible(false);
                        }

                        if (smsData.subType == 1 ||
                                smsData.subType == 2 ||
                                smsData.subType == 3) {
                            actionMode.getMenu().findItem(2131362790).setVisible(true);
                        } else {
                            actionMode.getMenu().findItem(2131362790).setVisible(false);
                        }
                    }
                } else {
                    actionMode.finish();
                }
            }
        } else {
            if (actionMode != null)
                actionMode.finish();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "onStop");

        releasePlayers();

        isActive = false;
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            System.out.println("POWER MANAGER mWakeLock released <--");
        }
    }

    /**
     * Queries one page of up to 50 rows for the conversation and adds them to the adapter.
     * Direction 1 takes rows newer than the first item and adds them at the start; direction 0
     * takes older rows, or the newest page when the list is empty, and adds them at the end. Any
     * open selection is cleared first.
     */
    public final void loadMessages(final int direction) {
        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "FillData...");

        if (this.adapter != null) {
            if (this.actionMode != null) {
                this.actionMode.finish();
            }
            this.adapter.clearSelection();
        } else if (this.adapter == null) {
            this.adapter = new MessagesListAdapter();
        }

        // A fresh list per call; updateSilySerialization and the type-update handler branch work
        // on whatever this holds last.
        this.messages = new ArrayList<net.zaldavik.android.msg.SMSData>();
        DatabaseInterface dbInterface = DatabaseInterface.getInstance();
        String[] projection = new String[]{"_id", "_number", "time", "_text", "_type",
                "_file", "_mmsct", "_msgtype", "_mediasize", "_network"};

        Cursor cursor = null;
        try {
            String formattednumber = Helper.formatAbbreviatedId(conversationNumber);
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "num : " + formattednumber + " and config fid : " + familyId);
            // Filters out the all, in, out, speed, Panic and checkin message kinds for member and
            // TiQuery queries; the family query uses selection instead, which keeps only
            // _msgtype='all' rows.
            String selectionConfig = "_msgtype!='all' AND _msgtype!='in' AND _msgtype!='out' AND _msgtype!='speed'  AND _msgtype!='Panic' AND _msgtype!='checkin' ";
            String selection;

            // direction 1 loads messages newer than the first item, direction 0 older than the last one
            if (direction == 1 && this.adapter.getItemCount() > 0) {
                net.zaldavik.android.msg.SMSData lastMsgData = (net.zaldavik.android.msg.SMSData) ((MessagesListAdapter.Wrapper) this.adapter.items.get(0)).item;
                selectionConfig = selectionConfig + " AND time>" + lastMsgData.time;
                selection = "_msgtype='all' AND time>" + lastMsgData.time;
            } else if (direction == 0 && this.adapter.getItemCount() > 2) {
                net.zaldavik.android.msg.SMSData smsData = (net.zaldavik.android.msg.SMSData) ((MessagesListAdapter.Wrapper) this.adapter.items.get(this.adapter.getItemCount() - 2)).item;
                selectionConfig = selectionConfig + " AND time<" + smsData.time;
                selection = "_msgtype='all' AND time<" + smsData.time;
            } else if (direction == 0 && this.adapter.getItemCount() == 0) {
                selection = "_msgtype='all'";
            } else {
                return;
            }

            String[] selectionArgs = null;
            // The search text is bound as an argument and wrapped in %, so it matches anywhere in
            // _text.
            if (!TextUtils.isEmpty(searchText)) {
                selectionConfig = selectionConfig + " AND _text LIKE ?";
                selectionArgs = new String[]{"%" + searchText + "%"};
            }

            // The four queries differ by conversation: a number pattern with %, the family id,
            // TiQuery feedback rows, or one exact member number. Each orders by time DESC with the
            // page limit.
            boolean includeMaybe = formattednumber.contains("%");
            if (includeMaybe) {
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "fill data : contain % ");
                selection = "_number LIKE ? AND _familyid= " + Config.getFamilyId() +
                        " AND " + selectionConfig;
                cursor = dbInterface.query("SMSHISTORY", projection, selection, prependArg(formattednumber, selectionArgs),
                        "time DESC" + (this.pageSize > 0 ? (" limit " + this.pageSize) : ""));

            } else if (formattednumber.equals(familyId)) {
                selection = "_familyid= " + Config.getFamilyId() + " and  " + selection
                        + (selectionArgs != null ? " AND _text LIKE ?" : "");
                cursor = dbInterface.query("SMSHISTORY", projection, selection, selectionArgs,
                        "time DESC" + (this.pageSize > 0 ? (" limit " + this.pageSize) : ""));

            } else if (formattednumber.equals("TiQuery")) {
                selection = "_msgtype='feedback' AND " + selectionConfig;
                cursor = dbInterface.query("SMSHISTORY", projection, selection, selectionArgs,
                        "time DESC" + (this.pageSize > 0 ? (" limit " + this.pageSize) : ""));

            } else {
                selection = "_number=? AND _familyid= " + Config.getFamilyId() +
                        " AND " + selectionConfig;
                cursor = dbInterface.query("SMSHISTORY", projection, selection, prependArg(formattednumber, selectionArgs),
                        "time DESC" + (this.pageSize > 0 ? (" limit " + this.pageSize) : ""));
            }

            // Rows arrive newest first; walking backwards from the last one builds messages oldest
            // first, and a row that fails to read is skipped.
            if (cursor != null && cursor.moveToLast()) {
                int size = cursor.getCount();
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "cursor size : " + size);
                do {
                    try {
                        net.zaldavik.android.msg.SMSData message = new net.zaldavik.android.msg.SMSData(cursor.getLong
                                (cursor.getColumnIndex("time")), cursor.
                                getString(cursor.getColumnIndex("_text")),
                                cursor.getInt(cursor.getColumnIndex("_type")));

                        message.sender = cursor.getString(cursor.getColumnIndex("_file"));
                        message.messageId = cursor.getLong(cursor.getColumnIndex("_id"));
                        message.subject = cursor.getString(cursor.getColumnIndex("_mmsct"));
                        message.attachment = cursor.getString(cursor.getColumnIndex("_msgtype"));

                        // Family messages keep each row's own sender number; other conversations
                        // set contact to the conversation id.
                        if (formattednumber.equals(familyId)) {
                            message.contact = cursor.getString(cursor.getColumnIndex("_number"));
                        } else
                            message.contact = conversationNumber;

                        if (message.subject == null) {
                            message.subject = "";
                        } else {
                            // subType is derived from the stored MIME string, so rows without one
                            // keep the default subtype.
                            message.subType = MMSHelper.getMediaTypeFromMime(message.subject);
                        }

                        if (message.attachment == null)
                            message.attachment = "";

                        message.timestampExtra = cursor.getLong(cursor.getColumnIndex("_mediasize"));

                        message.status = cursor.getInt(cursor.getColumnIndex("_network"));
                        // Call log types 6, 8 and 7 get fixed texts in place of their stored text.
                        if (message.type == 6) {
                            message.text = ":==> Incoming Call";
                        } else if (message.type == 8) {
                            message.text = ":==X Miss Call";
                        } else if (message.type == 7) {
                            message.text = ":==| Outgoing Call";
                        }

                        this.messages.add(message);

                    } catch (Exception ex) {
                    }
                }
                while (cursor.moveToPrevious());
                // Started once per non-empty page; it fills serializedMessage for rows that have
                // none.
                new updateSilySerialization().start();
            }

        } catch (Exception e) {
            LogWriter.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Ascending by time; at equal times the comparator returns 1.
        Collections.sort(MessengerConversationActivityNew.this.messages, new Comparator<net.zaldavik.android.msg.SMSData>() {
            public int compare(net.zaldavik.android.msg.SMSData left, net.zaldavik.android.msg.SMSData right) {
                int compareValue;
                if (left.time < right.time) {
                    compareValue = -1;
                } else {
                    compareValue = 1;
                }
                return compareValue;
            }
        });
        if (direction == 1)
            this.adapter.addToStart(this.messages);
        else
            this.adapter.addToEnd(this.messages);
        updateEmptyView();
    }

    /**
     * Puts the conversation number in front of any search argument so the positional placeholders
     * line up: 123 and {%hi%} become {123, %hi%}, and 123 with null becomes {123}.
     */
    private static String[] prependArg(String first, String[] rest) {
        int restLength = rest == null ? 0 : rest.length;
        String[] args = new String[restLength + 1];
        args[0] = first;
        for (int i = 0; i < restLength; i++) {
            args[i + 1] = rest[i];
        }
        return args;
    }

    /**
     * Reads the provider's display name column from the first row of a query on uri; the caller
     * uses it to build the stored file name.
     */
    public final String getDisplayName(Context ctx, Uri uri) {
        Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null);
        int nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
        cursor.moveToFirst();
        return cursor.getString(nameIndex);
    }

    /**
     * Lets the user tick which of a contact's comma-separated numbers to send. On confirm, the
     * checked numbers are joined with commas, appended to the trimmed input and sent as one text
     * message of type 3.
     */
    public final void showNumberChooser(String numberList) {

        final ArrayList<String> seletedList = new ArrayList<String>();

        AlertDialog.Builder builder = new AlertDialog.Builder(MessengerConversationActivityNew.this);
        builder.setTitle(2131952398);

        final String[] numbers = numberList.split(",");
        CharSequence[] items = new CharSequence[numbers.length];
        for (int index = 0; index < numbers.length; index++) {
            items[index] = numbers[index];
        }

        builder.setMultiChoiceItems(items, null,
                new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int indexSelected,
                                        boolean isChecked) {
                        if (LogWriter.isLoggable(Log.DEBUG))
                            LogWriter.log(Log.DEBUG, "Seleted : " + indexSelected + " , " + isChecked);
                        // Unticking removes the number from the list, so the final list holds
                        // exactly the ticked numbers in the order they were first ticked.
                        if (indexSelected < numbers.length) {
                            if (isChecked) {
                                seletedList.add(numbers[indexSelected]);
                            } else {
                                seletedList.remove(numbers[indexSelected]);
                            }
                        }
                    }
                });

        builder.setPositiveButton(getString(2131952250),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (seletedList.size() > 0) {
                            String allNumber = TextUtils.join(",", seletedList);
                            if (LogWriter.isLoggable(Log.DEBUG))
                                LogWriter.log(Log.DEBUG, "All Numbers : " + allNumber);

                            // The numbers follow the input text with no separator: an empty input
                            // and ticked 111 and 222 send 111,222.
                            String msgText = messageInput.getText().toString().trim() + allNumber;
                            if (LogWriter.isLoggable(Log.DEBUG))
                                LogWriter.log(Log.DEBUG, "smstext = " + msgText + " length = " + msgText.length());

                            net.zaldavik.android.msg.SMSData tempData = new net.zaldavik.android.msg.SMSData(System.currentTimeMillis(), msgText, 1);
                            tempData.status = transportType;
                            tempData.contact = conversationNumber;

                            if (tempData.contact.equalsIgnoreCase(familyId)) {
                                tempData.attachment = "all";// when effective number is all so family id then set type all
                            }
                            tempData.type = 3;
                            tempData.messageId = SmsBroadcastReceiver.addMessageInDatabase(tempData);
                            if (!isDestroyed() && !isFinishing())
                                adapter.addMessage(tempData);
                            if (LogWriter.isLoggable(Log.DEBUG))
                                LogWriter.log(Log.DEBUG, "android_im_button :: mNumber : " + conversationNumber + ", type : " + tempData.type);

                            AsyncSendSMS sendSMS = new AsyncSendSMS(tempData);
                            sendSMS.execute();

                            messageInput.setText("");
                        }
                    }
                });

        builder.create().show();
    }

    /**
     * Points the message at the app's copy of a media file (through the app's file provider) with
     * its media type, MIME type and size, and stores it: what the media paths share.
     */
    private void storeMedia(net.zaldavik.android.msg.SMSData tempData, DocumentFile documentFile, int subType) {
        tempData.sender = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider",
                new File(documentFile.getUri().getPath())).toString();
        tempData.subType = subType;
        tempData.subject = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MMSHelper.getFileExtension(documentFile.getName()));
        tempData.timestampExtra = documentFile.length();
        tempData.status = transportType;
        // The new database id is written back into tempData, so callers add a message to the
        // adapter that already carries its row id.
        tempData.messageId = SmsBroadcastReceiver.addMessageInDatabase(tempData);
    }

    /**
     * Starts the camera with a new timestamp-named jpg file in the app image directory as its
     * output. A null file cancels the capture. The file-provider Uri is kept in outputFile for
     * onActivityResult request 1.
     */
    public final void takePicture() {
        Intent mediaImport = new Intent();
        mediaImport.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd-kk-mm-ss", Locale.US);
        // The name uses the pattern yyyy-MM-dd-kk-mm-ss with US locale; kk counts hours from 1 to
        // 24.
        DocumentFile newFile = Helper.getImageDirectory()
                .createFile(MimeTypeMap.getSingleton().getMimeTypeFromExtension(".jpg"), dateFormat.format(date) + ".jpg");
        if (newFile == null) {
            return;
        }
        String authority = this.getApplicationContext().getPackageName() + ".provider";
        Uri imageUri = FileProvider.getUriForFile(this, authority,
                new File(newFile.getUri().getPath()));

        outputFile = imageUri.toString();

        // The camera app gets read and write access to the provider Uri it must fill.
        mediaImport.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mediaImport.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        if (LogWriter.isLoggable(Log.DEBUG))
            LogWriter.log(Log.DEBUG, "Importing New Picture: " + outputFile + " , name : " + newFile.getName());

        if (mediaImport.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(mediaImport, 1);
        }
    }

    /**
     * Stops and releases every tracked player and nulls it on its row, so a later tap creates a
     * new one. A failure on one row is logged and the rest are still released. The list itself is
     * not cleared here.
     */
    public final void releasePlayers() {
        for (int index = 0; index < this.playingHolders.size(); index++) {
            try {
                MessageHolders.BaseMessageViewHolder holder = this.playingHolders.get(index);
                try {
                    if (holder.mediaPlayer != null) {
                        if (holder.mediaPlayer.isPlaying()) {
                            holder.mediaPlayer.stop();
                        }
                        holder.mediaPlayer.release();
                    }
                    holder.mediaPlayer = null;
                } catch (Exception e) {
                    LogWriter.logException(e);
                    holder.mediaPlayer = null;
                }
            } catch (Exception e) {
                LogWriter.logException(e);
            }
        }
    }

    public interface TYPE {
    }

    /**
     * Sends a message's text as feedback in the background and then sets the stored message type:
     * 5 when the call returns 200, 4 otherwise. 4 is a type onSelectionChanged offers resend for.
     */
    public class SendFeedback extends AsyncTask {
        public net.zaldavik.android.msg.SMSData data = null;

        public SendFeedback(net.zaldavik.android.msg.SMSData data) {
            this.data = data;
        }

        @Override
        public final Object doInBackground(Object... param) {
            ZaldaVikFeedBack feedback = new ZaldaVikFeedBack(data.text);
            int result = feedback.sendFeedback();
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "feedback result : " + result);
            return result;
        }

        @Override
        public final void onPostExecute(Object response) {
            int result = (Integer) response;
            if (result == 200) {
                DatabaseInterface.updateMessageType(data.messageId, 5);
            } else {
                DatabaseInterface.updateMessageType(data.messageId, 4);
            }

            // The adapter is null after onDestroy, so a late result only updates the database.
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends one SMSData over HTTPTransport in the background; the result is only logged and the
     * message row is not changed here.
     */
    public class AsyncSendSMS extends AsyncTask {

        public net.zaldavik.android.msg.SMSData data = null;

        public AsyncSendSMS(net.zaldavik.android.msg.SMSData sms) {
            this.data = sms;
        }

        @Override
        public final Object doInBackground(Object... s) {
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "sendSMS ==> mNumber : " + data.contact + ", type : " + data.type);

            if (transportType == 3) {
                Context context = FamilyContant.appContext;
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "sendFBMessage :: mNumber : " + data.contact + ", type : " + data.type);
                if (new HTTPTransport(context).sendSmsData(data) && LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "sendFBMessage :: sendMessage");
            }
            return null;
        }

        @Override
        public final void onPostExecute(Object s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Background thread that copies text into serializedMessage for each message in the loaded
     * list that has none; any exception ends the pass.
     */
    public class updateSilySerialization extends Thread {
        @Override
        public final void run() {
            super.run();
            try {
                for (net.zaldavik.android.msg.SMSData smsData : MessengerConversationActivityNew.this.messages) {
                    if (smsData.serializedMessage == null) {
                        smsData.serializedMessage = smsData.text;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public class SentBrodcastReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "PMSG ==> sent report Intent: " + intent);
            intent.getAction();
            throw null;
        }
    }

    public interface ROW_TYPE {
    }
}
