package net.zaldavik.android.msg.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import net.zaldavik.android.monitor.util.Helper;

import java.util.ArrayList;

/**
 * Adapter of the action bar's family spinner (ActionBar.setListNavigationCallbacks). The spinner
 * itself shows the selected entry's title; the drop-down list shows each entry's icon and title.
 * getItemId gives the entry's id, which reaches onNavigationItemSelected as its id argument.
 * The item views are built in code.
 */
public class AbMenuAdapter extends BaseAdapter {

    public final Context context;
    public final ArrayList<AbMenu> menuItems;

    public AbMenuAdapter(Context context, ArrayList<AbMenu> menuItems) {
        this.context = context;
        this.menuItems = menuItems;
    }

    /**
     * The callers pass 0 only; the views are the same as with the two-argument form.
     */
    public AbMenuAdapter(Context context, ArrayList<AbMenu> menuItems, int style) {
        this(context, menuItems);
    }

    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public AbMenu getItem(int position) {
        return menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return menuItems.get(position).id;
    }

    /**
     * The view in the action bar: the selected entry's title.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView titleView;
        if (convertView instanceof TextView) {
            titleView = (TextView) convertView;
        } else {
            // The parent's context carries the action bar's theme, so the text gets its colors.
            titleView = new TextView(parent != null ? parent.getContext() : context);
            TextViewCompat.setTextAppearance(titleView,
                    androidx.appcompat.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
        }
        titleView.setText(getItem(position).title);
        return titleView;
    }

    /**
     * A row of the drop-down list: the entry's icon, then its title.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        ImageView iconView;
        TextView titleView;
        if (convertView instanceof LinearLayout) {
            row = (LinearLayout) convertView;
            iconView = (ImageView) row.getChildAt(0);
            titleView = (TextView) row.getChildAt(1);
        } else {
            Context viewContext = parent != null ? parent.getContext() : context;
            row = new LinearLayout(viewContext);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(Helper.dpToPx(48));
            row.setPadding(Helper.dpToPx(16), Helper.dpToPx(8), Helper.dpToPx(16), Helper.dpToPx(8));

            iconView = new ImageView(viewContext);
            row.addView(iconView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            titleView = new TextView(viewContext);
            TextViewCompat.setTextAppearance(titleView,
                    androidx.appcompat.R.style.TextAppearance_AppCompat_Widget_DropDownItem);
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setPadding(Helper.dpToPx(16), 0, 0, 0);
            row.addView(titleView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        AbMenu item = getItem(position);
        iconView.setImageBitmap(item.icon);
        titleView.setText(item.title);
        return row;
    }
}
