/*
 * Shows a subscription plan picker with monthly, quarterly and yearly plans, keeps exactly one
 * plan radio button checked with its card highlighted, and starts the store purchase flow for the
 * checked plan through BillingManager. Prices arrive asynchronously: while resumed, the activity
 * publishes priceHandler through SmsBroadcastReceiver.handler, and a message with what 333 makes
 * it read prices from billingManager, format them in one currency and compute savings percentages.
 * Purchase and registration outcomes come back through the PurchaseStatus and RegisterStatus
 * callbacks. A received purchase sets isPurchaseSuccess, the next onResume shows a verifying
 * dialog, and onRegistered dismisses it and finishes with RESULT_OK.
 */
package net.zaldavik.android;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.common.collect.ImmutableList;

import java.text.NumberFormat;
import java.util.Currency;

import net.zaldavik.android.billingV3.BillingManager;
import net.zaldavik.android.billingV3.PurchaseStatus;
import net.zaldavik.android.billingV3.RegisterStatus;
import net.zaldavik.android.fragments.HomeFragment;
import net.zaldavik.android.material.CustomProgressDialog;
import net.zaldavik.android.monitor.util.Config;
import net.zaldavik.android.monitor.util.LogWriter;
import net.zaldavik.android.msg.SmsBroadcastReceiver;
import net.zaldavik.android.util.Connectivity;

/**
 * Activity that allows the user to start the in-app billing purchase window.
 */
