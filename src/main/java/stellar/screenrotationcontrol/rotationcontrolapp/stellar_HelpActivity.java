package stellar.screenrotationcontrol.rotationcontrolapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class stellar_HelpActivity extends Activity {

    LinearLayout backButton;

    InterstitialAd interstitialAd;
    ProgressDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stellar_activity_help);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        backButton = findViewById(R.id.backy);

        // Loading Dialog
        loadingDialog = new ProgressDialog(this, R.style.FbAdDialogStyle);
        loadingDialog.setMessage("Loading Ads..");
        loadingDialog.show();
        // The dialog is shown before cancel rules are set; it cannot be dismissed by the user,
        // only by a timer or an ad callback.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        // Fallback so the non-cancelable dialog never blocks the screen longer than 5 seconds if
        // no ad callback arrives.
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
                // On load failure the dialog closes 2 seconds later; the 5 second timer may still
                // fire and dismiss it again.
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
                    // Dismiss before showing so the dialog does not sit over the interstitial.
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


        backButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                onBackPressed();

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Brings the main screen below back to the front after the default back handling, then
        // finishes, so help is not left on the back stack and no second main screen is stacked.
        super.onBackPressed();
        Intent in = new Intent(this, stellar_MainActivity.class);
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(in);
        finish();
    }


    @Override
    public void onDestroy() {
        // The ad may hold views and callbacks tied to this activity, so it is released before the
        // activity goes away.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        // Closes the loading dialog so its window does not outlive the activity; the pending
        // timers' dismiss calls then do nothing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
}
