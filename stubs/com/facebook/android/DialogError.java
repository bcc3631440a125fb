/* Stand-in for the Facebook sign-in service: the error of one of its dialogs. */
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;
}
