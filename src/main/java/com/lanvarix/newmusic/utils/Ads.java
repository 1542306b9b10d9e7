/*
 * Builder-style helper. with makes a fresh Ads on every call, forceToShow and setProbability set
 * its options and return it for chaining, and show decides whether to request an interstitial. The
 * Random is static, so all instances share it.
 */
package com.lanvarix.newmusic.utils;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lanvarix.newmusic.R;

import java.util.Random;

/**
 * Shows an interstitial when forced, with a probability in percent (100 unless set).
 */
public class Ads {
    private static final Random random = new Random();
    private final Activity activity;
    private boolean forceToShow;
    private int probability = 100;

    private Ads(Activity activity) {
        this.activity = activity;
    }

    public static Ads with(Activity activity) {
        return new Ads(activity);
    }

    public Ads forceToShow(boolean forceToShow) {
        this.forceToShow = forceToShow;
        return this;
    }

    public Ads setProbability(int probability) {
        this.probability = probability;
        return this;
    }

    /**
     * Loads an interstitial and shows it once loaded, when forced and a draw from 0 to 99 falls
     * below the probability.
     */
    public void show() {
        // For example, probability 30 shows for draws 0 to 29, about 30% of the time. 0 never
        // shows, and 100 or more always passes the draw.
        if (!forceToShow || random.nextInt(100) >= probability) {
            return;
        }
        final InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(activity.getString(R.string.interstitial_ad_unit_id));
        // The interstitial can only be shown after it has loaded, so show is deferred to this
        // listener.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
