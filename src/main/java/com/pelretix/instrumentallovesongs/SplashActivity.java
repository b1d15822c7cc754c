/*
 * Copies string resources into public static fields read by other classes, such as the native ad
 * id used by the More apps list, and sets from a boolean resource whether downloads are allowed.
 * After 1.5 seconds it opens help on the first launch and the main screen otherwise.
 */
package com.pelretix.instrumentallovesongs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.pelretix.instrumentallovesongs.data.DataManager;
import com.pelretix.instrumentallovesongs.prefs.Preferences;
import com.pelretix.instrumentallovesongs.util.ActivityTransitions;

/**
 * The start screen. It reads the app's settings, then opens help on the first launch and the
 * main screen after.
 */
public class SplashActivity extends BaseActivity {

    /**
     * Static so other classes read them without a reference to this screen; they stay null until
     * this onCreate has run.
     */
    public static String trackUrl, moreText, nativeAdId, bannerAdId, interstitialAdId, publisher, email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        trackUrl = getString(R.string.track_url);
        moreText = getString(R.string.more_url);
        nativeAdId = getString(R.string.native_ad_id);
        bannerAdId = getString(R.string.banner_ad_id);
        interstitialAdId = getString(R.string.interstitial_ad_id);
        publisher = getString(R.string.publisher);
        email = getString(R.string.email);
        DataManager.getInstance().setDownloadAllowed(getResources().getBoolean(R.bool.allow_download));

        // The Handler is made on the main thread in onCreate, so the choice of next screen runs
        // there after 1500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent next;
                if (Preferences.isFirstLaunch(SplashActivity.this)) {
                    next = new Intent(SplashActivity.this, HelpActivity.class);
                    // Only the first-launch path passes "auto" as true to the help screen.
                    next.putExtra("auto", true);
                } else {
                    next = new Intent(SplashActivity.this, MainActivity.class);
                }
                ActivityTransitions.startWithTransition(SplashActivity.this,
                        R.anim.slide_in_from_right, R.anim.slide_out_to_left, true, next);
            }
        }, 1500);
    }
}
