// Stand-in for the Kakao AdFit ad SDK (an ad service, not rebuilt): the banner's event listener.
package com.kakao.adfit.ads;

public interface AdListener {
    void onAdLoaded();

    void onAdFailed(int errorCode);

    void onAdClicked();
}
