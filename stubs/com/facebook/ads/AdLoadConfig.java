// Stand-in for the ad SDK (com.facebook.ads), which is not served here: no ad network is reached.
package com.facebook.ads;

/** What loadAd is given: the listener that hears how the load went. */
public final class AdLoadConfig {
    final AdListener listener;

    AdLoadConfig(AdListener listener) {
        this.listener = listener;
    }
}
