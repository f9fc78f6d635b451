/*
 * Keeps the screen in a chosen orientation, controlled from a foreground notification whose
 * buttons send start commands back to this service. onCreate first works out an orientation code
 * (1–7) and the display's natural group from the display rotation and size. The auto-rotate
 * setting and stored defaults can override that code; the result is then applied and the
 * notification is posted. Each button tap arrives in onStartCommand, which updates guardEnabled,
 * screenOrientation and the stored button index, then reapplies the orientation and redraws.
 * applyOrientation either forces the orientation through an overlay window (the guard path) or
 * writes the system auto-rotate and user-rotation settings.
 */
package stellar.screenrotationcontrol.rotationcontrolapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

public class stellar_RotationControlService extends Service {
    /**
     * Returned from onBind, so in-process clients can reach this service instance through
     * LocalBinder.getService.
     */
    private final IBinder binder = new LocalBinder();
    private final String TAG = "RotationControlService";
    /**
     * Notification priorities ordered from MAX at index 0 to MIN at index 4; onCreate indexes it
     * with the stored priority preference.
     */
    private final int[] priorityValues;
    /**
     * All eight notification buttons, with guard first; buildNotification attaches one click
     * intent per entry and updateNotification clears each background.
     */
    private final int[] buttonIds;
    private WindowManager windowManager;
    /**
     * The overlay window that forces an orientation on the guard path; it is null whenever no
     * overlay is attached.
     */
    private View overlayView;
    /**
     * Chooses between the overlay path and the system-settings path in applyOrientation, through
     * isGuardActive.
     */
    private boolean guardEnabled;
    private SharedPreferences prefs;
    private int priority;
    private Notification notification;
    // 1: auto, 2: portrait, 3: reverse portrait, 4: sensor portrait,
    // 5: landscape, 6: reverse landscape, 7: sensor landscape
    private int screenOrientation;
    /**
     * Only onCreate sets this, to PORTRAIT_LOCKED or LANDSCAPE_LOCKED, from the display's natural
     * orientation; applyOrientation reads it to turn an orientation code into a system rotation.
     */
    private int orientationGroup;
    /**
     * Shared by buildNotification, which creates it, and updateNotification, which edits it;
     * updateNotification needs buildNotification to have run first.
     */
    private RemoteViews remoteViews;
    /**
     * Pressed images, in the same order as orientationButtonIds, so index i belongs to orientation
     * code i + 1.
     */
    int[] pressedIcons = new int[]{R.drawable.p_autorotation_presed, R.drawable.p_poratrait_presed, R.drawable.p_poratrait_reseve_presed, R.drawable.p_portrait_sensor_presed, R.drawable.p_landscape_mode_presed, R.drawable.p_landscape_reserve_presed, R.drawable.p_landscape_sensor_presed};

