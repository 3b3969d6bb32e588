// Stand-in for the Vungle SDK's play options; the app sets none.
package com.vungle.warren;

public class AdConfig {
}
