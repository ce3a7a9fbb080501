/*
 * Lets the user unlock pro features, either by buying the one-time product "remove_ads_1" or, when
 * the caller allows it, by watching a rewarded video for a one-day unlock. On create it connects a
 * BillingClient; once connected, getStoreDetails shows the price and quietly checks for an
 * existing purchase. Purchase results arrive in onPurchasesUpdated, which acknowledges new
 * purchases before unlocking. The shared connected flag and purchaseProductDetails field gate the
 * purchase and check buttons until setup and the product query finish. Each success path finishes
 * the activity with RESULT_OK, carrying either a "proFeatures" flag or an "expireTime" extra for
 * the caller to read.
 */
package com.jaldalor.shiftcal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.jaldalor.shiftcal.data.CloudResponse;
import com.jaldalor.shiftcal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog-style activity that is both the click listener for its buttons and the
 * PurchasesUpdatedListener registered with the billing client.
 */
public class ProFeaturesActivity extends Activity implements PurchasesUpdatedListener, View.OnClickListener{

    /**
     * Built and connected in setUpBillingClient and closed in onDestroy; every billing query and
     * purchase goes through this instance.
     */
    private BillingClient billingClient;
    TextView textView, textView2;
    ProgressBar progress;
    ImageButton cancel;
    Button purchaseButton, checkButton, watchVideoButton;
    Context context;
    boolean rewarded = false;

    /**
     * Filled by the product details query; stays null if that query returns no products, which
     * makePurchase reports as an error.
     */
    ProductDetails purchaseProductDetails = null;
    /**
     * Set true only after billing setup returns OK and reset on disconnect; the purchase and check
     * buttons refuse to act while it is false.
     */
    boolean connected = false;

