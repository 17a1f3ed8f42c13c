/*
 * Shows a splash screen, then opens MainActivity, showing an interstitial first when one has
 * loaded. A SplashTimer runs its task on the timer's own thread. On its second tick it calls
 * cancel, which posts continueRunnable to the UI thread. continueRunnable either shows a loaded
 * interstitial or starts MainActivity directly; when the ad is shown, closing it starts
 * MainActivity instead. The timer task, the ad callbacks and cancel all share the timerPending and
 * timerExpired flags, which decide when the splash may end.
 */
package com.th.ringtone.maker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

import unnamed.AdEventListener;
import unnamed.AdUtils;
import unnamed.AdsConfig;
import unnamed.InterstitialAd;

public class FlashActivity extends Activity {

    private SplashTimer splashTimer;
    /**
     * True until the first tick; the next tick sees it false and ends the splash.
     */
    private boolean timerPending;
    /**
     * Set on the second tick and cleared by cancel; cancel returns at once unless it is set.
     */
    private boolean timerExpired;
    private InterstitialAd interstitialAd;
    /**
     * Counts interstitial load failures to choose the next ad unit.
     */
    private int adRetryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flash);
        timerPending = true;
        timerExpired = false;
        if (AdsConfig.adsEnabled) {
            loadInterstitial(getString(R.string.INTERSTITIAL_AD_UNIT_ID_HIGHSCORE_PROD));
        }
        splashTimer = new SplashTimer();
        // Runs immediately and then every 3 seconds; the second run ends the splash
        splashTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // First tick at 0 ms: pending is true, so expired stays false and pending becomes
                // false. Second tick at 3000 ms: pending is false, so expired becomes true and
                // cancel runs.
                timerExpired = !timerPending;
                if (!timerPending) {
                    splashTimer.cancel();
                }
                timerPending = false;
            }
        }, 0, 3000);

    }


    public Context getContext() {
        return this;
    }

    private void proceed() {
        // java.util.Timer runs tasks on its own thread, so starting an activity or showing the ad
        // is posted to the UI thread.
        runOnUiThread(continueRunnable);
    }

    private void loadInterstitial(final String adUnitId) {
        if (AdsConfig.adsEnabled) {
            // When AdUtils declines, no ad is created and interstitialAd keeps its value, null on
            // the first call, so continueRunnable goes straight to MainActivity.
            if (!AdUtils.shouldShowOpaAd(this))
                return;
            interstitialAd = AdUtils.createInterstitialAd(this, adUnitId,
                    new AdEventListener() {

                        @Override
                        public void onAdLoaded() {
                            // Acts only if the splash time has already run out; otherwise the
                            // timer's own cancel later finds the ad loaded.
                            if (timerExpired) {
                                splashTimer.cancel();
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            // Failure 1 loads PROD2 and failure 2 loads PROD3; failure 3 clears
                            // interstitialAd so continueRunnable skips it.
                            if (adRetryCount < 2) {
                                adRetryCount++;
                                if (adRetryCount == 1) {
                                    loadInterstitial(getString(R.string.INTERSTITIAL_AD_UNIT_ID_HIGHSCORE_PROD2));
                                } else if (adRetryCount == 2) {
                                    loadInterstitial(getString(R.string.INTERSTITIAL_AD_UNIT_ID_HIGHSCORE_PROD3));
                                }
                            } else {
                                interstitialAd = null;
                                adRetryCount = 0;
                                if (timerExpired) {
                                    splashTimer.cancel();
                                }
                            }
                        }

                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            // Reached only after show, so MainActivity starts once the user closes
                            // the ad.
                            startActivity(new Intent(FlashActivity.this, MainActivity.class));
                            finish();
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            // Records the time the ad was shown so shouldShowOpaAd can limit
                            // how often it appears.
                            AdUtils.saveOpaShowTime(getContext(), System.currentTimeMillis());
                        }


                    });
        }
    }

    private Runnable continueRunnable = new Runnable() {
        @Override
        public void run() {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                startActivity(new Intent(FlashActivity.this, MainActivity.class));
                finish();
            }
        }
    };

    @Override
    public void onBackPressed() {
        //This will ignore all the back button clicks and keep the flash screen in splash
    }

    /**
     * cancel() is the single point where the splash ends. It clears timerExpired and posts
     * continueRunnable to the UI thread before stopping the timer; locked, and only while
     * timerExpired is set, so a timer tick and an ad callback together end the splash once.
     */
    public class SplashTimer extends Timer {
        @Override
        public synchronized void cancel() {
            if (!timerExpired) return;
            timerExpired = false;
            proceed();
            super.cancel();
        }
    }
}
