// Stand-in for RxAndroid's HandlerScheduler under an obfuscated name: runs work on the handler's
// looper through RxAndroid 2.1.1's AndroidSchedulers.from.
package io.reactivex.a.b;

import android.os.Handler;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public final class b extends Scheduler {

    private final Scheduler scheduler;

    public b(Handler handler) {
        scheduler = AndroidSchedulers.from(handler.getLooper());
    }

    @Override
    public Scheduler.Worker createWorker() {
        return scheduler.createWorker();
    }

    @Override
    public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
        return scheduler.scheduleDirect(run, delay, unit);
    }
}
