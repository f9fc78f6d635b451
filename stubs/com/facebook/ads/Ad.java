// Stand-in for the ad SDK (com.facebook.ads), which is not served here: no ad network is reached.
package com.facebook.ads;

/** An ad that is handed back to its listener. */
public interface Ad {
}
