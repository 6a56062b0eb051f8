/*
 * Turns alert rows read from a database cursor into a timeline list. Each cursor row becomes an
 * Alert, the alerts are grouped under date header rows, and a trailing promotional row is added
 * when ads are on. The flat rows list mixes DateHeader markers and Alert objects, while the header
 * captions live in a separate list kept in the same order. Binding finds an alert's or caption's
 * index by counting the other kind of row before the position. Filters copy matching alerts into a
 * second list, rebuild rows from it, and set a flag telling binding and the fast-scroll popup
 * which list to index. Each alert's message text is parsed by type to get coordinates, accuracy,
 * speed or place, which feed the row's texts, icons and its click, map and chat actions.
 */
package net.zaldavik.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.AdapterListUpdateCallback;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingFlowParams;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;
import com.google.common.collect.ImmutableList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.zaldavik.android.ChildSettingPreference;
import net.zaldavik.android.InAppBillingIntroActivity;
import net.zaldavik.android.R;
import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.fastscroller.PopupTextProvider;
import net.zaldavik.android.fragments.AlertFragment;
import net.zaldavik.android.models.DateHeader;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.ui.MessengerConversationActivityNew;
import net.zaldavik.android.protocol.Alert;
import net.zaldavik.android.protocol.Place;

/**
 * Positions 0 to rows.size()-1 come from rows, and one extra position after them is the upgrade
 * row when getItemCount adds it. rows must always be built from the list that binding reads, or
 * the counted indexes go out of step.
 */
public class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements PopupTextProvider {
    public OnItemClickListener itemClickListener;
    public final Context context;
    /**
     * Every loaded alert, in the order loadAlerts placed them; the filters read from it but never
     * change it.
     */
    public final ArrayList<Alert> allAlerts;
    /**
     * One caption per DateHeader in rows, in the same order, so the n-th header in rows shows the
     * n-th entry here.
     */
    public final ArrayList<String> dateHeaderTexts;
    /**
     * Mixed DateHeader and Alert entries, rebuilt by buildRows; counting each kind before a
     * position is how list indexes are recovered.
     */
    public final ArrayList<Object> rows;
    /**
     * When true, alert rows and popup text read filteredAlerts instead of allAlerts.
     */
    public boolean filterActive = false;
    public ArrayList<Alert> filteredAlerts;
    public AlertFragment alertFragment = null;

    private static final int TYPE_ALERT = 0;
    private static final int TYPE_DATE_HEADER = 1;
    private static final int TYPE_UPGRADE_TO_PRO = 2;
    /**
     * Starts as the creation time in milliseconds as text; loadAlerts overwrites it with each
     * row's time, so it ends as the time of the last cursor row read.
     */
    public String lastRefreshTime = "" + System.currentTimeMillis();

    /**
     * The fragment must be an AlertFragment. It is stored before loading because loadAlerts calls
     * dismissLoadingDialog on it when the cursor is null, closed or empty. Loading runs with
     * forApply false, so loadAlerts builds no rows; the buildRows call below does it from the
     * unfiltered list.
     */
    public TimelineAdapter(Activity context, Cursor messages, Fragment fragment) {
        this.context = context;
        this.alertFragment = (AlertFragment) fragment;
        allAlerts = new ArrayList<>();
        dateHeaderTexts = new ArrayList<>();
        rows = new ArrayList<>();

        boolean forFilter = false;
        String type = "All";
        boolean isNewAlert = false;
        boolean applyFilter = false;
        loadAlerts(messages, applyFilter, type, forFilter, isNewAlert);

        buildRows(allAlerts);
    }

    /**
     * Returns "Today" or "Yesterday" when the time falls on the current or previous calendar day
     * in the default time zone. Otherwise it returns a day and month label, with the year unless
     * isOnlyMonth is set: the pattern "dd MMM" simply drops the "yyyy" part.
     */
    public static String formatDate(long time, boolean isOnlyMonth) {
        long currentTimeMillis = System.currentTimeMillis();
        Calendar messageCal = Calendar.getInstance();
        messageCal.setTimeInMillis(time);
        Calendar todayCal = Calendar.getInstance();
        todayCal.setTimeInMillis(currentTimeMillis);

        // Both year and day of year must match, so the same day number in another year is not
        // "Today".
        boolean isToday = messageCal.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR) &&
            messageCal.get(Calendar.DAY_OF_YEAR) == todayCal.get(Calendar.DAY_OF_YEAR);
        if (isToday) {
            return "Today";
        }

