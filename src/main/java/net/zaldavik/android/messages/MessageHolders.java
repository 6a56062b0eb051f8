package net.zaldavik.android.messages;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Date;

import net.zaldavik.android.BaseAppCompatActivity;
import net.zaldavik.android.CommonSettingsActivity;
import net.zaldavik.android.R;
import net.zaldavik.android.com.monitor.chat.media.UploadFileManager;
import net.zaldavik.android.com.monitor.chat.media.UploadMediaFile;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.Helper;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.msg.ui.MessengerConversationActivityNew;

/**
 * The row holders of the chat list. A message row uses the layout of SMSData.getLayoutType() (0
 * received text, 1 sent text, 2 received media, 3 sent media, 4 received audio, 5 sent audio);
 * a date header row is view type 6. Images, videos and other files share the media layouts.
 */
public class MessageHolders {

    public static final int VIEW_TYPE_DATE_HEADER = 6;

    private static final int[] LAYOUTS = {
            R.layout.item_message_incoming_text,
            R.layout.item_message_outgoing_text,
            R.layout.item_message_incoming_media,
            R.layout.item_message_outgoing_media,
            R.layout.item_message_incoming_audio,
            R.layout.item_message_outgoing_audio
    };

    public static int getViewType(Object item) {
        if (item instanceof SMSData) {
            return ((SMSData) item).getLayoutType();
        }
        return VIEW_TYPE_DATE_HEADER;
    }

