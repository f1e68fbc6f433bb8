// Stand-in for com.moviecreator.adv.more.ui.AdLoadListener: told when a banner ad has loaded
// (no ad is served).
package com.moviecreator.adv.more.ui;

public interface AdLoadListener {
    void onAdLoaded();
}
