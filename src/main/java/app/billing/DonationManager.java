/*
 * Runs in-app donation billing as a small state machine with idle, query and ready states, each an
 * inner State subclass. The singleton receives every billing client callback and forwards it to
 * the current state. Starting moves to idle, which builds a fresh client and calls startConnection
 * once a connected network is reported. A successful setup moves to query, which loads SKU details
 * and then owned purchases, acknowledges or consumes them, updates the donated preference and
 * moves to ready. Disconnects and failed queries fall back to idle, and every state change is
 * posted through one Handler so onExit and onEnter run in order on its thread.
 */
package app.billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import app.settings2.AppPrefs;
import app.settings2.RamPrefs;


import biz.calnenex.team.android.AppContext;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import core.Lifecycle;

public class DonationManager implements Lifecycle, PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Base billing state; every handler requires a current state.
     */
    public class State {
        public State() {
        }

        /**
         * Calling getClass on the outer state field throws NullPointerException when no state has
         * been entered; otherwise the base handlers ignore the event, which is the behaviour of
         * every state that does not override it.
         */
        public void onDisconnected() {
            state.getClass();
        }

        public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
            state.getClass();
        }

        public void purchaseSku(SkuDetails details, Activity activity) {
            state.getClass();
        }

        public List<SkuDetails> getSkus() {
            state.getClass();
            return null;
        }

        public void onExit() {
            state.getClass();
        }

        public void onEnter() {
            throw new NullPointerException();
        }

        public void onBillingSetupFinished(BillingResult result) {
            state.getClass();
        }

        /**
         * No subclass overrides this, so any disconnect posts a move to idle; when idle is already
         * current, the identity check in setStateOnMain drops it and the existing client keeps
         * waiting for a connectivity broadcast.
         */
        public void retry() {
            state.getClass();
            setStateOnMain(idleState);
        }
    }

    /**
     * Creates the billing client and connects once the network is available.
     */
    public class IdleState extends State {
        /**
         * Each broadcast reporting an active, connected network calls startConnection again, for
         * as long as the receiver stays registered, that is, until idle is exited.
         */
        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                if (isConnected) {
                    billingClient.startConnection(DonationManager.this);
                }
            }
        };

        public IdleState() {
        }

        @Override
        public void onEnter() {
            RamPrefs.setString("Donation.State", "NotInitialized");
            // The previous client is ended only if it reports ready; the field is overwritten
            // either way.
            if (billingClient != null && billingClient.isReady()) {
                billingClient.endConnection();
            }
            // Every entry to idle builds a new client with this manager as the purchase listener.
            billingClient = BillingClient.newBuilder(AppContext.getInstance()).setListener(DonationManager.this).enablePendingPurchases().build();
            AppContext.getInstance().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        @Override
        public void onBillingSetupFinished(BillingResult result) {
            // Code 0 is BillingResponseCode.OK; any other code leaves idle current, so the next
            // connected broadcast or disconnect is what tries again.
            if (result.getResponseCode() != 0) {
                String debugMessage = result.getDebugMessage();
            } else {
                setStateOnMain(queryState);
            }
        }

        @Override
        public void onExit() {
            // Paired with registerReceiver in onEnter, so the receiver is registered only while
            // idle is current.
            AppContext.getInstance().unregisterReceiver(receiver);
        }
    }

    /**
     * Loads the SKU details, then the owned purchases.
     */
    public class QueryState extends State implements PurchasesResponseListener, SkuDetailsResponseListener {

        public QueryState() {
        }

        @Override
        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
            if (result.getResponseCode() != 0) {
                String debugMessage = result.getDebugMessage();
                setStateOnMain(idleState);
            } else {
                onSkuDetailsLoaded(list);
                // Purchases are queried only after SKU details succeed, so skuDetailsList is set
                // before ready is reached; a failure at either step returns to idle and rebuilds
                // the client.
                billingClient.queryPurchasesAsync("inapp", this);
            }
        }

        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() != 0) {
                String debugMessage = billingResult.getDebugMessage();
                setStateOnMain(idleState);
            } else {
                // Purchases are processed before the move to ready is posted.
                onPurchasesLoaded(purchases);
                setStateOnMain(readyState);
            }
        }

        @Override
        public void onEnter() {
            RamPrefs.setString("Donation.State", "Initializing");
            // Eleven product IDs, all queried as in-app products: six with the donate. prefix,
            // which are acknowledged and set the donated flag, and five with donate_more., which
            // are consumed.
            List<String> skuList = new ArrayList<String>();
            skuList.add("donate.1");
            skuList.add("donate.2");
            skuList.add("donate.3");
            skuList.add("donate.4");
            skuList.add("donate.5");
            skuList.add("donate.6");
            skuList.add("donate_more.1");
            skuList.add("donate_more.2");
            skuList.add("donate_more.3");
            skuList.add("donate_more.4");
            skuList.add("donate_more.5");
            SkuDetailsParams skuParams = SkuDetailsParams.newBuilder().setSkusList(skuList).setType("inapp").build();
            billingClient.querySkuDetailsAsync(skuParams, this);
        }
    }

    /**
     * Billing is set up; purchases can be started.
     */
    public class ReadyState extends State {
        public ReadyState() {
            super();
        }

        @Override
        public List<SkuDetails> getSkus() {
            return skuDetailsList;
        }

        @Override
        public void purchaseSku(SkuDetails sku, Activity activity) {
            // The launch result is not checked here; the outcome arrives later through
            // onPurchasesUpdated.
            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(sku).build();
            billingClient.launchBillingFlow(activity, flowParams);
        }

        @Override
        public void onEnter() {
            RamPrefs.setString("Donation.State", "Initialized");
        }

        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            // Code 0 (OK) re-enters query to reload SKUs and purchases so the new purchase is
            // acknowledged or consumed; the list passed in is not used. Code 1 (USER_CANCELED)
            // keeps ready, and any other code drops to idle and rebuilds the client.
            int responseCode = result.getResponseCode();
            switch (responseCode) {
                case 0:
                    state.getClass();
                    setStateOnMain(queryState);
                    break;
                case 1:
                    // purchase canceled by the user
                    state.getClass();
                    break;
                default:
                    state.getClass();
                    String debugMessage = result.getDebugMessage();
                    setStateOnMain(idleState);
                    break;
            }
        }
    }

    /**
     * Created when the class initializes, which also constructs the Handler; new Handler() binds
     * to the calling thread's Looper and throws if that thread has none, so the class must first
     * be touched on a thread with a Looper.
     */
    private static final DonationManager INSTANCE = new DonationManager();

    public static DonationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Seeds the same key and value that IdleState.onEnter writes, so readers see NotInitialized
     * before start runs.
     */
    public static void putDefaultState(Map<String, String> stateMap) {
        stateMap.put("Donation.State", "NotInitialized");
    }

    private BillingClient billingClient;

    /**
     * Set by query and handed out only while ready.
     */
    private List<SkuDetails> skuDetailsList;

    /**
     * Last loaded owned purchases, read by the acknowledge, consume and donated-flag passes.
     */
    private List<Purchase> purchases;

    private State idleState = new IdleState();
    private State queryState = new QueryState();
    private State readyState = new ReadyState();
    /**
     * Null until the first posted transition runs; the public entry points check it before
     * delegating.
     */
    private State state = null;

    private Handler handler = new Handler();

    private void logPurchases() {
        if (purchases != null) {
            int size = purchases.size();
            for (Purchase purchase : purchases) {
                String orderId = purchase.getOrderId();
                boolean isAcknowledged = purchase.isAcknowledged();
                int skuCount = purchase.getSkus().size();
                for (String sku : purchase.getSkus()) {
                }
            }
        }
    }

    /**
     * At most one purchase per load: the first one not acknowledged, state value 1, exactly one SKU
     * and a "donate." prefix. Any others wait for a later load.
     */
    private void launchSingleDonation() {
        for (Purchase purchase : purchases) {
            if (!purchase.isAcknowledged()) {
                int purchaseState = purchase.getPurchaseState();
                if (1 == purchaseState) {
                    int skuCount = purchase.getSkus().size();
                    if (1 == skuCount) {
                        String sku = purchase.getSkus().get(0);
                        if (sku.startsWith("donate.")) {
                            AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken()).build();
                            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult result) {
                                }
                            };
                            // The response is ignored; if acknowledgement fails, the purchase
                            // stays unacknowledged and is picked up again on the next load.
                            billingClient.acknowledgePurchase(acknowledgeParams, listener);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same pattern for "donate_more." without the acknowledged test; only the first match is sent to
     * consumeAsync.
     */
    private void launchMoreDonation() {
        for (Purchase purchase : purchases) {
            int purchaseState = purchase.getPurchaseState();
            if (1 == purchaseState) {
                int skuCount = purchase.getSkus().size();
                if (1 == skuCount) {
                    String sku = purchase.getSkus().get(0);
                    if (sku.startsWith("donate_more.")) {
                        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken()).build();
                        ConsumeResponseListener listener = new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult result, String purchaseToken) {
                            }
                        };
                        // Consuming lets the same donate_more. product be bought again; the result
                        // is ignored, so an unconsumed purchase is sent again on the next load.
                        billingClient.consumeAsync(consumeParams, listener);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The list must be non-null, since size() is called on it; acknowledging and consuming are
     * only started here, and their callbacks arrive later.
     */
    private void onPurchasesLoaded(List<Purchase> purchases) {
        this.purchases = purchases;
        int size = this.purchases.size();
        logPurchases();
        launchSingleDonation();
        launchMoreDonation();
        updateDonatedFlag();
    }

    private void onSkuDetailsLoaded(List<SkuDetails> skuDetailsList) {
        this.skuDetailsList = skuDetailsList;

        int size = this.skuDetailsList.size();
        for (SkuDetails details : this.skuDetailsList) {
            String sku = details.getSku();
        }
    }

    /**
     * State does not override equals, so this is an identity check against the state current at
     * call time, not against transitions still queued; the swap is deferred so the old state's
     * onExit runs before the new state's onEnter on the Handler's thread.
     */
    private void setStateOnMain(final State newState) {
        if (newState.equals(this.state)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != null) {
                    state.onExit();
                }
                state = newState;
                if (state != null) {
                    state.onEnter();
                }
            }
        });
    }

    /**
     * donated is true when any purchased single-SKU purchase starts with donate.; donate_more.1
     * does not match because its seventh character is an underscore, not a dot. Example: a
     * purchased donate.3 alongside donate_more.2 gives true, while donate_more.2 alone gives
     * false.
     */
    private void updateDonatedFlag() {
        final String KEY = "donated";

        boolean donated = false;
        for (Purchase purchase : purchases) {
            int purchaseState = purchase.getPurchaseState();
            if (1 == purchaseState) {
                int skuCount = purchase.getSkus().size();
                if (1 == skuCount) {
                    String sku = purchase.getSkus().get(0);
                    if (sku.startsWith("donate.")) {
                        donated = true;
                        break;
                    }
                }
            }
        }
        // The preference is written only when the stored value differs.
        if (AppPrefs.getBoolean(KEY) != donated) {
            AppPrefs.putBoolean(KEY, donated);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (state != null) {
            state.onPurchasesUpdated(result, purchases);
        }
    }

    /**
     * Routed to retry rather than onDisconnected, so a lost service connection restarts from idle.
     */
    @Override
    public void onBillingServiceDisconnected() {
        if (state != null) {
            state.retry();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        if (state != null) {
            state.onBillingSetupFinished(result);
        }
    }

    /**
     * Only ready overrides getSkus, so this returns null until setup and both queries have
     * finished.
     */
    public List<SkuDetails> getSkuDetailsList() {
        if (state != null) {
            return state.getSkus();
        } else {
            return null;
        }
    }

    @Override
    public void start() {
        this.setStateOnMain(idleState);
    }

    /**
     * No state overrides onDisconnected, so stop leaves the current state, the client and any
     * receiver registration as they are.
     */
    @Override
    public void stop() {
        if (state != null) {
            state.onDisconnected();
        }
    }

    /**
     * Only ready overrides purchaseSku; calls made in any other state are ignored.
     */
    public void launchBillingFlow(SkuDetails sku, Activity activity) {
        if (state != null) {
            state.purchaseSku(sku, activity);
        }
    }
}
