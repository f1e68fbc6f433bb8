package com.jalvomex.VideoSlideWithMusic.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.moviecreator.adv.more.ui.AdClosedListener;
import com.moviecreator.adv.more.ui.AdLoadListener;

/** The app's screens' base. No ads are served, so the ad calls do nothing or answer at once. */
public class BaseActivity extends AppCompatActivity {
    protected Activity context = this;
    protected Context baseContext;
    // log tag
    protected String logContext = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseContext = getBaseContext();
    }

    public void loadBannerAd(AdLoadListener listener) {
    }

    public void showInterstitialAd(AdClosedListener listener) {
        listener.onAdClosed();
    }

    // called after an interstitial closes
    public void onInterstitialClosed() {
    }
}
