/*
 * Shows one feature page as a title, a description and an image. newInstance packs the three
 * values into the argument Bundle, and onCreate copies them into fields. onCreateView inflates the
 * layout and finds the three views. onActivityCreated runs after both, writes the values into the
 * views, and picks the text and tint colors by theme.
 */
package net.zaldavik.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import net.zaldavik.android.monitor.core.FamilyContant;

public class FeaturesFragment extends Fragment {
    public String description;
    public ImageView imageView;
    public int imageResId;
    public TextView descriptionView;
    public String title;
    public TextView titleView;

    /**
     * Values travel as fragment arguments, not constructor parameters, so they are kept when the
     * system recreates the fragment. The int i is the drawable resource id shown as the image.
     */
    public static FeaturesFragment newInstance(int i, String title, String description) {
        FeaturesFragment fragment = new FeaturesFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("description", description);
        args.putInt("imageID", i);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        TextView textView;
        int color;
        super.onActivityCreated(savedInstanceState);
        titleView.setText(title);
        descriptionView.setText(description);
        imageView.setImageDrawable(getResources().getDrawable(imageResId));
        // One specific theme id gets a single fixed color for both the title text and the image
        // tint. Every other theme uses a different fixed title color and tints the image with
        // BaseAppCompatActivity.colorPrimary.
        if (BaseAppCompatActivity.themeResId == 2132017827) {
            textView = titleView;
            color = ContextCompat.getColor(FamilyContant.appContext, 2131100919);
            textView.setTextColor(color);
            imageView.setColorFilter(ContextCompat.getColor(FamilyContant.appContext, 2131100919));
        } else {
            textView = titleView;
            color = ContextCompat.getColor(FamilyContant.appContext, 2131099681);
            textView.setTextColor(color);
            imageView.setColorFilter(ContextCompat.getColor(FamilyContant.appContext, BaseAppCompatActivity.colorPrimary));
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, as when the fragment is built without newInstance, title and
        // description stay null and imageResId stays 0.
        if (getArguments() != null) {
            title = getArguments().getString("title");
            description = getArguments().getString("description");
            imageResId = getArguments().getInt("imageID");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131558718, container, false);
        titleView = view.findViewById(2131362969);
        descriptionView = view.findViewById(2131362961);
        imageView = view.findViewById(2131362346);
        return view;
    }
}
