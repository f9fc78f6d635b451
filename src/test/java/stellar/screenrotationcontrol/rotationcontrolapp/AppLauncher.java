/*
 * Finds the launcher activity by asking the package manager rather than naming a class. It drives
 * that activity through setup under Robolectric, then advances the paused main looper so delayed
 * work runs. After that it reads state from the views and the activity's shadow, and renders the
 * decor view into a bitmap. The PNG file is the only output written to disk.
 */
package stellar.screenrotationcontrol.rotationcontrolapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric, which stands in for the device: `mvn test -Dtest=AppLauncher`.
 * It opens the manifest's launcher activity, lets its timers run, prints the screen and the
 * intents the app started, and saves the screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        // Limiting the query to the app's own package keeps other launcher entries out; get(0)
        // throws if none match, and if several match only the first one returned is used.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> type =
                Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and are attached before they are read.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // The paused looper runs posted work only when idled; five seconds of virtual time lets
        // callbacks delayed up to that point fire.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(5));

        System.out.println("Launcher activity: " + type.getName());
        ImageView rotationSwitch = activity.findViewById(R.id.swt_rotation);
        // The switch is an ImageView, so its state is read from the drawable resource it was
        // created from; any image other than check_presed prints as off.
        boolean on = shadowOf(rotationSwitch.getDrawable()).getCreatedFromResId() == R.drawable.check_presed;
        System.out.println("Rotation switch: " + (on ? "on" : "off"));
        View help = activity.findViewById(R.id.helps);
        System.out.println("Help button: " + (help.isShown() ? "shown" : "hidden"));
        // Each call removes one recorded intent, so the loop drains them in start order.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("Started activity: " + started);
        }

        View screen = activity.getWindow().getDecorView();
        // A zero width or height here makes createBitmap throw; native graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory; the target folder must exist or
        // the stream cannot open.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }
}
