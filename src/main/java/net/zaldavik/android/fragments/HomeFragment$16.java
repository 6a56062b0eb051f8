/*
 * Receives a bitmap loaded by Glide and sets it, shrunk to a fixed size, as the icon of the host
 * activity's support action bar.
 */
package net.zaldavik.android.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

class HomeFragment$16 extends SimpleTarget<Bitmap> {
    public final HomeFragment fragment;

    public HomeFragment$16(final HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResourceReady(final Bitmap bitmap, final Transition<? super Bitmap> transition) {
        // Converts 36 dp to pixels and truncates the result; at density 1.5 this gives 54, so the
        // bitmap is scaled to 54×54 px. Passing false skips bilinear filtering.
        final int size = (int) (36.0f * this.fragment.getResources().getDisplayMetrics().density);
        final BitmapDrawable bitmapDrawable = new BitmapDrawable(this.fragment.getResources(), Bitmap.createScaledBitmap(bitmap, size, size, false));
        ((AppCompatActivity) this.fragment.getActivity()).getSupportActionBar().setIcon(bitmapDrawable);
    }
}
