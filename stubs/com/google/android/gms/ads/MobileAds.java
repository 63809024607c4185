// Stand-in for AdMob (not served by any reachable registry): no ads are fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
