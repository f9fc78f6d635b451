// Stand-in for the ad SDK (com.facebook.ads), which is not served here: no ad network is reached.
package com.facebook.ads;

/** The callbacks that every kind of ad listener has. */
public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
