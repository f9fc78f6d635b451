/*
 * Main screen that switches the rotation-control service on and off and shows ads. On create it
 * opens the system screens for write-settings and overlay permission when either is missing, then
 * loads a native ad into a container. It also loads an interstitial behind a non-cancelable
 * loading dialog, and sets the switch from whether the service is running. Clicking the switch
 * starts or stops the service, binds or unbinds it, and stores the "advance" flag in the "sp"
 * preferences. Binding follows onStart and onStop, and the serviceBound flag shared with the
 * connection callbacks keeps each bind paired with one unbind.
 */
package stellar.screenrotationcontrol.rotationcontrolapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;

public class stellar_MainActivity extends Activity {
    ImageView rotationSwitch;
    ImageView helpButton;

    LinearLayout buttonLayout;
    public String advanceState;

    public stellar_RotationControlService rotationService;
    private ServiceConnection serviceConnection = new RotationServiceConnection();
    boolean serviceBound = false;

    InterstitialAd interstitialAd;
    ProgressDialog loadingDialog;
    private LinearLayout nativeAdContainer;
    NativeAd nativeAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stellar_activity_main);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The write-settings check exists only from API 23; the settings screen's result is not
        // awaited, and onCreate keeps running while it is open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getApplicationContext())) {

                String packageName = getPackageName();
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + packageName));
                startActivityForResult(intent, 200);
            }
        }

        // Runs whether or not the write-settings screen was opened, so both settings screens can
        // be stacked over this activity.
        if (!isOverlayPermissionGranted(this)) {
            Intent systemAlertWindowsettings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            startActivity(systemAlertWindowsettings);
        }


        rotationSwitch = findViewById(R.id.swt_rotation);
        helpButton = findViewById(R.id.helps);
        nativeAdContainer = findViewById(R.id.native_ad_container);

        nativeAd = new NativeAd(this, getResources().getString(R.string.fbnative));
        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e("ok", " Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                Log.e("ok", " Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed

                // Inflate Native Ad into Container
                View adView = NativeAdView.render(stellar_MainActivity.this, nativeAd);
                // Converts 250 dp to pixels and rounds to the nearest pixel, e.g. density 2.75
                // gives 687.5 + 0.5 = 688.
                int heightPx = (int) (250 * getResources().getDisplayMetrics().density + 0.5f);

                RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        heightPx);
                // The rendered ad fills the container's width at the computed height.
                nativeAdContainer.addView(adView, adParams);

                Log.d("ok", "Native ad is loaded and ready to be displayed!");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.e("ok", "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.e("ok", "Native ad impression logged!");
            }
        };

        // Request an ad
        nativeAd.loadAd(
                nativeAd.buildLoadAdConfig()
                        .withAdListener(nativeAdListener)
                        .build());


        // Loading Dialog
        loadingDialog = new ProgressDialog(this, R.style.FbAdDialogStyle);
        loadingDialog.setMessage("Loading Ads..");
        // The dialog blocks touches, including outside taps, until one of the dismiss paths below
        // runs.
        loadingDialog.show();
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        // Caps the loading dialog at 5 seconds whatever the interstitial does; dismissing an
        // already closed dialog has no effect.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loadingDialog.dismiss();
            }
        }, 5000); // 5000 milliseconds delay

        // Facebook Interstitial Ad
        interstitialAd = new InterstitialAd(this, getString(R.string.fbint));
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.i("ok", "onError:n " + adError.getErrorCode() + " " + adError.getErrorMessage());
                // On a failed interstitial load the dialog closes 2 seconds later, or sooner if
                // the 5-second timer fires first.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        loadingDialog.dismiss();
                    }
                }, 2000);

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Show the ad when it's done loading.
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                    loadingDialog.dismiss();
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };
        interstitialAd.loadAd(
                interstitialAd.buildLoadAdConfig()
                        .withAdListener(interstitialAdListener)
                        .build());

        buttonLayout = findViewById(R.id.layout_btn);

        helpButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                Intent intent = new Intent(stellar_MainActivity.this, stellar_HelpActivity.class);
                startActivity(intent);
            }
        });

        // Missing key yields "0"; only the exact string "0" counts as off, any other stored value
        // as on.
        advanceState = loadSetting("advance", "0");
        if (advanceState.equals("0")) {
            rotationSwitch.setImageResource(R.drawable.check_unpresed);
        } else {
            rotationSwitch.setImageResource(R.drawable.check_presed);
        }


        // The running service overrides the saved flag for the switch image, so the icon reflects
        // actual service state, and the click handler toggles on the same state.
        if (isServiceRunning()) {
            rotationSwitch.setImageResource(R.drawable.check_presed);
            advanceState = "1";
        } else {
            rotationSwitch.setImageResource(R.drawable.check_unpresed);
            advanceState = "0";
        }

        rotationSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The on path starts the service before binding, because bindRotationService binds
                // without auto-create and returns early when the service is not found running.
                if (advanceState.equals("0")) {
                    rotationSwitch.setImageResource(R.drawable.check_presed);
                    Intent startServiceIntent = new Intent(getApplicationContext(), stellar_RotationControlService.class);
                    startServiceIntent.putExtra("ACTION", 1);
                    startService(startServiceIntent);
                    bindRotationService();
                    saveSetting("advance", "1");
                    advanceState = "1";
                } else {
                    // The off path unbinds before stopService, so this activity's connection is
                    // released before the service is stopped.
                    rotationSwitch.setImageResource(R.drawable.check_unpresed);
                    unbindRotationService();
                    Intent stopServiceIntent = new Intent(getApplicationContext(), stellar_RotationControlService.class);
                    stopService(stopServiceIntent);
                    saveSetting("advance", "0");
                    advanceState = "0";
                }
            }
        });
    }

    /**
     * Calls AppOpsManager.checkOp by reflection with a fixed op code, the uid from
     * Binder.getCallingUid and this package. It returns true only when the mode equals
     * MODE_ALLOWED. Any reflection failure or null result lands in the catch and yields false,
     * which makes onCreate open the overlay settings screen.
     */
    private static boolean isOverlayPermissionGranted(Context context) {
        // Use AppOpsManager check for all APIs
        try {
            AppOpsManager mgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            return (Integer) AppOpsManager.class
                    .getMethod("checkOp", int.class, int.class, String.class)
                    .invoke(mgr, 24, Binder.getCallingUid(),
                            context.getApplicationContext().getPackageName())
                    == AppOpsManager.MODE_ALLOWED;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    public final boolean saveSetting(String key, String value) {
        // Uses the same private "sp" file that loadSetting reads.
        SharedPreferences settings = this.getSharedPreferences("sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = settings.edit();
        edt.putString(key, value);
        return edt.commit();
    }

    private String loadSetting(String key, String defaultValue) {
        SharedPreferences settings = this.getSharedPreferences("sp", Context.MODE_PRIVATE);
        // Returns defaultValue when the key has never been saved.
        return settings.getString(key, defaultValue);
    }


    /**
     * Receives the bind result; the cast to LocalBinder works only when the service runs in this
     * process and returns that binder type.
     */
    final class RotationServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            rotationService = ((stellar_RotationControlService.LocalBinder) binder).getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection is lost, such as when the service's process dies, not on
            // a normal unbind, so the stale reference is cleared here.
            serviceBound = false;
            rotationService = null;
        }
    }

    @Override
    public void onDestroy() {
        // Releases both ad objects; the native ad is checked separately because each was created
        // on its own.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        // Closes the loading dialog so its window does not outlive the activity; the pending
        // timers' dismiss calls then do nothing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reconnects only to a service that is already running, so returning to this screen never
        // starts it.
        if (isServiceRunning()) {
            bindRotationService();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // unbindService does not trigger onServiceDisconnected, so the reference is cleared here
        // by hand.
        unbindRotationService();
        rotationService = null;
    }

    final void bindRotationService() {
        // Prevents a second bind on the same connection and any bind while the service is not
        // running.
        if (!isServiceRunning() || serviceBound) {
            return;
        }
        // Flag 0 omits BIND_AUTO_CREATE, so binding never creates the service. serviceBound is set
        // as soon as the bind is registered, so a stop before onServiceConnected still unbinds.
        serviceBound = bindService(new Intent(this, stellar_RotationControlService.class), serviceConnection, 0);
    }

    final void unbindRotationService() {
        // The flag guard matters because unbindService throws IllegalArgumentException for a
        // connection that is not bound.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // The limit is Integer.MAX_VALUE, so no entry is cut off. A match means some running
        // service has this exact class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(stellar_RotationControlService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Keeps the default behavior, which finishes this activity.
        super.onBackPressed();
    }
}
