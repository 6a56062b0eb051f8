/*
 * Callbacks BillingManager invokes when purchases arrive or a purchase attempt fails.
 */
package net.zaldavik.android.billingV3;

public interface PurchaseStatus {
    void onPurchasesReceived();

    void onPurchaseFailed();
}
