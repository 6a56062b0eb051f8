/*
 * Shows a vertical list of family members followed by one extra row for inviting a new member, and
 * fills each member row from location data loaded in the background. Binding a member row starts
 * an AsyncTask that fetches the member's location. When it finishes, it fills battery, distance
 * and last-update text, colours the status by battery level, dims rows with no recent fix, and
 * installs the row's click handler. Static context and clickListener are set by the latest
 * constructor call and are read by the row click handlers, formatTimeAgo and showConfirmDialog.
 */
package net.zaldavik.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

import net.zaldavik.android.HowToInviteMemberActivityNew;
import net.zaldavik.android.R;
import net.zaldavik.android.TroubleshootActivity;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.Location;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.workers.GetLocationWorker;

/**
 * Positions below items.size() hold Member objects; the single position after them is the invite
 * row.
 */
public class HomeVerticalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static, so every adapter instance and the static helpers share whichever Activity was passed
     * last; onPostExecute falls back to the application context when it is null.
     */
    public static Context context;
    /**
     * Receives a member selection either straight from a fresh row or from the dialog's view-map
     * button.
     */
    public static VerticalClickListner clickListener;
    /**
     * Raw list that is cast to Member in onBindViewHolder, so it must hold only Member objects.
     */
    public final ArrayList items;

    public HomeVerticalAdapter(Activity activity, ArrayList arrayList, VerticalClickListner iVerticalClickListner) {
        this.items = arrayList;
        context = activity;
        clickListener = iVerticalClickListner;
    }

    /**
     * One more than the member count for the trailing invite row; an empty list still shows that
     * row.
     */
    public final int getItemCount() {
        return this.items.size() + 1;
    }

    /**
     * Member rows set the name and avatar at once and fill the rest asynchronously; the invite row
     * only gets a click handler.
     */
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof MemberViewHolder) {
            Member member = (Member) this.items.get(position);
            MemberViewHolder memberViewHolder = (MemberViewHolder) viewHolder;
            final String memberUuid = member.uuid;
            final String memberName = member.name.trim();
            final Bitmap avatar = member.getPhoto();
            // For the device's own member entry, compares the time since its last stored location
            // with the GPS interval (scaled by 1000 to milliseconds) and only logs the result; no
            // view changes here.
            if (memberUuid.equals(Config.getString2("uuidFP"))) {
                long lastLocationTime = Long.parseLong(GetLocationWorker.formatLocationTime(Config.getString2("uuidFP"), "millisecond"));
                long minimumInterval = DatabaseInterface.getMinimumInterval("gpsinterval") * 1000;
                long elapsed = System.currentTimeMillis() - lastLocationTime;
                if (LogWriter.isLoggable(Log.INFO)) {
                    StringBuilder message = new StringBuilder("LastLocationTime : ");
                    message.append(lastLocationTime);
                    message.append(" , interval : ");
                    message.append(minimumInterval);
                    message.append(" , diff : ");
                    message.append(elapsed);
                    message.append(" , condition : ");
                    message.append(elapsed >= minimumInterval);
                    LogWriter.log(Log.DEBUG, message.toString());
                }
                if (elapsed >= minimumInterval && LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, "LastLocationTime : CallService.mGPSListener : ");
                }
            }
            final View itemView = memberViewHolder.itemView;
            // A fresh token per bind is stored on the row; if the holder is recycled before the
            // task ends, the old result would otherwise write another member's data and click
            // handler onto the new row.
            final Object bindToken = new Object();
            itemView.setTag(R.id.item_container, bindToken);
            final TextView percentText = memberViewHolder.percentText;
            final TextView timeText = memberViewHolder.timeText;
            final TextView distanceText = memberViewHolder.distanceText;
            final ImageView statusIcon = memberViewHolder.statusIcon;
            final LinearLayout container = memberViewHolder.container;
            final int adapterPosition = memberViewHolder.getAdapterPosition();
            // The location lookup runs off the UI thread in doInBackground, and onPostExecute
            // applies it on the UI thread.
            new AsyncTask() {
                public final Object doInBackground(Object[] params) {
                    return GetLocationWorker.getLocationDetails(memberUuid);
                }

                public final void onPostExecute(Object obj) {
                    // The holder was rebound to another item while this task ran.
                    if (itemView.getTag(R.id.item_container) != bindToken) {
                        return;
                    }
                    // A null result means no stored location, which takes the placeholder branch
                    // below.
                    final Location location = (Location) obj;
                    if (context == null) {
                        context = FamilyContant.appContext;
                    }
                    // Locations older than one day count as stale
                    final long staleBefore = System.currentTimeMillis() - 86400000L;
                    TextView textView = distanceText;
                    final String battery;
                    final String distance;
                    final String latitude;
                    final String longitude;
                    final long lastLocationTime;
                    final String timeAgo;
                    if (location != null) {
                        battery = location.battery;
                        distance = location.speed;
                        latitude = location.latitude;
                        longitude = location.longitude;
                        // location.time is parsed as epoch milliseconds and is compared with
                        // staleBefore later.
                        lastLocationTime = Long.parseLong(location.time);
                        timeAgo = HomeVerticalAdapter.formatTimeAgo(lastLocationTime, false);
                        // When formatTimeAgo returns text equal to "Now" ignoring case, it is
                        // shown alone without the last-updated prefix.
                        if (timeAgo.equalsIgnoreCase("Now")) {
                            textView.setText(timeAgo);
                        } else {
                            StringBuilder sb = new StringBuilder();
                            sb.append(context.getResources().getString(R.string.last_updated));
                            sb.append(" ");
                            sb.append(timeAgo);
                            textView.setText(sb.toString());
                        }
                    } else {
                        // timeAgo is still computed from time zero so the click handler and dialog
                        // receive a value, while the row shows the share-location prompt instead.
                        timeAgo = HomeVerticalAdapter.formatTimeAgo(0, true);
                        textView.setText(context.getResources().getString(R.string.share_location_to_member));
                        battery = "0";
                        latitude = "0";
                        longitude = "0";
                        lastLocationTime = 0;
                        distance = "0";
                    }
                    // Parsed as a double and truncated to a whole number, for example "12.8"
                    // becomes "12"; the value comes from the location's speed field.
                    double doubleValue = Double.valueOf(distance).doubleValue();
                    StringBuilder distanceBuilder = new StringBuilder();
                    distanceBuilder.append((int) doubleValue);
                    distanceBuilder.append("");
                    final String distanceKm = distanceBuilder.toString();
                    StringBuilder percentBuilder = new StringBuilder();
                    percentBuilder.append(battery);
                    percentBuilder.append("%");
                    percentText.setText(percentBuilder.toString());
                    // The kilometre text goes into the timeText view, and the time text above went
                    // into distanceText.
                    StringBuilder kmBuilder = new StringBuilder();
                    kmBuilder.append(distanceKm);
                    kmBuilder.append(" ");
                    kmBuilder.append(context.getResources().getString(R.string.km));
                    timeText.setText(kmBuilder.toString());
                    // Battery colour bands: 50 or more uses the online colour, 11 to 49 idle, 10
                    // or less offline; for example "37" is idle, and a missing location ("0") is
                    // offline.
                    int parseInt = Integer.parseInt(battery);
                    if (parseInt >= 50) {
                        percentText.setTextColor(ContextCompat.getColor(FamilyContant.appContext, R.color.colorStatusOnline));
                        statusIcon.setColorFilter(ContextCompat.getColor(FamilyContant.appContext, R.color.colorStatusOnline), PorterDuff.Mode.SRC_IN);
                    } else if (parseInt > 10) {
                        percentText.setTextColor(ContextCompat.getColor(FamilyContant.appContext, R.color.colorStatusIdle));
                        statusIcon.setColorFilter(ContextCompat.getColor(FamilyContant.appContext, R.color.colorStatusIdle), PorterDuff.Mode.SRC_IN);
                    } else {
                        percentText.setTextColor(ContextCompat.getColor(FamilyContant.appContext, R.color.colorStatusOffLine));
                        statusIcon.setColorFilter(ContextCompat.getColor(FamilyContant.appContext, R.color.colorStatusOffLine), PorterDuff.Mode.SRC_IN);
                    }
                    // Rows with no location or a fix older than one day are drawn at 45% opacity;
                    // for example a fix from 30 hours ago is dimmed.
                    if (location == null || lastLocationTime < staleBefore) {
                        container.setAlpha(0.45f);
                    } else {
                        container.setAlpha(1f);
                    }
                    // Built after the data arrives so it can capture the loaded values; until then
                    // the row has no handler from this bind.
                    View.OnClickListener onItemClick = new View.OnClickListener() {
                        public final void onClick(View view) {
                            // adapterPosition was captured at bind time; rows at or beyond the
                            // configured member limit open the upgrade dialog instead of the
                            // member's details.
                            if (adapterPosition >= Integer.parseInt(Config.getString2("maxmemberfp"))) {
                                Helper.showUpgradeToPremiumDialog(context, context.getResources().getString(R.string.removed_admin), R.drawable.premium, 3, memberUuid, Integer.valueOf(Config.getFamilyId()));
                            } else if (location != null && lastLocationTime < staleBefore) {
                                HomeVerticalAdapter.showConfirmDialog(memberUuid, memberName, context.getResources().getString(2131952068).replace(" xxxxxx", " " + context.getResources().getString(R.string.last_updated) + " " + timeAgo), distanceKm, battery, timeAgo, latitude, longitude, avatar);
                            } else if (location == null) {
                                // With no location at all, the placeholder is removed from the
                                // message entirely.
                                HomeVerticalAdapter.showConfirmDialog(memberUuid, memberName, context.getResources().getString(2131952068).replace(" xxxxxx", ""), distanceKm, battery, timeAgo, latitude, longitude, avatar);
                            } else {
                                // Only a fresh location skips the dialog and goes straight to the
                                // listener.
                                clickListener.onMemberClick(memberName, distanceKm, battery, timeAgo, latitude, longitude, avatar, memberUuid);
                            }
                        }
                    };
                    itemView.setOnClickListener(onItemClick);
                }
            }.execute(new Void[0]);
            // Name and avatar are set synchronously, so they appear before the location data.
            memberViewHolder.nameText.setText(memberName);
            ImageView avatarImage = memberViewHolder.avatarImage;
            RequestManager requestManager = Glide.with(avatarImage);
            requestManager.asDrawable().load(avatar).transform(new RoundedCorners(20)).into(avatarImage);
            avatarImage.setImageBitmap(avatar);
        } else if (viewHolder instanceof AddItemViewHolder) {
            // Opens the invite screen unless the member limit is reached, in which case the
            // premium dialog is shown.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    if (Helper.isMemberLimitReached()) {
                        Helper.showPremiumDialog(context, R.drawable.premium, context.getResources().getString(R.string.removed_admin));
                        return;
                    }
                    Intent intent = new Intent(context, HowToInviteMemberActivityNew.class);
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Type 1 is a member row and type 2 the trailing invite row, matching the extra count in
     * getItemCount.
     */
    public final int getItemViewType(int position) {
        return position < this.items.size() ? 1 : 2;
    }

    /**
     * Inflates the member layout for type 1 and the invite layout for type 2.
     */
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        if (viewType == 1) {
            return new MemberViewHolder(inflater.inflate(R.layout.home_vertical_item_list_new, viewGroup, false));
        }
        if (viewType == 2) {
            return new AddItemViewHolder(inflater.inflate(2131558445, viewGroup, false));
        }
        return null;
    }

    /**
     * Receives everything the row click has loaded, so the receiver needs no second lookup.
     */
    public interface VerticalClickListner {
        void onMemberClick(String memberName, String distance, String battery, String timeAgo, String latitude, String longitude, Bitmap avatar, String memberUuid);
    }

    public static class AddItemViewHolder extends RecyclerView.ViewHolder {
        protected AddItemViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Looks up the row's views once per inflation so that each bind reuses them.
     */
    public static class MemberViewHolder extends RecyclerView.ViewHolder {
        public final ImageView avatarImage;
        public final LinearLayout container;
        public final TextView distanceText;
        public final TextView nameText;
        public final TextView percentText;
        public final ImageView statusIcon;
        public final TextView timeText;

        public MemberViewHolder(View view) {
            super(view);
            this.nameText = (TextView) view.findViewById(R.id.name);
            this.timeText = (TextView) view.findViewById(R.id.time);
            this.percentText = (TextView) view.findViewById(R.id.percent);
            this.distanceText = (TextView) view.findViewById(R.id.distance);
            this.avatarImage = (ImageView) view.findViewById(R.id.avt);
            this.statusIcon = (ImageView) view.findViewById(R.id.icon_status);
            this.container = (LinearLayout) view.findViewById(R.id.item_container);
        }
    }

    // Describes the time elapsed since the given time in days, hours or minutes
    public static String formatTimeAgo(long time, boolean asLength) {
        // Only the largest non-zero unit is reported; for example an elapsed time of 90,061,000 ms
        // gives 1 day, a 3,661,000 ms remainder, and returns "1 " plus the day text, while 150,000
        // ms gives 2 minutes.
        long elapsed = System.currentTimeMillis() - time;
        int days = (int) (elapsed / 86400000);
        long remainder = elapsed - ((long) (86400000 * days));
        int hours = (int) (remainder / 3600000);
        int minutes = ((int) (remainder - ((long) (3600000 * hours)))) / 60000;
        // asLength picks the plain length strings, used for missing locations, instead of the
        // "ago" strings.
        if (days > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(days);
            sb.append(" ");
            sb.append(asLength ? FamilyContant.appContext.getResources().getString(R.string.length_day) : FamilyContant.appContext.getResources().getString(R.string.min_ago));
            return sb.toString();
        } else if (hours > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(hours);
            sb.append(" ");
            sb.append(asLength ? FamilyContant.appContext.getResources().getString(R.string.length_hour) : FamilyContant.appContext.getResources().getString(R.string.hours_ago));
            return sb.toString();
        } else if (minutes > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(minutes);
            sb.append(" ");
            sb.append(asLength ? FamilyContant.appContext.getResources().getString(R.string.length_min) : FamilyContant.appContext.getResources().getString(R.string.time_ago));
            return sb.toString();
        } else {
            return FamilyContant.appContext.getResources().getString(R.string.now);
        }
    }

    /**
     * Uses the static context, so an adapter must have been constructed first; the dialog cannot
     * be dismissed except through its buttons.
     */
    public static void showConfirmDialog(final String memberUuid, final String memberName, String message, final String distance, final String battery, final String timeAgo, final String latitude, final String longitude, final Bitmap avatar) {
        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(context);
        materialAlertDialogBuilder.setTitle(memberName);
        // Troubleshoot opens TroubleshootActivity with the member's uuid and name as extras.
        materialAlertDialogBuilder.setMessage(message).setCancelable(false).setNegativeButton(context.getString(R.string.troubleshoot), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int which) {
                Intent intent = new Intent(context, TroubleshootActivity.class);
                intent.putExtra("member_uuid", memberUuid);
                intent.putExtra("member_name", memberName);
                context.startActivity(intent);
            }
        }).setPositiveButton(context.getString(R.string.view_map), new DialogInterface.OnClickListener() {
            // View map closes the dialog and then reports the member exactly as a fresh-row click
            // would.
            public final void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.cancel();
                clickListener.onMemberClick(memberName, distance, battery, timeAgo, latitude, longitude, avatar, memberUuid);
            }
        });
        materialAlertDialogBuilder.create().show();
    }
}
