/*
 * Turns a list of location records into a RecyclerView list grouped by day, with a date header row
 * before each run of records that share a day label. rebuildRows builds the mixed rows list and
 * the parallel dateHeaderLabels list. onBindViewHolder maps each row position back into one of
 * those lists by counting the rows of the other kind before it. Each bound record starts a
 * CityAsyncTask that looks up an address, first in the ADDRESS table and then through the platform
 * Geocoder, which caches what it finds. The task copies boundHolder and lastInDateGroup when it is
 * created, so onBindViewHolder sets both before starting it; its onPostExecute then resizes that
 * holder's timeline line to fit the text.
 */
package net.zaldavik.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.fastscroller.PopupTextProvider;
import net.zaldavik.android.models.DateHeader;
import net.zaldavik.android.models.MyLocationData;
import net.zaldavik.android.monitor.core.CallService;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.core.listener.NetworkConnectivityListener;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.util.Connectivity;

/**
 * Also supplies the fast scroller's popup label through getPopupText, which uses the short date
 * form.
 */
public class LocationHistoryAdapterNew extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements PopupTextProvider {
    /**
     * Receives the id of the tapped record; assign onItemClickListener to receive taps, or leave
     * it null to ignore them.
     */
    static public interface OnItemClickListener {
        void onItemClick(long id);
    }
    static public class DateHeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView dateText;
        public DateHeaderViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.dateText);
        }
    }

    /**
     * Holds one record row: its time, its address text, and the start and end icons with the
     * timeline line sized between them.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        public final TextView timeText;
        public final ImageView startIcon;
        public final View timelineLine;
        public final ImageView endIcon;
        public final TextView cityText;
        public final LinearLayout contentLayout;

        public CustomViewHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.timeText);
            startIcon = itemView.findViewById(R.id.startIcon);
            timelineLine = itemView.findViewById(R.id.timelineLine);
            endIcon = itemView.findViewById(R.id.endIcon);
            cityText = itemView.findViewById(R.id.cityText);
            contentLayout = itemView.findViewById(R.id.contentLayout);
        }
    }

    private static final int ITEM_TYPE_ITEM = 0;
    private static final int ITEM_TYPE_DATE_HEADER = 1;
    /**
     * Stores the caller's list reference as passed. rows and dateHeaderLabels are derived from it,
     * so they are rebuilt by passing the same list to rebuildRows.
     */
    public final List<MyLocationData> locations;
    public final DatabaseInterface database;
    /**
     * Display rows in order: DateHeader placeholders interleaved with MyLocationData records.
     * getItemCount and getItemViewType read this list directly.
     */
    public final ArrayList rows = new ArrayList<>();
    /**
     * Holds one label per DateHeader in rows, in the same order, so the n-th header row shows the
     * n-th label.
     */
    public final ArrayList dateHeaderLabels = new ArrayList();
    /**
     * This field and lastInDateGroup are overwritten on every bind and read by the field
     * initializers of the next CityAsyncTask, so they only ever hold the most recent bind's
     * values.
     */
    public RecyclerView.ViewHolder boundHolder;
    public boolean lastInDateGroup;
    public OnItemClickListener onItemClickListener;

    public LocationHistoryAdapterNew(ArrayList array, DatabaseInterface database) {
        locations = array;
        this.database = database;
        // Builds rows and labels immediately so getItemCount is valid before the first layout.
        rebuildRows(array);
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The view type comes from getItemViewType: records use the alert_list_item layout, and
        // anything else uses the date_header layout.
        if (viewType == ITEM_TYPE_ITEM) {
            View view = inflater.inflate(R.layout.alert_list_item, parent, false);
            return new CustomViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.date_header, parent, false);
            return new DateHeaderViewHolder(view);
        }
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Keeps the latest bound holder, which a new CityAsyncTask captures and sizes in onPostExecute.
        boundHolder = holder;
        if (holder instanceof DateHeaderViewHolder) {
            // Counts the record rows before this header; position minus that count is the number
            // of headers before it, which is this header's label index. Example: with rows [H, L0,
            // L1, H, L2], position 3 has two records before it, giving label index 1.
            int headerIndex = 0;
            for (int i = 0; i < position; i++) {
                if (!(rows.get(i) instanceof DateHeader)) {
                    headerIndex++;
                }
            }
            DateHeaderViewHolder headerHolder = (DateHeaderViewHolder) holder;
            String dateString = (String) dateHeaderLabels.get(position - headerIndex);
            headerHolder.dateText.setText(dateString);
        } else if (holder instanceof CustomViewHolder) {
            // Counts the headers before this record so that position minus the count indexes
            // locations. In the same example, position 4 has two headers before it, which gives
            // locations index 2.
            int headerIndex = 0;
            for (int i = 0; i < position; i++) {
                if (rows.get(i) instanceof DateHeader) {
                    headerIndex++;
                }
            }
            MyLocationData data = locations.get(position - headerIndex);
            // Group edges are judged by neighbouring rows: a group ends when the next row is a
            // header or when this is the final row.
            boolean isFirstInDateGroup = (position == 0) || (rows.get(position - 1) instanceof DateHeader);
            // Stored in the field rather than a local so the CityAsyncTask created below captures
            // it.
            lastInDateGroup = (position == getItemCount() - 1)
                    || (rows.get(position + 1) instanceof DateHeader);
            long time = data.time;
            String longitude = String.valueOf(data.longitude);
            String latitude = String.valueOf(data.latitude);
            String timeStr = Helper.formatTimeOnly(time);
            CustomViewHolder customHolder = (CustomViewHolder) holder;
            customHolder.timeText.setText(timeStr);
            // String.valueOf of a double is never empty, so each bind of a record starts an
            // address lookup.
            if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                // Runs after boundHolder and lastInDateGroup are set, because the task copies both
                // when it is constructed. It writes into this holder's cityText when it finishes.
                new CityAsyncTask(customHolder.cityText, latitude, longitude).execute();
            }
            ImageView start = customHolder.startIcon;
            ImageView end = customHolder.endIcon;

            // A record that is both first and last shows only the start icon, because the
            // first-in-group branch is checked first. Middle records also show the start icon.
            if (isFirstInDateGroup) {
                start.setVisibility(View.VISIBLE);
                end.setVisibility(View.GONE);
            } else if (lastInDateGroup) {
                end.setVisibility(View.VISIBLE);
                start.setVisibility(View.GONE);
            } else {
                end.setVisibility(View.GONE);
                start.setVisibility(View.VISIBLE);
            }
            // The listener field is read at tap time, so it can be set or replaced after binding.
            holder.itemView.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(data.id);
                }
            });
        }
    }

    @Override
    public final int getItemViewType(int position) {
        // Header rows are recognised by type alone; DateHeader carries no text, which comes from
        // dateHeaderLabels.
        Object row = rows.get(position);
        return row instanceof DateHeader ? ITEM_TYPE_DATE_HEADER : ITEM_TYPE_ITEM;
    }

    @Override
    public final int getItemCount() {
        return rows.size();
    }

    /**
     * Returns "Today" or "Yesterday" by comparing calendar year and day-of-year in the default
     * time zone. Otherwise it returns a day-and-month label, with the year added when isAdapter is
     * false. rebuildRows uses the long form.
     */
    public static String formatRelativeDate(long dateInMillis, boolean isAdapter) {
        long currentTimeMillis = System.currentTimeMillis();
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTimeInMillis(dateInMillis);
        Calendar todayCal = Calendar.getInstance();
        todayCal.setTimeInMillis(currentTimeMillis);
        boolean isToday = (dateCal.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR) && dateCal.get(Calendar.DAY_OF_YEAR) == todayCal.get(Calendar.DAY_OF_YEAR));

        if (isToday) {
            return "Today";
        }

        Calendar yesterdayCal = Calendar.getInstance();
        // Yesterday is computed from the current time and compared by its own YEAR and
        // DAY_OF_YEAR, so on 1 January a date on 31 December of the previous year still matches.
        yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);

        Calendar dateCalForComparison = Calendar.getInstance();
        dateCalForComparison.setTimeInMillis(dateInMillis);

        boolean isYesterday = (yesterdayCal.get(Calendar.YEAR) == dateCalForComparison.get(Calendar.YEAR) && yesterdayCal.get(Calendar.DAY_OF_YEAR) == dateCalForComparison.get(Calendar.DAY_OF_YEAR));

        if (isYesterday) {
            return "Yesterday";
        }
        SimpleDateFormat sdf = isAdapter ? new SimpleDateFormat("dd MMM", Locale.getDefault()) : new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        return sdf.format(new Date(dateInMillis));
    }

    @Override
    public final String getPopupText(int position) {
        // For a header row the count excludes the header itself, so the index lands on the record
        // that follows it. With rows [H, L0, L1, H, L2], position 3 gives offset 1 and locations
        // index 2.
        int offset = 0;
        for (int i = 0; i < position; i++) {
            if (rows.get(i) instanceof DateHeader) offset++;
        }
        MyLocationData row = (MyLocationData) locations.get(position - offset);
        long time = row.time;
        String dateText = formatRelativeDate(time, true);
        if (LogWriter.isLoggable(android.util.Log.INFO)) {
            LogWriter.log(android.util.Log.DEBUG, "dateHeaders.size() :: " + dateText);
        }
        return dateText;
    }

    /**
     * A header is added whenever a record's long-form label differs from the previous record's.
     * Only adjacent records share a header, and a day that appears again later gets another
     * header. An empty list leaves both lists empty. Observers are not notified here.
     */
    public final void rebuildRows(ArrayList locations) {
        rows.clear();
        dateHeaderLabels.clear();

        if (locations.isEmpty()) {
            return;
        }
        String lastDateString = null;
        for (Object obj : locations) {
            MyLocationData data = (MyLocationData) obj;
            long time = data.time;
            String dateString = formatRelativeDate(time, false);

            if (!dateString.equals(lastDateString)) {
                rows.add(new DateHeader());
                dateHeaderLabels.add(dateString);
                lastDateString = dateString;
            }
            rows.add(data);
        }
        if (LogWriter.isLoggable(android.util.Log.INFO)) {
            LogWriter.log(android.util.Log.DEBUG, "dateHeaders.size() :: " + dateHeaderLabels.size());
        }
    }

    public class CityAsyncTask extends AsyncTask<String, Void, String>{

        public final TextView addressView;
        public final String latitude;
        public final String longitude;
        /**
         * These initializers run when the task is constructed, copying the state of the bind that
         * created it, so later binds do not change which holder this task resizes.
         */
        private final RecyclerView.ViewHolder ownerHolder = boundHolder;
        private final boolean ownerLastInDateGroup = lastInDateGroup;

        public CityAsyncTask(TextView textView, String latitude, String longitude) {
            this.addressView = textView;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /**
         * Lookup order: the cached ADDRESS row first, then the Geocoder when
         * CallService.connectivityListener exists and the device is connected. The result is the
         * cached text or up to three geocoded lines joined by newlines. It is the no_address_found
         * string when offline, on IOException or on an empty result. It is an empty string when
         * there is no connectivity listener.
         */
        @Override
        public final String doInBackground(String... params) {
            StringBuilder addressBuilder = new StringBuilder();
            String address;
            if (latitude == null && longitude == null) {
                address = FamilyContant.appContext.getResources().getString(R.string.no_address_found);
            } else {
                address = getAddressFromDatabase(longitude, latitude);
                if (LogWriter.isLoggable(android.util.Log.INFO)) {
                    LogWriter.log(android.util.Log.DEBUG, "CityAsyncTask:: " + address);
                }
                if (address == null) {
                    NetworkConnectivityListener mConnectivityListener = CallService.connectivityListener;
                    address = "";
                    if (mConnectivityListener != null) {
                        if (Connectivity.isConnected(FamilyContant.appContext)) {
                            Geocoder gcd = new Geocoder(FamilyContant.appContext, Locale.getDefault());
                            List<Address> addresses = null;
                            try {
                                // Asks for at most one result; Double.valueOf parses back the
                                // strings that were made from the record's doubles.
                                addresses = gcd.getFromLocation(Double.valueOf(latitude), Double.valueOf(longitude), 1);
                            } catch (IOException e) {
                                LogWriter.logException(e);
                                address = FamilyContant.appContext.getResources().getString(R.string.no_address_found);
                            }
                            if (addresses != null) {
                                if (addresses.size() > 0) {
                                    Address addressObj = addresses.get(0);
                                    String line1 = addressObj.getAddressLine(0);
                                    String line2 = addressObj.getAddressLine(1);
                                    String line3 = addressObj.getAddressLine(2);
                                    if (line1 != null) addressBuilder.append(line1);
                                    if (line2 != null) addressBuilder.append("\n").append(line2);
                                    if (line3 != null) addressBuilder.append("\n").append(line3);
                                    address = addressBuilder.toString();
                                    if (LogWriter.isLoggable(android.util.Log.INFO)) {
                                        LogWriter.log(android.util.Log.DEBUG, "CityAsyncTask:: " + "saveAddressToDatabase " );
                                    }

                                    // Caches the geocoded text under the same longitude and
                                    // latitude strings that getAddressFromDatabase matches on, so
                                    // later binds of this point skip the Geocoder.
                                    ContentValues addValues = new ContentValues();
                                    addValues.put("_longitude", longitude);
                                    addValues.put("_latitude", latitude);
                                    addValues.put("_address", address);
                                    addValues.put("_time", System.currentTimeMillis());
                                    database.insertOrThrow("ADDRESS", addValues);
                                } else {
                                    address = FamilyContant.appContext.getResources().getString(R.string.no_address_found);
                                }
                            }
                        } else address = FamilyContant.appContext.getResources().getString(R.string.no_address_found);
                    } else {
                        String tag = FamilyContant.tag;
                    }
                }
            }
            return address;
        }

        /**
         * Returns the _address of the first matching row, or null when no row matches; the cursor
         * is closed on both paths.
         */
        private String getAddressFromDatabase(String longitude, String latitude) {
            // Argument order follows the placeholders in whereClause: longitude first, then
            // latitude.
            String[] selectionArgs = {longitude, latitude};
            String whereClause = "_longitude = ? AND _latitude = ?";
            Cursor cursor = database.query("ADDRESS",
                    new String[]{"_address"},
                    whereClause, selectionArgs, "_address");
            if (LogWriter.isLoggable(android.util.Log.INFO)) {
                LogWriter.log(android.util.Log.DEBUG, "getAddressFromDatabase :: " + cursor.getCount());
            }
            if (cursor != null && cursor.moveToFirst()) {
                String address = cursor.getString(cursor
                        .getColumnIndexOrThrow("_address"));
                cursor.close();
                return address;
            }
            if (cursor != null) cursor.close();
            return null;
        }

        @Override
        public final void onPostExecute(String result) {
            super.onPostExecute(result);
            addressView.setText(result);
            RecyclerView.ViewHolder viewHolder = ownerHolder;
            if (viewHolder != null && viewHolder instanceof CustomViewHolder) {
                final CustomViewHolder holder = (CustomViewHolder) viewHolder;
                final boolean lastInDateGroup = ownerLastInDateGroup;

                holder.contentLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removed first so the sizing runs once per task and not on every later
                        // draw.
                        holder.contentLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                        // get heights in pixels
                        int heightPx = holder.contentLayout.getHeight();
                        int timePx = holder.timeText.getHeight();
                        int startPx = holder.startIcon.getHeight();
                        int endPx = holder.endIcon.getHeight();

                        // convert pixel heights to dp using density
                        float density = holder.itemView.getContext().getResources().getDisplayMetrics().density;
                        // The integer casts truncate, so each converted value can lose just under
                        // 1 dp.
                        int heightDp = (int) (heightPx / density);
                        int timeDp = (int) (timePx / density);
                        int startDp = (int) (startPx / density);
                        int endDp = (int) (endPx / density);

                        // Subtracts the time text, the icon chosen by the group's end (end icon
                        // for the last record, start icon otherwise) and a 6 dp margin. Example at
                        // density 2: content 200 px = 100 dp, time 40 px = 20 dp, start icon 48 px
                        // = 24 dp. That gives 100 - 20 - 24 - 6 = 50 dp, which becomes 100 px.
                        int base = timeDp + (lastInDateGroup ? endDp : startDp);
                        int totalHeightDp = heightDp - base - 6;

                        int finalHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, totalHeightDp, FamilyContant.appContext.getResources().getDisplayMetrics());

                        ViewGroup.LayoutParams params = holder.timelineLine.getLayoutParams();
                        // The line is fixed at 2 dp wide; only its height follows the content.
                        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, FamilyContant.appContext.getResources().getDisplayMetrics());
                        params.height = finalHeightPx;
                        holder.timelineLine.setLayoutParams(params);
                        // Returning true lets this frame draw instead of cancelling it.
                        return true;
                    }
                });
            }
        }
    }
}
