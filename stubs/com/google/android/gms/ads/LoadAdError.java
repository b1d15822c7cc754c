// Stand-in for Google Mobile Ads, which no registry serves: no ad is ever fetched or shown.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** The answer to every load: there is no ad to show. */
    public static final LoadAdError NO_FILL = new LoadAdError(3, "No ad to show.");

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