    /**
     * Ad unit passed to RewardedAd.load in loadVideo.
     */
    private String rewardedAdId = "ca-app-pub-0000000000000000/0000000000";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.pro_features_layout);
        // Keeps a stray touch outside the dialog from closing it while a billing or ad callback is
        // still pending.
        setFinishOnTouchOutside(false);

        progress = findViewById(R.id.proFeaturesProgress);
        textView = findViewById(R.id.proFeaturesText);
        textView2 = findViewById(R.id.proFeaturesText2);
        cancel = findViewById(R.id.proFeaturesCancel);
        purchaseButton = findViewById(R.id.proFeaturesPurchase);
        checkButton = findViewById(R.id.proFeaturesCheck);
        cancel.setOnClickListener(this);
        purchaseButton.setOnClickListener(this);
        checkButton.setOnClickListener(this);

        // The caller decides whether the rewarded-video option appears; with the extra missing it
        // defaults to false and the button is hidden.
        boolean allowRewardedVideo = getIntent().getBooleanExtra("allowRewardedVideo", false);
        watchVideoButton = findViewById(R.id.proFeaturesVideo);
        watchVideoButton.setOnClickListener(this);

        if(allowRewardedVideo) {
            watchVideoButton.setVisibility(View.VISIBLE);
        } else {
            watchVideoButton.setVisibility(View.GONE);
        }

        setUpBillingClient();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The client can be null if the activity is destroyed before setUpBillingClient ran, so it
        // is checked before ending the connection.
        if(billingClient != null) {
            billingClient.endConnection();
        }

        Utils.log("Disconnected");
    }

    @Override
    public void onClick(View view) {
        // Independent ifs rather than else-if; a view matches at most one button, so only one
        // branch runs per click.
        if(view == cancel) {
            finish();
        }
        if(view == watchVideoButton) {
            loadVideo();
        }
        if(view == purchaseButton) {
            // Before setup completes the user just gets a wait message, since billingClient cannot
            // launch a flow or query purchases yet.
            if(connected) {
                makePurchase(purchaseProductDetails);
            } else {
                setMessage(getString(R.string.common_pleaseWait));
            }
        }
        if(view == checkButton) {
            if(connected) {
                checkIfPurchased(false);
            } else {
                setMessage(getString(R.string.common_pleaseWait));
            }
        }
    }

    /**
     * Loads a rewarded ad with the progress bar shown; on success the ad is passed to GetTime,
     * which computes the expiry before the ad is shown.
     */
    private void loadVideo(){
        progress.setVisibility(View.VISIBLE);

        AdRequest adRequest = new AdRequest.Builder().build();

        // Devices in this list receive test ads; the list is merged into the global MobileAds
        // request configuration before each load.
        ArrayList<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("BDFB80553D3C6418C8D1FB6364DD9505");
        testDeviceIds.add("F6CDAB9BC747702CC82DE75FAA1DBC02");
        testDeviceIds.add("D4960236B8BE662500C2AEFAF2879DAE");
        testDeviceIds.add("4301B855CBA68B88BD7F5995357C46C6");
        testDeviceIds.add("B7ECAAD7DB8E2FC16FEEF7EE4CD42CA8");
        testDeviceIds.add("D6A8671A9233C4CB0CF91513487C6424");
        testDeviceIds.add("2914CA882EB697C180F85C677D78CB13");
        RequestConfiguration configuration =
                MobileAds.getRequestConfiguration().toBuilder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        RewardedAd.load(this, rewardedAdId,
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        // The ad is not shown directly: GetTime first works out the unlock expiry
                        // time, then calls showVideo with it.
                        new GetTime(ad).execute();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        setMessage(getString(R.string.error_problem));
                    }
                });
    }

    /**
     * Shows the loaded ad; the result intent is set only inside the reward callback, so closing
     * the ad early leaves the activity open with no result.
     */
    private void showVideo(RewardedAd ad, long expireTime) {
        if (ad != null) {
            ad.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    int rewardAmount = rewardItem.getAmount();
                    String rewardType = rewardItem.getType();
                    // Only a reward of exactly one "temp_unlock" grants the timed unlock; any
                    // other amount or type is ignored.
                    if (rewardAmount == 1 && rewardType.equals("temp_unlock")) {
                        Intent goPro = new Intent();
                        goPro.putExtra("expireTime", expireTime);
                        setResult(RESULT_OK, goPro);
                        finish();
                    }
                }
            });
        } else {
            Toast.makeText(context, R.string.error_problem, Toast.LENGTH_SHORT).show();
        }
    }

    private void setUpBillingClient() {
        progress.setVisibility(View.VISIBLE);
        // Pending purchases must be enabled for this client; such purchases later reach
        // handlePurchase in a non-PURCHASED state and are reported as an error.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();

        billingClient.startConnection(new BillingClientStateListener(){

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Utils.log("SetupBilling complete: " + billingResult.getResponseCode());
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The flag is set before querying store details, so the buttons work even if
                    // the product query later fails.
                    connected = true;
                    getStoreDetails();
                } else {
                    setMessage(getString(R.string.error_problem));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Utils.log("Disconnected");
                // After a disconnect the buttons fall back to the wait message; nothing here tries
                // to reconnect.
                connected = false;
                setMessage(getString(R.string.error_problem));
            }
        });
    }

    /**
     * Starts the store's purchase UI for the given product; the outcome arrives asynchronously in
     * onPurchasesUpdated, not in the returned result.
     */
    private void makePurchase(ProductDetails pd) {
        progress.setVisibility(View.VISIBLE);
        // A null product means the details query never produced one, so the flow is not launched.
        if(pd == null) {
            setMessage(getString(R.string.error_problem));
            return;
        }

        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(pd)
                .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Only a failure to launch is handled here; an OK code means the store UI opened and the
        // user's choice comes later.
        BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
        int result = billingResult.getResponseCode();

        Utils.log("Launch Billing Flow, Response: " + result);

        if(result != BillingClient.BillingResponseCode.OK){
            setMessage(getString(R.string.error_problem));
        }
    }

    /**
     * With onlyAcknowledge true the check is silent: no progress bar and no "not found" message,
     * only an unlock if a purchase exists.
     */
    private void checkIfPurchased(boolean onlyAcknowledge) {
        if(!onlyAcknowledge) {
            progress.setVisibility(View.VISIBLE);
        }
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, list) -> {
                    boolean purchased = false;
                    // Scans every returned purchase; one PURCHASED entry containing "remove_ads_1"
                    // is enough, and later non-matching entries do not clear the flag.
                    if(list.size() > 0) {
                        for(Purchase purchase : list) {
                            Utils.log("Purchase found: " + purchase.getProducts());
                            Utils.log("Purchase state: " + purchase.getPurchaseState());
                            // Pending purchases of the product do not count, because their state
                            // is not PURCHASED.
                            boolean match = purchase.getProducts().contains("remove_ads_1") && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                            Utils.log("Purchase match: " + match);
                            if(match) {
                                purchased = true;
                            }
                        }
                    }
                    // The query callback may run off the main thread, so the unlock and the
                    // message are posted to the UI thread.
                    if(purchased) {
                        runOnUiThread(() -> {
                            unlockProFeatures();
                        });
                    } else if(!onlyAcknowledge){
                        runOnUiThread(() -> {
                            setMessage(getString(R.string.proFeatures_purchaseNotFound));
                        });
                    }
                });
    }

    /**
     * Queries details for the single in-app product "remove_ads_1" so the price can be shown and a
     * purchase launched.
     */
    private void getStoreDetails() {
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .setProductId("remove_ads_1")
                .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                       String price;
                       Utils.log("Billing Result: " + billingResult);
                       Utils.log("List Size: " + productDetailsList.size());
                       // Only the first returned product is used, matching the single product
                       // requested above.
                       if(productDetailsList.size() > 0) {
                           purchaseProductDetails = productDetailsList.get(0);
                           ProductDetails.OneTimePurchaseOfferDetails details = purchaseProductDetails.getOneTimePurchaseOfferDetails();
                           // A product without one-time offer details leaves the price text empty
                           // instead of failing.
                           price = (details != null) ? details.getFormattedPrice() : "";
                           Utils.log(price);

                           String finalPrice = price;
                           runOnUiThread(new Runnable() {
                                             @Override
                                             public void run() {
                                                 textView.setText("" + finalPrice);
                                                 progress.setVisibility(View.GONE);
                                             }
                                         }
                           );

                           // Once details load, a silent check unlocks the activity right away for
                           // users who already own the product.
                           checkIfPurchased(true);
                       } else {
                           Utils.log("Store Query Problem");
                           setMessage(getString(R.string.error_problem));
                       }

                    }
                }
        );
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        Utils.log("Purchase Updated Response: " + responseCode);

        // If the store says the product is already owned, the user is unlocked without inspecting
        // the purchase list.
        if(responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            unlockProFeatures();
            return;
        }

        // Only the first purchase in the list is handled; a cancelled flow or an empty list ends
        // in the error message.
        if (responseCode == BillingClient.BillingResponseCode.OK && list != null && list.size() > 0) {
            handlePurchase(list.get(0));
        } else {
            setMessage(getString(R.string.error_problem));
        }
    }

    /**
     * A purchase must be in PURCHASED state and acknowledged before unlocking; an unacknowledged
     * one is acknowledged first and unlocks only if that call returns OK.
     */
    private void handlePurchase(Purchase purchase) {
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if(purchase.isAcknowledged()) {
                unlockProFeatures();
                return;
            }

            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult acknowledgePurchaseResponseResult) {
                        Utils.log("Acknowledged response: " + acknowledgePurchaseResponseResult.getResponseCode());
                        if(acknowledgePurchaseResponseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            unlockProFeatures();
                        } else {
                            setMessage(getString(R.string.error_problem));
                        }
                    }
                });
            }
        } else {
            setMessage(getString(R.string.error_problem));
        }
    }

    /**
     * Returns RESULT_OK with "proFeatures" set to true and closes the activity; the toast is shown
     * just before finishing.
     */
    private void unlockProFeatures() {
        setMessage(getString(R.string.proFeatures_unlocking));
        Intent unlock = new Intent();
        unlock.putExtra("proFeatures", true);
        setResult(RESULT_OK, unlock);
        finish();
    }

    /**
     * Every error and wait path goes through here, so the progress bar is always hidden when a
     * message appears.
     */
    private void setMessage(String message) {
        progress.setVisibility(View.GONE);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Works out the current time off the main thread, then computes the unlock expiry and shows
     * the ad on the main thread.
     */
    private class GetTime extends AsyncTask<Void, Void, CloudResponse> {
        RewardedAd ad;

        public GetTime(RewardedAd ad) {
            super();
            this.ad = ad;
        }

        @Override
        protected CloudResponse doInBackground(Void... voids) {
            new ArrayList<>();
            CloudResponse response = new CloudResponse();
            // The response code is set to 0, so onPostExecute always takes the branch below and
            // uses the device clock.
            response.setResponseCode(0);
            return response;
        }

        @Override
        protected void onPostExecute(CloudResponse response) {
            progress.setVisibility(View.GONE);
            // Any code other than 200 replaces the message with the local time in milliseconds, so
            // the parse below gets a numeric string.
            if(response.getResponseCode() != 200) {
                //We did not connect to the cloud, data is local
                response.setResponseMessage("" + System.currentTimeMillis());
            }
            String responseString = response.getResponseMessage();
            Utils.log(responseString);

            try {
                long currentTime = Long.parseLong(responseString);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a current time of 1,000,000 gives an
                // expiry of 87,400,000.
                long oneDay = 24 * 60 * 60 * 1000; //24 hours
                long expireTime = currentTime + oneDay;
                showVideo(ad, expireTime);
            } catch(Exception e) {
                Toast.makeText(context, R.string.error_problem, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
