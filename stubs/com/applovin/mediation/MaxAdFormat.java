// Stand-in for the AppLovin ad SDK (an ad service, not rebuilt): the ad formats the app asks for.
package com.applovin.mediation;

public enum MaxAdFormat {
    BANNER,
    MREC
}
