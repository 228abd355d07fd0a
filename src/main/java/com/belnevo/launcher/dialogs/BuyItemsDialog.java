package com.belnevo.launcher.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.belnevo.launcher.Logger;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.detection.BillingManager;
import com.belnevo.launcher.detection.ProductAdapter;

import java.util.ArrayList;

/**
 * Support dialog opened by the settings' buy button: lists BillingManager.upgradeProducts, then
 * donateProducts, in item_product rows. Tapping a product that is not owned starts its purchase
 * flow through BillingManager.launchUpgradeFlow and closes the dialog. While the billing data
 * (prices, owned state) has not loaded, the list is rebuilt every second until it has, the dialog
 * closes or cancelRetry is called.
 */
public class BuyItemsDialog extends DialogFragment {

	private static final String logTag = BuyItemsDialog.class.getSimpleName();
	private static final long RETRY_DELAY = 1000;
	/** One minute of retries at most. */
	private static final int MAX_RETRIES = 60;

	private MainActivity activity;
	private Dialog dialog;
	private LinearLayout productList;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int retriesLeft = 0;

	private final Runnable retryRunnable = new Runnable() {
		@Override
		public void run() {
			if (retriesLeft <= 0) {
				return;
			}
			retriesLeft--;
			if (isDataLoaded()) {
				Logger.log(logTag, "Billing data loaded, refreshing products");
				retriesLeft = 0;
				fillProductList();
			} else {
				handler.postDelayed(this, RETRY_DELAY);
			}
		}
	};

	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (activity == null) {
			activity = (MainActivity) getActivity();
		}
		Context context = getActivity();

		productList = new LinearLayout(context);
		productList.setOrientation(LinearLayout.VERTICAL);
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(productList);
		fillProductList();

		boolean premium = activity != null && activity.licenseChecker != null && activity.licenseChecker.isPremium();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(premium ? ResourceHelper.getStringId("buy_title_donate") : ResourceHelper.getStringId("buy_title_buy"));
		builder.setView(scrollView);
		builder.setNegativeButton(android.R.string.cancel, null);
		dialog = builder.create();

		if (!isDataLoaded()) {
			startRetry();
		}
		return dialog;
	}

	/** The billing manager has finished its first inventory query, so prices and owned flags are set. */
	private boolean isDataLoaded() {
		return activity != null && activity.licenseChecker != null && activity.licenseChecker.setupDone;
	}

	private void startRetry() {
		handler.removeCallbacks(retryRunnable);
		retriesLeft = MAX_RETRIES;
		handler.postDelayed(retryRunnable, RETRY_DELAY);
	}

	/** Stops rebuilding the list while the billing data loads. */
	public void cancelRetry() {
		retriesLeft = 0;
		handler.removeCallbacks(retryRunnable);
	}

	/** True while the dialog is on screen. */
	public boolean isShown() {
		return dialog != null && dialog.isShowing();
	}

	/** Prices or owned products changed: the rows are rebuilt. */
	public void onDataChanged() {
		fillProductList();
	}

	/** Premium was lost: the upgrades are shown as buyable again. */
	public void onPurchasesCleared() {
		for (BillingManager.Product product : BillingManager.upgradeProducts) {
			product.owned = false;
		}
		fillProductList();
	}

	private void fillProductList() {
		if (productList == null) {
			return;
		}
		productList.removeAllViews();
		addProductRows(BillingManager.upgradeProducts);
		addProductRows(BillingManager.donateProducts);
	}

	private void addProductRows(ArrayList<BillingManager.Product> products) {
		ProductAdapter<BillingManager.Product> adapter = new ProductAdapter<BillingManager.Product>(productList.getContext(),
				products, ResourceHelper.getLayoutId("item_product"));
		for (int i = 0; i < adapter.getCount(); i++) {
			final BillingManager.Product product = (BillingManager.Product) adapter.getItem(i);
			View row = adapter.getView(i, null, productList);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onProductChosen(product);
				}
			});
			productList.addView(row);
		}
	}

	/**
	 * An owned product shows its check and is not bought again. Without a billing manager nothing
	 * can be bought.
	 */
	private void onProductChosen(BillingManager.Product product) {
		if (product.owned || activity == null || activity.licenseChecker == null) {
			return;
		}
		Logger.log(logTag, "Product chosen: " + product.sku);
		cancelRetry();
		activity.licenseChecker.launchUpgradeFlow(activity, product.sku);
		dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		super.onDismiss(dialogInterface);
		cancelRetry();
	}
}
