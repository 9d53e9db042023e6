package com.teldarix.vinfo;

import android.app.Activity;

/**
 * Stand-in for the ad banner, an outside ad service that is not rebuilt here. It takes the calls
 * that the screens make and shows no ads.
 */
class BannerAdView {

    BannerAdView(Activity act) {
    }

    void pauseAd() {
    }

    void resumeAd() {
    }

    void destroyAd() {
    }
}
