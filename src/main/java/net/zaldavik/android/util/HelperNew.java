package net.zaldavik.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.zaldavik.android.R;
import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;

/**
 * Builds the map markers that show a member's photo.
 */
public class HelperNew {

    /**
     * A round photo of the member (in a white ring) over an empty text line, R.id.last_seen_text,
     * which callers may fill, e.g. with the time the member was last seen. The view is built in
     * code; turn it into a marker icon with createBitmapFromView.
     */
    public static View createMarkerView(Context context, String uuid) {
        LinearLayout markerView = new LinearLayout(context);
        markerView.setOrientation(LinearLayout.VERTICAL);
        markerView.setGravity(Gravity.CENTER_HORIZONTAL);

        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(Color.WHITE);
        RoundedImageView photoView = new RoundedImageView(context);
        photoView.setBackground(ring);
        int ringWidth = Helper.dpToPx(2);
        photoView.setPadding(ringWidth, ringWidth, ringWidth, ringWidth);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photoView.setImageBitmap(GetFamilyMembers.getMemberPhoto(uuid, Config.getFamilyId()));
        int size = Helper.dpToPx(48);
        markerView.addView(photoView, new LinearLayout.LayoutParams(size, size));

        TextView lastSeenText = new TextView(context);
        lastSeenText.setId(R.id.last_seen_text);
        lastSeenText.setTextSize(11.0F);
        lastSeenText.setTextColor(Color.BLACK);
        // A white halo keeps the text readable on any map background.
        lastSeenText.setShadowLayer(4.0F, 0, 0, Color.WHITE);
        markerView.addView(lastSeenText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return markerView;
    }

    /**
     * Lays the view out at its natural size and draws it into a bitmap of that size.
     */
    public static Bitmap createBitmapFromView(Context context, View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
