// Stand-in for the ad SDK (com.facebook.ads), which is not served here: no ad network is reached.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends StandInAd {
    /**
     * Ignores the placement id, unlike the real SDK.
     */
    public InterstitialAd(Context context, String placementId) {
        super(context);
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    /** No ad ever loads here. */
    public boolean isAdLoaded() {
        return false;
    }

    /** Shows nothing, since no ad is loaded. */
    public boolean show() {
        return false;
    }

    public static final class LoadConfigBuilder {
        private InterstitialAdListener listener;

        public LoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoadConfig build() {
            return new AdLoadConfig(listener);
        }
    }
}
