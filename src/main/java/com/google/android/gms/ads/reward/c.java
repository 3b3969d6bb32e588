package com.google.android.gms.ads.reward;

/**
 * Callback interface; the two a methods are overloads told apart only by parameter type.
 */
public interface c {
    void a(int i);

    void a(a_2 rewardItem);

    void d();

    void f_();

    void g_();

    void h_();

    void i_();

    void j_();
}
