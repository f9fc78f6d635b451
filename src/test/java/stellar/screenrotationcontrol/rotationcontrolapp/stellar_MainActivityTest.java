/*
 * Drives stellar_MainActivity and stellar_HelpActivity through Robolectric controllers and judges
 * them only by what the framework records. That record is the services and activities the shadows
 * saw started or stopped, the drawable resource behind the switch, the latest dialog and the
 * private "sp" preferences file. Robolectric keeps the main looper paused, so timed behaviour is
 * checked by idling exact spans of virtual time. One test swaps in its own AppOpsManager shadow
 * through @Config so permission modes it sets are seen.
 */
package stellar.screenrotationcontrol.rotationcontrolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class stellar_MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the resource id the switch's current drawable was made from; comparing it with
     * check_presed or check_unpresed is how the tests tell on from off.
     */
    private static int switchImage(stellar_MainActivity activity) {
        ImageView rotationSwitch = activity.findViewById(R.id.swt_rotation);
        return shadowOf(rotationSwitch.getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the "advance" flag the activity keeps in "sp"; null means it was never written, which
     * differs from "0".
     */
    private String savedAdvance() {
        return app.getSharedPreferences("sp", Context.MODE_PRIVATE).getString("advance", null);
    }

    @Test
    public void opensWithSwitchOffAndClosesLoadingDialogAfterAdError() {
        // The saved flag says on, but no service runs: the switch follows the service.
        app.getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putString("advance", "1").commit();
        // The flag is committed before the activity is built so onCreate already sees "1".
        stellar_MainActivity activity = Robolectric.buildActivity(stellar_MainActivity.class).setup().get();

        assertEquals(R.drawable.check_unpresed, switchImage(activity));
        // The cast fails if the most recent dialog the activity showed is not a ProgressDialog.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // 1900 ms is not yet enough to close the dialog; the next 100 ms brings the total to 2000
        // ms, and by then it must be gone.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(dialog.isShowing());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(dialog.isShowing());
    }

    /** Lets the int form of checkOp, which the activity calls by reflection, see the modes a test sets. */
    @Implements(AppOpsManager.class)
    public static class ShadowCheckOpAppOpsManager extends ShadowAppOpsManager {
        @Implementation
        protected int checkOp(int op, int uid, String packageName) {
            // Answers from the same mode table that setMode fills, keyed by op, uid and package,
            // so a MODE_ERRORED entry comes back as a value.
            return checkOpNoThrow(op, uid, packageName);
        }
    }

    @Test
    @Config(shadows = ShadowCheckOpAppOpsManager.class)
    public void asksForWriteSettingsAndOverlayOnlyWhenNotGranted() {
        stellar_MainActivity granted = Robolectric.buildActivity(stellar_MainActivity.class).setup().get();
        // With no modes set, nothing is launched, so the shadow's default modes count as granted.
        assertNull(shadowOf(granted).getNextStartedActivity());

        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The uid and package must be this app's own, or the activity's check would not find these
        // entries.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        stellar_MainActivity denied = Robolectric.buildActivity(stellar_MainActivity.class).setup().get();

        // Intents are keyed by action so the check does not depend on which request starts first;
        // a repeated action would keep only the last.
        Map<String, Intent> asked = new HashMap<>();
        for (Intent intent; (intent = shadowOf(denied).getNextStartedActivity()) != null; ) {
            asked.put(intent.getAction(), intent);
        }
        // The write-settings request must name this app as a package: URI; the overlay request is
        // checked only for presence.
        assertEquals("package:" + app.getPackageName(), asked.get(Settings.ACTION_MANAGE_WRITE_SETTINGS).getDataString());
        assertTrue(asked.containsKey(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
    }

    @Test
    public void switchStartsAndStopsTheService() {
        stellar_MainActivity activity = Robolectric.buildActivity(stellar_MainActivity.class).setup().get();
        ImageView rotationSwitch = activity.findViewById(R.id.swt_rotation);

        // The first click turns on: it starts the service with ACTION 1, saves "1" and shows
        // check_presed; the second click undoes all three.
        rotationSwitch.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(stellar_RotationControlService.class.getName(), started.getComponent().getClassName());
        // The default of -1 makes a missing extra fail rather than read as 0.
        assertEquals(1, started.getIntExtra("ACTION", -1));
        assertEquals("1", savedAdvance());
        assertEquals(R.drawable.check_presed, switchImage(activity));

        rotationSwitch.performClick();
        assertEquals(stellar_RotationControlService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("0", savedAdvance());
        assertEquals(R.drawable.check_unpresed, switchImage(activity));
    }

    @Test
    public void bindsToTheRunningServiceWhileStarted() {
        // A real created service, whose binder the shadow hands to the activity when it binds.
        stellar_RotationControlService service = Robolectric.buildService(stellar_RotationControlService.class).create().get();
        ComponentName component = new ComponentName(app, stellar_RotationControlService.class);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = component;
        // Lists the component as running; without this entry the switch opens off, as the first
        // test shows.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // Binding to this component yields the service's own binder, so the activity can reach the
        // same instance, as assertSame checks.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(null));

        ActivityController<stellar_MainActivity> controller = Robolectric.buildActivity(stellar_MainActivity.class).setup();
        stellar_MainActivity activity = controller.get();
        // Service connections are delivered through the main looper, so it is idled before
        // rotationService is read.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(R.drawable.check_presed, switchImage(activity));
        assertSame(service, activity.rotationService);

        // Stopping the activity must release exactly one connection and clear the field.
        controller.stop();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertNull(activity.rotationService);
    }

    @Test
    public void helpButtonOpensHelpWhoseBackButtonReturnsToMain() {
        stellar_MainActivity main = Robolectric.buildActivity(stellar_MainActivity.class).setup().get();
        main.findViewById(R.id.helps).performClick();
        Intent toHelp = shadowOf(main).getNextStartedActivity();
        assertEquals(stellar_HelpActivity.class.getName(), toHelp.getComponent().getClassName());

        // The help screen is built from the very intent the main screen sent, so it starts as the
        // app would start it.
        stellar_HelpActivity help = Robolectric.buildActivity(stellar_HelpActivity.class, toHelp).setup().get();
        help.findViewById(R.id.backy).performClick();
        Intent back = shadowOf(help).getNextStartedActivity();
        assertEquals(stellar_MainActivity.class.getName(), back.getComponent().getClassName());
        // Returns to the main screen below instead of stacking a second one on it.
        int reuse = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Masking with both flags checks that both are set and ignores any others.
        assertEquals(reuse, back.getFlags() & reuse);
        assertTrue(help.isFinishing());
    }

    @Test
    public void destroyingAScreenDuringLoadingClosesItsDialog() {
        // Both screens show a dialog during setup, so the same check runs for each.
        for (Class<? extends Activity> screen : Arrays.asList(stellar_MainActivity.class, stellar_HelpActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());

            controller.pause().stop().destroy();
            // The class name labels which screen failed.
            assertFalse(screen.getSimpleName(), dialog.isShowing());
            // Running the destroyed screen's pending delayed work now means any exception it
            // throws fails this test inside this iteration.
            shadowOf(controller.get().getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
    }
}
