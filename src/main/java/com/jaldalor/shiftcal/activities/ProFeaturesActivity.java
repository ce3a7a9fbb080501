/*
 * Runs a purchase screen for one in-app product, "remove_ads_1", through the Play Billing client.
 * On creation it connects to billing; a successful connection triggers a product lookup that shows
 * the price and then a silent check for an existing purchase. The purchase and check buttons stay
 * blocked until the connection succeeds. A purchase result arrives in onPurchasesUpdated and is
 * acknowledged if needed. Every path that finds a completed purchase ends in unlockProFeatures,
 * which returns RESULT_OK with a "proFeatures" extra and closes the screen.
 */
package com.jaldalor.shiftcal.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the billing purchase listener and as the click listener for all its buttons,
 * so both kinds of event land in this one instance.
 */
public class ProFeaturesActivity extends ComponentActivity implements PurchasesUpdatedListener, View.OnClickListener {

	ProgressBar progress;
	TextView textView;
	TextView textView2;
	ImageButton cancel;
	Button purchaseButton;
	Button checkButton;
	Button watchVideoButton;
	
	boolean rewarded = false;
	Context context;
	
	//======================================================================================================
	//Billing Variables
	//======================================================================================================
	private BillingClient billingClient;
	/**
	 * Stays null until getStoreDetails finds the product. If it is still null when the purchase
	 * button is pressed, makePurchase shows the error toast and stops.
	 */
	ProductDetails purchaseProductDetails = null;
	/**
	 * Set true only by a successful billing setup and reset by a disconnect. The purchase and
	 * check clicks show "please wait" while it is false, because they both call billingClient.
	 */
	boolean connected = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EdgeToEdge.enable(this);
		context = this;
		setContentView(R.layout.pro_features_layout);
		// Keeps the screen open when the user touches outside it, so only the cancel button or an
		// unlock closes it.
		this.setFinishOnTouchOutside(false);
		//===========================================================================================
		//Access Views
		//===========================================================================================
		progress = findViewById(R.id.proFeaturesProgress);
		textView = findViewById(R.id.proFeaturesText);
		textView2 = findViewById(R.id.proFeaturesText2);
		cancel = findViewById(R.id.proFeaturesCancel);
		cancel.setOnClickListener(this);
		purchaseButton = findViewById(R.id.proFeaturesPurchase);
		purchaseButton.setOnClickListener(this);
		checkButton = findViewById(R.id.proFeaturesCheck);
		checkButton.setOnClickListener(this);
		getIntent();
		watchVideoButton = findViewById(R.id.proFeaturesVideo);
		watchVideoButton.setOnClickListener(this);
		watchVideoButton.setVisibility(View.GONE);
		//===========================================================================================
		//Connect to Play Store
		//===========================================================================================
		setUpBillingClient();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//===========================================================================================
		//Disconnect from Billing Client
		//===========================================================================================
		if (billingClient != null){
			billingClient.endConnection();
		}
		Utils.log("Disconnected");
	}
	
	@Override
	public void onClick(View view) {
		// The view checks are separate ifs rather than else-ifs, but each view matches at most one
		// of them.
		if (view == cancel){
			finish();
		}
		if (view == purchaseButton){
			if (!connected){
				setMessage(getString(R.string.common_pleaseWait));
				return;
			}
			makePurchase(purchaseProductDetails);
		}
		if (view == checkButton){
			if (!connected){
				setMessage(getString(R.string.common_pleaseWait));
				return;
			}
			checkIfPurchased(false);
		}
	}

	private void setUpBillingClient(){
		//===========================================================================================
		//Connect to Play Store
		//===========================================================================================
		progress.setVisibility(View.VISIBLE);
		// Enables pending purchases for one-time products. A purchase that is still pending is not
		// in the PURCHASED state, so handlePurchase shows an error and checkIfPurchased does not
		// count it.
		PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
		billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases(pendingPurchasesParams).build();
		// The connection is asynchronous. Nothing else touches billing until
		// onBillingSetupFinished reports OK and sets connected.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				Utils.log("SetupBilling complete: "+billingResult.getResponseCode());
				// Only an OK result moves on to the product query. Every other code, listed or
				// not, shows the same error toast and leaves connected false.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
					connected = true;
					getStoreDetails();
				} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ||
						billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ||
						billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT ||
						billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED){
					setMessage(getString(R.string.error_problem));
				} else {
					setMessage(getString(R.string.error_problem));
				}
			}
			// After a disconnect, the purchase and check buttons fall back to the "please wait"
			// message.
			@Override public void onBillingServiceDisconnected() {
				Utils.log("Disconnected");
				connected = false;
				setMessage(getString(R.string.error_problem));
			}});
	}

	/**
	 * The purchase outcome does not come back here. It arrives later in onPurchasesUpdated, and
	 * launchBillingFlow only reports whether the purchase dialog could be opened.
	 */
	private void makePurchase(ProductDetails product){
		progress.setVisibility(View.VISIBLE);
		//===========================================================================================
		//Make purchase - Open purchase dialog from user
		//===========================================================================================
		if (product == null){
			setMessage(getString(R.string.error_problem));
			return;
		}
		ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
		productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build());
		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
		BillingResult responseCode = billingClient.launchBillingFlow(this, billingFlowParams);
		Utils.log("Launch Billing Flow, Response: "+responseCode.getResponseCode());
		// On OK the progress bar stays visible until onPurchasesUpdated leads to a toast or to
		// finishing the screen.
		if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK){
			setMessage(getString(R.string.error_problem));
		}
	}
	
	/**
	 * autoCheck is true for the silent check after the price loads, which shows no spinner and no
	 * "not found" toast. It is false for the check button, which shows both.
	 */
	private void checkIfPurchased(boolean autoCheck){
		//===========================================================================================
		//Query check for already purchased item
		//===========================================================================================
		if (!autoCheck){
			progress.setVisibility(View.VISIBLE);
		}
		QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
		billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, list) -> {
			boolean purchased = false;
			// One matching purchase among any number is enough. A match needs the product list to
			// contain "remove_ads_1" and the state to be PURCHASED, so a pending purchase of that
			// product does not unlock.
			if (list.size() > 0){
				for (Purchase p : list){
					Utils.log("Purchase found: "+p.getProducts());
					Utils.log("Purchase state: "+p.getPurchaseState());
					Utils.log("Purchase match: "+(p.getProducts().contains("remove_ads_1") && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED));
					if (p.getProducts().contains("remove_ads_1") && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
						purchased = true;
					}
				}
			}
			// The query callback may not run on the main thread, so the unlock and the toast are
			// posted with runOnUiThread before touching views or finishing.
			if (purchased){
				runOnUiThread(() -> {
					unlockProFeatures();
				});
			} else {
				if (!autoCheck){
					runOnUiThread(() -> {
						setMessage(getString(R.string.proFeatures_purchaseNotFound));
					});
				}
			}
		});
	}
	
	
	/**
	 * Called only after a successful connection. The product lookup and the silent purchase check
	 * are chained inside this callback so the check runs after the details arrive.
	 */
	private void getStoreDetails(){
		//===========================================================================================
		//Query store for price of ad-free version
		//===========================================================================================
		ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
		productList.add(QueryProductDetailsParams.Product.newBuilder().setProductType(BillingClient.ProductType.INAPP).setProductId("remove_ads_1").build());
		QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
		billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsResult) -> {
			Utils.log("Billing Result: "+billingResult);
			List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
			Utils.log("List Size: "+productDetailsList.size());
			// Only the first returned entry is used, since the query asks for a single product ID.
			if (productDetailsList.size() > 0){
				ProductDetails product = productDetailsList.get(0);
				purchaseProductDetails = product;
				// If the product has no one-time offer details, price keeps its empty default and
				// the text view shows it as is.
				String price = "";
				ProductDetails.OneTimePurchaseOfferDetails offerDetails = product.getOneTimePurchaseOfferDetails();
				if (offerDetails != null){
					price = offerDetails.getFormattedPrice();
				}
				Utils.log(price);
				final String finalPrice = price;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						textView.setText(""+finalPrice);
						progress.setVisibility(View.GONE);
					}
				});
				// The silent check runs only when the product was found. If the list is empty, the
				// error toast shows and no purchase check happens.
				checkIfPurchased(true);
			} else {
				Utils.log("Store Query Problem");
				setMessage(getString(R.string.error_problem));
			}
		});
	}
	
	
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
		int responseCode = billingResult.getResponseCode();
		Utils.log("Purchase Updated Response: "+responseCode);
		//=======================================================================================
		//Handle returned data from purchase prompt
		//=======================================================================================
		if (responseCode == 7){
			unlockProFeatures();
		} else {
			// For example, if the user closes the dialog, the result is not OK and an error toast
			// appears. If the result is OK with one purchase, that purchase goes to
			// handlePurchase.
			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null || list.size() == 0){
				setMessage(getString(R.string.error_problem));
			} else {
				handlePurchase(list.get(0));
			}
		}
	}

	/**
	 * Has three outcomes: an error toast for a state other than PURCHASED, an immediate unlock if
	 * already acknowledged, or an acknowledgement followed by an unlock.
	 */
	private void handlePurchase(final Purchase purchase){
		if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED){
			setMessage(getString(R.string.error_problem));
		} else if (purchase.isAcknowledged()){
			unlockProFeatures();
		} else if (!purchase.isAcknowledged()){
			// Acknowledges the purchase by its token. The unlock waits for an OK reply, and on
			// failure the screen stays open with an error toast.
			AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
			billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
				@Override
				public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
					Utils.log("Acknowledged response: "+billingResult.getResponseCode());
					if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
						setMessage(getString(R.string.error_problem));
					} else {
						unlockProFeatures();
					}
				}});
		}
	}
	
	
	
	
	/**
	 * Shows a toast, then hands the caller RESULT_OK with the boolean extra "proFeatures" set to
	 * true and closes the screen.
	 */
	private void unlockProFeatures(){
		setMessage(getString(R.string.proFeatures_unlocking));
		Intent intent = new Intent();
		intent.putExtra("proFeatures", true);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Used for every error and notice, so each of those paths also hides the progress bar.
	 */
	private void setMessage(final String s){
		progress.setVisibility(View.GONE);
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}
}
