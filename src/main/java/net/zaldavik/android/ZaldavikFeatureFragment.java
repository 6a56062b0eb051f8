/*
 * Displays one feature card made of an image, a title and a description, each given as a resource
 * id. newInstance stores the three ids in the argument bundle, onCreate reads them back into
 * fields, and onCreateView binds them to the inflated layout. Because the ids travel in the
 * arguments, the content survives when the framework recreates the fragment.
 */
package net.zaldavik.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ZaldavikFeatureFragment extends Fragment {

    public int imageResourceId, titleResId, descriptionResId;

    /**
     * The framework recreates fragments through this no-argument constructor, so content must come
     * from the arguments rather than from constructor parameters.
     */
    public ZaldavikFeatureFragment() {
        // Required empty public constructor
    }

    public static ZaldavikFeatureFragment newInstance(int imageResId, int titleRes, int descriptionRes) {
        ZaldavikFeatureFragment fragment = new ZaldavikFeatureFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read in onCreate.
        args.putInt("imageResource_Id", imageResId);
        args.putInt("title", titleRes);
        args.putInt("description", descriptionRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, as when the constructor is called directly, all three ids stay 0.
        if (getArguments() != null) {
            imageResourceId = getArguments().getInt("imageResource_Id");
            titleResId = getArguments().getInt("title");
            descriptionResId = getArguments().getInt("description");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_family_feature, container, false);
        ((ImageView) rootView.findViewById(R.id.tipView)).setImageResource(imageResourceId);
        ((TextView) rootView.findViewById(R.id.title)).setText(titleResId);
        ((TextView) rootView.findViewById(R.id.description)).setText(descriptionResId);
        return rootView;
    }
}
