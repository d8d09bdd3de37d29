// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): callbacks for the
// life of a full-screen ad. The methods do nothing unless overridden.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
