/* Stand-in for the store's billing service: the screen's listener, called on the screen's handler. */
package com.valtavo.billing;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver {

	private final Handler handler;

	public PurchaseObserver(Activity activity, Handler handler) {
		this.handler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime,
			String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

	void post(Runnable r) {
		handler.post(r);
	}
}
