/*
 * Stand-in for the Play Store's billing service, which cannot be reached here. It shadows the
 * billing library's BillingClient.Builder (registered in src/test/resources/robolectric.properties),
 * whose build() hands out the Client below instead of the library's BillingClientImpl (Robolectric
 * cannot instrument that class: its constructor runs code before this()). The Client does the
 * calls the Pro page makes: the connection is set up, the product details query answers the asked
 * SKUs that its small table holds, the purchases query answers none, and the purchase flow ends
 * cancelled by the user. Nothing here makes a purchase, so the app stays unpaid. The library's own
 * classes do the rest.
 */
package stubs;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

@Implements(className = "com.android.billingclient.api.BillingClient$Builder", isInAndroidSdk = false)
public class ShadowBillingClientBuilder {
    /** The store's products: SKU to its price. */
    static final Map<String, String> PRICES = Map.of("id_share4", "$2.99", "id_ad1", "$1.49");

    @RealObject
    private BillingClient.Builder realBuilder;
    private PurchasesUpdatedListener listener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return realBuilder;
    }

    @Implementation
    protected BillingClient build() {
        // Builds with no checks; the library's build() throws when no listener is set or pending
        // purchases are not enabled.
        return new Client(listener);
    }

    static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /** Answers on the main thread, as the library does. */
    public static class Client extends BillingClient {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final PurchasesUpdatedListener listener;

        Client(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        @Override
        public void startConnection(BillingClientStateListener stateListener) {
            handler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
            List<SkuDetails> details = new ArrayList<>();
            for (String sku : new LinkedHashSet<>(params.getSkusList())) {
                if (!PRICES.containsKey(sku))
                    continue;
                try {
                    details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType())
                            .put("price", PRICES.get(sku)).put("title", sku).toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            handler.post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
        }

        @Override
        public void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
            handler.post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), Collections.emptyList()));
        }

        /** The flow opens, and the user leaves it without buying. */
        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
            return result(BillingResponseCode.OK);
        }

        // The Pro page makes none of the calls below.

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getConnectionState() {
            throw new UnsupportedOperationException();
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void endConnection() {
            // The library's endConnection closes the connection without throwing; this one throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener confirmationListener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isReady() {
            // The library returns whether the client is connected instead of throwing.
            throw new UnsupportedOperationException();
        }
    }
}
