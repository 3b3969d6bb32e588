/*
 * Gives each ad network, and the two interstitial kinds, the string it is written as in value.
 */
package com.telnolor.puzzle.model

enum class VideoType(var value: String) {
    FACEBOOK("facebook"),
    ADMOB("admob"),
    APPLOVIN("applovin"),
    VUNGLE("vungle"),
    UNITY("unity"),
    ADMOB_INTERSTITIAL("admobInterstitial"),
    FACEBOOK_INTERSTITIAL("facebookInterstitial");
}
