/* Stand-in for the store's billing service: its local purchase record, which nothing here writes. */
package com.valtavo.billing;

import android.content.Context;

public class PurchaseDatabase {

	public PurchaseDatabase(Context context) {
	}

	public void close() {
	}
}
