/*
 * Stand-in for the store's billing service: hands its answers to the registered observer. The
 * stand-in itself only answers unpaid; a paid purchase comes only from a caller of purchaseResponse.
 */
package com.valtavo.billing;

public class ResponseHandler {

	private static PurchaseObserver observer = null;

	public static synchronized void register(PurchaseObserver o) {
		observer = o;
	}

	public static synchronized void unregister(PurchaseObserver o) {
		if (observer == o) {
			observer = null;
		}
	}

	public static synchronized void responseCodeReceived(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
		final PurchaseObserver o = observer;
		if (o != null) {
			o.post(new Runnable() {
				public void run() {
					o.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	public static synchronized void purchaseResponse(final Consts.PurchaseState purchaseState, final String productId, final long purchaseTime,
			final String developerPayload) {
		final PurchaseObserver o = observer;
		if (o != null) {
			o.post(new Runnable() {
				public void run() {
					o.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
				}
			});
		}
	}
}
