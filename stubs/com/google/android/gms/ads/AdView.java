// Stand-in for Google Mobile Ads, which no registry serves: no ad is ever fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
