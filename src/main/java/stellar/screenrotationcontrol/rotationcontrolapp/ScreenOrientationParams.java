/*
 * Builds layout parameters for a zero-size, non-focusable, translucent overlay window at the top
 * of the screen that carries a requested screen orientation.
 */
package stellar.screenrotationcontrol.rotationcontrolapp;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

public final class ScreenOrientationParams extends WindowManager.LayoutParams {
    public ScreenOrientationParams(int overlayType, int screenOrientation) {
        super(0, 0, overlayType, FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        this.gravity = Gravity.TOP;
        this.screenOrientation = screenOrientation;
    }
}
