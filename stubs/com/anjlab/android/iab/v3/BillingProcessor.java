// Stand-in for the Play billing library wrapper's BillingProcessor: it answers as a store where nothing
// is paid for, so every purchase or subscription ends in a "user cancelled" error.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingProcessor {

    /** The error code reported for a purchase that is not paid for. */
    private static final int USER_CANCELLED = 1;

    /** Skus marked paid by grantForTests, owned until consumed. */
    private static final Set<String> paid = new HashSet<>();

    public interface IBillingHandler {

        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(String productId, int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String licenseKey;
    private final IBillingHandler billingHandler;
    private boolean initialized;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler billingHandler) {
        this.licenseKey = licenseKey;
        this.billingHandler = billingHandler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                billingHandler.onBillingInitialized();
            }
        });
    }

    /**
     * For tests' own calls only: marks sku as paid, so it is owned (until consumed) and a purchase
     * or subscription of it succeeds. No app code, setting or start path may call this.
     */
    public static void grantForTests(String sku) {
        paid.add(sku);
    }

    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    /** Releases the processor: results not yet reported are dropped. */
    public void c() {
        handler.removeCallbacksAndMessages(null);
        initialized = false;
    }

    /** Whether the processor is initialized. */
    public boolean d() {
        return initialized;
    }

    /** Purchases sku. */
    public boolean a(Activity activity, String sku, String payload) {
        postResult(sku);
        return true;
    }

    /**
     * Subscribes to sku; the list (may be null) names subscriptions it replaces and makes no
     * difference here.
     */
    public boolean updateSubscription(Activity activity, List<String> replacedSkus, String sku, String payload) {
        postResult(sku);
        return true;
    }

    private void postResult(final String sku) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (paid.contains(sku)) {
                    billingHandler.onProductPurchased(sku, new TransactionDetails(sku));
                } else {
                    billingHandler.onBillingError(sku, USER_CANCELLED, null);
                }
            }
        });
    }

    /** The store listing of sku. */
    public SkuDetails d(String sku) {
        return new SkuDetails();
    }

    /** The store listings of skus. */
    public List<SkuDetails> a(ArrayList<String> skus) {
        List<SkuDetails> list = new ArrayList<>();
        for (int i = 0; i < skus.size(); i++) {
            list.add(new SkuDetails());
        }
        return list;
    }

    /** Loads owned purchases; ownership is known locally, so there is nothing to fetch. */
    public boolean f() {
        return true;
    }

    /** Purchase details of sku, or null when not owned. */
    public TransactionDetails f(String sku) {
        return paid.contains(sku) ? new TransactionDetails(sku) : null;
    }

    /** Subscription details of sku, or null when not owned. */
    public TransactionDetails e(String sku) {
        return f(sku);
    }

    /** Subscription details of the owned skus among skus. */
    public List<TransactionDetails> a(List<String> skus) {
        List<TransactionDetails> list = new ArrayList<>();
        for (String sku : skus) {
            if (paid.contains(sku)) {
                list.add(new TransactionDetails(sku));
            }
        }
        return list;
    }

    /** Ids of the owned subscriptions. */
    public List<String> e() {
        return new ArrayList<>(paid);
    }

    /** Consumes sku; true when it was owned. */
    public boolean c(String sku) {
        return paid.remove(sku);
    }

    /** Whether sku is owned. */
    public boolean a(String sku) {
        return paid.contains(sku);
    }

    /** No purchase screen is ever opened here, so no activity result is ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