    public static ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_DATE_HEADER) {
            return new DateHeaderViewHolder(inflater.inflate(R.layout.item_message_date_header, parent, false));
        }
        // Even layout types are the received (left-hand) rows.
        return new BaseMessageViewHolder(inflater.inflate(LAYOUTS[viewType], parent, false), viewType % 2 == 0);
    }

    /**
     * The day label between the messages of two days: "Today", "Yesterday" or the date.
     */
    public static class DateHeaderViewHolder extends ViewHolder {
        public final TextView dateText;

        public DateHeaderViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.date_header_text);
        }

        @Override
        public void onBind(Object item) {
            dateText.setText(Helper.formatDateLabel(((Date) item).getTime()));
        }
    }

    /**
     * Holder of every message row; views a layout lacks stay null. The audio fields are driven by
     * MessengerConversationActivityNew (play, pause, seek), which creates and releases mediaPlayer.
     */
    public static class BaseMessageViewHolder extends ViewHolder {
        public final boolean received;
        public final View bubble;
        public final TextView messageText;
        public final TextView timeText;
        public final TextView senderText;
        public final ImageView statusIcon;

        // media
        public final ImageView image;
        public final View downloadLayout;
        public final TextView downloadSize;
        public final ProgressBar progressBar;

        // audio
        public MediaPlayer mediaPlayer;
        public final SeekBar seekBar;
        /**
         * The play/pause control. playButton and playPauseButton are the same view, as are
         * progressText and currentTimeText (the elapsed time).
         */
        public final ImageView playButton;
        public final ImageView playPauseButton;
        public final TextView progressText;
        public final TextView currentTimeText;
        public final TextView durationText;
        public final Handler progressHandler = new Handler(Looper.getMainLooper());

        public SMSData data;

        public BaseMessageViewHolder(View itemView, boolean received) {
            super(itemView);
            this.received = received;
            bubble = itemView.findViewById(R.id.bubble);
            messageText = (TextView) itemView.findViewById(R.id.message_text);
            timeText = (TextView) itemView.findViewById(R.id.time_text);
            senderText = (TextView) itemView.findViewById(R.id.sender_text);
            statusIcon = (ImageView) itemView.findViewById(R.id.status_icon);
            image = (ImageView) itemView.findViewById(R.id.image);
            downloadLayout = itemView.findViewById(R.id.download_layout);
            downloadSize = (TextView) itemView.findViewById(R.id.download_size);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            seekBar = (SeekBar) itemView.findViewById(R.id.seek_bar);
            playButton = (ImageView) itemView.findViewById(R.id.audio_play_button);
            playPauseButton = playButton;
            progressText = (TextView) itemView.findViewById(R.id.position_text);
            currentTimeText = progressText;
            durationText = (TextView) itemView.findViewById(R.id.duration_text);

            Context context = itemView.getContext();
            // The dark theme uses its own pair of bubble backgrounds and a light text.
            boolean dark = BaseAppCompatActivity.themeResId == 2132017827;
            if (dark) {
                bubble.setBackgroundResource(received ? R.drawable.chat_bubble_incoming_dark : R.drawable.chat_bubble_outgoing_dark);
                messageText.setTextColor(ContextCompat.getColor(context, R.color.chat_text_dark));
            } else {
                messageText.setTextColor(ContextCompat.getColor(context, R.color.chat_text));
                if (senderText != null) {
                    senderText.setTextColor(ContextCompat.getColor(context, BaseAppCompatActivity.colorPrimary));
                }
            }
        }

        @Override
        public void onBind(Object item) {
            final SMSData data = (SMSData) item;
            this.data = data;
            // The row is reachable from the message, for its transfer's progress and for the
            // activity's clean-up.
            data.bindView(itemView);
            Context context = itemView.getContext();

            // The font preference defaults to 14. Time text is 3 smaller and the sender name 2
            // smaller.
            int fontSize = CommonSettingsActivity.getIntPref(context, 14, "key_font_size");
            messageText.setTextSize(fontSize);
            timeText.setTextSize(fontSize - 3);

            if (senderText != null) {
                if (MessengerConversationActivityNew.conversationNumber.equals("TiQuery")) {
                    senderText.setText("Team Hearth");
                } else {
                    senderText.setText(MessengerConversationActivityNew.namesByNumber.get(data.contact));
                }
                senderText.setTextSize(fontSize - 2);
            }

            // Types 128 to 135 are media messages.
            if (data.type >= 128 && data.type <= 135) {
                bindMedia(context, data);
            }

            // A recycled audio row without a player starts from zero.
            if (playButton != null && mediaPlayer == null) {
                playButton.setImageResource(R.drawable.ic_audio_play);
                seekBar.setProgress(0);
                progressText.setText("00:00");
                durationText.setVisibility(View.GONE);
            }

            // The bubble text is cached in serializedMessage and falls back to the message text.
            if (data.serializedMessage == null) {
                data.serializedMessage = data.text;
            }
            messageText.setText(data.serializedMessage);
            messageText.setVisibility(TextUtils.isEmpty(data.serializedMessage) ? View.GONE : View.VISIBLE);

            // The relative time is built once per message object and cached in address; ", "
            // becomes a line break so date and time stack.
            if (data.address == null) {
                data.address = DateUtils.getRelativeDateTimeString(context, data.time, System.currentTimeMillis(),
                        DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH).toString().replaceAll(", ", "\n");
            }
            timeText.setText(data.address);

            // Text and media types share icons in pairs: 1 and 128 sent, 5 and 135 delivered, 3
            // and 129 sending, 4 and 130 failed.
            if (statusIcon != null) {
                switch (data.type) {
                    case 1:
                    case 128:
                        statusIcon.setImageResource(R.drawable.ic_message_sent);
                        break;
                    case 5:
                    case 135:
                        statusIcon.setImageResource(R.drawable.ic_message_delivered);
                        break;
                    case 3:
                    case 129:
                        statusIcon.setImageResource(R.drawable.ic_message_sending);
                        break;
                    case 4:
                    case 130:
                        statusIcon.setImageResource(R.drawable.ic_message_failed);
                        break;
                    default:
                        statusIcon.setImageDrawable(null);
                        break;
                }
            }
        }

        /**
         * Thumbnail, download button and transfer progress of a media message.
         */
        private void bindMedia(Context context, final SMSData data) {
            // Images and videos on this device show a thumbnail, anything else the placeholder.
            if (image != null && !Helper.setMediaThumbnail(context, image, data)) {
                image.setImageResource(R.drawable.chat_media_placeholder);
            }

            downloadLayout.setVisibility(View.GONE);
            downloadSize.setVisibility(View.GONE);

            // 130 on a received row, 133 and 134 mark media still to be fetched (130 on a sent row
            // is a failed send), 132 always becomes 131. Media that
            // is neither image, audio nor file cannot be downloaded and becomes 131 too. Each
            // change is stored, so it survives the next load.
            int currentType = data.type;
            if (currentType == 132) {
                data.type = 131;
                DatabaseInterface.updateMessageType(data.messageId, 131);
            } else if ((currentType == 130 && received) || currentType == 133 || currentType == 134) {
                if (data.subType != 1 && data.subType != 2 && data.subType != 5) {
                    data.type = 131;
                    DatabaseInterface.updateMessageType(data.messageId, 131);
                } else if (UploadFileManager.getUploadFile(data.messageId) == null) {
                    downloadLayout.setVisibility(View.VISIBLE);
                    if (data.timestampExtra > 0) {
                        downloadSize.setVisibility(View.VISIBLE);
                        downloadSize.setText(data.timestampExtra / 1024 + " KB");
                    }
                    downloadLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (LogWriter.isLoggable(Log.DEBUG))
                                LogWriter.log(Log.DEBUG, "onClick : download media layout SMSData : " + data.messageId);
                            view.setVisibility(View.GONE);
                            UploadMediaFile download = new UploadMediaFile(null, null, data, false);
                            progressBar.setVisibility(View.VISIBLE);
                            download.progressBar = progressBar;
                            download.execute();
                        }
                    });
                }
                // 134 is stored back as 133 once it has been shown.
                if (data.type == 134) {
                    data.type = 133;
                    DatabaseInterface.updateMessageType(data.messageId, 133);
                }
            }

            // A running transfer follows whichever row now shows its message.
            UploadMediaFile transfer = UploadFileManager.getUploadFile(data.messageId);
            if (transfer != null) {
                transfer.message = data;
                transfer.progressBar = progressBar;
                transfer.updateProgress();
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