    /**
     * Normal images for the seven orientation buttons; the same drawables serve as status-bar
     * icons in updateNotification.
     */
    int[] notifyIcons = new int[]{R.drawable.ic_stat_notify_auto, R.drawable.ic_stat_notify_portrait, R.drawable.ic_stat_notify_portrait_reverse, R.drawable.ic_stat_notify_portrait_sensor, R.drawable.ic_stat_notify_landscape, R.drawable.ic_stat_notify_landscape_reverse, R.drawable.ic_stat_notify_landscape_sensor};
    /**
     * Orientation buttons only, without guard; index = screenOrientation code − 1, e.g.
     * btn_landscape at index 4 for code 5.
     */
    int[] orientationButtonIds = new int[]{R.id.btn_auto, R.id.btn_portrait, R.id.btn_portrait_reverse, R.id.btn_portrait_sensor, R.id.btn_landscape, R.id.btn_landscape_reverse, R.id.btn_landscape_sensor};
    /**
     * Index into the three parallel arrays above; it is stored under "ky" in the "sp" preferences
     * file.
     */
    int buttonIndex;
    public stellar_RotationControlService() {
        priorityValues = new int[]{NotificationCompat.PRIORITY_MAX, NotificationCompat.PRIORITY_HIGH, NotificationCompat.PRIORITY_DEFAULT, NotificationCompat.PRIORITY_LOW, NotificationCompat.PRIORITY_MIN};
        buttonIds = new int[]{R.id.btn_guard, R.id.btn_auto, R.id.btn_portrait, R.id.btn_portrait_reverse, R.id.btn_portrait_sensor, R.id.btn_landscape, R.id.btn_landscape_reverse, R.id.btn_landscape_sensor};
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // Both are cleared so that the pre-O branch of buildNotification, which runs only while
        // notification is null, builds a fresh one.
        notification = null;
        remoteViews = null;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        guardEnabled = true;
        // The pressed button survives a restart, so a later guard press stores it back unchanged.
        buttonIndex = getPrefInt("ky");

        // The rotation and the width/height comparison together tell the natural orientation: a
        // portrait phone turned sideways reports ROTATION_90 with x > y, giving code 5 and group
        // PORTRAIT_LOCKED.
        int rotation = windowManager.getDefaultDisplay().getRotation();
        Point screenSize = new Point();
        windowManager.getDefaultDisplay().getSize(screenSize);
        boolean isLandscape = screenSize.x > screenSize.y;
        // A wide screen at ROTATION_0 or ROTATION_180 means the device is naturally landscape, so
        // the group is LANDSCAPE_LOCKED; at 90 or 270 it is a portrait device on its side.
        if (isLandscape) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    screenOrientation = 5;
                    orientationGroup = Orientation.LANDSCAPE_LOCKED;
                    break;
                case Surface.ROTATION_90:
                    screenOrientation = 5;
                    orientationGroup = Orientation.PORTRAIT_LOCKED;
                    break;
                case Surface.ROTATION_180:
                    screenOrientation = 6;
                    orientationGroup = Orientation.LANDSCAPE_LOCKED;
                    break;
                case Surface.ROTATION_270:
                    screenOrientation = 6;
                    orientationGroup = Orientation.PORTRAIT_LOCKED;
                    break;
            }
        } else {
            // A screen taller than wide: the orientation and group come from this switch.
            switch (rotation) {
                case Surface.ROTATION_0:
                    screenOrientation = 2;
                    orientationGroup = Orientation.PORTRAIT_LOCKED;
                    break;
                case Surface.ROTATION_90:
                    screenOrientation = 2;
                    orientationGroup = Orientation.LANDSCAPE_LOCKED;
                    break;
                case Surface.ROTATION_180:
                    screenOrientation = 3;
                    orientationGroup = Orientation.PORTRAIT_LOCKED;
                    break;
                case Surface.ROTATION_270:
                    screenOrientation = 3;
                    orientationGroup = Orientation.LANDSCAPE_LOCKED;
                    break;
            }
        }

        // The setting defaults to −1 when absent; only 1 (auto-rotate on) replaces the detected
        // fixed code with code 1, and orientationGroup is kept either way.
        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1) == 1) {
            screenOrientation = 1;
        }

        // A stored orientation of 0 means nothing has been saved yet; then guardEnabled stays true
        // whatever the stored guard flag says.
        boolean defaultGuard = prefs.getBoolean(getString(R.string.prefkey_default_guard), true);
        int defaultOrientation = prefs.getInt(getString(R.string.prefkey_default_orientation), 0);
        if (defaultOrientation != 0) {
            guardEnabled = defaultGuard;
            screenOrientation = defaultOrientation;
        }
        // Runs before the notification exists, since applyOrientation touches only settings and
        // the overlay window.
        applyOrientation();
        // The preference holds an index as a string; the default "2" selects PRIORITY_DEFAULT. A
        // non-numeric value throws NumberFormatException, and an index outside 0–4 throws
        // ArrayIndexOutOfBoundsException.
        priority = priorityValues[Integer.valueOf(prefs.getString(getString(R.string.prefkey_notification_priority), "2"))];
        buildNotification();
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives −2 and a missing extra gives −1; only action 2, which comes from the
        // notification buttons, changes anything.
        int action = intent == null ? -2 : intent.getIntExtra("ACTION", -1);
        if (action == 2) {

            // A missing BUTTON_ID gives −1, which matches no case below, so changeOrientation
            // stays false.
            int buttonViewId = intent.getIntExtra("BUTTON_ID", -1);

            int currentOrientation = Orientation.UNKNOWN;
            // With guard off, each code maps to its _LOCKED constant; with guard on, it maps to
            // the plain one. The sensor codes 4 and 7 map the same either way, and any code
            // outside 1–7 leaves UNKNOWN.
            if (!guardEnabled) {
                // 現在のSCREEN_ORIENTATIONを取得ー
                switch (screenOrientation) {
                    case 1:
                        currentOrientation = Orientation.AUTO_LOCKED;
                        break;
                    case 2:
                        currentOrientation = Orientation.PORTRAIT_LOCKED;
                        break;
                    case 3:
                        currentOrientation = Orientation.PORTRAIT_REVERSE_LOCKED;
                        break;
                    case 4:
                        currentOrientation = Orientation.SENSOR_PORTRAIT;
                        break;
                    case 5:
                        currentOrientation = Orientation.LANDSCAPE_LOCKED;
                        break;
                    case 6:
                        currentOrientation = Orientation.LANDSCAPE_REVERSE_LOCKED;
                        break;
                    case 7:
                        currentOrientation = Orientation.SENSOR_LANDSCAPE;
                        break;
                }
            } else {
                switch (screenOrientation) {
                    case 1:
                        currentOrientation = Orientation.AUTO;
                        break;
                    case 2:
                        currentOrientation = Orientation.PORTRAIT;
                        break;
                    case 3:
                        currentOrientation = Orientation.PORTRAIT_REVERSE;
                        break;
                    case 4:
                        currentOrientation = Orientation.SENSOR_PORTRAIT;
                        break;
                    case 5:
                        currentOrientation = Orientation.LANDSCAPE;
                        break;
                    case 6:
                        currentOrientation = Orientation.LANDSCAPE_REVERSE;
                        break;
                    case 7:
                        currentOrientation = Orientation.SENSOR_LANDSCAPE;
                        break;
                }
            }

            boolean changeOrientation = false;
            // Guard only toggles the flag and keeps the current code. Each orientation button sets
            // buttonIndex = code − 1 and selects its code in both inner branches, so
            // btn_landscape_reverse always gives index 5 and code 6.
            switch (buttonViewId) {
                case R.id.btn_guard:
                    guardEnabled = !guardEnabled;
                    changeOrientation = true;
                    break;
                case R.id.btn_auto:
                    buttonIndex = 0;
                    switch (currentOrientation) {
                        case Orientation.AUTO_LOCKED:
                        case Orientation.AUTO:
                            screenOrientation = 1;
                            changeOrientation = true;
                            break;
                        default:
                            screenOrientation = 1;
                            changeOrientation = true;
                            break;
                    }
                    break;
                case R.id.btn_portrait:
                    buttonIndex = 1;
                    switch (currentOrientation) {
                        case Orientation.PORTRAIT_LOCKED:
                        case Orientation.PORTRAIT:
                            screenOrientation = 2;
                            changeOrientation = true;
                            break;
                        default:
                            screenOrientation = 2;
                            changeOrientation = true;
                            break;
                    }
                    break;
                case R.id.btn_portrait_reverse:
                    buttonIndex = 2;
                    switch (currentOrientation) {
                        case Orientation.PORTRAIT_REVERSE_LOCKED:
                        case Orientation.PORTRAIT_REVERSE:
                            screenOrientation = 3;
                            changeOrientation = true;
                            break;
                        default:
                            screenOrientation = 3;
                            changeOrientation = true;
                            break;
                    }
                    break;
                case R.id.btn_portrait_sensor:
                    buttonIndex = 3;
                    switch (currentOrientation) {
                        case Orientation.SENSOR_PORTRAIT:
                            screenOrientation = 4;
                            changeOrientation = true;
                            break;
                        default:
                            screenOrientation = 4;
                            changeOrientation = true;
                            break;
                    }
                    break;
                case R.id.btn_landscape:
                    buttonIndex = 4;
                    switch (currentOrientation) {
                        case Orientation.LANDSCAPE_LOCKED:
                        case Orientation.LANDSCAPE:
                            screenOrientation = 5;
                            changeOrientation = true;
                            break;
                        default:
                            screenOrientation = 5;
                            changeOrientation = true;
                            break;
                    }
                    break;
                case R.id.btn_landscape_reverse:
                    buttonIndex = 5;
                    switch (currentOrientation) {
                        case Orientation.LANDSCAPE_REVERSE_LOCKED:
                        case Orientation.LANDSCAPE_REVERSE:
                            screenOrientation = 6;
                            changeOrientation = true;
                            break;
                        default:
                            screenOrientation = 6;
                            changeOrientation = true;
                            break;
                    }
                    break;
                case R.id.btn_landscape_sensor:
                    buttonIndex = 6;
                    switch (currentOrientation) {
                        case Orientation.SENSOR_LANDSCAPE:
                            screenOrientation = 7;
                            changeOrientation = true;
                            break;
                        default:
                            screenOrientation = 7;
                            changeOrientation = true;
                            break;
                    }
                    break;
            }
            // The index is written on every action-2 intent, guard and unknown ids included.
            // commit() is synchronous, so the getPrefInt("ky") call inside updateNotification
            // already sees the new value.
            SharedPreferences.Editor editor = getSharedPreferences("sp", Context.MODE_PRIVATE).edit();
            editor.putInt("ky", buttonIndex);
            editor.commit();
            // These keys are the ones onCreate reads back. Once a code from 1 to 7 is stored, the
            // next start uses it and the stored guard flag instead of detecting from the display.
            if (changeOrientation) {
                applyOrientation();
                SharedPreferences.Editor editorPreferences = prefs.edit();
                editorPreferences.putBoolean(getString(R.string.prefkey_default_guard), guardEnabled);
                editorPreferences.putInt(getString(R.string.prefkey_default_orientation), screenOrientation);
                editorPreferences.commit();
                updateNotification();
            }
        }
        // After the process is killed the system recreates the service and may pass a null intent,
        // which ends up as action −2 and is ignored.
        return START_STICKY;
    }

    /**
     * Sensor portrait (4) and sensor landscape (7) count as guarded even with the flag off,
     * because the settings path of applyOrientation has rotations only for codes 1, 2, 3, 5 and 6.
     */
    private boolean isGuardActive() {
        return guardEnabled || screenOrientation == 7 || screenOrientation == 4;
    }

    @Override
    public void onDestroy() {
        // Passing true removes the notification as the service leaves the foreground.
        stopForeground(true);
        // The overlay is removed here because it is attached to the window manager, not to the
        // service.
        if (overlayView != null) {
            windowManager.removeView(overlayView);
            overlayView = null;
        }
        prefs = null;
        windowManager = null;
        remoteViews = null;
        notification = null;
    }

    /**
     * The intents built here carry the extras that onStartCommand reads. From API 26 a channel is
     * created first, named with the package name as its id, and the notification is rebuilt on
     * every call; below 26 it is built only while notification is null.
     */
    private void buildNotification() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String NOTIFICATION_CHANNEL_ID = getApplicationContext().getPackageName();


            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "My BG Service", NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            Context context = getApplicationContext();
            /** notification用xml使用*/
            RemoteViews contentView = new RemoteViews(context.getPackageName(),
                    R.layout.stellar_notification);

            /** 触发通知后跳转的Activity*/
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, stellar_MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

            // ボタンのクリックでこのサービスを呼び出す
            Intent intent = new Intent(context, stellar_RotationControlService.class);
            // Action 2 is the one value onStartCommand acts on.
            intent.putExtra("ACTION", 2);

            // Each PendingIntent uses the button id as its request code. PendingIntents that
            // differ only in extras are otherwise treated as one, and FLAG_UPDATE_CURRENT would
            // leave every button with the last BUTTON_ID.
            for (final int buttonId : buttonIds) {
                intent.putExtra("BUTTON_ID", buttonId);
                contentView.setOnClickPendingIntent(buttonId, PendingIntent.getService(
                        context, buttonId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
            }

            remoteViews = contentView;


            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
            builder.setContent(remoteViews);

            // A tap on the notification outside its buttons opens the main activity.
            builder.setContentIntent(contentIntent);
            // This is only the starting icon; updateNotification replaces notification.icon for
            // the current code.
            builder.setSmallIcon(R.drawable.ic_stat_notify_auto);
            builder.setPriority(priority);
            notification = builder.build();


        } else if (notification == null) {

            Context context = getApplicationContext();

            /** notification用xml使用*/
            RemoteViews contentView = new RemoteViews(context.getPackageName(),
                    R.layout.stellar_notification);

            /** 触发通知后跳转的Activity*/
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, stellar_MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

            // ボタンのクリックでこのサービスを呼び出す
            Intent intent = new Intent(context, stellar_RotationControlService.class);
            intent.putExtra("ACTION", 2);
            // Same wiring as the API 26 branch, with a distinct request code per button for the
            // same reason.
            for (final int buttonId : buttonIds) {
                intent.putExtra("BUTTON_ID", buttonId);
                Log.e("HHH", "Id: " + buttonId);
                contentView.setOnClickPendingIntent(buttonId, PendingIntent.getService(
                        context, buttonId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
            }
            remoteViews = contentView;

            // Below API 26 there are no channels, so the platform builder is used without one.
            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            builder.setContent(remoteViews);

            // ContentIntentの追加
            builder.setContentIntent(contentIntent);
            builder.setSmallIcon(R.drawable.ic_stat_notify_auto);
            builder.setPriority(priority);
            notification = builder.build();
        }
    }

    /**
     * The guard and selected-button highlights are redrawn from scratch, then the notification is
     * reposted. It depends on buildNotification having set remoteViews and notification.
     */
    private void updateNotification() {

        // Every background is reset to transparent first so that only the current guard state
        // stays highlighted.
        for (final int id : buttonIds) {
            remoteViews.setInt(id, "setBackgroundResource", android.R.color.transparent);
        }
        /** Guard */
        if (isGuardActive()) {
            remoteViews.setInt(R.id.btn_guard, "setBackgroundResource", R.drawable.btnback_active);
            remoteViews.setInt(R.id.btn_guard, "setColorFilter", android.R.color.transparent);
        }
        /** Orientation Group */
        int imageButtonId = R.id.btn_auto;
        // Code 1 and any code outside 2–7 keep these auto defaults.
        int iconId = R.drawable.ic_stat_notify_auto;
        switch (screenOrientation) {
            case 2:
                imageButtonId = R.id.btn_portrait;
                iconId = R.drawable.ic_stat_notify_portrait;
                break;
            case 3:
                imageButtonId = R.id.btn_portrait_reverse;
                iconId = R.drawable.ic_stat_notify_portrait_reverse;
                break;
            case 4:
                imageButtonId = R.id.btn_portrait_sensor;
                iconId = R.drawable.ic_stat_notify_portrait_sensor;
                break;
            case 5:
                imageButtonId = R.id.btn_landscape;
                iconId = R.drawable.ic_stat_notify_landscape;
                break;
            case 6:
                imageButtonId = R.id.btn_landscape_reverse;
                iconId = R.drawable.ic_stat_notify_landscape_reverse;
                break;
            case 7:
                imageButtonId = R.id.btn_landscape_sensor;
                iconId = R.drawable.ic_stat_notify_landscape_sensor;
                break;
        }
        // The pressed image follows the stored button index, while the color filter and status
        // icon follow screenOrientation. After a button press the two agree, because the index is
        // code − 1.
        updateButtonIcons(remoteViews, getPrefInt("ky"));
        remoteViews.setInt(imageButtonId, "setColorFilter", android.R.color.transparent);
        // The fields of the already built Notification are changed directly, so the status icon
        // and priority change without rebuilding.
        notification.icon = iconId;
        notification.priority = priority;
        // Using the same id 1 each time replaces the posted notification instead of adding another
        // one.
        startForeground(1, notification);
    }

    /**
     * Resets all seven orientation buttons to their normal image, then swaps in the pressed image
     * at enabledButton. enabledButton must be in 0–6, or the array access throws.
     */
    private void updateButtonIcons(RemoteViews views, int enabledButton) {
        views.setInt(orientationButtonIds[0], "setImageResource", notifyIcons[0]);
        views.setInt(orientationButtonIds[1], "setImageResource", notifyIcons[1]);
        views.setInt(orientationButtonIds[2], "setImageResource", notifyIcons[2]);
        views.setInt(orientationButtonIds[3], "setImageResource", notifyIcons[3]);
        views.setInt(orientationButtonIds[4], "setImageResource", notifyIcons[4]);
        views.setInt(orientationButtonIds[5], "setImageResource", notifyIcons[5]);
        views.setInt(orientationButtonIds[6], "setImageResource", notifyIcons[6]);
        views.setInt(orientationButtonIds[enabledButton], "setImageResource", pressedIcons[enabledButton]);
    }

    /**
     * Reads the private "sp" file, not the default preferences; a missing key gives 0, which shows
     * the auto button as pressed on first run.
     */
    private int getPrefInt(String key) {
        SharedPreferences sp = getSharedPreferences("sp", Context.MODE_PRIVATE);
        return sp.getInt(key, 0);
    }

    /**
     * On the guard path the code becomes an ActivityInfo request applied through the overlay
     * window. Otherwise it becomes a system rotation setting and any overlay is removed. An
     * invalid code leaves settings and overlay untouched.
     */
    private void applyOrientation() {
        ContentResolver contentResolver = getContentResolver();
        if (isGuardActive()) {
            int requestedOrientation;
            switch (screenOrientation) {
                case 1:
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
                    break;
                case 2:
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case 3:
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case 4:
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                    break;
                case 5:
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case 6:
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case 7:
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                    break;
                default:
                    // This returns before any setting is written, so an out-of-range code keeps
                    // the previous state.
                    Log.e(TAG, "RotationCotrolService#setOrientation: "
                            + screenOrientation + " is invalid 'screenOrientation'");
                    return;
            }
            // Auto-rotate is turned on for every code on this path, fixed ones included; the
            // overlay's requested orientation then decides what the screen shows.
            Settings.System.putInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1);
            updateOverlayView(requestedOrientation);
        } else {
            // With guard off, auto (1) simply turns auto-rotate on and then falls through to
            // removing the overlay.
            if (screenOrientation == 1) {
                Settings.System.putInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1);
            } else if (orientationGroup != Orientation.PORTRAIT_LOCKED
                    || screenOrientation == 3
                    || screenOrientation == 6
                    || screenOrientation == 2
                    || screenOrientation == 5) {
                // Reached for codes 2, 3, 5 and 6, because the sensor codes take the guard path.
                // The else branch below returns only when the group is portrait and the code is
                // none of these.
                int rotation;
                boolean portraitNatural = orientationGroup == Orientation.PORTRAIT_LOCKED;
                // Maps the code to a fixed system rotation. On a portrait-natural device 2 gives
                // ROTATION_0, 3 ROTATION_180, 5 ROTATION_90 and 6 ROTATION_270; otherwise 5 gives
                // ROTATION_0, 6 ROTATION_180, 2 ROTATION_90 and 3 ROTATION_270. Any other code
                // returns with the settings unchanged.
                switch (screenOrientation) {
                    case 6:
                        rotation = portraitNatural ? Surface.ROTATION_270 : Surface.ROTATION_180;
                        break;
                    case 5:
                        rotation = portraitNatural ? Surface.ROTATION_90 : Surface.ROTATION_0;
                        break;
                    case 2:
                        rotation = portraitNatural ? Surface.ROTATION_0 : Surface.ROTATION_90;
                        break;
                    case 3:
                        rotation = portraitNatural ? Surface.ROTATION_180 : Surface.ROTATION_270;
                        break;
                    default:
                        return;
                }
                // Auto-rotate is switched off first; with it off, the system uses USER_ROTATION as
                // the fixed rotation. For example, code 5 on a portrait-natural phone stores
                // ROTATION_90.
                Settings.System.putInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0);
                Settings.System.putInt(contentResolver, Settings.System.USER_ROTATION, rotation);
            } else {
                return;
            }
            // The overlay is removed once the system setting holds the orientation, so its own
            // request no longer overrides the setting.
            if (overlayView != null) {
                windowManager.removeView(overlayView);
                overlayView = null;
            }
        }
    }

    // Forces the requested orientation through an overlay window
    private void updateOverlayView(int requestedOrientation) {
        // TYPE_APPLICATION_OVERLAY is the overlay window type from API 26 on; older releases use
        // TYPE_PHONE.
        final int overlayType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            overlayType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        final ScreenOrientationParams wmParams = new ScreenOrientationParams(overlayType, requestedOrientation);
        // A newly created view is not attached yet, so removeView throws and the catch adds it
        // with the params. An existing overlay is updated in place instead, which keeps one
        // overlay window at most.
        if (overlayView == null) {
            overlayView = new View(getApplicationContext());
            try {
                windowManager.removeView(overlayView);
            } catch (Exception e) {
                windowManager.addView(overlayView, wmParams);
            }
        } else {
            windowManager.updateViewLayout(overlayView, wmParams);
        }
    }

    /**
     * Inner (non-static) class, so getService can hand out the enclosing service instance to a
     * bound client.
     */
    final class LocalBinder extends Binder {
        stellar_RotationControlService getService() {
            return stellar_RotationControlService.this;
        }
    }

    /**
     * Orientation constants for onStartCommand's currentOrientation and for orientationGroup.
     * Their numbers are not the screenOrientation codes: 4 here is LANDSCAPE_LOCKED, while
     * screenOrientation 4 is sensor portrait. The two sensor modes have no _LOCKED variant.
     */
    static final class Orientation {
        public static final int AUTO_LOCKED = 1;
        public static final int PORTRAIT_LOCKED = 2;
        public static final int PORTRAIT_REVERSE_LOCKED = 3;
        public static final int LANDSCAPE_LOCKED = 4;
        public static final int LANDSCAPE_REVERSE_LOCKED = 5;
        public static final int AUTO = 6;
        public static final int PORTRAIT = 7;
        public static final int PORTRAIT_REVERSE = 8;
        public static final int SENSOR_PORTRAIT = 9;
        public static final int LANDSCAPE = 10;
        public static final int LANDSCAPE_REVERSE = 11;
        public static final int SENSOR_LANDSCAPE = 12;
        public static final int UNKNOWN = 13;
    }

}
