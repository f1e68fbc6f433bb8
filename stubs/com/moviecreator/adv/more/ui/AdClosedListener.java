// Stand-in for com.moviecreator.adv.more.ui.AdClosedListener: told when an interstitial ad closes
// (no ad is served, so the caller reports it at once).
package com.moviecreator.adv.more.ui;

public interface AdClosedListener {
    void onAdClosed();
}
