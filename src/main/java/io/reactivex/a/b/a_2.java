package io.reactivex.a.b;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Scheduler;

import java.util.concurrent.Callable;

public final class a_2 {

  /**
   * The Callable defers loading a_3, so its main-looper Handler is built only when the callable
   * runs.
   */
  private static final Scheduler a = io.reactivex.a.a.a_2.a(new Callable<Scheduler>() {
    @Override
    public Scheduler call() throws Exception {
      return a_3.a;
    }
  });

  public static Scheduler a() {
    return io.reactivex.a.a.a_2.a(a);
  }

  // holder so the main-looper scheduler is created only when first needed
  private static final class a_3 {
    static final Scheduler a = new b(new Handler(Looper.getMainLooper()));
  }
}
