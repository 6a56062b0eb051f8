/*
 * Binds a list of member maps to the rows of a RecyclerView. onCreateViewHolder inflates a row,
 * and the view holder looks up its child views once. onBindViewHolder copies the name, last
 * message, time, unread count, status icon and avatar out of the map at each position. Taps and
 * long presses on a row, and taps on its avatar, are passed with the holder's adapter position to
 * the optional listener fields, which callers set after construction.
 */
package net.zaldavik.android;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.util.RoundedImageView;

/**
 *  Adapter for the messenger members list
 */
public class MessengerMembersListAdapter extends RecyclerView.Adapter<MessengerMembersListAdapter.CustomViewHolder> {

    /**
     * Each element must be a Map holding the keys read in onBindViewHolder. The list is shared
     * with the caller, so changes made to it need an adapter notify call.
     */
    public final List items;
    /**
     * Both listeners may stay null. The holder then ignores taps and reports long presses as not
     * handled.
     */
    public OnItemClickListener itemClickListener;
    public OnItemLongClickListener itemLongClickListener;

    public MessengerMembersListAdapter(List items) {
        this.items = items;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        CustomViewHolder vh = holder;
        Map map = (Map) items.get(position);
        // A null entry returns early, so the recycled row keeps showing whatever it last bound.
        if (map == null) return;

        // The name, LAST_MSG_KEY, TIME_KEY and UNREADMSG_KEY values must be present, since calling
        // toString on a missing value throws NullPointerException.
        vh.nameView.setText(map.get("name").toString());

        String lastMessage = map.get("LAST_MSG_KEY").toString();
        vh.lastMsgView.setText(lastMessage);

        String time = map.get("TIME_KEY").toString();
        vh.timeView.setText(time);

        // The badge is hidden first because holders are recycled. UNREADMSG_KEY must parse as an
        // int: "3" shows the badge with 3, "0" keeps it hidden, and a non-number throws
        // NumberFormatException.
        vh.unreadView.setVisibility(View.GONE);
        String unReadMsg = map.get("UNREADMSG_KEY").toString();
        if (Integer.parseInt(unReadMsg) > 0) {
            vh.unreadView.setVisibility(View.VISIBLE);
            vh.unreadView.setText(unReadMsg);
        }
        // findViewById returns null when the layout has no status icon view, and then this block
        // is skipped. LAST_MSG_STATUS_KEY must hold an Integer, because a null fails on unboxing.
        if (vh.statusIcon != null) {
            int smsType = (Integer) map.get("LAST_MSG_STATUS_KEY");
            int msgResType = getStatusIconRes(smsType);
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "message smsType : " + smsType + " , msgResType : " + msgResType);
            }
            // Visibility is set in both directions so that a recycled row does not keep another
            // row's icon.
            vh.statusIcon.setVisibility(msgResType != -1 ? View.VISIBLE : View.GONE);
            if (msgResType != -1)
                vh.statusIcon.setImageResource(getStatusIconRes(smsType));
        }
        // A missing image gives a null bitmap, which clears the avatar. Any value that is not a
        // Bitmap fails the cast.
        Bitmap b = (Bitmap) map.get("image");
        vh.avatarView.setImageBitmap(b);
    }

    /** Returns the status icon resource for a message status, or -1 when none is shown. */
    public static int getStatusIconRes(int smsType) {
        int msgResType = -1;
        // Codes come in pairs that share a resource: 1 and 128 both give the first id. Any other
        // code, such as 2, falls to default and keeps -1, which the caller reads as hiding the
        // icon.
        switch (smsType) {
            case 1:
            case 128:
                msgResType = 2131231076;
                break;
            case 3:
            case 129:
                msgResType = 2131231077;
                break;
            case 4:
            case 130:
                msgResType = 2131231042;
                break;
            case 5:
            case 135:
                msgResType = 2131231075;
                break;
            default:
                break;
        }
        return msgResType;
    }

    @NonNull
    @Override
    public final CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView adds each row to the parent itself.
        View view = inflater.inflate(R.layout.messenger_list_item, parent, false);
        return new CustomViewHolder(view);
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    public interface OnItemLongClickListener {
        /**
         * The result is a boxed Boolean, and onLongClick unboxes it, so an implementation must not
         * return null.
         */
        Boolean onItemLongClick(int position);
    }

    /**
     * The class is inner, so its handlers read the adapter's listener fields at click time.
     * Listeners assigned after the holders exist still take effect.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public final TextView nameView;
        public final TextView lastMsgView;
        public final TextView timeView;
        public final TextView unreadView;
        public final RoundedImageView avatarView;
        public final ImageView statusIcon;

        public CustomViewHolder(final View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_contact_name);
            lastMsgView = (TextView) itemView.findViewById(R.id.tv_contact_last_message);
            timeView = (TextView) itemView.findViewById(R.id.tv_contact_last_message_time);
            unreadView = (TextView) itemView.findViewById(R.id.tv_contact_unread_msg_count);
            // The badge background is applied once per holder, not on each bind.
            unreadView.setBackgroundResource(2131231187);
            avatarView = (RoundedImageView) itemView.findViewById(R.id.iv_contact_avatar);
            statusIcon = (ImageView) itemView.findViewById(R.id.iv_message_status_icon);
            // Avatar taps go to the same onClick as row taps. The listener can tell them apart by
            // the view it receives.
            avatarView.setOnClickListener(this);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            if (MessengerMembersListAdapter.this.itemClickListener != null) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a row is being
                // removed, and that value is passed on unchanged.
                MessengerMembersListAdapter.this.itemClickListener.onItemClick(this.getAdapterPosition(), v);
            }
        }

        @Override
        public final boolean onLongClick(View v) {
            if (MessengerMembersListAdapter.this.itemLongClickListener != null) {
                return MessengerMembersListAdapter.this.itemLongClickListener.onItemLongClick(this.getAdapterPosition());
            }
            // Returning false tells the framework the long press was not consumed.
            return false;
        }
    }
}
