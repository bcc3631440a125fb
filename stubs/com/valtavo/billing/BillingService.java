/*
 * Stand-in for the store's billing service. Billing counts as supported, but nothing is ever paid:
 * every purchase request is answered as cancelled by the user and never becomes PURCHASED.
 */
package com.valtavo.billing;

import android.content.Context;

public class BillingService {

	public static class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	public static class RestoreTransactions {
	}

	public void setContext(Context context) {
	}

	public boolean checkBillingSupported() {
		return true;
	}

	/**
	 * Always cancelled; the real service lets users pay.
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		ResponseHandler.responseCodeReceived(new RequestPurchase(productId, developerPayload), Consts.ResponseCode.RESULT_USER_CANCELED);
		return true;
	}

	public void unbind() {
	}
}
