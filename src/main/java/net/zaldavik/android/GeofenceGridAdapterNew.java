/*
 * Adapts a list of family places to RecyclerView rows that show a place's name, a kind icon and a
 * toolbar menu. The item count comes from the places list given to the constructor. Each row is
 * bound from a fresh GetPlaces.getPlaces lookup for the current family id, and that lookup can
 * also set a row to an empty state. Row taps and toolbar menu picks are passed on with the row's
 * adapter position to two optional listeners, which the owner sets on the public fields.
 */
package net.zaldavik.android;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.Place;

public class GeofenceGridAdapterNew extends RecyclerView.Adapter<GeofenceGridAdapterNew.CustomViewHolder> {
    public final Context context;
    /**
     * Only getItemCount reads this list, so it decides how many rows exist but not what each row
     * shows.
     */
    public final List places;
    /**
     * Both listeners may stay null, and the holder callbacks check for that before each use.
     */
    public OnItemClickListener onItemClickListener;
    public OnMenuItemClickListener onMenuItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int i);
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick3(MenuItem menuItem, int i);
    }

    public GeofenceGridAdapterNew(Context c, List placesList) {
        this.places = placesList;
        this.context = c;
    }

    /**
     * One holder is made per inflated row and then reused by RecyclerView for other positions, so
     * everything set in onBindViewHolder has to be set again on each bind.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, Toolbar.OnMenuItemClickListener {
        public final ImageView iconView;
        public final LinearLayout contentLayout, detailLayout, emptyLayout;
        public final TextView nameText;
        public final Toolbar toolbar;

        public CustomViewHolder(View view) {
            super(view);
            this.emptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
            this.detailLayout = (LinearLayout) view.findViewById(R.id.more_infomation_layout);
            this.contentLayout = (LinearLayout) view.findViewById(R.id.content_layout);
            this.nameText = (TextView) view.findViewById(R.id.place_name);
            this.iconView = (ImageView) view.findViewById(R.id.place_icon);
            this.toolbar = (Toolbar) view.findViewById(R.id.geofence_toolbar);
            // The menu is inflated once per holder, not per bind, so recycled rows do not stack
            // duplicate menu items.
            this.toolbar.inflateMenu(R.menu.menu_geofence2);
            this.toolbar.setOnMenuItemClickListener(this);
            view.setOnClickListener(this);
        }

        @Override // android.view.View.OnClickListener
        public final void onClick(View v) {
            if (GeofenceGridAdapterNew.this.onItemClickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row is
                // being removed or rebound, and that value is passed on unchanged.
                GeofenceGridAdapterNew.this.onItemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override // androidx.appcompat.widget.Toolbar.OnMenuItemClickListener
        public final boolean onMenuItemClick(MenuItem item) {
            if (GeofenceGridAdapterNew.this.onMenuItemClickListener != null) {
                GeofenceGridAdapterNew.this.onMenuItemClickListener.onMenuItemClick3(item, getAdapterPosition());
                // Returning false in both branches tells the Toolbar that the click was not
                // consumed.
                return false;
            }
            return false;
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final int getItemCount() {
        return this.places.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onBindViewHolder(CustomViewHolder holder, final int pos) {
        CustomViewHolder viewHolder = (CustomViewHolder) holder;
        Context c2 = this.context;
        // This looks up the place list again for each bind, so a row shows the current lookup
        // result even when it differs from the list that sized the adapter.
        ArrayList familyPlaces = GetPlaces.getPlaces(Config.getFamilyId());
        try {
            // A null lookup, or a position equal to its size (one past the last place), falls
            // through to the empty state below.
            if (familyPlaces != null && pos != familyPlaces.size()) {
                if (familyPlaces.get(pos) == null) {
                    // A null entry returns here with no view changes, so a recycled holder keeps
                    // whatever it showed before.
                    return;
                }
                viewHolder.emptyLayout.setVisibility(View.GONE);
                viewHolder.contentLayout.setVisibility(View.VISIBLE);
                viewHolder.detailLayout.setVisibility(View.VISIBLE);
                viewHolder.toolbar.setVisibility(View.VISIBLE);
                viewHolder.nameText.setText(((Place) familyPlaces.get(pos)).name);
                Integer direction = Integer.valueOf(((Place) familyPlaces.get(pos)).direction);
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "Place DIRECTION ==> " + ((Place) familyPlaces.get(pos)).direction + " : " + direction);
                }
                // The generic icon is set first so that a recycled holder never keeps a home, work
                // or school icon from an earlier place.
                viewHolder.iconView.setImageResource(R.drawable.ic_geofence);
                // pick a specific icon when a word of the place name matches one of the known place kinds
                for (String name : ((Place) familyPlaces.get(pos)).name.split(" ")) {
                    // Words are tested in name order, and for each word home is tried before work
                    // and school, so the first match wins. A leading or doubled space gives an
                    // empty token, and String.contains finds that in any string, so such names get
                    // the home icon.
                    if (c2.getResources().getString(R.string.place_home).contains(name.toLowerCase())) {
                        viewHolder.iconView.setImageResource(R.drawable.ic_geo_home);
                        return;
                    } else if (c2.getResources().getString(R.string.place_work).contains(name.toLowerCase())) {
                        viewHolder.iconView.setImageResource(R.drawable.ic_geo_work);
                        return;
                    } else if (c2.getResources().getString(R.string.place_school).contains(name.toLowerCase())) {
                        viewHolder.iconView.setImageResource(R.drawable.ic_geo_school);
                        return;
                    }
                }
                return;
            }
            // The toolbar's visibility is not changed here, so it keeps the state it had from an
            // earlier bind.
            viewHolder.emptyLayout.setVisibility(View.VISIBLE);
            viewHolder.contentLayout.setVisibility(View.GONE);
            viewHolder.detailLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int pos) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return new CustomViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_geofence_item, viewGroup, false));
    }
}
