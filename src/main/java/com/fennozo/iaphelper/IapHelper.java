/*
 * Wraps an in-app billing processor in a process-wide enum singleton whose RxJava streams hold
 * each billing call until the processor is ready and then deliver the outcomes. initWithActivity
 * must run first: it tears down any earlier setup and creates fresh subjects and a
 * BillingProcessor that reports back to this enum. Each public stream starts from
 * getInitObservable, which lets through only true values, then makes its call. Purchases and
 * subscription changes record the pending request in one and switch to the shared result subject,
 * which onProductPurchased and onBillingError feed. onDestroy for the current activity clears all
 * of this state.
 */
package com.fennozo.iaphelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.fennozo.iaphelper.analytics.IapAnalytics;
import com.fennozo.iaphelper.bean.PayType;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.PublishSubject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * The single constant One holds an Activity and the processor in fields for the life of the
 * process; onDestroy called with that same activity drops both.
 */
@SuppressLint("StaticFieldLeak")
public enum IapHelper implements BillingProcessor.IBillingHandler {
    One;

    private static final String IAP_PAYLOAD_BASE = "as89:aaa";
    /**
     * One shared generator supplies the random suffix of every payload.
     */
    private static final SecureRandom PAYLOAD_RANDOM = new SecureRandom();
    /**
     * The pending request, a BUY or SUB type with its sku: purchase and updateSubscribe set it
     * just before calling the processor, the callbacks read it and reset it to null, and a second
     * request made before a callback overwrites the first.
     */
    private Pair<PayType, String> one;

    /**
     * On success, details is set, productId stays null and errorCode stays 0; on failure, success
     * is false and productId holds onFailed's message text rather than a product id.
     */
    public static class TransactionResult {
        public TransactionDetails details;
        public String productId;
        public int errorCode;
        public boolean success;

        private TransactionResult(Builder builder) { 
            details = builder.details;
            productId = builder.productId;
            errorCode = builder.errorCode;
            success = builder.success;
        }

        public static Builder builder() {
            return new Builder();
        }
        /**
         * Reachable only through builder(); unset fields keep Java defaults (null, 0, false) when
         * copied into TransactionResult.
         */
        public static final class Builder {
            private TransactionDetails details;
            private String productId;
            private int errorCode;
            private boolean success;

            private Builder() {
            }

            public Builder setDetails(TransactionDetails val) {
                details = val;
                return this;
            }

            public Builder setProductId(String val) {
                productId = val;
                return this;
            }

            public Builder setErrorCode(int val) {
                errorCode = val;
                return this;
            }

            public Builder setSuccess(boolean val) {
                success = val;
                return this;
            }

            public TransactionResult build() {
                return new TransactionResult(this);
            }
        }
    }

    /**
     * volatile makes each write, done under the lock on One, visible to getActivity on any thread.
     */
    private volatile Activity activity;
    private BillingProcessor billingProcessor;
    private String mIapPayloadString = "";

    public boolean isIapAvaiable(Context context) {
        return BillingProcessor.isIabServiceAvailable(context);
    }

    /**
     * A non-null activity replaces the whole setup: onDestroy is given the current activity, so
     * its identity check passes and the old state is cleared, then new subjects and a processor
     * with this as handler are made. A null activity keeps the existing processor and only
     * recreates missing subjects.
     */
    public void initWithActivity(Activity activity, String license) {
        synchronized (One) {
            if (activity != null) {
                onDestroy(this.activity);
                this.activity = activity;
                booleanPublishSubject = PublishSubject.create();
                transactionDetailsPublishSubject = PublishSubject.create();
                billingProcessor = new BillingProcessor(activity, license, this);
            }
            checkNull();
        }
    }

    /**
     * Recreates a subject left null by onDestroy; an existing subject is kept, and with it its
     * subscribers.
     */
    private void checkNull() {
        if (booleanPublishSubject == null) {
            booleanPublishSubject = PublishSubject.create();
        }

        if (transactionDetailsPublishSubject == null) {
            transactionDetailsPublishSubject = PublishSubject.create();
        }
    }

