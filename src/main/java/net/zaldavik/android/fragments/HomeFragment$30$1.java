/*
 * Reacts to an interstitial ad being shown and closed. When the ad shows, the fragment's stored ad
 * is cleared. When it closes, the code resumes what the ad interrupted, either the fragment's
 * pending intent or the selected member's details built from cached fields, and then requests a
 * new ad if ads are enabled.
 */
package net.zaldavik.android.fragments;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.FullScreenContentCallback;

import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;

class HomeFragment$30$1 extends FullScreenContentCallback {
    public final HomeFragment$30 owner;

    public HomeFragment$30$1(HomeFragment$30 homeFragment$30) {
        super();
        this.owner = homeFragment$30;

    }

    @Override
    public void onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent();
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "InterstitialAd Close");
        }
        HomeFragment fragment;
        // A non-null pendingIntent takes precedence. Otherwise the cached accuracy, battery,
        // last-seen text, coordinates, avatar and member id are shown again, with the coordinates
        // converted by String.valueOf.
        if (this.owner.fragment.pendingIntent != null) {
            fragment = this.owner.fragment;
            fragment.startActivity(fragment.pendingIntent);
        } else {
            this.owner.fragment.showMemberDetails(this.owner.fragment.lastAccuracy, this.owner.fragment.lastBattery,
                    this.owner.fragment.lastSeenText, String.valueOf(this.owner.fragment.currentLatitude),
                    String.valueOf(this.owner.fragment.currentLongitude), this.owner.fragment.avatarBitmap,
                    this.owner.fragment.selectedMemberUuid);
        }

        // Preload the next interstitial ad
        fragment = this.owner.fragment;
        FragmentActivity activity = fragment.activity;
        // The next ad is requested with the context kept on the load callback.
        if (Helper.areAdsEnabled()) {
            fragment.loadInterstitialAd(this.owner.context);
        }
    }

    @Override
    public void onAdShowedFullScreenContent() {
        super.onAdShowedFullScreenContent();
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "InterstitialAd AdShowedFullScreenContent : ");
        }
        // An interstitial ad object can be shown only once, so the reference is cleared as soon as
        // it appears. The field stays null until the next load succeeds.
        this.owner.fragment.interstitialAd = null;
    }
}
