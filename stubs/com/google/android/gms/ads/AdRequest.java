// Stand-in for Google Mobile Ads, which no registry serves: no ad is ever fetched or shown.
package com.google.android.gms.ads;

public class AdRequest {
    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
