/*
 * Shows family members in a horizontal RecyclerView list, with one extra "add member" cell after
 * the last member. Binding a member sets the name and photo at once, then reads the stored
 * location on an AsyncTask and fills in battery, speed, last-seen text and dimming on the main
 * thread. A tap then goes one of three ways: to the click listener, to a confirm dialog, or to an
 * upgrade prompt. The static context and clickListener are shared by every adapter instance and
 * are replaced by each constructor call; timeAgo and showConfirmDialog depend on that context
 * having been set.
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

import net.zaldavik.android.HowToInviteMemberActivityNew;
import net.zaldavik.android.R;
import net.zaldavik.android.TroubleshootActivityNew;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.Location;
import net.zaldavik.android.protocol.Member;
import net.zaldavik.android.workers.CallWorker;
import net.zaldavik.android.workers.GetLocationWorker;

public class HomeHorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set by the constructor and shared by all instances. timeAgo returns "" while it is null, and
     * onPostExecute falls back to FamilyContant.appContext when it is null.
     */
    public static Context context;

    /**
     * Raw list whose entries must be Member objects, because onBindViewHolder casts each one.
     */
    public final ArrayList members;

    /**
     * Replaced on every constructor call. The direct member-click path calls it with no null
     * check; the dialog's OK button checks it first.
     */
    public static ClickListener clickListener;

    public interface ClickListener {

        /**
         * Callers pass arguments by position. contact receives the speed text ending in " m", and
         * status receives the battery percent.
         */
        void onConfirm(String name, String contact, String status,String lastseen, String latitude, String longitude, Bitmap bitmap, String uuid);
    }

    public static class MemberViewHolder extends RecyclerView.ViewHolder {

        public final TextView nameView, timeView, percentView, distanceView;

        public final ImageView avatarView, statusIconView;

        public final LinearLayout container;

        /**
         * The inflated layout must contain every id looked up here, or the fields end up null.
         */
        public MemberViewHolder(View view) {

            super(view);

            nameView = view.findViewById(R.id.member_name);
            distanceView = view.findViewById(R.id.member_status);
            percentView = view.findViewById(R.id.status_percent);
            timeView = view.findViewById(R.id.latestinzone);
            avatarView = view.findViewById(R.id.member_img);
            statusIconView = view.findViewById(R.id.status_img);
            container = view.findViewById(R.id.mem_container_lay);

        }

        public void attachData(Member m) {

            final String m_uuid = m.uuid;

            final String n = m.name.trim();

            // Uses the first space-separated word of the trimmed name. The next line cuts it to at
            // most 7 characters, so "Alexandria Smith" becomes "Alexand".
            final String fn = n.split(" ")[0];

            final String name = fn.substring(0, Math.min(fn.length(), 7));

            final Bitmap bitmap = m.getPhoto();

            // Applies only to the member whose uuid equals the stored "uuidFP". If this member's
            // last location is at least one GPS interval old, CallWorker.schedule() is called.
            if (m_uuid.equals(Config.getString2("uuidFP"))) {

                String s_locationTime = GetLocationWorker.formatLocationTime(Config.getString2("uuidFP"), "millisecond");

                long lastLocationTime = Long.parseLong(s_locationTime);

                // The interval is stored in seconds and converted to milliseconds here. For
                // example, 300 becomes 300000, so a diff of 400000 ms meets the condition.
                long interval = DatabaseInterface.getMinimumInterval("gpsinterval") * 1000;

                long diff = System.currentTimeMillis() - lastLocationTime;

                boolean condition = diff >= interval;

                if (LogWriter.isLoggable(Log.INFO)) {

                    LogWriter.log(Log.DEBUG, "LastLocationTime : " + lastLocationTime + " , interval : " + interval + " , diff : " + diff + " , condition : " + condition);

                }

                if (condition) {

                    if (LogWriter.isLoggable(Log.INFO)) {

                        LogWriter.log(Log.DEBUG, "LastLocationTime : CallWorker.setCallWorker() : ");

                    }

                    CallWorker.schedule();

                }

            }

            final View itemView = this.itemView;

            // A fresh object is stored as the view tag on each bind. onPostExecute compares it by
            // identity, so a result arriving after the holder was recycled is dropped.
            final Object bindToken = new Object();

            itemView.setTag(R.id.item_container, bindToken);

            final TextView percentView = this.percentView;

            final TextView timeView = this.timeView;

            final TextView distanceView = this.distanceView;

            final ImageView iconView = this.statusIconView;

            final LinearLayout box = this.container;

            // Position captured at bind time; the click handler compares it against the
            // "maxmemberfp" limit.
            final int position = this.getAdapterPosition();

            // Reads location details off the main thread. onPostExecute runs on the main thread,
            // which makes it the step allowed to touch the views.
            new AsyncTask() {

                protected Location doInBackground(java.lang.Object... args) {

                    final Location l = GetLocationWorker.getLocationDetails(m_uuid);

                    return l;

                }

                protected void onPostExecute(java.lang.Object obj) {

                    final Location l = (Location) obj;

                    // The holder was rebound to another item while this task ran.
                    if (itemView.getTag(R.id.item_container) != bindToken) {

                        return;

                    }

                    if (context == null) {

                        context = FamilyContant.appContext;

                    }

                    final long nowTime = System.currentTimeMillis();

                    // Cutoff 86,400,000 ms before now. Locations older than this count as stale
                    // for dimming and for the click path.
                    final long comp = nowTime - 24 * 60 * 60 * 1000; // 24 HOUR

                    String speed;

                    String distance;

                    // These defaults are shown when no location exists: 0% battery, which gives
                    // the red styling, and 0 m.
                    String percent = "0";

                    long location_time = 0;

                    String last_seen = "0";

                    String lon = "0";

                    String lat = "0";

                    if (l != null) {

                        percent = l.battery;

                        speed = l.speed;

                        lon = l.longitude;

                        lat = l.latitude;

                        // l.time must be a numeric epoch-millisecond string, or parseLong throws
                        // inside onPostExecute.
                        location_time = Long.parseLong(l.time);

                        last_seen = timeAgo(location_time, false);

                        // The "Last seen" prefix is skipped only when timeAgo's text equals "Now",
                        // ignoring case.
                        if (last_seen.equalsIgnoreCase("Now")) {

                            timeView.setText(last_seen);

                        } else {

                            timeView.setText(context.getResources().getString(R.string.last_seen) + " " + last_seen);

                        }

                    } else {

                        // timeAgo(0, true) measures from the epoch, so last_seen becomes a large
                        // short-form day count.
                        last_seen = timeAgo(0, true);

                        timeView.setText(context.getResources().getString(R.string.no_location));

                        speed = "0";

                    }

                    // Speed is parsed as a double and truncated, so "3.8" is shown as "3 m". Text
                    // that is not numeric throws here.
                    distance = String.valueOf(Double.valueOf(speed).intValue());

                    String percentText = percent + "%";

                    percentView.setText(percentText);


                    String distanceText = distance + " m";

                    distanceView.setText(distanceText);

                    // percent must be an integer string. 50 or more is green, 11 to 49 is yellow,
                    // and 10 or less is red, for both the text and the icon tint.
                    if (Integer.parseInt(percent) >= 50) {

                        percentView.setTextColor(ContextCompat.getColor(FamilyContant.appContext, R.color.batteryColorGreen));

                        iconView.setColorFilter(ContextCompat.getColor(FamilyContant.appContext, R.color.batteryColorGreen), PorterDuff.Mode.SRC_IN);

                    } else if (Integer.parseInt(percent) > 10) {

                        percentView.setTextColor(ContextCompat.getColor(FamilyContant.appContext, R.color.batteryColorYellow));

                        iconView.setColorFilter(ContextCompat.getColor(FamilyContant.appContext, R.color.batteryColorYellow), PorterDuff.Mode.SRC_IN);


                    } else {

                        percentView.setTextColor(ContextCompat.getColor(FamilyContant.appContext, R.color.batteryColorRed));

                        iconView.setColorFilter(ContextCompat.getColor(FamilyContant.appContext, R.color.batteryColorRed), PorterDuff.Mode.SRC_IN);

                    }

                    // Dims the card to 45% opacity when there is no location or it is older than
                    // the 24-hour cutoff; otherwise opacity is reset to full for a recycled view.
                    if (l == null || location_time < comp) {

                        box.setAlpha(0.45f);

                    } else {

                        box.setAlpha(1f);

                    }

                    // Final copies so the click listener below can capture this bind's values.
                    final String uuid = m_uuid;

                    final String f_distance = distance;

                    final String f_percent = percent;

                    final String f_last_seen = last_seen;

                    final String f_lat = lat;

                    final String f_lon = lon;

                    final long f_location_time = location_time;

                    itemView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            String desc;

                            // Only positions below the "maxmemberfp" count are usable; with a
                            // value of 3, positions 0 to 2 respond and later members get the
                            // upgrade dialog. A non-numeric setting throws.
                            if (position < Integer.parseInt(Config.getString2("maxmemberfp"))) {

                                // A stale or missing location goes through the confirm dialog
                                // first; a fresh one goes straight to the listener.
                                if (l == null || f_location_time < comp) {

                                    if (l == null) {

                                        desc = context.getResources().getString(R.string.last_seen_description_new_removed_update);

                                        // With no location, the " xxxxxx" placeholder is removed.
                                        // In the branch below, it is replaced by "Last seen" and
                                        // the relative time.
                                        desc = desc.replace(" xxxxxx", "");

                                    } else {

                                        desc = context.getResources().getString(R.string.last_seen_description_new_removed_update).replace(" xxxxxx", " " + FamilyContant.appContext.getString(R.string.last_seen) + " " + f_last_seen);

                                    }

                                    HomeHorizontalAdapter.showConfirmDialog(uuid, name, desc, f_distance, f_percent, f_last_seen, f_lat, f_lon, bitmap);

                                } else {

                                    HomeHorizontalAdapter.clickListener.onConfirm(name, f_distance, f_percent, f_last_seen, f_lat, f_lon, bitmap, uuid);

                                }

                            } else {

                                Helper.showUpgradeToPremiumDialog(context, context.getResources().getString(R.string.unlimited_member), R.drawable.ic_upgrade_premium_1, 3, uuid, Integer.valueOf(Config.getFamilyId()));

                            }

                        }
                    });

                }

            }.execute();

            // Name and photo are set synchronously, before the location task finishes.
            this.nameView.setText(name);

            // Glide rounds the corners with a 20-pixel radius.
            Glide.with(avatarView).load(bitmap).transform(new RoundedCorners(20)).into(avatarView);

            avatarView.setImageBitmap(bitmap);

        }
    }

    /**
     * Holds no fields; its click behaviour is attached in onBindViewHolder.
     */
    public static class AddItemViewHolder extends RecyclerView.ViewHolder {

        protected AddItemViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Stores the Activity statically, replacing whatever an earlier adapter set.
     */
    public HomeHorizontalAdapter(Activity context, ArrayList members, ClickListener clickListener) {

        HomeHorizontalAdapter.context = context;

        this.members = members;

        HomeHorizontalAdapter.clickListener = clickListener;

    }

    /**
     * Every position below members.size() is a member. The single extra position added by
     * getItemCount is the add button.
     */
    @Override
    public int getItemViewType(int position) {

        if (position < members.size()) {

            return 1; // MEMBER ITEM TYPE

        } else {

            return 2; // ADD MEMBER BUTTON VIEW TYPE
        }


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Stays null for any view type other than 1 or 2.
        RecyclerView.ViewHolder holder = null;

        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        View view;

        switch (viewType) {

            case 1:

                view = inflater.inflate(R.layout.home_hoz_member_item, viewGroup, false);

                holder = new MemberViewHolder(view);

                break;

            case 2:

                view = inflater.inflate(R.layout.home_hoz_add_member_button, viewGroup, false);

                holder = new AddItemViewHolder(view);

                break;

        }

        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof MemberViewHolder) {

            // Positions here are always below members.size(), because getItemViewType gives type 1
            // only in that range.
            Member m = (Member) members.get(position);

            ((MemberViewHolder) viewHolder).attachData(m);

        } else if (viewHolder instanceof AddItemViewHolder) {

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // When the member limit is reached, a premium dialog is shown; otherwise the
                    // invite instructions screen opens from the static context.
                    if (Helper.isMemberLimitReached()) {

                        Helper.showPremiumDialog(context, R.drawable.ic_upgrade_premium_1, context.getResources().getString(R.string.unlimited_member));

                    } else {

                        Intent iv = new Intent(context, HowToInviteMemberActivityNew.class);

                        context.startActivity(iv);

                    }
                }
            });
        }

    }


    @Override
    public int getItemCount() {

        // The +1 is the add-member cell, so an empty list still shows that one button.
        return members.size() + 1;

    }

    /**
     * Non-cancelable dialog. The negative button opens the troubleshoot screen with "member_uuid"
     * and "member_name" extras; OK closes the dialog and forwards the same values to clickListener
     * in onConfirm's order.
     */
    public static void showConfirmDialog(String uuid, final String name_f, String message, String detail, String percent, String last_seen, String lat, String lng, Bitmap bitmap) {

        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

        builder.setTitle(name_f);

        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton(context.getString(R.string.contact_other_member), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {

                        // The Intent is built with the application context but started from the
                        // static context.
                        Intent iv = new Intent(FamilyContant.appContext, TroubleshootActivityNew.class);

                        iv.putExtra("member_uuid", uuid);

                        iv.putExtra("member_name", name_f);

                        context.startActivity(iv);

                    }
                })
                .setPositiveButton(context.getString(R.string.okay), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {

                        dialog.cancel();

                        if (clickListener != null) {

                            clickListener.onConfirm(name_f, detail, percent, last_seen, lat, lng, bitmap, uuid);

                        }

                    }

                });

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Returns only the largest whole unit that is nonzero. For example, 90,061,000 ms ago gives 1
     * day; 3,700,000 ms gives 1 hour; under 60 s, or a time in the future, gives the "now" string.
     * isShort chooses the short unit strings.
     */
    public static String timeAgo(long time, boolean isShort) {

        if (context == null) {

            return "";

        }

        long delta_in_sec = System.currentTimeMillis() - time;

        final int MILLIS_PER_DAY = 24 * 60 * 60 * 1000; //86400000

        final int MILLIS_PER_HOUR = 60 * 60 * 1000; //3600000

        final int MILLIS_PER_MINUTE = 60 * 1000; //60000

        // Integer division drops the remainder; each later unit is computed from what is left
        // after the larger unit is subtracted.
        int days = (int) (delta_in_sec / MILLIS_PER_DAY);

        delta_in_sec = delta_in_sec - (days * MILLIS_PER_DAY);

        int hours = (int) (delta_in_sec / MILLIS_PER_HOUR);

        delta_in_sec = delta_in_sec - (hours * MILLIS_PER_HOUR);

        int minutes = (int) (delta_in_sec / MILLIS_PER_MINUTE);

        String t = null;

        if (days > 0) {

            t = days + " " + context.getResources().getString(isShort ? R.string.day : R.string.days);

        } else if (hours > 0) {

            t = hours + " " + context.getResources().getString(isShort ? R.string.hr : R.string.hours);

        } else if (minutes > 0) {

            t = minutes + " " + context.getResources().getString(isShort ? R.string.min : R.string.mins);

        } else {

            // Uses the application context rather than the static context for the "now" text.
            t = FamilyContant.appContext.getResources().getString(R.string.now);

        }

        return t;

    }
}