public class InAppBillingIntroActivity
    extends BaseAppCompatActivity
    implements PurchaseStatus, RegisterStatus, View.OnClickListener
{
    /**
     * Created in onCreate and released and nulled in onDestroy; onClick and priceHandler
     * dereference it without a null check, so they rely on running between those two calls.
     */
    public BillingManager billingManager;
    /**
     * Set by onPurchasesReceived and cleared only where the verifying dialog is cancelled
     * (onPurchaseFailed, onRegistered); onResume reads it to decide whether to show that dialog.
     */
    public boolean isPurchaseSuccess;
    /**
     * True only between onResume and onPause; used to avoid showing dialogs while the activity is
     * not in the foreground.
     */
    public boolean isResumed;
    /**
     * Holds the dialog shown by onResume after a purchase so that onPurchaseFailed and
     * onRegistered can cancel it; stays null until the first such resume.
     */
    public AlertDialog verifyingDialog;
    /**
     * Static, so it is shared by all instances and outlives this activity; onClick writes it just
     * before launching the flow, and its initial value matches the yearly default chosen by
     * selectYearly.
     */
    public static String selectedPlan = "Yearly";
    /**
     * Filled from the need_to_show_subscription_dialog intent extra; when true, onCreate shows an
     * explanatory dialog before the plans.
     */
    public boolean needShowSubscriptionDialog = false;

    public ScrollView scrollView;
    public LinearLayout monthlyCard, quarterlyCard, yearlyCard;
    public MaterialRadioButton monthlyRadio, quarterlyRadio, yearlyRadio;
    public TextView monthlyPrice, monthlyPerMonth, quarterlyPerMonth, quarterlyPrice, quarterlySavings, yearlyPerMonth, yearlySavings, yearlyPrice;

    /**
     * Long.parseLong throws NumberFormatException when the expiryfp value is not a valid decimal
     * long, which would stop the activity from being instantiated.
     */
    public InAppBillingIntroActivity()
    {
        Config.getValue( "emailid" );
        Long.parseLong( Config.getValue( "expiryfp" ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView(R.layout.activity_inapp_billing_intro);

        // The insets controller call comes after setSystemUiVisibility because that call
        // overwrites the whole flag set, which on older releases includes the light-status-bar
        // flag; light appearance means dark icons over the darkBlue bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
            // Use dark status bar icons
            View decorView = window.getDecorView();
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);
            controller.setAppearanceLightStatusBars(true);
            int color = getResources().getColor(R.color.darkBlue);
            window.setStatusBarColor(color);
        }

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar( toolbar );
        // getSupportActionBar is non-null here only because setSupportActionBar was called on the
        // line above.
        getSupportActionBar().setHomeButtonEnabled( true );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        // Create a MaterialShapeDrawable for the toolbar background
        MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable();
        shapeDrawable.setTint(getResources().getColor(R.color.darkBlue));
        // The close icon replaces the default up arrow; pressing it reaches onOptionsItemSelected
        // as android.R.id.home.
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.baseline_close_black_24));
        // Set the shape to have only bottom corners rounded
        shapeDrawable.setShapeAppearanceModel(
                shapeDrawable.getShapeAppearanceModel()
                        .toBuilder()
                        .setBottomRightCorner(CornerFamily.ROUNDED, 40)
                        .setBottomLeftCorner(CornerFamily.ROUNDED, 40)
                        .build()
        );

        toolbar.setBackground(shapeDrawable);

        // Extract parameters from the intent
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("expiry_time")) {
                bundle.getLong("expiry_time");
            }
            if (bundle.containsKey("family_email")) {
                bundle.getString("family_email");
            }
            // Only this extra decides behaviour below; when it is absent the field keeps its false
            // default.
            if (bundle.containsKey("need_to_show_subscription_dialog")) {
                needShowSubscriptionDialog = bundle.getBoolean("need_to_show_subscription_dialog");
            }


            // Marks the shared HomeFragment flag before the subscription dialog appears further
            // down.
            if(needShowSubscriptionDialog) {
                HomeFragment.locationDialogShown = true;
            }
        }

        // Find views
        scrollView = findViewById(R.id.scrollView);
        MaterialButton scrollToPlans = findViewById(R.id.scrollToPlans);
        // All plan views must be found before listeners are set and selectYearly runs, because
        // both dereference them.
        monthlyCard = findViewById(R.id.monthlyCard);
        quarterlyCard = findViewById(R.id.quarterlyCard);
        yearlyCard = findViewById(R.id.yearlyCard);
        monthlyRadio = findViewById(R.id.monthlyRadio);
        quarterlyRadio = findViewById(R.id.quarterlyRadio);
        yearlyRadio = findViewById(R.id.yearlyRadio);
        monthlyPrice = findViewById(R.id.monthlyPrice);
        monthlyPerMonth = findViewById(R.id.monthlyPerMonth);
        quarterlyPerMonth = findViewById(R.id.quarterlyPerMonth);
        quarterlyPrice = findViewById(R.id.quarterlyPrice);
        quarterlySavings = findViewById(R.id.quarterlySavings);
        yearlyPerMonth = findViewById(R.id.yearlyPerMonth);
        yearlySavings = findViewById(R.id.yearlySavings);
        yearlyPrice = findViewById(R.id.yearlyPrice);
        Button subscribeButton = findViewById(R.id.subscribeButton);

        // Set listeners
        monthlyCard.setOnClickListener(this);
        quarterlyCard.setOnClickListener(this);
        yearlyCard.setOnClickListener(this);
        monthlyRadio.setOnClickListener(this);
        quarterlyRadio.setOnClickListener(this);
        yearlyRadio.setOnClickListener(this);
        scrollToPlans.setOnClickListener(this);
        subscribeButton.setOnClickListener(this);

        // Yearly is the default selection, checked and highlighted before any price has loaded.
        selectYearly();

        if (needShowSubscriptionDialog) {
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder( InAppBillingIntroActivity.this );
            // The dialog cannot be cancelled by back or outside touch; its only button closes it
            // and scrolls to the monthly card, which is the top of the plan list.
            builder.setMessage( R.string.location_monitoring_subscription ).setCancelable( false ).setPositiveButton( getString( R.string.ok ),
                                                                                                                      new DialogInterface.OnClickListener()
                                                                                                                      {
                                                                                                                          public void onClick( DialogInterface dialog,
                                                                                                                                               int id )
                                                                                                                          {
                                                                                                                              dialog.cancel();
                                                                                                                              smoothScrollTo(monthlyCard.getTop());
                                                                                                                          }
                                                                                                                      } );
            AlertDialog alert = builder.create();
            alert.show();
        }

        // initBillingClient only starts the connection; until billingClient reports ready, the
        // subscribe button does nothing, as onClick checks isReady first.
        billingManager = new BillingManager(InAppBillingIntroActivity.this, InAppBillingIntroActivity.this, this);
        billingManager.initBillingClient();
        AnalyticsHelper.setCurrentScreen2(this, InAppBillingIntroActivity.class.getSimpleName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onDestroy()
    {
        // The billing manager is released and nulled so its callbacks stop referring to this
        // destroyed activity.
        super.onDestroy();
        if (billingManager != null) {
            billingManager.onDestroy();
            billingManager = null;
        }

        // Handler does not override equals, so this is an identity test: the static handler is
        // cleared only if it still points to this instance, leaving alone a handler that a newer
        // instance published in its own onResume.
        if( priceHandler.equals( SmsBroadcastReceiver.handler ) )
            SmsBroadcastReceiver.handler = null;
    }

    /**
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public final boolean onOptionsItemSelected( MenuItem item )
    {
        // Every item is reported as consumed; only the home item does anything, acting as back.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onPause()
    {
        // The static price handler is not removed here, so price messages can still update this
        // activity's views while it is paused.
        super.onPause();
        isResumed = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onResume()
    {
        super.onResume();


        // Publishing the handler on each resume makes price messages reach whichever instance was
        // resumed last.
        SmsBroadcastReceiver.handler = priceHandler;
        isResumed = true;
        if( LogWriter.isLoggable(Log.INFO) ) LogWriter.log(Log.DEBUG, "onResume: isPurchaseSuccess: " + isPurchaseSuccess );

        // Without a connection the user only gets a non-cancellable dialog whose button finishes
        // the activity, so no billing action is possible offline. isResumed was set just above, so
        // the check before show passes here.
        if (!Connectivity.isConnected(this)) {
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
            builder.setMessage(getResources().getString(R.string.not_connected)).setCancelable(false).setPositiveButton(
                    R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            InAppBillingIntroActivity.this.finish();
                        }
                    });

            AlertDialog alert = builder.create();
            if( isResumed ) alert.show();
        } else {
            // Check if purchase done then show progress dialog for verification
            if (isPurchaseSuccess && isResumed) {
                verifyingDialog = CustomProgressDialog.showProgressDialog(this, "Verifying Purchase...");
            }
        }
    }

    @Override
    public final void onPurchasesReceived() {
        if( LogWriter.isLoggable(Log.INFO) ) LogWriter.log(Log.DEBUG, "onPurchaseSuccess" );
        isPurchaseSuccess = true;
        setResult( Activity.RESULT_OK );
    }

    /**
     * Handles the purchase status change and updates the UI/logic accordingly.
     */
    @Override
    public final void onPurchaseFailed() {
        if( LogWriter.isLoggable(Log.INFO) ) LogWriter.log(Log.DEBUG, "onPurchaseFailure" );
        // isPurchaseSuccess is reset only when the dialog was showing; if the failure arrives
        // before the dialog appeared, the flag keeps its earlier value.
        if( verifyingDialog != null && verifyingDialog.isShowing() ) {
            verifyingDialog.cancel();
            isPurchaseSuccess = false;
        }
        setResult( Activity.RESULT_CANCELED );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onRegistered() {
        if( LogWriter.isLoggable(Log.INFO) ) LogWriter.log(Log.DEBUG, "onRegisterSuccess" );
        // Posted to the UI thread because the dialog is touched and the activity finished here.
        // RESULT_OK is set in all cases, but the activity closes only when a purchase was received
        // and the verifying dialog is still showing.
        this.runOnUiThread(new Runnable() {
            public void run() {
                setResult( Activity.RESULT_OK );
                if( isPurchaseSuccess ) { // This is true if purchase flow was successful
                    if( verifyingDialog != null && verifyingDialog.isShowing() ) {
                        verifyingDialog.cancel();
                        isPurchaseSuccess = false;
                        finish();
                    }
                }
            }
        });
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Card and radio ids for the same plan share a case, so tapping either has the same
        // effect.
        int idGot = v.getId();
        switch( idGot ){

            case R.id.subscribeButton:{
                if( LogWriter.isLoggable(Log.INFO) ) LogWriter.log(Log.DEBUG, "onClick SUBSCRIPTION : isReady : " + billingManager.billingClient.isReady() );
                // Nothing happens unless the billing client is ready and the monthly product
                // details have loaded; that single monthly check gates all three plan branches.
                if (billingManager.billingClient.isReady()) {

                    if (billingManager.premiumOneMonthDetails != null) {
                        if (monthlyRadio.isChecked()) {
                            selectedPlan = "Monthly";
                            // The first subscription offer (index 0) of the product is always
                            // used; its offer token plus the product details make a single-item
                            // params list for the flow.
                            BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().
                                    setProductDetails(billingManager.premiumOneMonthDetails).
                                    setOfferToken(billingManager.premiumOneMonthDetails.getSubscriptionOfferDetails().get(0).getOfferToken()).
                                    build();

                            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(productDetailsParams);
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();
                            // launchBillingFlow2 opens the store purchase UI; the outcome returns
                            // through onPurchasesReceived or onPurchaseFailed, not through this
                            // method.
                            billingManager.launchBillingFlow2(this, billingFlowParams);
                        } else if (quarterlyRadio.isChecked()) {
                            selectedPlan = "Quarterly";
                            BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(billingManager.premiumThreeMonthDetails)
                                    .setOfferToken(billingManager.premiumThreeMonthDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                                    .build();
                            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(productDetailsParams);
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();
                            billingManager.launchBillingFlow2(this, billingFlowParams);
                        } else {
                            selectedPlan = "Yearly";
                            BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(billingManager.premiumOneYearDetails)
                                    .setOfferToken(billingManager.premiumOneYearDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                                    .build();
                            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(productDetailsParams);
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();
                            billingManager.launchBillingFlow2(this, billingFlowParams);
                        }
                    }
                }
            }break;
            case R.id.yearlyCard:
            case R.id.yearlyRadio:{
                selectYearly();
            }break;
            case R.id.quarterlyCard:
            case R.id.quarterlyRadio:{
                // Each plan case sets all three radios and all three card borders, keeping exactly
                // one plan checked and highlighted.
                monthlyRadio.setChecked(false);
                quarterlyRadio.setChecked(true);
                yearlyRadio.setChecked(false);
                highlightCard(quarterlyCard);
                unhighlightCard(monthlyCard);
                unhighlightCard(yearlyCard);
            }break;
            case R.id.monthlyCard:
            case R.id.monthlyRadio:{
                monthlyRadio.setChecked(true);
                quarterlyRadio.setChecked(false);
                yearlyRadio.setChecked(false);
                highlightCard(monthlyCard);
                unhighlightCard(quarterlyCard);
                unhighlightCard(yearlyCard);
            }break;
            case R.id.scrollToPlans:
               smoothScrollTo(monthlyCard.getTop());
               break;
            default:
                break;
        }
    }

    /**
     * Checks the yearly radio, unchecks the other two and gives the yearly card the thick border;
     * used for the default in onCreate and for yearly taps in onClick.
     */
    public final void selectYearly() {
        monthlyRadio.setChecked(false);
        quarterlyRadio.setChecked(false);
        yearlyRadio.setChecked(true);
        highlightCard(yearlyCard);
        unhighlightCard(quarterlyCard);
        unhighlightCard(monthlyCard);
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the activity, which is the main thread; that is why handleMessage can update
     * the TextViews directly.
     */
    public final Handler priceHandler = new Handler() {
        public void handleMessage( Message msg )
        {
            switch( msg.what)
            {
                // Only what 333 is handled; any other message is ignored. Prices from getPrice are
                // in micros, millionths of a currency unit, as Play Billing reports them.
                case 333:{
                    long priceOneMonth = billingManager.getPrice("premium_one_month");
                    long priceThreeMonth = billingManager.getPrice("premium_three_month");
                    long priceYear = billingManager.getPrice( "premium_one_year" );

                    // The currency code comes from the first pricing phase of the monthly plan's
                    // first offer, and all three plans are formatted in it.
                    String currencyCode = "Code not available";

                    ProductDetails oneMonthDetails = (ProductDetails) billingManager.productDetailsMap.get("premium_one_month");
                    if(oneMonthDetails != null){
                        currencyCode = oneMonthDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
                    }

                    // Savings compare each plan's per-month cost with the monthly price, all in
                    // micros. Example: monthly 9,990,000 and quarterly 24,990,000 give 8,330,000
                    // per month, a saving of 1,660,000, which rounds to 17 percent; yearly
                    // 59,990,000 gives 4,999,166 per month and 50 percent.
                    int quarterlySaving = calculateSavingsPercent(priceOneMonth, priceThreeMonth / 3); // convert price to per month
                    int yearlySaving = calculateSavingsPercent(priceOneMonth, priceYear / 12); // convert price to per month

                    float priceThreeMonthFloat = priceThreeMonth / 1000000f;
                    float priceYearFloat = priceYear / 1000000f;

                    // Whole-unit display is chosen when either longer plan costs at least 20
                    // units; for example a yearly price of 59.99 turns it on for all three plans.
                    boolean removeDecimals = (priceThreeMonthFloat >= 20 || priceYearFloat >= 20);

                    NumberFormat formatter;
                    String formattedPriceOneMonth, formattedPriceThreeMonth, formattedPriceYear, formattedPriceThreeMonthPerMonth, formattedPriceYearPerMonth, formattedPriceOneMonthPerMonth;

                    if (removeDecimals) {
                        // Per-month values here are rounded totals divided as integers: yearly
                        // 59.99 becomes 60 and 60 / 12 = 5; quarterly 24.99 becomes 25 and 25 / 3
                        // = 8, the remainder being dropped.
                        int roundedPriceThreeMonth = Math.round(priceThreeMonthFloat);
                        int roundedPriceYear = Math.round(priceYearFloat);

                        int priceThreeMonthPerMonth = roundedPriceThreeMonth / 3;
                        int priceYearPerMonth = roundedPriceYear / 12;

                        // The default locale decides symbol placement and separators, while the
                        // currency decides the symbol. With no fraction digits, format rounds
                        // half-even, so a monthly 9.99 shows as 10.
                        formatter = NumberFormat.getCurrencyInstance();
                        formatter.setMaximumFractionDigits(0);
                        formatter.setCurrency(Currency.getInstance(Currency.getInstance(currencyCode).getCurrencyCode()));

                        formattedPriceOneMonth = formatter.format(priceOneMonth / 1000000.0);
                        formattedPriceThreeMonth = formatter.format(priceThreeMonth / 1000000.0);
                        formattedPriceYear = formatter.format(priceYear / 1000000.0);
                        formattedPriceThreeMonthPerMonth = formatter.format(priceThreeMonthPerMonth);
                        formattedPriceYearPerMonth = formatter.format(priceYearPerMonth);
                        formattedPriceOneMonthPerMonth = formatter.format(priceOneMonth / 1000000.0);

                        monthlyPrice.setText( formattedPriceOneMonth + "/" + getResources().getString(R.string.month));
                        quarterlyPrice.setText( formattedPriceThreeMonth + "/3" + getResources().getString(R.string.month));
                        yearlyPrice.setText( formattedPriceYear + "/1" + getResources().getString(R.string.year));

                        monthlyPerMonth.setText( getResources().getString(R.string.just) + " " + formattedPriceOneMonthPerMonth + " " + getResources().getString(R.string.per_month));
                        quarterlyPerMonth.setText( getResources().getString(R.string.just) + " " + formattedPriceThreeMonthPerMonth + " " + getResources().getString(R.string.per_month));
                        yearlyPerMonth.setText( getResources().getString(R.string.just) + " " + formattedPriceYearPerMonth + " " + getResources().getString(R.string.per_month));
                    } else {
                        // Two fraction digits; per-month values come from float division of the
                        // totals, for example 14.99 / 3 = 4.9967, shown rounded to two digits as
                        // 5.00 in a two-decimal currency.
                        formatter = NumberFormat.getCurrencyInstance();
                        formatter.setMaximumFractionDigits(2);
                        formatter.setCurrency(Currency.getInstance(Currency.getInstance(currencyCode).getCurrencyCode()));

                        formattedPriceOneMonth = formatter.format(priceOneMonth / 1000000.0);
                        formattedPriceThreeMonth = formatter.format(priceThreeMonth / 1000000.0);
                        formattedPriceYear = formatter.format(priceYear / 1000000.0);
                        formattedPriceThreeMonthPerMonth = formatter.format(priceThreeMonthFloat / 3.0f);
                        formattedPriceYearPerMonth = formatter.format(priceYearFloat / 12.0f);
                        formattedPriceOneMonthPerMonth = formatter.format(priceOneMonth / 1000000.0);

                        monthlyPrice.setText( formattedPriceOneMonth + "/" + getResources().getString(R.string.month));
                        quarterlyPrice.setText( formattedPriceThreeMonth + "/3" + getResources().getString(R.string.month));
                        yearlyPrice.setText( formattedPriceYear + "/1" + getResources().getString(R.string.year));

                        monthlyPerMonth.setText( getResources().getString(R.string.just) + " " + formattedPriceOneMonthPerMonth + " " + getResources().getString(R.string.per_month));
                        quarterlyPerMonth.setText( getResources().getString(R.string.just) + " " + formattedPriceThreeMonthPerMonth + " " + getResources().getString(R.string.per_month));
                        yearlyPerMonth.setText( getResources().getString(R.string.just) + " " + formattedPriceYearPerMonth + " " + getResources().getString(R.string.per_month));

                    }

                    // The same best_deal label prefixes both percentages; the monthly plan has no
                    // savings text.
                    quarterlySavings.setText( getResources().getString(R.string.best_deal) + " " + quarterlySaving + "%");
                    yearlySavings.setText( getResources().getString(R.string.best_deal) + " " + yearlySaving + "%");

                }break;
            }
        }
    };

    /**
     * Both arguments must be in the same unit, the monthly price and a plan's per-month price. The
     * result is negative when the plan costs more per month than the monthly plan. If
     * priceOneMonth is 0, the double division gives NaN or negative infinity, and Math.round
     * followed by the int cast turns both into 0.
     */
    public static int calculateSavingsPercent(long priceOneMonth, long pricePerMonth) {
        if( LogWriter.isLoggable(Log.INFO) ) LogWriter.log(Log.DEBUG, " totalCost " + priceOneMonth + " planCost " + pricePerMonth );
        long savings = priceOneMonth - pricePerMonth; // Calculate monthly savings
        if( LogWriter.isLoggable(Log.INFO) ) LogWriter.log(Log.DEBUG, " savings " + savings );
        return (int) Math.round((double) savings / priceOneMonth * 100); // Savings percentage based on monthly plan price
    }

    /**
     * Only a GradientDrawable background, such as one inflated from a shape resource, is changed;
     * any other background leaves the card unchanged. The stroke width is in pixels, 8 here
     * against 4 in unhighlightCard.
     */
    public final void highlightCard(LinearLayout card) {
        Drawable background = card.getBackground();
        if (background instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) background;
            gradientDrawable.setStroke(8, ContextCompat.getColor(this, R.color.lightBlue)); // Thicker border
        }
    }

    /**
     * Restores the thinner 4 px blue_color border; it has no effect when the card background is
     * not a GradientDrawable.
     */
    public final void unhighlightCard(LinearLayout card) {
        Drawable background = card.getBackground();
        if (background instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) background;
            gradientDrawable.setStroke(4, ContextCompat.getColor(this, R.color.blue_color)); // Default border
        }
    }

    /**
     * Animates from the current scroll offset to targetY over one second, calling scrollTo on
     * every frame with x fixed at 0. The animated value is an Integer because the animator was
     * made with ofInt. Callers pass a card's getTop, an offset within that card's parent.
     */
    public final void smoothScrollTo(int targetY) {
        ValueAnimator animator = ValueAnimator.ofInt(scrollView.getScrollY(), targetY);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int scrollY = (int) animation.getAnimatedValue();
                scrollView.scrollTo(0, scrollY);
            }
        });
        animator.setDuration(1000); // Duration of the scroll in milliseconds
        animator.start();
    }

}
