/*
 * Binds rows of a location history cursor to a RecyclerView, showing each row's timestamp as a
 * date and a time. Row taps are forwarded by adapter position to an optional listener. The cursor
 * is supplied by the caller and is neither closed nor replaced here.
 */
package net.zaldavik.android;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocationHistoryAdapter extends RecyclerView.Adapter<LocationHistoryAdapter.CustomViewHolder> {
     public final LayoutInflater inflater; public final Cursor cursor;
     /**
      * Optional; taps are ignored while it is null.
      */
     public OnItemClickListener itemClickListener;

    public LocationHistoryAdapter(FragmentActivity activity, Cursor cursor) {
        this.inflater = LayoutInflater.from(activity);
        this.cursor = cursor;
    }
    @Override public final int getItemCount() {
        // The item count follows the cursor's row count.
        return cursor.getCount();
    }

    @NonNull @Override public final CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.location_history_item, parent, false);
        return new CustomViewHolder(view);
    }

    @Override public final void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        // Moves the shared cursor to the bound row before reading, so the read below refers to
        // that position.
        cursor.moveToPosition(position);
        // The _time column holds milliseconds since the epoch. It is shown as a two-digit day,
        // abbreviated month and four-digit year, plus the weekday and 12-hour time with seconds
        // and AM/PM, in US formatting and the device's default time zone.
        long timeInMillis = cursor.getLong(cursor.getColumnIndex("_time"));
        Date timeObj = new Date(timeInMillis);
        DateFormat date = new SimpleDateFormat("dd MMM yyyy",Locale.US);
        DateFormat timeFormat = new SimpleDateFormat("E hh:mm:ss a",Locale.US);
        String fdate = date.format(timeObj);
        String ftime = timeFormat.format(timeObj);
        holder.dateText.setText(fdate);
        holder.timeText.setText(ftime);
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView dateText;
        public final TextView timeText;

        public CustomViewHolder(@NonNull View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.date_text);
            timeText = itemView.findViewById(R.id.time_text);
            itemView.setOnClickListener(this);
        }

        @Override public final void onClick(View v) {
            if ( itemClickListener != null) {
                // Reports the holder's adapter position at the moment of the click.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
