// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): the error reported
// when an ad cannot be loaded (always the case in this stand-in).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
