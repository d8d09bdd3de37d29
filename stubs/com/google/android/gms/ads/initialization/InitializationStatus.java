// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): the status handed to
// the initialization listener. No ad adapters exist here, so it holds nothing.
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
    @Override
    public String toString() {
        return "InitializationStatus(no adapters; ads stand-in)";
    }
}