    /**
     * False when no processor exists, otherwise whatever handleActivityResult returns.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return billingProcessor != null && billingProcessor.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Acts only for the activity currently held, so destroying an older activity after a newer one
     * was set up leaves the newer setup intact. Later callbacks then find no processor in
     * onProductPurchased and no init subject in onBillingInitialized.
     */
    public void onDestroy(Activity activity) {
        synchronized (One) {
            if (this.activity == activity) {
                if (billingProcessor != null) {
                    billingProcessor.c();
                }

                billingProcessor = null;
                one = null;
                this.activity = null;
                booleanPublishSubject = null;
                transactionDetailsPublishSubject = null;
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Empty, completing at once, when there is no processor; otherwise d(), read when this method
     * runs, followed by later pushes to the init subject. A false, from d() or from error 113,
     * emits nothing, so the subscriber waits for onBillingInitialized.
     */
    private Observable<Boolean> getInitObservable() {
        if (billingProcessor == null) {
            return Observable.empty();
        }
        checkNull();
        return booleanPublishSubject.startWith(billingProcessor.d()).filter(new Predicate<Boolean>() {
            @Override
            public boolean test(Boolean status) throws Exception {

                return status;
            }
        });
    }

    /**
     * Every purchase and subscription stream switches onto this one subject, so each result
     * reaches all active subscribers, not only the one that started the request. No code completes
     * it, so those streams stay open.
     */
    private PublishSubject<TransactionResult> transactionDetailsPublishSubject = PublishSubject.create();
    /**
     * Carries true from onBillingInitialized and false on billing error 113.
     */
    private PublishSubject<Boolean> booleanPublishSubject = PublishSubject.create();

    public Observable<TransactionResult> purchase(final String sku) {
        return getInitObservable().doOnNext(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean success) throws Exception {
                // Recorded before the call so that onProductPurchased finds the request type when
                // its callback arrives.
                one = new Pair<>(PayType.BUY, sku);
                billingProcessor.a(activity, sku, onCreatePayload());
            }
        }).flatMap(new Function<Boolean, ObservableSource<? extends TransactionResult>>() {
            @Override
            public ObservableSource<? extends TransactionResult> apply(Boolean aBoolean) throws Exception {
                return transactionDetailsPublishSubject;
            }
        });
    }

    /**
     * Same flow as purchase, but records a SUB request keyed by the old sku and calls
     * updateSubscription with the new skus and a fresh payload.
     */
    public Observable<TransactionResult> updateSubscribe(final String oldPerchedSku, final List<String> newPercheSkus) {
        return getInitObservable().doOnNext(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                one = new Pair<>(PayType.SUB.setList(newPercheSkus), oldPerchedSku);
                billingProcessor.updateSubscription(activity, newPercheSkus, oldPerchedSku, onCreatePayload());
            }
        }).flatMap(new Function<Boolean, ObservableSource<? extends TransactionResult>>() {
            @Override
            public ObservableSource<? extends TransactionResult> apply(Boolean aBoolean) throws Exception {
                return transactionDetailsPublishSubject;
            }
        });
    }

    /**
     * Passes sku as the old sku and null as the new list, so one records a SUB request for sku.
     */
    public Observable<TransactionResult> subscribe(final String sku) {
        return updateSubscribe(sku, null);
    }


    /**
     * A null from d(sku) ends the stream with a NullPointerException, since RxJava 2's map refuses
     * null.
     */
    public Observable<SkuDetails> getSubscribeptionDefails(final String sku) {
        return getInitObservable().map(new Function<Boolean, SkuDetails>() {
            @Override
            public SkuDetails apply(Boolean aBoolean) throws Exception {
                return billingProcessor.d(sku);

            }
        });
    }

    /**
     * Calls f() before the lookup, then f(id) when consumeProduct is true and e(id) otherwise. The
     * filter keeps only details whose e.a.c is non-null and equal to id, so a record for another
     * id yields nothing.
     */
    public Observable<TransactionDetails> getTransactionDetails(final String id, final boolean consumeProduct) {
        return getInitObservable().flatMap(new Function<Boolean, ObservableSource<TransactionDetails>>() {
            @Override
            public ObservableSource<TransactionDetails> apply(Boolean aBoolean) throws Exception {
                billingProcessor.f();
                final TransactionDetails details = consumeProduct ? billingProcessor.f(id) : billingProcessor.e(id);
                // RxJava refuses a null item, so a product that isn't owned gives an empty source.
                return details == null ? Observable.<TransactionDetails>empty() : Observable.just(details);
            }
        }).filter(new Predicate<TransactionDetails>() {
            @Override
            public boolean test(TransactionDetails transactionDetails) throws Exception {
                return transactionDetails != null
                        && transactionDetails.e.a.c != null
                        && transactionDetails.e.a.c.equals(id);
            }
        });
    }

    /**
     * Calls f() then a(list) on each true signal; the List type of list selects the a overload
     * that returns TransactionDetails.
     */
    public Observable<List<TransactionDetails>> getSubscriptionDetails(final List<String> list) {
        return getInitObservable().map(new Function<Boolean, List<TransactionDetails>>() {
            @Override
            public List<TransactionDetails> apply(Boolean aBoolean) throws Exception {
                billingProcessor.f();
                return billingProcessor.a(list);
            }
        });
    }

    /**
     * No waiting: returns null when there is no processor or d() is false, otherwise the same f()
     * then a(list) calls.
     */
    public List<TransactionDetails> getSubscriptionDetailsDirectly(final List<String> list) {
        if (billingProcessor != null && billingProcessor.d()) {
            billingProcessor.f();
            return billingProcessor.a(list);
        }
        return null;
    }


    /**
     * The ArrayList type of list selects the a overload that returns SkuDetails, not the
     * TransactionDetails one used by getSubscriptionDetails; no f() call comes first here.
     */
    public Observable<List<SkuDetails>> getSubscribeptionDefails(final ArrayList<String> list) {
        return getInitObservable().map(new Function<Boolean, List<SkuDetails>>() {
            @Override
            public List<SkuDetails> apply(Boolean aBoolean) throws Exception {
                return billingProcessor.a(list);

            }
        });
    }

    public Observable<List<String>> getOwnedSubscripTion() {
        return getInitObservable().map(new Function<Boolean, List<String>>() {
            @Override
            public List<String> apply(Boolean aBoolean) throws Exception {
                billingProcessor.f();
                return billingProcessor.e();
            }
        });
    }

    /**
     * Emits only when a request is pending. For BUY, a false from c(productId) becomes a failure
     * with code 7; for SUB, success is emitted directly. Once past the processor check, one is
     * cleared, so a repeated callback emits nothing.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails transactionDetails) {
        if (billingProcessor == null) return;
        IapAnalytics.logPurchase(activity, productId);
        if (one != null) {
            if (one.first == PayType.BUY) {
                final boolean consumeOK = billingProcessor.c(productId);
                if (consumeOK) {
                    IapAnalytics.logConsume(activity, productId);
                    transactionDetailsPublishSubject.onNext(TransactionResult.builder()
                            .setSuccess(true)
                            .setDetails(transactionDetails)
                            .build());
                } else {
                    transactionDetailsPublishSubject.onNext(onFailed("Consume failed!", 7));
                }
            } else if (one.first == PayType.SUB) {
                IapAnalytics.logSubscribe(activity, productId);
                transactionDetailsPublishSubject.onNext(TransactionResult.builder()
                        .setSuccess(true)
                        .setDetails(transactionDetails)
                        .build());
            }
        }
        one = null;
    }


    @Override
    public void onPurchaseHistoryRestored() {

    }

    /**
     * Error 7 becomes a success with e(productId)'s details, read after f(), only when
     * a(productId) and c(productId) both return true; c runs only if a returned true. Error 113
     * emits no result. Any other code fails with productId "Code", e.g. code 5 gives success
     * false, errorCode 5. Unlike onProductPurchased, this emits whether or not a request is
     * pending.
     */
    @Override
    public void onBillingError(String productId, int errorCode, Throwable error) {
        IapAnalytics.logBillingError(activity, productId, errorCode, error);
        if (errorCode == 7) {
            if (TextUtils.isEmpty(productId) || !billingProcessor.a(productId) || !billingProcessor.c(productId)){
                transactionDetailsPublishSubject.onNext(onFailed("Consume Failed.", 7));
            } else {
                // 补消费
                IapAnalytics.logConsume(activity, productId);

                billingProcessor.f();
                final TransactionDetails details = billingProcessor.e(productId);
                transactionDetailsPublishSubject.onNext(TransactionResult.builder()
                        .setSuccess(true)
                        .setDetails(details)
                        .build());
            }
        } else if (errorCode == 113){
            booleanPublishSubject.onNext(false);
        } else {
            transactionDetailsPublishSubject.onNext(onFailed("Code", errorCode));
        }
        one = null;
    }

    /**
     * Sends true to each current subscriber of the init subject; after onDestroy the subject is
     * null and the signal is dropped.
     */
    @Override
    public void onBillingInitialized() {

        if (booleanPublishSubject != null) {
            booleanPublishSubject.onNext(true);
        }

    }

    /**
     * IAP_PAYLOAD_BASE followed by a number from 0 to 9999, e.g. 42 appends "42"; the latest
     * payload is also kept in mIapPayloadString.
     */
    private String onCreatePayload() {
        mIapPayloadString = IAP_PAYLOAD_BASE + PAYLOAD_RANDOM.nextInt(10000);

        return mIapPayloadString;
    }

    /**
     * The productId parameter receives the message text, so callers read the failure text from
     * TransactionResult.productId.
     */
    private TransactionResult onFailed(String productId, int errorCode) {
        return TransactionResult.builder().setSuccess(false).setProductId(productId).setErrorCode(errorCode).build();
    }
}
