/*
 * Shows a subscription purchase screen with three plan radio buttons, a purchase button that
 * starts a Play Billing flow for the chosen plan, and a pager of feature pages that advances on
 * its own. The activity passes itself as both the purchase and the registration listener of a
 * BillingManager created in onCreate. A purchase callback sets purchaseSuccess and RESULT_OK. A
 * later onResume with that flag set shows a "Verifying Purchase..." spinner, which onRegistered
 * cancels while it swaps the content and fallback layouts according to the ad-free purchase state.
 * A Timer posts page changes to the main thread every 4 seconds until the pager is touched or the
 * activity is destroyed.
 */
package net.zaldavik.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Timer;
import java.util.TimerTask;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.google.common.collect.ImmutableList;

import net.zaldavik.android.billingV3.BillingManager;
import net.zaldavik.android.billingV3.PurchaseStatus;
import net.zaldavik.android.billingV3.RegisterStatus;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.Helper;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.util.CirclePageIndicator;
import net.zaldavik.android.util.Connectivity;

public class InAppBillingActivity extends BaseAppCompatActivity
        implements PurchaseStatus, RegisterStatus {

    /**
     * Created in onCreate and released and set to null in onDestroy, so the click handler and
     * callbacks only work between those two calls.
     */
    public BillingManager billingManager;
    /**
     * Sent as the "Item Name" parameter of the analytics event logged on each purchase button
     * click.
     */
    public final String itemName;

    /**
     * Set by onPurchasesReceived; it tells onResume to show the verification spinner and
     * onRegistered to refresh the layouts. It is cleared only where a showing progress dialog gets
     * cancelled.
     */
    public boolean purchaseSuccess;
    /**
     * Replaced with a new spinner on each onResume that finds purchaseSuccess set; the failure and
     * registration callbacks cancel it only while it is showing.
     */
    public ProgressDialog progressDialog;
    /**
     * Read from the launching intent; when true, a non-cancelable notice dialog is shown once in
     * onCreate.
     */
    public boolean needToShowSubscriptionDialog = false;

    /**
     * Exactly one of the two is visible: content when the ad-free purchase is recorded, fallback
     * otherwise.
     */
    public LinearLayout fallbackLayout, contentLayout;
    public ViewPager viewPager;
    public RadioButton firstPlanRadio;
    public RadioButton secondPlanRadio;
    /**
     * Next page for the auto-advance runnable, which both reads and post-increments it.
     */
    public int pageIndex = 0;

    /**
     * True between onResume and onPause; it gates the dialogs in onResume so they are only shown
     * while the activity is in the foreground.
     */
    public boolean resumed;

    /**
     * Kept so onDestroy can stop the page timer that onCreate started.
     */
    private Timer pageTimer;

    /**
     * Integer.parseInt and Long.parseLong throw NumberFormatException when a stored value is not a
     * decimal number, and that exception makes construction fail.
     */
    public InAppBillingActivity() {

        itemName = "INR1220";
        // The stored payment settings are read and parsed, but not kept
        Integer.parseInt(Config.getString2("paymenttypefp"));
        Config.getString2("emailid");
        Long.parseLong(Config.getString2("expiryfp"));
    }

    /**
     * Runs as the purchase listener of the BillingManager and only records the result. The spinner
     * and the layout change wait for onResume and onRegistered.
     */
    @Override
    public final void onPurchasesReceived() {

        if (LogWriter.isLoggable(Log.INFO)){
            LogWriter.log(Log.DEBUG, "onPurchaseSuccess");
        }

        purchaseSuccess = true;
        this.setResult(RESULT_OK);
    }

    /**
     * Returns RESULT_CANCELED to the caller. When no spinner is showing, purchaseSuccess keeps its
     * earlier value.
     */
    @Override
    public final void onPurchaseFailed() {

        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "onPurchaseFailure");
        }

        if (progressDialog != null && progressDialog.isShowing()) {

            progressDialog.cancel();
            purchaseSuccess = false;
        }

        this.setResult(RESULT_CANCELED);
    }

    /**
     * The result and layout changes are posted with runOnUiThread because they touch views and the
     * dialog. The layouts are refreshed only after a purchase, and at that point the spinner is
     * dismissed and the flag is cleared.
     */
    @Override
    public final void onRegistered() {

        if (LogWriter.isLoggable(Log.INFO)) {
            LogWriter.log(Log.DEBUG, "onRegisterSuccess");
        }

        this.runOnUiThread(new Runnable() {
            public void run() {
                InAppBillingActivity.this.setResult(RESULT_OK);

                if (purchaseSuccess) {
                    contentLayout.setVisibility(Helper.isAdFreePurchased()?View.VISIBLE:View.GONE);
                    fallbackLayout.setVisibility(Helper.isAdFreePurchased()?View.GONE:View.VISIBLE);

                    if (progressDialog!=null && progressDialog.isShowing()) {

                        progressDialog.cancel();
                        purchaseSuccess = false;
                    }
                }
            }
        });
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.subscription_layout);

        Toolbar toolbar =  findViewById(R.id.purchase_screen_toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);

        // The expiry and family email extras are read and then dropped; only the subscription
        // dialog flag is stored.
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null){
            if(bundle.containsKey("expiry_time"))
                bundle.getLong("expiry_time");

            if(bundle.containsKey("family_email"))
                bundle.getString("family_email");

            if(bundle.containsKey("need_to_show_subscription_dialog"))
                needToShowSubscriptionDialog = bundle.getBoolean("need_to_show_subscription_dialog");

            if(needToShowSubscriptionDialog)
                FamilyViewActivity.locationSettingsShown = true;
        }

        fallbackLayout = this.findViewById(R.id.layout_fallback);
        contentLayout = this.findViewById(R.id.content_layout);
        contentLayout.setBackgroundColor(getResources().getColor(colorPrimary));
        RadioGroup radioGroup = findViewById(R.id.subscriptionPlanGroup);
        int selectedRadioButton = radioGroup.getCheckedRadioButtonId();
        RadioButton selectedRadioBtn = findViewById(selectedRadioButton);
        Button purchaseButton = findViewById(R.id.purchase_premium);
        firstPlanRadio = findViewById(R.id.firstPlan);
        secondPlanRadio = findViewById(R.id.secondPlan);
        RadioButton thirdPlanRadio = findViewById(R.id.thirdPlan);

        // setCancelable(false) means the only way to close the notice is its OK button, which just
        // dismisses it.
        if(needToShowSubscriptionDialog){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.need_subscription)
                    .setCancelable(false)
                    .setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialogInterface, final int i) {
                            dialogInterface.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }

        purchaseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if(LogWriter.isLoggable(Log.INFO)){
                    LogWriter.log(Log.DEBUG, "onClick SUBSCRIPTION : isReady : " + billingManager.billingClient.isReady());
                }

                // The flow starts only when the billing client is connected and the one-month
                // details have loaded. The other two plans depend on their own details too, but
                // those are not checked here.
                if (billingManager.billingClient.isReady() &&
                        billingManager.premiumOneMonthDetails != null){

                    // Each branch wraps one plan's ProductDetails together with the token of its
                    // first subscription offer, get(0), in a one-element list, so every launch
                    // buys a single product. The third plan is taken whenever neither of the first
                    // two radios is checked.
                    if(firstPlanRadio.isChecked()){
                        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(billingManager.premiumOneMonthDetails);
                        productDetailsParamsBuilder.setOfferToken(
                                ((ProductDetails.SubscriptionOfferDetails) billingManager.premiumOneMonthDetails.getSubscriptionOfferDetails().get(0)).getOfferToken());
                        ImmutableList productDetailsParamsList =
                                ImmutableList.of(productDetailsParamsBuilder.build());

                        BillingFlowParams billingFlowParams2 =
                                BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();
                        billingManager.launchBillingFlow2(InAppBillingActivity.this, billingFlowParams2);
                    }else if(secondPlanRadio.isChecked()){
                        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(billingManager.premiumThreeMonthDetails);
                        productDetailsParamsBuilder.setOfferToken(
                                ((ProductDetails.SubscriptionOfferDetails) billingManager.premiumThreeMonthDetails.getSubscriptionOfferDetails().get(0)).getOfferToken());
                        ImmutableList productDetailsParamsList =
                                ImmutableList.of(productDetailsParamsBuilder.build());

                        BillingFlowParams billingFlowParams2 =
                                BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();
                        billingManager.launchBillingFlow2(InAppBillingActivity.this, billingFlowParams2);
                    }else{
                        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(billingManager.premiumOneYearDetails);
                        productDetailsParamsBuilder.setOfferToken(
                                ((ProductDetails.SubscriptionOfferDetails) billingManager.premiumOneYearDetails.getSubscriptionOfferDetails().get(0)).getOfferToken());
                        ImmutableList productDetailsParamsList =
                                ImmutableList.of(productDetailsParamsBuilder.build());

                        BillingFlowParams billingFlowParams2 =
                                BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();
                        billingManager.launchBillingFlow2(InAppBillingActivity.this, billingFlowParams2);
                    }
                }
                // The analytics event is logged on every click, including clicks where no billing
                // flow was launched.
                Bundle bundle = new Bundle();
                bundle.putString("Item Name", itemName);
                AnalyticsHelper.logEvent2(InAppBillingActivity.this, "PurchaseEvent", bundle);
                }
        });

        //Set the pager with an adapter
        CirclePageIndicator indicator = findViewById(R.id.indicator);

        viewPager = findViewById(R.id.pager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(this.getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        // The Handler is created in onCreate, so it belongs to the main thread. TimerTask.run
        // happens on the Timer's background thread and posts the page change here instead of
        // touching the ViewPager directly.
        final Handler handler = new Handler();
        final Runnable pageRunnable = new Runnable() {
            @Override
            public void run() {
                // Because of the reset at 4 before the post-increment, the pages visited are 0, 1,
                // 2, 3 and then 0 again. Page 4 is reached only by swiping.
                if(pageIndex == 4) {
                    pageIndex = 0;
                }

                viewPager.setCurrentItem(pageIndex++, true);
            }
        };

        final Timer timer = new Timer();
        pageTimer = timer;
        // The first tick has a delay of 0, so the pager goes to page 0 at once and then moves
        // every 4000 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(pageRunnable);
            }
        }, 0, 4000);

        // The first touch stops the auto-advance for good by cancelling the timer and removing any
        // page change already posted. Returning false lets the ViewPager still handle the swipe.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                handler.removeCallbacks(pageRunnable);
                timer.cancel();
                return false;
            }
        });

        // The activity is passed as context and as both status listeners, so the callbacks above
        // are triggered by this manager.
        billingManager = new BillingManager(this, this, this);
        billingManager.initBillingClient();

        AnalyticsHelper.setCurrentScreen2(this, "InAppBillingActivity");
    }

    /**
     * Stops the page timer so it does not keep posting to a destroyed pager, then releases the
     * billing manager.
     */
    @Override
    public final void onDestroy() {

        super.onDestroy();

        if (pageTimer != null) {
            pageTimer.cancel();
            pageTimer = null;
        }

        if(billingManager != null){
            billingManager.onDestroy();
            billingManager = null;
        }
    }

    /**
     * Home (up) acts like back. Every item is reported as handled because true is always returned.
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return true;
    }

    @Override
    public final void onPause() {

        super.onPause();

        resumed = false;
    }

    @Override
    public final void onResume() {

        super.onResume();

        resumed = true;

        if(LogWriter.isLoggable(Log.INFO)){
            LogWriter.log(Log.DEBUG, "onResume: isPurchaseSuccess: " + purchaseSuccess);
        }

        // Without a network the dialog's only button closes the activity. Being offline takes
        // precedence over showing the verification spinner.
        if(!Connectivity.isConnected(this)) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.connect_and_wait)).setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialogInterface, final int i) {
                            dialogInterface.cancel();
                            InAppBillingActivity.this.finish();
                        }
                    });

            final Dialog networkConnectivityDialog = builder.create();
            if(resumed)
              networkConnectivityDialog.show();
        }
        else if (purchaseSuccess && resumed) {

            // The spinner cannot be dismissed by the user; it stays until onPurchaseFailed or
            // onRegistered cancels it.
            progressDialog = new ProgressDialog(this);

            progressDialog.setCancelable(false);
            progressDialog.setMessage("Verifying Purchase...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        // The layouts are refreshed on every resume, so a purchase recorded elsewhere is reflected
        // when the user returns.
        contentLayout.setVisibility(Helper.isAdFreePurchased()?View.VISIBLE:View.GONE);
        fallbackLayout.setVisibility(Helper.isAdFreePurchased()?View.GONE:View.VISIBLE);
    }

    /**
     * Provides the five feature pages counted by getCount.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int i) {

            // This default is the same as case 4, so an index outside 0 to 4 also gets the
            // verification page.
            Fragment featuresFragment = FeaturesFragment.newInstance(R.drawable.power_saving, getResources().getString(R.string.verification),
                    getResources().getString(R.string.verification_description));

            switch (i) {
                case 0:
                    featuresFragment = FeaturesFragment.newInstance(R.drawable.recorded, getResources().getString(R.string.health),
                            getResources().getString(R.string.health_description));
                    break;
                case 1:
                    featuresFragment = FeaturesFragment.newInstance(R.drawable.safe, getResources().getString(R.string.charging),
                            getResources().getString(R.string.charging_description));
                    break;
                case 2:
                    featuresFragment = FeaturesFragment.newInstance(R.drawable.trusted, getResources().getString(R.string.battery),
                            getResources().getString(R.string.battery_description));
                    break;
                case 3:
                    featuresFragment = FeaturesFragment.newInstance(R.drawable.internet, getResources().getString(R.string.internet),
                            getResources().getString(R.string.internet_description));
                    break;
                case 4:
                    featuresFragment = FeaturesFragment.newInstance(R.drawable.power_saving, getResources().getString(R.string.verification),
                            getResources().getString(R.string.verification_description));
                    break;
            }

            return featuresFragment;
        }

        @Override
        public final int getCount(){
            return 5;
        }
    }
}
