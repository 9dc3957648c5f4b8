// Stand-in for the AppLovin ad SDK (an ad service, not rebuilt): an empty View that takes the
// place of the banner; it serves no ads.
package com.applovin.mediation.ads;

import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinSdk;

public class MaxAdView extends View {
    final String adUnitId;
    final MaxAdFormat adFormat;

    public MaxAdView(String adUnitId) {
        this(adUnitId, MaxAdFormat.BANNER);
    }

    public MaxAdView(String adUnitId, MaxAdFormat adFormat) {
        // Like the SDK, a view made without a context takes the one the SDK was given.
        super(AppLovinSdk.sdkContext());
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
    }

    public void loadAd() {
    }

    /** Releases the view: it leaves its container. */
    public void destroy() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
