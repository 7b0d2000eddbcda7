/*
 * Stand-in for Google Play in-app billing, a service that is not rebuilt: every purchase answers
 * unpaid. Nothing in the app sets it to paid; only the tests do, through the private field.
 */
package com.android.vending.billing;

public final class InAppBilling {
	private static boolean sPaid = false;

	/** Asks the billing service to charge for the product; true when it was paid. */
	public static boolean purchase(String productId) {
		return sPaid;
	}
}
