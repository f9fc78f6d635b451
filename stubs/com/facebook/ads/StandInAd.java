// Stand-in for the ad SDK (com.facebook.ads), which is not served here: no ad network is reached.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;

/**
 * Answers every load on the main thread, after loadAd returns, with onError: there is no ad
 * network to ask. A destroyed ad answers nothing.
 */
abstract class StandInAd implements Ad {
    private final Handler mainThread;
    private AdListener listener;

    StandInAd(Context context) {
        mainThread = new Handler(context.getMainLooper());
    }

    public void loadAd(AdLoadConfig config) {
        listener = config.listener;
        mainThread.post(() -> {
            if (listener != null) {
                listener.onError(this, new AdError(AdError.NETWORK_ERROR_CODE, "No ad network is reachable"));
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
