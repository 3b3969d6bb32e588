/*
 * Common contract for ad sources: lifecycle hooks, loading, showing, readiness checks and retry
 * reset.
 */
package com.telnolor.puzzle.videoads;

import android.content.Context;

public interface AdProvider {
    void pause();

    void load(Context context);

    void resume();

    boolean show();

    void resetRetryCount();

    void destroy();

    boolean isReady();

}
