// Stand-in for the AppLovin SDK's ad handle, passed to the listeners; the app reads nothing from it.
package com.applovin.sdk;

public interface AppLovinAd {
}
