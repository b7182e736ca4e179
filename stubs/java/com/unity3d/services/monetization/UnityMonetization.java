// Stand-in for Unity Ads (not served here): no ad is fetched; every placement is ready once
// initialised, and holds an ad to show.
package com.unity3d.services.monetization;

import android.app.Activity;

import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class UnityMonetization {
    private static boolean initialized;

    public static void initialize(Activity activity, String gameId, Object listener, boolean testMode) {
        initialized = true;
    }

    public static boolean isReady(String placementId) {
        return initialized;
    }

    public static PlacementContent getPlacementContent(String placementId) {
        return new ShowAdPlacementContent(placementId);
    }
}
