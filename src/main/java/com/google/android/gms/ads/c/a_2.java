/*
 * Holds seven int constants, s1 to s7, in the nested class a_3; their values are consecutive, each
 * one greater than the last.
 */
package com.google.android.gms.ads.c;

public final class a_2 {

    public static final class a_3 {
        public static final int s1 = 2131689600;
        public static final int s2 = 2131689601;
        public static final int s3 = 2131689602;
        public static final int s4 = 2131689603;
        public static final int s5 = 2131689604;
        public static final int s6 = 2131689605;
        public static final int s7 = 2131689606;
    }
}
