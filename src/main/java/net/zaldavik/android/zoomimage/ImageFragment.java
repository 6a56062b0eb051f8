/*
 * Shows one zoomable MMS image. The page index picks a message id from the argument list, that
 * message is loaded from the database for the current family id, and its image is decoded into a
 * TouchImageView. Arguments are read in onCreate and used in onCreateView, so they must be set
 * before the fragment is shown.
 */
package net.zaldavik.android.zoomimage;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import net.zaldavik.android.core.DatabaseInterface;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.monitor.util.Shortcuts;
import net.zaldavik.android.msg.MMSHelper;
import net.zaldavik.android.msg.SMSData;
import net.zaldavik.android.util.TouchImageView;

public class ImageFragment extends Fragment {
    /**
     * Raw list of message ids as strings, taken from the "listOfId" argument; it stays null when
     * there are no arguments.
     */
    public ArrayList idList;

    public int position;

    public ImageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            idList = getArguments().getStringArrayList("listOfId");
            position = getArguments().getInt("pos");
        }
        if (LogWriter.isLoggable(Log.INFO)) {
            Shortcuts.log(new StringBuilder("VideoFragment idOfImages : ").append(idList).append(" position:: "), position, Log.DEBUG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TouchImageView imageView = new TouchImageView(getContext());

        // position must be a valid index into idList and that entry must be a decimal number, or
        // get or parseLong throws.
        String id = (String) idList.get(position);
        long msgId = Long.parseLong(id);
        requireContext();
        SMSData msgData = DatabaseInterface.getMessageById(Config.getFamilyId(), msgId);
        Bitmap bitmap = MMSHelper.getMmsImage(requireContext(), msgData, false);
        imageView.setImageBitmap(bitmap);

        return imageView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
