/*
 * Binds member maps to RecyclerView rows inflated from item_class_member_new, with the avatar
 * drawn by RoundedImageView; row content and click handling match MemberListMultipurposeAdapter.
 * The final type string, compared to "Location" ignoring case, decides in each holder's
 * constructor whether the last-location header, time and age views are shown. onBindViewHolder
 * reads the name, the image and, for that type, the two time strings from each map. Clicks reach
 * onItemClickListener together with the adapter position.
 */
package net.zaldavik.android;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.util.RoundedImageView;

public class MemberListMultipurposeAdapterNew extends RecyclerView.Adapter<MemberListMultipurposeAdapterNew.CustomViewHolder> {
    /**
     * Raw list of maps keyed by "name" and "image", plus "LAST_LOCATION_TIME" and
     * "LAST_LOCATION_TIME_AGO" when type is "Location"; a missing key there fails at the toString
     * call.
     */
    public final List items;
    public final String type;
    public OnItemClickListener onItemClickListener;

    public MemberListMultipurposeAdapterNew(List items, String type) {
        this.items = items;
        this.type = type;
    }

    @Override
    public final long getItemId(int position) {
        // Delegates to the base adapter, which returns RecyclerView.NO_ID for every position, so
        // rows carry no stable ids.
        return super.getItemId(position);
    }

    /**
     * Holds the views of one member row and forwards clicks to the listener.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final TextView nameView;
        public final RoundedImageView avatarView;
        public final TextView lastLocationTimeView;
        public final TextView lastLocationAgoView;

        public CustomViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tvFamilyMember);
            avatarView = itemView.findViewById(R.id.imageview_avatar);

            lastLocationTimeView = itemView.findViewById(R.id.tvLastLocationTime);
            lastLocationAgoView = itemView.findViewById(R.id.tvLastLocationAgo);
            // Since type cannot change, the header, time and age visibility is set once here
            // rather than on each bind.
            if (type.equalsIgnoreCase("Location")) {
                ((TextView)itemView.findViewById(R.id.tvLastLocationHeader)).setText(FamilyContant.appContext.getString(R.string.last_location_info));
                lastLocationTimeView.setVisibility(View.VISIBLE);
                lastLocationAgoView.setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.tvLastLocationHeader).setVisibility(View.VISIBLE);
            } else {
                lastLocationTimeView.setVisibility(View.GONE);
                lastLocationAgoView.setVisibility(View.GONE);
                itemView.findViewById(R.id.tvLastLocationHeader).setVisibility(View.GONE);
            }
            avatarView.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            // Clicks before onItemClickListener is set are ignored; the position can be
            // RecyclerView.NO_POSITION if the row was removed before the click was handled.
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(getAdapterPosition(), v);
            }
        }
    }

    @Override
    public final void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        CustomViewHolder customViewHolder = holder;
        Map memberMap = (Map) items.get(position);
        // Null entries are skipped, so the holder keeps the views from its previous binding.
        if(memberMap != null) {
            if(type.equalsIgnoreCase("Location")) {
                String time = memberMap.get("LAST_LOCATION_TIME").toString();
                customViewHolder.lastLocationTimeView.setText(time);

                String ago = memberMap.get("LAST_LOCATION_TIME_AGO").toString();
                customViewHolder.lastLocationAgoView.setText(ago);
            }
            String name = memberMap.get("name").toString();
            customViewHolder.nameView.setText(name);

            Bitmap image = (Bitmap) memberMap.get("image");
            customViewHolder.avatarView.setImageBitmap(image);
        }
    }

    @NonNull
    @Override
    public final CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_class_member_new, parent, false);
        return new CustomViewHolder(view);
    }

    @Override
    public final int getItemCount() {
        // Reads the caller's list on every call, so the adapter reflects additions and removals
        // only after the matching notify call.
        return items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }
}
