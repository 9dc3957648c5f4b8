// Stand-in for the AppLovin ad SDK (an ad service, not rebuilt): the configuration handed to the
// initialization listener; it holds nothing.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
