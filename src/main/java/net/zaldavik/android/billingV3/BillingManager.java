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
import com.android.billingclient.api.zzcn;
import com.google.android.gms.internal.play_billing.zzai;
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

    public BillingClient billingClient;
    public final java.lang.String tag = BillingManager.class.getCanonicalName();
    public PurchaseStatus purchaseStatus;
    public RegisterStatus registerStatus;
    public boolean isSkuLoaded;
    public ImmutableList productList;
    public final HashMap productDetailsMap = new HashMap();
    public ProductDetails premiumOneMonthDetails;
    public ProductDetails premiumOneYearDetails;
    public ProductDetails premiumThreeMonthDetails;
    public Activity context;
    public static long lastRequestTime;
    // Set once the first of the SUBS / INAPP purchase queries has answered
    public boolean firstQueryDone;

    public BillingManager(Activity context, PurchaseStatus purchaseStatus, RegisterStatus registerStatus) {
        this.purchaseStatus = purchaseStatus;
        this.registerStatus = registerStatus;
        this.context = context;
    }

    public BillingManager(Activity context) {
        this.context = context;
    }

    public final void processPurchase(final Purchase purchase) {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, this.tag + "acknowledgePurchaseParams : ");
        }

        if ((purchase != null) && !purchase.c.optBoolean("acknowledged", true)) {
            final AcknowledgePurchaseParams.Builder builder = new AcknowledgePurchaseParams.Builder(0);
            String purchaseToken = purchase.c.optString("token", purchase.c.optString("purchaseToken"));
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            AcknowledgePurchaseParams params = new AcknowledgePurchaseParams(0);
            params.a = purchaseToken;
            this.billingClient.acknowledgePurchase(params, (AcknowledgePurchaseResponseListener) (new AcknowledgePurchaseResponseListener() {

                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (LogWriter.isLoggable(Log.INFO)) {
                        LogWriter.log(Log.DEBUG, BillingManager.this.tag + "acknowledgePurchaseParams response code : " + billingResult.a + " , debugMessage : " + billingResult.b + " , Purchase Params : " + builder.toString());
                    }
                    if (billingResult.a == BillingClient.BillingResponseCode.OK) {
                        try {
                            JSONObject uagent = new JSONObject(purchase.a);
                            uagent.put("developerPayload", "{uuid:" + Config.getString2("uuidFP") + "}");

                            StringBuilder purchases = new StringBuilder();
                            purchases.append("{\"purchases\":[").append(uagent.toString()).append("]}");
                            if (LogWriter.isLoggable(Log.INFO)) {
                                LogWriter.log(Log.DEBUG, BillingManager.this.tag + "purchases : " + purchases.toString());
                            }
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
            JSONObject purchaseJson;
            purchaseJson = new JSONObject();

            try {
                purchaseJson.put("purchases", purchase.a);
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


    @Override
    public final void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, this.tag + "billingResult : " + billingResult.a);
        }
        int response = billingResult.a;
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
                LogWriter.log(Log.DEBUG, this.tag + "BillingClient.BillingResponse : " + billingResult.a);
            }

            if (this.purchaseStatus != null) {
                this.purchaseStatus.onPurchaseFailed();
            }
        }

    }

    public final void launchBillingFlow2(Activity activity, BillingFlowParams billingFlowParams) {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, this.tag + "Launching billing flow wth sku: $sku, oldSku: $oldSku");
        }

        if (!this.billingClient.c()) {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, this.tag + "BillingClient is not ready to start billing flow");
            }
        }

        int responseCode = this.billingClient.launchBillingFlow(activity, billingFlowParams).a;
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, this.tag + "BillingResponse from launchBillingFlow(): " + responseCode);
        }
    }

    @Override
    public final void onBillingSetupFinished(BillingResult billingResult) {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, this.tag + "onBillingSetupFinished : " + billingResult.a);
        }
        if (billingResult.a == BillingClient.BillingResponseCode.OK) {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, this.tag + "querySkuDetails : ");
            }

            QueryProductDetailsParams.Builder builder = new QueryProductDetailsParams.Builder(0);

            ImmutableList params = productList;
            if (params != null && !params.isEmpty()) {
                HashSet types = new HashSet();
                for (Object item : params) {
                    if (!"play_pass_subs".equals(((QueryProductDetailsParams.Product) item).b)) {
                         types.add(((QueryProductDetailsParams.Product) item).b);
                    }
                }

                if (types.size() > 1) {
                    throw new IllegalArgumentException("All products should be of the same product type.");
                } else {
                    builder.a = zzai.zzj(params);
                    QueryProductDetailsParams queryProductDetailsParams = new QueryProductDetailsParams(builder);
                    this.billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, ArrayList skuDetailsList) {
                            if (LogWriter.isLoggable(Log.INFO)) {
                                LogWriter.log(Log.DEBUG, BillingManager.this.tag + "QueryProductDetails Result : " + billingResult.a + " , " + billingResult.b);
                            }
                            if (billingResult.a == BillingClient.BillingResponseCode.OK && skuDetailsList.size() > 0) {
                                if (LogWriter.isLoggable(Log.INFO)) {
                                    LogWriter.log(Log.DEBUG, BillingManager.this.tag + "SUBS skuDetailsList size : " + skuDetailsList.size());
                                }

                                for (ProductDetails details : (ArrayList<ProductDetails>) skuDetailsList) {
                                    java.lang.String sku = details.c;
                                    java.lang.String price = ((ProductDetails.PricingPhase) ((ProductDetails.SubscriptionOfferDetails) details.h.get(0)).b.a.get(0)).a;
                                    BillingManager.this.productDetailsMap.put(sku, details);
                                    if (LogWriter.isLoggable(Log.INFO)) {
                                        LogWriter.log(Log.DEBUG, "SKU: " + sku + ", Price: " + price + " , offerdetailSize :: " + details.h.size());
                                    }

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

                                    if (BillingManager.this.isSkuLoaded) {
                                        if (LogWriter.isLoggable(Log.INFO)) {
                                            LogWriter.log(Log.DEBUG, BillingManager.this.tag + "updatePurchases : ");
                                        }

                                        if (!BillingManager.this.billingClient.c()) {
                                            if (LogWriter.isLoggable(Log.INFO)) {
                                                LogWriter.log(Log.DEBUG, BillingManager.this.tag + "BillingClient is not ready to query for existing purchases");
                                            }
                                        }

                                        final ArrayList allPurchases = new ArrayList();

                                        QueryPurchasesParams.Builder subsBuilder = new QueryPurchasesParams.Builder(0);
                                        subsBuilder.a = BillingClient.ProductType.SUBS;
                                        billingClient.queryPurchasesAsync(
                                                new QueryPurchasesParams(subsBuilder),
                                                new PurchasesResponseListener() {
                                                    @Override
                                                    public void onQueryPurchasesResponse(BillingResult result, List purchasesSUBS) {
                                                        if (LogWriter.isLoggable(Log.INFO)) {
                                                            LogWriter.log(Log.DEBUG, BillingManager.this.tag + "SUBS Purchase : " + purchasesSUBS);
                                                        }
                                                        if (result.a == BillingClient.BillingResponseCode.OK) {
                                                            if (!purchasesSUBS.isEmpty()) {
                                                                if (LogWriter.isLoggable(Log.INFO))
                                                                    LogWriter.log(Log.DEBUG, BillingManager.this.tag + "purchasesSUBS size: " + purchasesSUBS.size());
                                                                allPurchases.addAll(purchasesSUBS);
                                                            }
                                                            if (firstQueryDone) {
                                                                handlePurchases(allPurchases);
                                                            } else {
                                                                firstQueryDone = true;
                                                            }
                                                        }
                                                    }
                                                }
                                        );

                                        QueryPurchasesParams.Builder inappBuilder = new QueryPurchasesParams.Builder(0);
                                        inappBuilder.a = BillingClient.ProductType.INAPP;
                                        billingClient.queryPurchasesAsync(
                                                new QueryPurchasesParams(inappBuilder),
                                                new PurchasesResponseListener() {
                                                    @Override
                                                    public void onQueryPurchasesResponse(BillingResult result, List purchasesINAPP) {
                                                        if (LogWriter.isLoggable(Log.INFO)) {
                                                            LogWriter.log(Log.DEBUG, BillingManager.this.tag + "purchasesINAPP : " + purchasesINAPP);
                                                        }
                                                        if (result.a == BillingClient.BillingResponseCode.OK) {
                                                            if (!purchasesINAPP.isEmpty()) {
                                                                if (LogWriter.isLoggable(Log.INFO))
                                                                    LogWriter.log(Log.DEBUG, BillingManager.this.tag + "purchasesINAPP size : " + purchasesINAPP.size());

                                                                allPurchases.addAll(purchasesINAPP);
                                                            }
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

    public final long getPrice(String productId) {
        long price;

        ProductDetails details = (ProductDetails) productDetailsMap.get(productId);
        if (details != null) {
            price = ((ProductDetails.PricingPhase) ((ProductDetails.SubscriptionOfferDetails) details.h.get(0)).b.a.get(0)).b;
        } else {
            price = 0L;
        }
        return price;


    }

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

    public final void initBillingClient() {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, this.tag + "onCreate :");
        }
        BillingClient.Builder builder = new BillingClient.Builder(context);
        builder.a = new zzcn();

        builder.c = this;
        billingClient = builder.a();

        if (!billingClient.c()) {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, this.tag + "BillingClient: Start connection...");
            }
            billingClient.startConnection(this);
        }

        QueryProductDetailsParams.Product.Builder oneMonthBuilder = new QueryProductDetailsParams.Product.Builder(0);
        oneMonthBuilder.a = "premium_one_month";
        oneMonthBuilder.b = BillingClient.ProductType.SUBS;
        QueryProductDetailsParams.Product oneMonthProduct = oneMonthBuilder.a();

        QueryProductDetailsParams.Product.Builder threeMonthBuilder = new QueryProductDetailsParams.Product.Builder(0);
        threeMonthBuilder.a = "premium_three_month";
        threeMonthBuilder.b = BillingClient.ProductType.SUBS;
        QueryProductDetailsParams.Product threeMonthProduct = threeMonthBuilder.a();

        QueryProductDetailsParams.Product.Builder oneYearBuilder = new QueryProductDetailsParams.Product.Builder(0);
        oneYearBuilder.a = "premium_one_year";
        oneYearBuilder.b = BillingClient.ProductType.SUBS;
        QueryProductDetailsParams.Product oneYearProduct = oneYearBuilder.a();
        productList = ImmutableList.of(oneMonthProduct, threeMonthProduct, oneYearProduct);

    }

    @Override
    public final void onBillingServiceDisconnected() {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, this.tag + "onBillingServiceDisconnected");
        }
    }

    public final void onDestroy() {
        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, this.tag + "onDestroy : ");
        }
        if (billingClient.c()) {
            if (LogWriter.isLoggable(Log.INFO)) {
                LogWriter.log(Log.DEBUG, tag + "BillingClient: End connection...");
            }
            billingClient.b();

            if (this.context != null) {
                this.context = null;
            }
            if (this.purchaseStatus != null) {
                this.purchaseStatus = null;
            }
            if (!TextUtils.isEmpty(InAppBillingIntroActivity.selectedPlan)) {
                InAppBillingIntroActivity.selectedPlan = "";
            }
        }
    }

}
