/* Stand-in for the store's billing service: the codes it answers with. */
package com.valtavo.billing;

public class Consts {
	public static final boolean DEBUG = false;

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED
	}

	public enum PurchaseState {
		PURCHASED, CANCELED
	}

	public enum Managed {
		UNMANAGED
	}
}
