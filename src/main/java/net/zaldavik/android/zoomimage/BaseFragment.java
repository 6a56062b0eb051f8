/*
 * Keeps a typed reference to the host activity for subclasses, filled in when the fragment
 * attaches.
 */
package net.zaldavik.android.zoomimage;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.zaldavik.android.monitor.util.LogWriter;

public abstract class BaseFragment extends Fragment {
    public FragmentActivity activity;

    // Fragment 生命週期會呼叫這個方法，因此可以用來取得 Activity
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a FragmentActivity, and final
        // stops subclasses from skipping this assignment.
        activity = (FragmentActivity) context;

        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "onAttach => FragmentActivity : " + activity);
        }
    }
}
