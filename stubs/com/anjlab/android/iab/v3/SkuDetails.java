// Stand-in for the Play billing library wrapper's store listing of one product; the app reads
// nothing from it.
package com.anjlab.android.iab.v3;

public class SkuDetails {
}
