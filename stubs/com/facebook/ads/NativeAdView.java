// Stand-in for the ad SDK (com.facebook.ads), which is not served here: no ad network is reached.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAdView {
    /** An empty view: there is no ad content to draw. */
    public static View render(Context context, NativeAd nativeAd) {
        return new View(context);
    }
}
