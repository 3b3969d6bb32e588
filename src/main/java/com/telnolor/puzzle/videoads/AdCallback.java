/*
 * Receives reward, failure, close and shown events from ad providers.
 */
package com.telnolor.puzzle.videoads;

public interface AdCallback {

    void onRewarded(String adTag);

    void onFailed();

    void onClosed();

    void onShown(String adTag);
}