        // Subtracting a day through Calendar crosses year ends, so on the first day of a year the
        // last day of the previous year counts as "Yesterday".
        Calendar yesterdayCal = Calendar.getInstance();
        yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);
        boolean isYesterday = yesterdayCal.get(Calendar.YEAR) == messageCal.get(Calendar.YEAR) &&
            yesterdayCal.get(Calendar.DAY_OF_YEAR) == messageCal.get(Calendar.DAY_OF_YEAR);
        if (isYesterday) {
            return "Yesterday";
        }

        SimpleDateFormat sdf =
            isOnlyMonth ? new SimpleDateFormat("dd MMM", Locale.getDefault()) : new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        return sdf.format(new Date(time));
    }

    /**
     * A position that does not hold an Alert is a header if rows has a DateHeader there, otherwise
     * the upgrade row; positions at or past rows.size() always get the upgrade type.
     */
    @Override
    public int getItemViewType(int position) {
        if (position >= rows.size() || !(rows.get(position) instanceof Alert)) {
            if ((position < rows.size()) && (rows.get(position) instanceof DateHeader)) {
                return TYPE_DATE_HEADER;
            } else {
                return TYPE_UPGRADE_TO_PRO;
            }
        }
        return TYPE_ALERT;
    }

    /**
     * Each of the three view types gets its own layout and holder; any other type value falls to
     * the alert layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_DATE_HEADER) {
            View view = inflater.inflate(R.layout.list_item_date_header, parent, false);
            return new DateHeaderViewHolder(view);
        } else if (viewType == TYPE_UPGRADE_TO_PRO) {
            View view = inflater.inflate(R.layout.timeline_promotional_item, parent, false);
            return new UpgradeToProViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.zaldavik_alert_timeline_item, parent, false);
            return new AlertViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DateHeaderViewHolder) {
            // Counts the non-header rows before this position; subtracting that count leaves the
            // number of headers before it, which is this header's index in dateHeaderTexts. For
            // rows [H, A, A, H, A] at position 3, two non-header rows come first, so 3 - 2 = 1
            // picks the second caption.
            int dateHeaderIndex = 0;
            for (int i = 0; i < position; i++) {
                if (rows.get(i) instanceof DateHeader) continue;
                dateHeaderIndex++;
            }
            String date = dateHeaderTexts.get(position - dateHeaderIndex);
            ((DateHeaderViewHolder) holder).dateText.setText(date);
        } else if (holder instanceof UpgradeToProViewHolder) {
            UpgradeToProViewHolder upgradeToProViewHolder = (UpgradeToProViewHolder) holder;

            // A tap on the text opens the plan intro screen using the item view's own context.
            upgradeToProViewHolder.upgradeText.setOnClickListener(v -> {
                Intent intent = new Intent(upgradeToProViewHolder.itemView.getContext(), InAppBillingIntroActivity.class);
                upgradeToProViewHolder.itemView.getContext().startActivity(intent);
            });

            upgradeToProViewHolder.upgradeButton.setOnClickListener(v -> {
                // Both static fields and the month plan's details must be set. The plan is marked
                // "Monthly", and the first subscription offer's token is used. Listeners are
                // replaced on each bind.
                if ((AlertFragment.billingManager != null) && (AlertFragment.activity != null)
                        && (AlertFragment.billingManager.premiumOneMonthDetails != null)) {
                    InAppBillingIntroActivity.selectedPlan = "Monthly";
                    ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(AlertFragment.billingManager.premiumOneMonthDetails)
                            .setOfferToken(AlertFragment.billingManager.premiumOneMonthDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                            .build()
                        );

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();
                    AlertFragment.billingManager.launchBillingFlow2(AlertFragment.activity, billingFlowParams);
                } else {
                    // The toast uses the app-wide context held in FamilyContant, not the row's
                    // context.
                    Toast.makeText(FamilyContant.appContext, R.string.purchase_not_supported, Toast.LENGTH_LONG).show();
                }
            });
        } else if (holder instanceof AlertViewHolder) {
            // Nothing is bound while no alerts are loaded.
            if (allAlerts.isEmpty()) {
                return;
            }
            // Counts the non-alert rows before the position; what remains is this alert's index in
            // whichever list rows was built from. In [H, A, A, H, A], position 4 has two headers
            // before it, giving index 2.
            int dateHeaderIndex2 = 0;
            for (int i = 0; i < position; i++) {
                if (rows.get(i) instanceof Alert) continue;
                dateHeaderIndex2++;
            }
            Alert alert = filterActive ?
                filteredAlerts.get(position - dateHeaderIndex2) :
                allAlerts.get(position - dateHeaderIndex2);
            boolean isGroupTop;
            boolean isGroupBottom;

            // A row starts a group when it is the first row or comes right after a header.
            if (((position == 0) || (rows.get(position - 1) instanceof DateHeader))) {
                isGroupTop = true;
            } else {
                isGroupTop = false;
            }

            // With ads on, the count includes the upgrade slot, so subtracting 2 instead of 1
            // still lands on the last entry of rows. isLast is tested first, so rows.get(position
            // + 1) is never read past the end.
            boolean isLast = (position == getItemCount() - (Helper.areAdsEnabled() ? 2 : 1));
            if (isLast || rows.get(position + 1) instanceof DateHeader) {
                isGroupBottom = true;
            } else {
                isGroupBottom = false;
            }

            AlertViewHolder alertViewHolder = (AlertViewHolder) holder;

            // A new listener is added on each bind and removes itself on its first pre-draw, once
            // layout has given real heights.
            alertViewHolder.contentLayout
                .getViewTreeObserver()
                .addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // Stretch the timeline divider to the measured row height.
                            alertViewHolder.contentLayout
                                .getViewTreeObserver()
                                .removeOnPreDrawListener(this);

                            // Heights are converted to dp and truncated. The line length is the
                            // content height minus 6 dp, the date height and one icon height: the
                            // right icon for a group bottom, otherwise the left. With density 2,
                            // content 300 px, date 20 px and icon 48 px: 150 - (6 + 10 + 24) = 110
                            // dp, set as 220 px.
                            int contentHeight = alertViewHolder.contentLayout.getHeight();
                            int dateHeight = alertViewHolder.dateText.getHeight();
                            int leftIconHeight = alertViewHolder.leftIcon.getHeight();
                            int rightIconHeight = alertViewHolder.rightIcon.getHeight();
                            int extraLayoutHeight = alertViewHolder.extraLayout.getHeight();
                            float density = holder.itemView.getContext().getResources().getDisplayMetrics().density;

                            int contentHeightInDp = (int) (contentHeight / density);
                            int dateHeightInDp = (int) (dateHeight / density);
                            int leftIconHeight2Dp = (int) (leftIconHeight / density);
                            int rightIconHeight2Dp = (int) (rightIconHeight / density);

                            int padding = 2 * 3;
                            if (isGroupBottom) {
                                padding += dateHeightInDp + rightIconHeight2Dp;
                            } else {
                                padding += dateHeightInDp + leftIconHeight2Dp;
                            }
                            float lineLength = contentHeightInDp - padding;

                            int px = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, lineLength, context.getResources().getDisplayMetrics());

                            ViewGroup.LayoutParams layoutParams = alertViewHolder.divider.getLayoutParams();
                            // The width is fixed at 2 dp whatever the layout file sets.
                            layoutParams.width = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
                            layoutParams.height = px;
                            alertViewHolder.divider.setLayoutParams(layoutParams);

                            // Returning true lets the current frame draw.
                            return true;
                        }
                    }
                );


            // name holds the uuid and phoneNumber the member's display name. placeIdentification
            // is the place id, which loadAlerts stores only for types other than speed, checkin
            // and panic.
            String type = alert.getType();
            String name = alert.getUuid();
            String phoneNumber = alert.getMemberName();
            long when = alert.getTime();
            String msg = alert.getMessage();
            String msgType = alert.getmsgType();
            long placeId = alert.getId();
            long placeIdentification = alert.getSequence();
            String time = Helper.formatTimeOnly(when);

            // These defaults are kept when a type's parsing does not set them, and are passed on
            // to the click handlers.
            String addName = "";
            double latitude = 0;
            double longitude = 0;
            String accuracy = "";
            String range = "0";
            boolean isLoc = false;
            alertViewHolder.nameText.setText(phoneNumber);
            LatLng latLng1;
            if (alert.getType().equalsIgnoreCase("checkin")) {
                alertViewHolder.statusText.setText("Checked In");
                // Each offset is the length of its label ("Latitude : " is 11 characters), and
                // ending one character before the next label drops the separator. A missing label
                // makes indexOf return -1 and the substring calls throw, so check-in text must
                // carry the latitude, longitude and accuracy labels and "http:".
                String lat1 = msg.substring(msg.indexOf("Latitude : ") + 11, msg.indexOf("Longitude") - 1);
                String lon1 = msg.substring(msg.indexOf("Longitude : ") + 12, msg.indexOf("Accuracy") - 1);
                String range1 = msg.substring(msg.indexOf("Accuracy : ") + 11, msg.indexOf("http:") - 1);
                String addName1 = "";
                if (msg.contains("Address")) {
                    // The address runs to the end of the message.
                    addName1 = msg.substring(msg.indexOf("Address : ") + 10, msg.length());
                }
                LogWriter.log(Log.DEBUG, "lat1 : " + lat1 + " , lng1 : " + lon1 + " , range1 : " + range1 + " , addName1 : " + addName1);
                latitude = Double.valueOf(lat1);
                longitude = Double.valueOf(lon1);
                // Accuracy is truncated to a whole number: "12.7" becomes "12".
                range = String.valueOf(Double.valueOf(range1).intValue());


                if (TextUtils.isEmpty(addName1)) {
                    addName1 = "";
                }
                if (!TextUtils.isEmpty(addName1)) {
                    alertViewHolder.statusText.setText("Checked in At: " + addName1);
                } else {
                    // Coordinates are floored to five decimals: 12.3456789 becomes 1234567.89,
                    // floored to 1234567, then shown as 12.34567.
                    alertViewHolder.statusText.setText("Checked in At: Latitude: " + Math.floor(latitude * 100000) / 100000 + "\nLongitude: " + Math.floor(longitude * 100000) / 100000);
                }
                addName = addName1;
            } else if (!type.equalsIgnoreCase("Panic")) {
                // Other alerts are comma separated: field 0 is the speed, then latitude, longitude
                // and accuracy. Missing fields fall back to 0. A panic's text is free, so its
                // location is read in its own branch below.
                String msgs[] = msg.split(",");
                latitude = msgs.length > 1 ? Double.valueOf(msgs[1]) : 0;
                longitude = msgs.length > 2 ? Double.valueOf(msgs[2]) : 0;
                range = msgs.length > 3 ? String.valueOf(Double.valueOf(msgs[3]).intValue()) : "0";
            }
            // For panics this pair stays 0,0 unless the panic branch parses a location.
            latLng1 = new LatLng(latitude, longitude);
            String statusText = context.getString(R.string.alert_status_default);
            if (alert.getType().equalsIgnoreCase("checkin")) {
                // The "xxxxxx" placeholder in the accuracy string is replaced by the whole-number
                // range.
                alertViewHolder.detailText.setText(context.getResources().getString(R.string.alert_accuracy_horizontal).replace("xxxxxx", range));
            } else if (type.equalsIgnoreCase("speed")) {
                // Speed is field 0 of the same comma-separated text.
                String msgs[] = msg.split(",");
                if (msgs.length > 0) {
                    String speed = msgs[0];
                    // A stored unit of 1 divides the speed by 1.6, so "80" shows as 50.0, and an
                    // empty field shows 0. Any other unit shows the raw number with the km/h
                    // label.
                    int speedUnit = ChildSettingPreference.getIntPref(FamilyContant.appContext, 0, "key_speed_unit");
                    if (speedUnit == 1) {
                        String convSpeed = "0";
                        if (!TextUtils.isEmpty(speed))
                            convSpeed = String.valueOf(Double.valueOf(speed) / 1.6);
                        statusText = context.getString(R.string.alert_speed_title) + " " + convSpeed + " " + context.getResources().getString(R.string.alert_speed_mih);
                    } else
                        statusText = context.getString(R.string.alert_speed_title) + " " + speed + " " + context.getResources().getString(R.string.alert_speed_kmh);
                }
                alertViewHolder.statusText.setText(statusText);
            } else if (type.equalsIgnoreCase("Panic")) {
                // Splits on the first newline only. When the first part is the "Panic message"
                // heading, the second part is read instead.
                String[] splitess = msg.split("\n", 2);
                int index = 0;
                if (splitess[0].contains("Panic message")) {
                    index++;
                }
                if (splitess[index].contains("Latitude:") || splitess[index].contains("My Location :")) {
                    isLoc = true;
                }

                if (splitess[index].contains("Accuracy:")) {
                    // Accuracy is the text right after "Accuracy:" up to the first space or
                    // newline, so "Accuracy:15 m" gives "15".
                    String locPrivider = splitess[index].substring(splitess[index].indexOf("Accuracy:") + 9);
                    accuracy = locPrivider.split(" ")[0].split("\n")[0];
                }

                // Without a parsed location, the whole selected part is shown as the status.
                String locText = splitess[index];

                if (isLoc) {
                    try {
                        // The coordinates come from the text after "q=" in the part after the
                        // first newline, read as "lat,lng". Any parse failure is logged, and
                        // latLng1 stays 0,0.
                        String url = msg.split("\n", 2)[1].split("q=", 2)[1];
                        String[] latlngsplit = url.split(",", 2);
                        if (latlngsplit != null && latlngsplit.length >= 1) {
                            latLng1 = new LatLng(Double.parseDouble(latlngsplit[0]), Double.parseDouble(latlngsplit[1]));
                            // The shown text drops everything from the first "\nLatitude:" or
                            // "\nMy Location :" onward, leaving only the message above the
                            // coordinates.
                            locText = splitess[index].split("\nLatitude:", 2)[0].split("\nMy Location :", 2)[0];
                        }
                    } catch (Exception E) {
                        LogWriter.logException(E);
                    }
                }
                alertViewHolder.statusText.setText(locText);
            } else {
                // The place is looked up by the stored place id and the current family id; a zero
                // id keeps the default status text.
                if (placeIdentification != 0) {
                    Place placeTemp = GetPlaces.findPlace("" + placeIdentification, Config.getFamilyId());
                    if (type.equalsIgnoreCase("in")) {
                        statusText = context.getString(R.string.alert_in_geo) + " " + (placeTemp != null ? placeTemp.name : null);
                    } else if (type.equalsIgnoreCase("out")) {
                        statusText = context.getString(R.string.alert_out_geo) + " " + (placeTemp != null ? placeTemp.name : null);
                    }
                }
                alertViewHolder.statusText.setText(statusText);
            }
            // The photo is looked up by uuid and family and loaded as a bitmap with corners
            // rounded by 25 px.
            ImageView image = alertViewHolder.avatarImage;

            ((RequestBuilder) Glide.with(image).asBitmap()
                .transform(new RoundedCorners(25)))
                .load(GetFamilyMembers.getMemberPhoto(name, Config.getFamilyId()))
                .into(image);

            // Reads the visibility left on this view by the layout or an earlier bind; each type
            // branch below then sets it visible.
            if (alertViewHolder.dateText.getVisibility() == View.VISIBLE) {
                alertViewHolder.dateText.setText(time);
            }

            // A group's first row and any middle row show the type icon on the left; the last row
            // of a group that is not also its first shows it on the right. A single-row group
            // counts as first, so it uses the left icon. Both icons' visibility is set on every
            // bind, which clears what a recycled holder showed before.
            if (alert.getType().equalsIgnoreCase("checkin")) {
                if (isGroupTop) {
                    alertViewHolder.leftIcon.setImageResource(R.drawable.checkin);
                    alertViewHolder.leftIcon.setVisibility(View.VISIBLE);
                    alertViewHolder.rightIcon.setVisibility(View.GONE);
                    alertViewHolder.dateText.setVisibility(View.VISIBLE);
                } else if (isGroupBottom) {
                    alertViewHolder.rightIcon.setImageResource(R.drawable.checkin);
                    alertViewHolder.leftIcon.setVisibility(View.GONE);
                    alertViewHolder.rightIcon.setVisibility(View.VISIBLE);
                    alertViewHolder.dateText.setVisibility(View.VISIBLE);
                } else {
                    alertViewHolder.leftIcon.setImageResource(R.drawable.checkin);
                    alertViewHolder.leftIcon.setVisibility(View.VISIBLE);
                    alertViewHolder.rightIcon.setVisibility(View.GONE);
                    alertViewHolder.dateText.setVisibility(View.VISIBLE);
                }
            } else if (type.equalsIgnoreCase("speed")) {
                alertViewHolder.detailText.setText(context.getResources().getString(R.string.alert_speed_alert));
                if (isGroupTop) {
                    alertViewHolder.leftIcon.setImageResource(R.drawable.speeding_alert);
                    alertViewHolder.leftIcon.setVisibility(View.VISIBLE);
                    alertViewHolder.rightIcon.setVisibility(View.GONE);
                    alertViewHolder.dateText.setVisibility(View.VISIBLE);
                } else if (isGroupBottom) {
                    alertViewHolder.rightIcon.setImageResource(R.drawable.speeding_alert);
                    alertViewHolder.leftIcon.setVisibility(View.GONE);
                    alertViewHolder.rightIcon.setVisibility(View.VISIBLE);
                    alertViewHolder.dateText.setVisibility(View.VISIBLE);
                } else {
                    alertViewHolder.leftIcon.setImageResource(R.drawable.speeding_alert);
                    alertViewHolder.leftIcon.setVisibility(View.VISIBLE);
                    alertViewHolder.rightIcon.setVisibility(View.GONE);
                    alertViewHolder.dateText.setVisibility(View.VISIBLE);
                }
            } else if (type.equalsIgnoreCase("Panic")) {
                alertViewHolder.detailText.setText("Needed help!");
                if (isGroupTop) {
                    alertViewHolder.leftIcon.setImageResource(R.drawable.panic);
                    alertViewHolder.leftIcon.setVisibility(View.VISIBLE);
                    alertViewHolder.rightIcon.setVisibility(View.GONE);
                    alertViewHolder.dateText.setVisibility(View.VISIBLE);
                } else if (isGroupBottom) {
                    alertViewHolder.rightIcon.setImageResource(R.drawable.panic);
                    alertViewHolder.leftIcon.setVisibility(View.GONE);
                    alertViewHolder.rightIcon.setVisibility(View.VISIBLE);
                    alertViewHolder.dateText.setVisibility(View.VISIBLE);
                } else {
                    alertViewHolder.leftIcon.setImageResource(R.drawable.panic);
                    alertViewHolder.leftIcon.setVisibility(View.VISIBLE);
                    alertViewHolder.rightIcon.setVisibility(View.GONE);
                    alertViewHolder.dateText.setVisibility(View.VISIBLE);
                }
            } else {
                // Every type other than checkin, speed and panic is shown as a place alert, and
                // any of these whose type is not "in" gets the out icon.
                alertViewHolder.detailText.setText(context.getResources().getString(R.string.alert_geo_fence_alert));
                if (type.equalsIgnoreCase("in")) {
                    if (isGroupTop) {
                        alertViewHolder.leftIcon.setImageResource(R.drawable.place_in);
                        alertViewHolder.leftIcon.setVisibility(View.VISIBLE);
                        alertViewHolder.rightIcon.setVisibility(View.GONE);
                        alertViewHolder.dateText.setVisibility(View.VISIBLE);
                    } else if (isGroupBottom) {
                        alertViewHolder.rightIcon.setImageResource(R.drawable.place_in);
                        alertViewHolder.leftIcon.setVisibility(View.GONE);
                        alertViewHolder.rightIcon.setVisibility(View.VISIBLE);
                        alertViewHolder.dateText.setVisibility(View.VISIBLE);
                    } else {
                        alertViewHolder.leftIcon.setImageResource(R.drawable.place_in);
                        alertViewHolder.leftIcon.setVisibility(View.VISIBLE);
                        alertViewHolder.rightIcon.setVisibility(View.GONE);
                        alertViewHolder.dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (isGroupTop) {
                        alertViewHolder.leftIcon.setImageResource(R.drawable.place_out);
                        alertViewHolder.leftIcon.setVisibility(View.VISIBLE);
                        alertViewHolder.rightIcon.setVisibility(View.GONE);
                        alertViewHolder.dateText.setVisibility(View.VISIBLE);
                    } else if (isGroupBottom) {
                        alertViewHolder.rightIcon.setImageResource(R.drawable.place_out);
                        alertViewHolder.leftIcon.setVisibility(View.GONE);
                        alertViewHolder.rightIcon.setVisibility(View.VISIBLE);
                        alertViewHolder.dateText.setVisibility(View.VISIBLE);
                    } else {
                        alertViewHolder.leftIcon.setImageResource(R.drawable.place_out);
                        alertViewHolder.leftIcon.setVisibility(View.VISIBLE);
                        alertViewHolder.rightIcon.setVisibility(View.GONE);
                        alertViewHolder.dateText.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Set on every bind so a recycled holder does not keep the panic red.
            if (type.equalsIgnoreCase("Panic")) {
                alertViewHolder.detailText.setTextColor(context.getResources().getColor(R.color.red));
            } else {
                alertViewHolder.detailText.setTextColor(context.getResources().getColor(R.color.timeline_text));
            }

            // A panic without a location has nothing more to load, so the fragment's loading
            // dialog is closed here.
            if (type.equalsIgnoreCase("Panic")) {
                if (!isLoc) {
                    this.alertFragment.dismissLoadingDialog();
                }
            }

            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, "message read msgType : " + msgType);
            }
            // The indicator shows when the stored message kind is "2" for check-ins or "9" for
            // other types; msgType must not be null here.
            if (alert.getType().equalsIgnoreCase("checkin")) {
                if (msgType.equals("2")) {
                    alertViewHolder.indicatorText.setVisibility(View.VISIBLE);
                } else {
                    alertViewHolder.indicatorText.setVisibility(View.GONE);
                }
            } else {
                if (msgType.equals("9")) {
                    alertViewHolder.indicatorText.setVisibility(View.VISIBLE);
                } else {
                    alertViewHolder.indicatorText.setVisibility(View.GONE);
                }
            }

            // Copies go into effectively final locals so the listeners below capture this bind's
            // values.
            String finalType = type;
            double finalLatitude = latitude;
            double finalLongitude = longitude;
            String finalRange = range;
            String finalAddName = addName;
            LatLng finalLatLng1 = latLng1;
            String finalAccuracy = accuracy;
            // itemClickListener must be set before a row is tapped. The member's display name is
            // passed as phoneNumber and the uuid as the last argument.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(finalType, finalLatitude, finalLongitude, finalRange, when, phoneNumber, finalAddName, finalLatLng1, finalAccuracy, placeId, name);
                }
            });

            OnClickListener onClickListener = new OnClickListener(finalType, finalLatitude, finalLongitude, finalLatLng1);
            alertViewHolder.mapButton.setOnClickListener(onClickListener);
            // Rows carrying the user's own uuid, the stored value loadAlerts gives to the user's
            // own check-ins and panics, get no chat button. Other rows open a conversation keyed
            // by the uuid.
            if (name.equals(Config.getString2("uuidFP"))) {
                alertViewHolder.chatButton.setVisibility(View.GONE);
            } else {
                alertViewHolder.chatButton.setVisibility(View.VISIBLE);
                final String finalName = name;
                alertViewHolder.chatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, MessengerConversationActivityNew.class);
                        intent.putExtra("sms_number", finalName);
                        context.startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * One extra slot is added for the upgrade row when ads are enabled and there is at least one
     * row; an empty list shows nothing, not even that row.
     */
    @Override
    public int getItemCount() {
        if ((rows.isEmpty()) || (!Helper.areAdsEnabled())) {
            return rows.size();
        } else {
            return rows.size() + 1;
        }
    }

    /**
     * Adds one Alert per cursor row, reading columns by name. With isnewAlert each row is put at
     * index 0 in turn, so a batch A, B ends up as B, A ahead of the older alerts. forApply then
     * either runs the named filter or clears filtering and rebuilds rows; with forApply false,
     * rows is left as it was.
     */
    public void loadAlerts(Cursor cursor, boolean forApply, String type, boolean forFilter, boolean isnewAlert) {
        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
            int chatCursorSize = cursor.getCount();
            cursor.moveToFirst();
            do {
                if (LogWriter.isLoggable(Log.DEBUG))
                    LogWriter.log(Log.DEBUG, "-> message type : " + cursor.getString(cursor.getColumnIndex("_msgtype")) + " and type : " + cursor.getString(cursor.getColumnIndex("_type")));
                Alert current = new Alert();
                current.setType(cursor.getString(cursor.getColumnIndex("_msgtype")));
                current.setFamilyId(Config.getFamilyId());
                // For check-ins and panics, a _number equal to the family id marks the user's own
                // alert: the stored own uuid is used and the name becomes "You". Other types take
                // the number as the uuid and look up the member name.
                if (current.getType().equalsIgnoreCase("checkin") || current.getType().equalsIgnoreCase("Panic")) {
                    String uuid = !cursor.getString(cursor.getColumnIndex("_number")).equals(Config.getFamilyId()) ? cursor.getString(cursor.getColumnIndex("_number")) : Config.getString2("uuidFP");
                    current.setUuid(uuid);
                    current.setMemberame(uuid.equals(Config.getString2("uuidFP")) ? "You" :
                        GetFamilyMembers.getMemberName(current.getUuid(), current.getFamilyId()));
                } else {
                    String uuid = cursor.getString(cursor.getColumnIndex("_number"));
                    current.setUuid(uuid);
                    current.setMemberame(GetFamilyMembers.getMemberName(current.getUuid(), current.getFamilyId()));
                }
                long timeLong = cursor.getLong(cursor.getColumnIndex("time"));
                current.setTime(timeLong);
                lastRefreshTime = "" + timeLong;
                current.setMessage(cursor.getString(cursor.getColumnIndex("_text")));
                current.setmsgType(cursor.getString(cursor.getColumnIndex("_type")));
                long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
                current.setId(messageId);
                // Only place alerts read _placeid into the sequence, which binding treats as the
                // place id.
                if (!current.getType().equalsIgnoreCase("speed") && !current.getType().equalsIgnoreCase("checkin") && !current.getType().equalsIgnoreCase("Panic"))
                    current.setSequence(cursor.getLong(cursor.getColumnIndex("_placeid")));

                if (LogWriter.isLoggable(Log.INFO))
                    LogWriter.log(Log.DEBUG, "alert.getType() isnewAlert :: " + isnewAlert + " type " + current.getType());
                if (isnewAlert)
                    allAlerts.add(0, current);
                else
                    allAlerts.add(current);
            } while (cursor.moveToNext());
        } else {
            alertFragment.dismissLoadingDialog();
        }
        if (forApply) {
            if (LogWriter.isLoggable(Log.DEBUG))
                LogWriter.log(Log.DEBUG, "-> unFilteredAlertArrayList : " + allAlerts.size() + "  " + forFilter);
            if (forFilter) {
                // Filter keys are lower-case and matched exactly; any other value with forFilter
                // true leaves rows and filterActive unchanged.
                switch (type) {
                    case "panic":
                        showPanicAlerts();
                        break;
                    case "place":
                        // "place" keeps in, out and check-in alerts. "check-in" passes false for
                        // both flags, which still keeps check-ins because they are added whatever
                        // the flags are.
                        filterInAndOutAlerts(true, true);
                        break;
                    case "check-in":
                        filterInAndOutAlerts(false, false);
                        break;
                    case "speed":
                        showSpeedAlerts();
                        break;
                }
            } else {
                filterActive = false;
                buildRows(allAlerts);
            }
        }

    }

    /**
     * Notifies removal of every current position, including the upgrade slot, then clears
     * allAlerts, rows and dateHeaderTexts and deletes the stored history for id.
     */
    public void clearAlerts(int id) {
        notifyItemRangeRemoved(0, getItemCount());
        allAlerts.clear();
        rows.clear();
        dateHeaderTexts.clear();
        String tag = FamilyContant.tag;
        DatabaseInterface.deleteGeofenceHistory(id);
    }

    /**
     * Keeps only panic alerts, matched case-insensitively, in filteredAlerts, in allAlerts order.
     */
    public void showPanicAlerts() {
        filterActive = true;
        filteredAlerts = new ArrayList<Alert>();
        for (Alert alert : allAlerts) {
            if (alert.getType().equalsIgnoreCase("Panic")) {
                filteredAlerts.add(alert);
            }
        }
        // buildRows replaces rows first, so dispatchDiff is handed rows as the new list. The
        // notifyDataSetChanged that follows rebinds every position.
        buildRows(filteredAlerts);
        dispatchDiff(rows);
        notifyDataSetChanged();
    }

    public void filterInAndOutAlerts(boolean checkin_in, boolean checkin_out) {
        filterActive = true;
        filteredAlerts = new ArrayList<>();
        for (Alert alert : allAlerts) {
            // The continue keeps an "in" alert from being tested again.
            if (checkin_in && alert.getType().equalsIgnoreCase("in")) {
                filteredAlerts.add(alert);
                continue;
            }
            if (checkin_out && alert.getType().equalsIgnoreCase("out")) {
                filteredAlerts.add(alert);
            }
            // Check-ins are kept whatever the flags.
            if (alert.getType().equalsIgnoreCase("checkin")) {
                filteredAlerts.add(alert);
            }
        }
        buildRows(filteredAlerts);
        dispatchDiff(rows);
        notifyDataSetChanged();
    }

    /**
     * Same steps as showPanicAlerts, keeping speed alerts.
     */
    public void showSpeedAlerts() {
        filterActive = true;
        filteredAlerts = new ArrayList<>();
        for (Alert alert : allAlerts) {
            if (alert.getType().equalsIgnoreCase("speed")) {
                filteredAlerts.add(alert);
            }
        }
        buildRows(filteredAlerts);
        dispatchDiff(rows);
        notifyDataSetChanged();
    }

    /**
     * Adds a header whenever the formatted day differs from the previous alert's, so the input
     * must be ordered by day for each day to get a single header. Alerts from today, today and
     * yesterday give [H, A, A, H, A] with captions "Today" and "Yesterday". Empty input leaves
     * both lists cleared.
     */
    public void buildRows(List<Alert> alerts) {
        rows.clear();
        dateHeaderTexts.clear();

        if (alerts.isEmpty()) {
            return;
        }

        String lastDateHeader = null;
        for (Alert alert : alerts) {
            if (LogWriter.isLoggable(Log.INFO))
                LogWriter.log(Log.DEBUG, "alert.getType() :: " + alert.getType() + " time " + alert.getTime());
            // Headers use the full format with the year; the popup uses the short one.
            String dateHeader = formatDate(alert.getTime(), false);
            if (!dateHeader.equals(lastDateHeader)) {
                rows.add(new DateHeader());
                dateHeaderTexts.add(dateHeader);
                lastDateHeader = dateHeader;
            }
            rows.add(alert);
        }
        if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "dateHeaders.size() :: " + dateHeaderTexts.size());
    }

    /**
     * Gives the fast-scroll bubble the day and month of the alert at or after the position.
     * Subtracting the headers before the position maps both alert and header positions to an alert
     * index: in [H, A, A, H, A], position 3 (a header) has one header before it, giving index 2,
     * the alert under that header. The position is clamped to the last row, so the upgrade slot
     * reuses the last alert.
     */
    @Override
    public String getPopupText(int position) {
        if (allAlerts.isEmpty()) return "";
        int dateHeaderIndex = 0;
        for (int i = 0; i < position; i++) {
            if (rows.get(i) instanceof DateHeader) {
                dateHeaderIndex++;
            }
        }

        int p1 = Math.min(position, rows.size() - 1) - dateHeaderIndex;
        int p2 = Math.min(position, rows.size() - 1) - dateHeaderIndex;
        String date = formatDate(filterActive ? filteredAlerts.get(p1).getTime() : allAlerts.get(p2).getTime(), true);
        if (LogWriter.isLoggable(Log.INFO))
            LogWriter.log(Log.DEBUG, "dateHeaders.size() :: " + date);
        return date;
    }

    /**
     * Works out the difference between the current rows and newRows through TimelineDiffCallback
     * and sends the resulting inserts, removals, moves and changes to this adapter.
     */
    public void dispatchDiff(List<Object> newRows) {
        TimelineDiffCallback diffCallback = new TimelineDiffCallback(rows, newRows);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
        diffResult.dispatchUpdatesTo(new AdapterListUpdateCallback(this));
    }

    /**
     * Holds every view an alert row binds. They are looked up once per inflated row, so rebinding
     * only sets values.
     */
    public static class AlertViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameText;
        public final TextView detailText;
        public final TextView statusText;
        public final TextView dateText;
        public final ImageButton mapButton;
        public final ImageButton chatButton;
        public final ImageView avatarImage;
        public final TextView indicatorText;
        public final ImageView leftIcon;
        public final ImageView rightIcon;
        public final View divider;
        public final LinearLayout contentLayout;
        public final LinearLayout extraLayout;

        public AlertViewHolder(View itemView) {
            super(itemView);

            statusText = itemView.findViewById(R.id.status_text);
            nameText = itemView.findViewById(R.id.name_text);
            detailText = itemView.findViewById(R.id.detail_text);
            leftIcon = itemView.findViewById(R.id.image_icon_left);
            rightIcon = itemView.findViewById(R.id.image_icon_right);
            avatarImage = itemView.findViewById(R.id.avatar_image);
            chatButton = itemView.findViewById(R.id.chatButton);
            mapButton = itemView.findViewById(R.id.mapButton);
            dateText = itemView.findViewById(R.id.timeStampText);
            divider = itemView.findViewById(R.id.dividerView);
            contentLayout = itemView.findViewById(R.id.linear_layout);
            extraLayout = itemView.findViewById(R.id.extraLayout);
            indicatorText = itemView.findViewById(R.id.indicatorText);
        }
    }

    /**
     * Views of the trailing upgrade row: the text opens the plan intro screen and the button
     * starts the monthly purchase.
     */
    public static class UpgradeToProViewHolder extends RecyclerView.ViewHolder {
        public final MaterialTextView upgradeText;
        public final MaterialButton upgradeButton;

        public UpgradeToProViewHolder(View itemView) {
            super(itemView);
            upgradeButton = itemView.findViewById(R.id.upgrade_button);
            upgradeText = itemView.findViewById(R.id.upgrade_text);
        }
    }

    /**
     * Holds the caption view of a date header row.
     */
    public static class DateHeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView dateText;

        public DateHeaderViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.dateText);
        }
    }

    /**
     * Map button handler for one bound row. Panics open the coordinates parsed from the message
     * link, speed alerts show the location error toast, and other types open the latitude and
     * longitude parsed in onBindViewHolder. The location is sent as a geo URI of the form
     * geo:lat,lng?q=lat,lng. The intent is limited to one maps package, and when nothing in it
     * resolves, a toast says no map is installed.
     */
    class OnClickListener implements View.OnClickListener {
        private final LatLng latLng;
        private final double longitude;
        private final String type;
        private final double latitude;

        public OnClickListener(String finalType, double latitude, double longitude, LatLng latLng) {
            this.type = finalType;
            this.latitude = latitude;
            this.longitude = longitude;
            this.latLng = latLng;
        }

        @Override
        public void onClick(View view) {
            Uri mapUri = null;
            if (type.equalsIgnoreCase("Panic")) {
                String url = "geo:" + latLng.latitude + "," + latLng.longitude + "?q=" + latLng.latitude + "," + latLng.longitude;
                mapUri = Uri.parse(url);
            } else if (!type.equalsIgnoreCase("speed")) {
                String url = "geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude;
                mapUri = Uri.parse(url);
            }
            if (mapUri != null) {
                Intent intent2 = new Intent(Intent.ACTION_VIEW, mapUri);
                intent2.setPackage("com.google.android.apps.maps");
                if (intent2.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent2);
                } else {
                    Toast.makeText(context, "Map not installed on your device", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(context, "Error getting location..", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Receives a tapped row's type, parsed location, whole-number accuracy range, time, display
     * name, address, panic coordinates, panic accuracy, row id and uuid, in that order. The
     * display name arrives as phoneNumber and the uuid as phoneNumber1.
     */
    public interface OnItemClickListener {
        void onItemClick(String finalType, double latitude, double longitude, String range, long time, String phoneNumber, String address, LatLng latLng1, String accuracy, long placeId, String phoneNumber1);
    }

}
