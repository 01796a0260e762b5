// Stand-in for the Google Mobile Ads SDK's MobileAds (no registry here serves the ads SDK, and an
// ad service is not rebuilt): initialising it does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
