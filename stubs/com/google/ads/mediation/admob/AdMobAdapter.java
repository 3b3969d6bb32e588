// Stand-in for the Google Mobile Ads SDK's AdMob mediation adapter; the app only uses the class as
// the key for network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
