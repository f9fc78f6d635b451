/*
 * Runs stellar_RotationControlService through one ServiceController per start and checks its
 * effects through Robolectric shadows. Those effects are the foreground notification and its
 * RemoteViews buttons, the views added to the WindowManager, the rotation entries in
 * Settings.System and two preference stores. start mimics the main screen's intent (ACTION 1) and
 * press mimics a notification button (ACTION 2 with BUTTON_ID). Because press reuses the
 * controller, every press reaches the same service instance. A lock is held either by a single
 * overlay view whose params carry screenOrientation or, with guard off, by ACCELEROMETER_ROTATION
 * and USER_ROTATION.
 */
package stellar.screenrotationcontrol.rotationcontrolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class stellar_RotationControlServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the guard, orientation and priority choices, whose key names come from string
     * resources.
     */
    private final SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);

    /** Starts the service from the main screen's intent, as the system would. */
    private ServiceController<stellar_RotationControlService> start() {
        Intent intent = new Intent(app, stellar_RotationControlService.class).putExtra("ACTION", 1);
        // Flags 0 and start id 1; presses use start id 2.
        return Robolectric.buildService(stellar_RotationControlService.class, intent).create().startCommand(0, 1);
    }

    /** Delivers a notification button's intent. */
    private static void press(ServiceController<stellar_RotationControlService> controller, int buttonId) {
        // withIntent replaces the controller's intent, so this startCommand delivers the button
        // intent to the already running service.
        controller.withIntent(new Intent(RuntimeEnvironment.getApplication(), stellar_RotationControlService.class)
                .putExtra("ACTION", 2).putExtra("BUTTON_ID", buttonId)).startCommand(0, 2);
    }

    private static List<View> overlays() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Lists the views currently added to the window manager; an empty list means no overlay is
        // up.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private static int requestedOrientation() {
        List<View> views = overlays();
        // Exactly one overlay must exist; the cast fails if its params are not
        // ScreenOrientationParams.
        assertEquals(1, views.size());
        return ((ScreenOrientationParams) views.get(0).getLayoutParams()).screenOrientation;
    }

    private static Notification notification(ServiceController<stellar_RotationControlService> controller) {
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    private int systemInt(String name) {
        // -1 means the setting was never written.
        return Settings.System.getInt(app.getContentResolver(), name, -1);
    }

    @Test
    public void startPostsNotificationAndLocksDetectedOrientationByOverlay() {
        ServiceController<stellar_RotationControlService> controller = start();

        Notification notification = notification(controller);
        assertEquals(1, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(app.getPackageName()));
        assertEquals(R.drawable.ic_stat_notify_portrait, notification.icon);
        assertEquals(Notification.PRIORITY_DEFAULT, notification.priority);
        // RemoteViews.apply inflates the notification layout into real views so each of the eight
        // buttons can be checked for a click handler.
        View content = notification.contentView.apply(app, new FrameLayout(app));
        for (int id : new int[]{R.id.btn_guard, R.id.btn_auto, R.id.btn_portrait, R.id.btn_portrait_reverse,
                R.id.btn_portrait_sensor, R.id.btn_landscape, R.id.btn_landscape_reverse, R.id.btn_landscape_sensor}) {
            assertTrue(content.findViewById(id).hasOnClickListeners());
        }

        // The default display is portrait-natural at rotation 0, so the detected orientation is
        // portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, requestedOrientation());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) overlays().get(0).getLayoutParams()).type);
    }

    @Test
    public void orientationButtonLocksItsOrientationAndShowsItPressed() {
        ServiceController<stellar_RotationControlService> controller = start();

        press(controller, R.id.btn_landscape);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, requestedOrientation());
        // The same landscape choice is stored twice under different numberings: 5 in the default
        // preferences and 4 under "ky" in "sp".
        assertEquals(5, defaults.getInt(app.getString(R.string.prefkey_default_orientation), 0));
        assertEquals(4, app.getSharedPreferences("sp", Context.MODE_PRIVATE).getInt("ky", -1));
        Notification notification = notification(controller);
        assertEquals(R.drawable.ic_stat_notify_landscape, notification.icon);
        ImageButton landscape = notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.btn_landscape);
        // The pressed button's image swaps to its _presed variant inside the rebuilt notification.
        assertEquals(R.drawable.p_landscape_mode_presed, shadowOf(landscape.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void guardOffLocksThroughSystemSettings() {
        ServiceController<stellar_RotationControlService> controller = start();

        press(controller, R.id.btn_guard);
        // Guard off drops the overlay and locks through settings instead: auto-rotate 0 and
        // USER_ROTATION 0 for the current portrait lock.
        assertTrue(overlays().isEmpty());
        assertEquals(false, defaults.getBoolean(app.getString(R.string.prefkey_default_guard), true));
        assertEquals(0, systemInt(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(Surface.ROTATION_0, systemInt(Settings.System.USER_ROTATION));

        // The default display is a portrait-natural phone.
        int[][] buttonAndRotation = {
                {R.id.btn_portrait_reverse, Surface.ROTATION_180},
                {R.id.btn_landscape, Surface.ROTATION_90},
                {R.id.btn_landscape_reverse, Surface.ROTATION_270},
                {R.id.btn_portrait, Surface.ROTATION_0}};
        // Each fixed orientation maps to one USER_ROTATION value, for example reverse landscape to
        // ROTATION_270.
        for (int[] pair : buttonAndRotation) {
            press(controller, pair[0]);
            assertEquals(pair[1], systemInt(Settings.System.USER_ROTATION));
        }

        press(controller, R.id.btn_auto);
        // Auto re-enables accelerometer rotation and still needs no overlay.
        assertEquals(1, systemInt(Settings.System.ACCELEROMETER_ROTATION));
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void sensorModesKeepTheOverlayWithGuardOff() {
        ServiceController<stellar_RotationControlService> controller = start();
        press(controller, R.id.btn_guard);

        // A sensor-limited mode cannot be written as one fixed USER_ROTATION, and the test expects
        // the overlay back even with guard off.
        press(controller, R.id.btn_portrait_sensor);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, requestedOrientation());
        press(controller, R.id.btn_landscape_sensor);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, requestedOrientation());
    }

    @Test
    public void startStateFollowsAutoRotateThenSavedDefaults() {
        // With auto-rotate on, the first start uses full sensor mode and the auto icon.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        ServiceController<stellar_RotationControlService> auto = start();
        assertEquals(R.drawable.ic_stat_notify_auto, notification(auto).icon);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, requestedOrientation());
        // Destroying this service removes its overlay, so the next start's overlay count starts
        // from zero.
        auto.destroy();

        // Saved defaults: guard false, orientation 6 and priority "0"; orientation 6 is reverse
        // landscape, so it lands as USER_ROTATION 270 with no overlay, and priority "0" gives
        // PRIORITY_MAX.
        defaults.edit().putBoolean(app.getString(R.string.prefkey_default_guard), false)
                .putInt(app.getString(R.string.prefkey_default_orientation), 6)
                .putString(app.getString(R.string.prefkey_notification_priority), "0").commit();
        ServiceController<stellar_RotationControlService> restored = start();
        assertEquals(R.drawable.ic_stat_notify_landscape_reverse, notification(restored).icon);
        assertTrue(overlays().isEmpty());
        assertEquals(Surface.ROTATION_270, systemInt(Settings.System.USER_ROTATION));
        assertEquals(Notification.PRIORITY_MAX, notification(restored).priority);
    }

    @Test
    public void landscapeNaturalDisplayStartsInLandscapeAndMapsRotationsToIt() {
        // With the +land qualifier at rotation 0, landscape becomes the natural orientation, so
        // ROTATION_0 means landscape and portrait becomes ROTATION_90.
        RuntimeEnvironment.setQualifiers("+land");
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        ServiceController<stellar_RotationControlService> controller = start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, requestedOrientation());

        press(controller, R.id.btn_guard);
        assertEquals(Surface.ROTATION_0, systemInt(Settings.System.USER_ROTATION));
        press(controller, R.id.btn_portrait);
        assertEquals(Surface.ROTATION_90, systemInt(Settings.System.USER_ROTATION));
    }

    @Test
    public void stopRemovesOverlayAndLeavesForeground() {
        ServiceController<stellar_RotationControlService> controller = start();
        assertEquals(1, overlays().size());

        // Destroy must both remove the overlay and take the service out of the foreground.
        controller.destroy();

        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }
}
