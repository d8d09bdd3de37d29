// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): an empty ad request
// made through its Builder; it carries no targeting data.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
