/*
 * Displays one tour card with an image, a title and a summary. newInstance packs the values into
 * the fragment arguments, onCreate unpacks them into fields, onCreateView inflates the layout and
 * finds the three views, and onActivityCreated writes the values into them. The values can only be
 * bound in onActivityCreated, because the views exist only after onCreateView has run.
 */
package net.zaldavik.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ApplicationTourFragment extends Fragment {

    public int imageResource;
    public String title, summary;
    
    private static final String ARG_Image_RES = "imageResourse";
    private static final String ARG_Title = "title";
    private static final String ARG_Summary = "summary";

    public ImageView imageView;
    public TextView titleView, summaryView;

    /**
     * The framework re-creates fragments through this constructor after a configuration change or
     * process death. That is why the values travel in the arguments Bundle, which is restored with
     * the fragment.
     */
    public ApplicationTourFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ApplicationTourFragment.
     */
    public static ApplicationTourFragment newInstance(int imageResID, String title) {
        ApplicationTourFragment fragment = new ApplicationTourFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_Image_RES, imageResID);
        args.putString(ARG_Title, title);
        // Every card gets this same summary text; only the image and title vary.
        args.putString(ARG_Summary, "Lorem Ipsum is simply dummy text of the printing and typesetting industry.");
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreateView has already run at this point, so the three view fields are set.
        imageView.setImageResource(imageResource);
        titleView.setText(title);
        summaryView.setText(summary);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields stay at 0 and null, and the card shows no image resource
        // and empty text.
        if (getArguments() != null) {
            imageResource = getArguments().getInt(ARG_Image_RES);
            title = getArguments().getString(ARG_Title);
            summary = getArguments().getString(ARG_Summary);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_application_tour, container, false);
        imageView = (ImageView) view.findViewById(R.id.fragment_project_tour_image);
        titleView = (TextView) view.findViewById(R.id.fragment_project_tour_title);
        summaryView = (TextView) view.findViewById(R.id.fragment_project_tour_summary);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
