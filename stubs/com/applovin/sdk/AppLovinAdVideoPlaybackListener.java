// Stand-in for the AppLovin SDK's video playback listener; the app only ever passes null for it.
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
}
