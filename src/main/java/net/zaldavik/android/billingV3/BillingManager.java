/*
 * Wraps a Play Billing BillingClient to load three premium subscription products, launch purchases
 * and turn completed purchases into a stored record, an upload and a registration request.
 * initBillingClient must run first: it builds the client with this object as both purchase and
 * connection listener, starts the connection and sets productList, which onBillingSetupFinished
 * then queries for ProductDetails. Details fill productDetailsMap and the premium fields, and
 * after the first entry each further entry starts SUBS and INAPP purchase queries whose merged
 * results go to handlePurchases. New purchases from onPurchasesUpdated and queried ones both end
 * in processPurchase, which acknowledges unacknowledged purchases before saving them to Config,
 * uploading under a shared time limit and calling RegistrarWorker. Outcomes are reported through
 * the optional PurchaseStatus, and onDestroy ends the connection and drops references.
 */
package net.zaldavik.android.billingV3;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.zaldavik.android.AnalyticsHelper;
import net.zaldavik.android.InAppBillingIntroActivity;
import net.zaldavik.android.monitor.protocol.SystemEventLogEvent;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.workers.RegistrarWorker;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Null until initBillingClient builds it; every other method that touches it, including
     * onDestroy, assumes that call has already happened.
     */
    public BillingClient billingClient;
    public final java.lang.String tag = BillingManager.class.getCanonicalName();
    /**
     * Optional UI callback: every use is null-checked, and onDestroy clears it, so after
     * destruction receipts and failures are no longer reported.
     */
    public PurchaseStatus purchaseStatus;
    /**
     * Never read here except to be copied into RegistrarWorker.registerStatus before each
     * registration request; null when the one-argument constructor was used.
     */
    public RegisterStatus registerStatus;
    /**
     * False until the first ProductDetails entry has been handled; from then on each further entry
     * starts the existing-purchase queries.
     */
    public boolean isSkuLoaded;
    /**
     * The products whose details are requested once setup succeeds; assigned by initBillingClient,
     * and onBillingSetupFinished requires it to be non-null and non-empty.
     */
    public ImmutableList productList;
    /**
     * Maps product id strings to their ProductDetails; filled from details responses, where a
     * repeated id replaces the earlier entry, and read by getPrice.
     */
    public final HashMap productDetailsMap = new HashMap();
    /**
     * Set only when a returned product id matches the name case-insensitively; stays null if no
     * such product comes back.
     */
    public ProductDetails premiumOneMonthDetails;
    public ProductDetails premiumOneYearDetails;
    public ProductDetails premiumThreeMonthDetails;
    /**
     * Used to build the BillingClient and to log analytics events; set to null by onDestroy.
     */
    public Activity context;
    /**
     * Static, so the upload limit is shared by every BillingManager; starting at 0, it lets the
     * first upload through.
     */
    public static long lastRequestTime;
    // Set once the first of the SUBS / INAPP purchase queries has answered
    public boolean firstQueryDone;

    public BillingManager(Activity context, PurchaseStatus purchaseStatus, RegisterStatus registerStatus) {
        this.purchaseStatus = purchaseStatus;
        this.registerStatus = registerStatus;
        this.context = context;
    }

    /**
     * Leaves purchaseStatus and registerStatus null, so no results are reported and
     * RegistrarWorker is given a null status.
     */
    public BillingManager(Activity context) {
        this.context = context;
    }

    /**
     * Handles one purchase: an unacknowledged one is acknowledged first and only stored and
     * registered once the acknowledgment returns OK, while an already acknowledged one is stored
     * and registered straight away. Both paths write paymentpurchasedetailsFP, may upload it, log
     * a PurchaseEvent with the selected plan and send a registration request.
     */
    public final void processPurchase(final Purchase purchase) {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, this.tag + "acknowledgePurchaseParams : ");
        }

        if ((purchase != null) && !purchase.isAcknowledged()) {
            final AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
            String purchaseToken = purchase.getPurchaseToken();
            // A missing token stops processing with IllegalArgumentException before any
            // acknowledgment is sent.
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            AcknowledgePurchaseParams params = builder.setPurchaseToken(purchaseToken).build();
            // The listener runs asynchronously and captures purchase and builder, which is why
            // both are final.
            this.billingClient.acknowledgePurchase(params, (AcknowledgePurchaseResponseListener) (new AcknowledgePurchaseResponseListener() {

                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.DEBUG, BillingManager.this.tag + "acknowledgePurchaseParams response code : " + billingResult.getResponseCode() + " , debugMessage : " + billingResult.getDebugMessage() + " , Purchase Params : " + builder.toString());
                    }
                    // On any non-OK acknowledgment nothing is stored or registered; only the
                    // optional failure callback runs.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        try {
                            // Rebuilds the purchase JSON so developerPayload can be replaced with
                            // a string of the form {uuid:...} built from the uuidFP setting.
                            JSONObject uagent = new JSONObject(purchase.getOriginalJson());
                            uagent.put("developerPayload", "{uuid:" + Config.getString2("uuidFP") + "}");

                            // The saved value wraps the single purchase object in an array, giving
                            // {"purchases":[{...}]}.
                            StringBuilder purchases = new StringBuilder();
                            purchases.append("{\"purchases\":[").append(uagent.toString()).append("]}");
                            if (LogWriter.isLoggable(Log.INFO)) {
                                LogWriter.log(Log.DEBUG, BillingManager.this.tag + "purchases : " + purchases.toString());
                            }
                            // Stored on every successful acknowledgment; only the upload is
                            // limited. Example: 3 hours after the last upload the elapsed time is
                            // 10,800,000 ms, which is not above 14,400,000 ms, so only the else
                            // branch logs.
                            Config.setString("paymentpurchasedetailsFP", purchases.toString());
                            // The purchase event is uploaded at most once every four hours
                            if ((System.currentTimeMillis() - lastRequestTime) > 4 * 60 * 60 * 1000) {
                                SystemEventLogEvent.uploadSystemEventLog(purchases.toString(), 6, System.currentTimeMillis());
                                lastRequestTime = System.currentTimeMillis();
                                if (LogWriter.isLoggable(Log.DEBUG)) {
                                    LogWriter.log(Log.DEBUG, "needToRequestPurchaseJson : " + lastRequestTime);
                                }
                            } else {
                                if (LogWriter.isLoggable(Log.DEBUG)) {
                                    LogWriter.log(Log.DEBUG, "needToRequestPurchaseJson - System.currentTimeMillis() : " + ((System.currentTimeMillis() - lastRequestTime)));
                                }
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("type_of_plan_purchased", InAppBillingIntroActivity.selectedPlan);
                            AnalyticsHelper.logEvent2(context, "PurchaseEvent", bundle);
                            // The static field is set right before the call because
                            // sendRegisterRequest takes no argument, so this is the only way this
                            // code hands its RegisterStatus along.
                            RegistrarWorker.registerStatus = registerStatus;
                            RegistrarWorker.sendRegisterRequest();
                        } catch (JSONException e) {
                        }
                    } else if (BillingManager.this.purchaseStatus != null) {
                        ((PurchaseStatus) BillingManager.this.purchaseStatus).onPurchaseFailed();
                    }
                }
            }));


        } else {
            // Reached for a purchase that is already acknowledged: no acknowledgment is sent, but
            // storing, the limited upload, analytics and registration still run.
            JSONObject purchaseJson;
            purchaseJson = new JSONObject();

            try {
                // Unlike the acknowledge path, the original JSON goes in as a string value rather
                // than as an object inside an array, so the stored text holds the purchase escaped
                // inside quotes.
                purchaseJson.put("purchases", purchase.getOriginalJson());
            } catch (JSONException e) {
            }

            Config.setString("paymentpurchasedetailsFP", purchaseJson.toString());
            // The purchase event is uploaded at most once every four hours
            if ((System.currentTimeMillis() - lastRequestTime) > 4 * 60 * 60 * 1000) {
                long currentTime = System.currentTimeMillis();
                SystemEventLogEvent.uploadSystemEventLog(purchaseJson.toString(), 6, currentTime);
                lastRequestTime = System.currentTimeMillis();
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "needToRequestPurchaseJson : " + lastRequestTime);
                }
            } else {
                if (LogWriter.isLoggable(Log.DEBUG)) {
                    LogWriter.log(Log.DEBUG, "needToRequestPurchaseJson - System.currentTimeMillis() : " + (System.currentTimeMillis() - lastRequestTime));
                }
            }
            Bundle bundle = new Bundle();
            bundle.putString("type_of_plan_purchased", InAppBillingIntroActivity.selectedPlan);
            AnalyticsHelper.logEvent2(context, "PurchaseEvent", bundle);
            RegistrarWorker.registerStatus = this.registerStatus;
            RegistrarWorker.sendRegisterRequest();
        }

    }


    /**
     * Receives results of purchase flows launched on this client. With OK and a non-null list,
     * onPurchasesReceived fires once and then each purchase goes through processPurchase; every
     * other case reports onPurchaseFailed, including OK with a null list, which matches none of
     * the named codes and ends in the last branch.
     */
    @Override
    public final void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, this.tag + "billingResult : " + billingResult.getResponseCode());
        }
        int response = billingResult.getResponseCode();
        if (response == 0 && purchases != null) {
            if (this.purchaseStatus != null) {
                this.purchaseStatus.onPurchasesReceived();
            }

            for (Object purchase : purchases) {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, this.tag + "purchase : " + purchase + " , mPremiumOneMonthSkuDetails : " + premiumOneMonthDetails + " , mPremiumOneYearSkuDetails : " + premiumOneYearDetails + ", mPremiumThreeMonthSkuDetails : " + premiumThreeMonthDetails);
                }
                this.processPurchase((Purchase) purchase);
            }
        } else if (response == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, this.tag + "User canceled the purchase");
            }
            if (this.purchaseStatus != null) {
                this.purchaseStatus.onPurchaseFailed();
            }
        } else if (response == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, this.tag + "The user already owns this item");
            }
            if (this.purchaseStatus != null) {
                this.purchaseStatus.onPurchaseFailed();
            }
        } else if (response == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, this.tag + "Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.");
            }
            if (this.purchaseStatus != null) {
                this.purchaseStatus.onPurchaseFailed();
            }
        } else {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, this.tag + "BillingClient.BillingResponse : " + billingResult.getResponseCode());
            }

            if (this.purchaseStatus != null) {
                this.purchaseStatus.onPurchaseFailed();
            }
        }

    }

    /**
     * Starts the purchase UI for the given params. The readiness check only logs;
     * launchBillingFlow is called either way and its response code is only logged, so the outcome
     * arrives through onPurchasesUpdated.
     */
    public final void launchBillingFlow2(Activity activity, BillingFlowParams billingFlowParams) {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, this.tag + "Launching billing flow wth sku: $sku, oldSku: $oldSku");
        }

        if (!this.billingClient.isReady()) {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, this.tag + "BillingClient is not ready to start billing flow");
            }
        }

        int responseCode = this.billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, this.tag + "BillingResponse from launchBillingFlow(): " + responseCode);
        }
    }

    /**
     * Called once the connection attempt completes. Only OK continues: it queries details for
     * productList and throws IllegalArgumentException if that list is null or empty, or if its
     * products disagree in zzb() value. Any other result only logs.
     */
    @Override
    public final void onBillingSetupFinished(BillingResult billingResult) {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, this.tag + "onBillingSetupFinished : " + billingResult.getResponseCode());
        }
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, this.tag + "querySkuDetails : ");
            }

            QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();

            ImmutableList params = productList;
            if (params != null && !params.isEmpty()) {
                // Collects the distinct zzb() values, ignoring play_pass_subs, so that more than
                // one remaining value can be rejected before the query is built.
                HashSet types = new HashSet();
                for (Object item : params) {
                    if (!"play_pass_subs".equals(((QueryProductDetailsParams.Product) item).zzb())) {
                         types.add(((QueryProductDetailsParams.Product) item).zzb());
                    }
                }

                if (types.size() > 1) {
                    throw new IllegalArgumentException("All products should be of the same product type.");
                } else {
                    builder.setProductList(params);
                    QueryProductDetailsParams queryProductDetailsParams = builder.build();
                    this.billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                            if (LogWriter.isLoggable(Log.INFO)) {
                                LogWriter.log(Log.DEBUG, BillingManager.this.tag + "QueryProductDetails Result : " + billingResult.getResponseCode() + " , " + billingResult.getDebugMessage());
                            }
                            // Failed or empty responses leave the map, the premium fields and
                            // isSkuLoaded untouched and post no message.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList.size() > 0) {
                                if (LogWriter.isLoggable(Log.INFO)) {
                                    LogWriter.log(Log.DEBUG, BillingManager.this.tag + "SUBS skuDetailsList size : " + skuDetailsList.size());
                                }

                                for (ProductDetails details : (ArrayList<ProductDetails>) skuDetailsList) {
                                    java.lang.String sku = details.getProductId();
                                    // Takes the first pricing phase of the first subscription
                                    // offer, so each returned product needs at least one offer
                                    // with one phase; an empty list there throws
                                    // IndexOutOfBoundsException inside this callback.
                                    java.lang.String price = ((ProductDetails.PricingPhase) ((ProductDetails.SubscriptionOfferDetails) details.getSubscriptionOfferDetails().get(0)).getPricingPhases().getPricingPhaseList().get(0)).getFormattedPrice();
                                    BillingManager.this.productDetailsMap.put(sku, details);
                                    if (LogWriter.isLoggable(Log.INFO)) {
                                        LogWriter.log(Log.DEBUG, "SKU: " + sku + ", Price: " + price + " , offerdetailSize :: " + details.getSubscriptionOfferDetails().size());
                                    }

                                    // Ids other than the three premium ones still go into the map
                                    // but set no field.
                                    if (sku.equalsIgnoreCase("premium_one_month")) {
                                        BillingManager.this.premiumOneMonthDetails = details;
                                    } else if (sku.equalsIgnoreCase("premium_one_year")) {
                                        BillingManager.this.premiumOneYearDetails = details;
                                    } else if (sku.equalsIgnoreCase("premium_three_month")) {
                                        BillingManager.this.premiumThreeMonthDetails = details;
                                    }

                                    if (LogWriter.isLoggable(Log.INFO)) {
                                        LogWriter.log(Log.DEBUG, "isSKULoad : " + BillingManager.this.isSkuLoaded);
                                    }

                                    // Example with three products in the first response: the first
                                    // entry only sets isSkuLoaded, and the second and third each
                                    // start both purchase queries, so the queries run twice.
                                    if (BillingManager.this.isSkuLoaded) {
                                        if (LogWriter.isLoggable(Log.INFO)) {
                                            LogWriter.log(Log.DEBUG, BillingManager.this.tag + "updatePurchases : ");
                                        }

                                        if (!BillingManager.this.billingClient.isReady()) {
                                            if (LogWriter.isLoggable(Log.INFO)) {
                                                LogWriter.log(Log.DEBUG, BillingManager.this.tag + "BillingClient is not ready to query for existing purchases");
                                            }
                                        }

                                        // Shared by the two queries started below; each adds its
                                        // own results, so the list is complete only after both
                                        // have answered OK.
                                        final ArrayList allPurchases = new ArrayList();

                                        QueryPurchasesParams.Builder subsBuilder = QueryPurchasesParams.newBuilder();
                                        subsBuilder.setProductType(BillingClient.ProductType.SUBS);
                                        billingClient.queryPurchasesAsync(
                                                subsBuilder.build(),
                                                new PurchasesResponseListener() {
                                                    @Override
                                                    public void onQueryPurchasesResponse(BillingResult result, List purchasesSUBS) {
                                                        if (LogWriter.isLoggable(Log.INFO)) {
                                                            LogWriter.log(Log.DEBUG, BillingManager.this.tag + "SUBS Purchase : " + purchasesSUBS);
                                                        }
                                                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                            if (!purchasesSUBS.isEmpty()) {
                                                                if (LogWriter.isLoggable(Log.INFO))
                                                                    LogWriter.log(Log.DEBUG, BillingManager.this.tag + "purchasesSUBS size: " + purchasesSUBS.size());
                                                                allPurchases.addAll(purchasesSUBS);
                                                            }
                                                            // Whichever query answers OK second sees the flag
                                                            // set and passes the merged list on, while the first
                                                            // only sets it. A non-OK answer adds nothing and
                                                            // leaves the flag as it was.
                                                            if (firstQueryDone) {
                                                                handlePurchases(allPurchases);
                                                            } else {
                                                                firstQueryDone = true;
                                                            }
                                                        }
                                                    }
                                                }
                                        );

                                        QueryPurchasesParams.Builder inappBuilder = QueryPurchasesParams.newBuilder();
                                        inappBuilder.setProductType(BillingClient.ProductType.INAPP);
                                        billingClient.queryPurchasesAsync(
                                                inappBuilder.build(),
                                                new PurchasesResponseListener() {
                                                    @Override
                                                    public void onQueryPurchasesResponse(BillingResult result, List purchasesINAPP) {
                                                        if (LogWriter.isLoggable(Log.INFO)) {
                                                            LogWriter.log(Log.DEBUG, BillingManager.this.tag + "purchasesINAPP : " + purchasesINAPP);
                                                        }
                                                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                            if (!purchasesINAPP.isEmpty()) {
                                                                if (LogWriter.isLoggable(Log.INFO))
                                                                    LogWriter.log(Log.DEBUG, BillingManager.this.tag + "purchasesINAPP size : " + purchasesINAPP.size());

                                                                allPurchases.addAll(purchasesINAPP);
                                                            }
                                                            // Same handoff as the SUBS query, so the two may
                                                            // answer in either order.
                                                            if (firstQueryDone) {
                                                                handlePurchases(allPurchases);
                                                            } else {
                                                                firstQueryDone = true;
                                                            }
                                                        }
                                                    }
                                                }
                                        );


                                    } else {
                                        BillingManager.this.isSkuLoaded = true;
                                    }
                                }

                                // Posted after the loop, so productDetailsMap and the premium
                                // fields are filled before the message is sent; nothing is posted
                                // when no handler is set.
                                Handler handler = SmsBroadcastReceiver.handler;
                                if (handler != null) {
                                    handler.sendEmptyMessage(333);
                                }
                            }
                        }
                    });
                }
            } else {
                throw new IllegalArgumentException("Product list cannot be empty.");
            }
        }

    }

    /**
     * Returns the amount of the first pricing phase of the first subscription offer, in micros, so
     * a price of 4.99 comes back as 4,990,000. An id not yet in productDetailsMap, including any
     * call before details have loaded, returns 0.
     */
    public final long getPrice(String productId) {
        long price;

        ProductDetails details = (ProductDetails) productDetailsMap.get(productId);
        if (details != null) {
            price = ((ProductDetails.PricingPhase) ((ProductDetails.SubscriptionOfferDetails) details.getSubscriptionOfferDetails().get(0)).getPricingPhases().getPricingPhaseList().get(0)).getPriceAmountMicros();
        } else {
            price = 0L;
        }
        return price;


    }

    /**
     * Sends each purchase through processPurchase in list order; a null or empty list counts as
     * failure and triggers onPurchaseFailed when a PurchaseStatus is set.
     */
    public final void handlePurchases(ArrayList purchases) {
        if ((purchases != null) && purchases.size() > 0) {
            for (Object purchase: purchases) {
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, this.tag + "handlePurchase : ");
                }
                if (LogWriter.isLoggable(Log.INFO)) {
                    LogWriter.log(Log.DEBUG, this.tag + "purchase : " + purchase);
                }
                processPurchase((Purchase) purchase);
            }
        } else {
            if (purchaseStatus != null) {
                purchaseStatus.onPurchaseFailed();
            }
        }
    }

    /**
     * Must run before any other method that uses billingClient. Builds the client with pending
     * purchases enabled and this object as purchase listener, starts the connection with this
     * object as state listener, then sets productList to the three SUBS products that
     * onBillingSetupFinished will query.
     */
    public final void initBillingClient() {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, this.tag + "onCreate :");
        }
        BillingClient.Builder builder = BillingClient.newBuilder(context);
        builder.enablePendingPurchases();

        builder.setListener(this);
        billingClient = builder.build();

        if (!billingClient.isReady()) {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, this.tag + "BillingClient: Start connection...");
            }
            // startConnection is asynchronous; productList is assigned after this call, and
            // onBillingSetupFinished reads it when setup reports OK.
            billingClient.startConnection(this);
        }

        QueryProductDetailsParams.Product.Builder oneMonthBuilder = QueryProductDetailsParams.Product.newBuilder();
        oneMonthBuilder.setProductId("premium_one_month");
        oneMonthBuilder.setProductType(BillingClient.ProductType.SUBS);
        QueryProductDetailsParams.Product oneMonthProduct = oneMonthBuilder.build();

        QueryProductDetailsParams.Product.Builder threeMonthBuilder = QueryProductDetailsParams.Product.newBuilder();
        threeMonthBuilder.setProductId("premium_three_month");
        threeMonthBuilder.setProductType(BillingClient.ProductType.SUBS);
        QueryProductDetailsParams.Product threeMonthProduct = threeMonthBuilder.build();

        QueryProductDetailsParams.Product.Builder oneYearBuilder = QueryProductDetailsParams.Product.newBuilder();
        oneYearBuilder.setProductId("premium_one_year");
        oneYearBuilder.setProductType(BillingClient.ProductType.SUBS);
        QueryProductDetailsParams.Product oneYearProduct = oneYearBuilder.build();
        // This order is the order passed to the details query; being an ImmutableList, productList
        // cannot be changed afterwards.
        productList = ImmutableList.of(oneMonthProduct, threeMonthProduct, oneYearProduct);

    }

    /**
     * Only logs; this method makes no attempt to reconnect.
     */
    @Override
    public final void onBillingServiceDisconnected() {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, this.tag + "onBillingServiceDisconnected");
        }
    }

    /**
     * Everything here, including clearing references, happens only when billingClient is ready; if
     * it is not, the connection is not ended and context, purchaseStatus and selectedPlan are
     * kept.
     */
    public final void onDestroy() {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, this.tag + "onDestroy : ");
        }
        if (billingClient.isReady()) {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, tag + "BillingClient: End connection...");
            }
            billingClient.endConnection();

            if (this.context != null) {
                this.context = null;
            }
            if (this.purchaseStatus != null) {
                this.purchaseStatus = null;
            }
            // Resets the static plan name that processPurchase puts into the PurchaseEvent
            // analytics bundle.
            if (!TextUtils.isEmpty(InAppBillingIntroActivity.selectedPlan)) {
                InAppBillingIntroActivity.selectedPlan = "";
            }
        }
    }

}
