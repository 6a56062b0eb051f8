/*
 * Binds the places grid for GeofenceGridActivity: each tile shows a place name with an icon picked
 * from keywords in the name, and the last tile is "Add Place" with its menu hidden. The tile count
 * comes from the list passed in, while the tile content is read again from GetPlaces for the
 * current family on each bind. Taps on a tile and on its toolbar menu are forwarded by adapter
 * position to listeners the activity sets after construction.
 */
package net.zaldavik.android;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.zaldavik.android.core.GetPlaces;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.protocol.Place;

public class GeofenceGridAdapter extends RecyclerView.Adapter<GeofenceGridAdapter.CustomViewHolder>
{
    /**
     * Used only for getItemCount; its size must equal the stored place count plus one for the
     * positions to line up with the add tile.
     */
    public final List items;
    public final Context context;
    public OnItemClickListener itemClickListener;
    public OnMenuItemClickListener menuItemClickListener;

    public GeofenceGridAdapter(Context context, List items)
    {
        this.items = items;
        this.context = context;
    }

    @Override
    public final int getItemCount()
    {
        return items.size();
    }

    @Override
    public final void onBindViewHolder(CustomViewHolder baseHolder, int position2)
    {
        CustomViewHolder holder2 = baseHolder;

        // The stored places are fetched again on every bind, so tile content follows the stored
        // data, not the items list.
        String familyId = Config.getFamilyId();
        ArrayList placeList = GetPlaces.getPlaces(familyId);

        try
        {
            // the last tile (or the only one without places) is the "add place" entry
            if(placeList == null || position2 == placeList.size())
            {
                holder2.titleView.setText(context.getString(R.string.menu_places_add));
                holder2.iconView.setImageResource(R.drawable.callmenu_addto_contacts);
                holder2.menuToolbar.setVisibility(View.GONE);
            }
            else
            {
                Place place = (Place) placeList.get(position2);
                if(place!= null)
                {
                    holder2.menuToolbar.setVisibility(View.VISIBLE);
                    holder2.titleView.setText(((Place)placeList.get(position2)).name);

                    // Used only in the debug log. A direction that is not an integer throws here,
                    // and the catch below logs it, skipping the rest of this bind.
                    Integer directionId = Integer.valueOf(((Place)placeList.get(position2)).direction);

                    if (LogWriter.isLoggable(Log.DEBUG))
                    {
                        LogWriter.log(Log.DEBUG, "Place DIRECTION ==> "+(((Place)placeList.get(position2)).direction)+" : "+directionId);
                    }
                    // Default icon, kept when no word of the name matches a keyword list.
                    holder2.iconView.setImageResource(R.drawable.icon_place);

                    // The name is split on single spaces and each word is lowercased, then checked
                    // as a substring of the home, work and school keyword strings in that order.
                    // The first matching word decides the icon, so a word found in both the home
                    // and work strings gets the home icon.
                    String[] splittedText = ((Place)placeList.get(position2)).name.split(" ");

                    for (String splittedPlaceName : splittedText)
                    {
                        if (context.getResources().getString(R.string.places_home_keywords).contains(splittedPlaceName.toLowerCase()))
                        {
                            holder2.iconView.setImageResource(R.drawable.geofence_home);
                            break;
                        }
                        else if (context.getResources().getString(R.string.places_work_keywords).contains(splittedPlaceName.toLowerCase()))
                        {
                            holder2.iconView.setImageResource(R.drawable.geofence_work);
                            break;
                        }
                        else if (context.getResources().getString(R.string.places_school_keywords).contains(splittedPlaceName.toLowerCase()))
                        {
                            holder2.iconView.setImageResource(R.drawable.geofence_school);
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while binding is logged and the tile keeps whatever the view held
            // before.
            LogWriter.logException(e);
        }
    }

    @Override
    public final CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.geofence_display_item_row, parent,false);
        return new CustomViewHolder(view);
    }

    /**
     * Each holder inflates the tile menu once and reports both tile clicks and menu clicks through
     * the adapter's listener fields; if a listener is null, the click is ignored.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, Toolbar.OnMenuItemClickListener
    {
        public final ImageView iconView;
        public final TextView titleView;
        public final Toolbar menuToolbar;

        public CustomViewHolder(View view)
        {
            super(view);
            titleView = view.findViewById(R.id.place_name);
            iconView = view.findViewById(R.id.place_card_icon);
            menuToolbar = view.findViewById(R.id.place_row_menu_toolbar);
            menuToolbar.inflateMenu(R.menu.activity_geofence_place_item_menu);
            menuToolbar.setOnMenuItemClickListener(this);
            view.setOnClickListener(this);
        }

        public final void onClick(View view)
        {
            if(itemClickListener != null)
            {
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        /**
         * Returns false, so the menu click is not reported as consumed, whether or not a listener
         * ran.
         */
        public final boolean onMenuItemClick(MenuItem item)
        {
            if(menuItemClickListener != null)
            {
                menuItemClickListener.onMenuItemClick2(item, getAdapterPosition());
            }
            return false;
        }
    }

    public interface OnItemClickListener
    {
        void onItemClick(int item);
    }

    public interface OnMenuItemClickListener
    {
        void onMenuItemClick2(MenuItem item, int position);
    }
}
