// Stand-in for RxAndroid's plugin hooks under obfuscated names: hands on to the real
// RxAndroidPlugins of RxAndroid 2.1.1.
package io.reactivex.a.a;

import io.reactivex.Scheduler;
import io.reactivex.android.plugins.RxAndroidPlugins;

import java.util.concurrent.Callable;

public final class a_2 {

    private a_2() {
    }

    public static Scheduler a(Callable<Scheduler> scheduler) {
        return RxAndroidPlugins.initMainThreadScheduler(scheduler);
    }

    public static Scheduler a(Scheduler scheduler) {
        return RxAndroidPlugins.onMainThreadScheduler(scheduler);
    }
}
