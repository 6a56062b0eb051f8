// Stand-in for the Google Mobile Ads SDK, whose ad classes no registry here serves: there is no
// ad service, so every load answers that no ad is available and the app's no-ad paths run.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
