// Stand-in for Unity Ads (not served here): how a shown ad ended.
package com.unity3d.ads;

public class UnityAds {
    public enum FinishState {
        COMPLETED
    }
}
