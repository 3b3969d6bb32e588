// Stand-in for the Play billing library wrapper's purchase record; the app reads only the product id,
// at e.a.c.
package com.anjlab.android.iab.v3;

public class TransactionDetails {

    /** The purchase info. */
    public final Info e;

    public TransactionDetails(String productId) {
        e = new Info(new Data(productId));
    }

    public static class Info {
        /** The purchase data. */
        public final Data a;

        public Info(Data a) {
            this.a = a;
        }
    }

    public static class Data {
        /** The product id. */
        public final String c;

        public Data(String c) {
            this.c = c;
        }
    }
}
