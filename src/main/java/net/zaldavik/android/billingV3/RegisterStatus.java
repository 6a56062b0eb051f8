/*
 * Single-method callback that BillingManager holds and assigns to RegistrarWorker.registerStatus
 * before registering.
 */
package net.zaldavik.android.billingV3;

public interface RegisterStatus {

    void onRegistered();
}
