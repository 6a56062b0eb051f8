/*
 * Receives the result of an interstitial ad load for the fragment. On success, the ad is stored on
 * the fragment and the content callback that handles its showing and closing is attached. On
 * failure, the result is only logged, and the fragment's ad field is left as it was.
 */
package net.zaldavik.android.fragments;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import net.zaldavik.android.monitor.util.LogWriter;

class HomeFragment$30 extends InterstitialAdLoadCallback {

    public final HomeFragment fragment;
    /**
     * Kept so that the content callback can request the next ad with the same context.
     */
    public final Context context;

    public HomeFragment$30(HomeFragment homeFragment, Context context) {
        super();
        this.fragment = homeFragment;
        this.context = context;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        super.onAdFailedToLoad(adError);
        if (LogWriter.isLoggable(Log.INFO)) {
            String message = "InterstitialAd Load Fail : " + adError;
            LogWriter.log(Log.DEBUG, message);
        }
    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {

        super.onAdLoaded(interstitialAd);
        fragment.interstitialAd = interstitialAd;
        interstitialAd.setFullScreenContentCallback(new HomeFragment$30$1(this));
    }
}
