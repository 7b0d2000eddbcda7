/*
 * Drives the point-purchase screen with the billing stub answering unpaid, then paid. It checks
 * the stored points, the "No AD" and VIP flags, and the ad holder on the notes screen. setPaid
 * writes the stub's private static flag by reflection, so the flag outlives a test, which is why
 * unpaid clears it after each one.
 */
package com.selvania.ezprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.android.vending.billing.InAppBilling;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class PurchasePointTest extends ScreenTest {

	/**
	 * The field is static, so it is set with a null target, and setAccessible is needed because it
	 * is private.
	 */
	private static void setPaid(boolean paid) throws Exception {
		Field field = InAppBilling.class.getDeclaredField("sPaid");
		field.setAccessible(true);
		field.setBoolean(null, paid);
	}

	@After
	public void unpaid() throws Exception {
		setPaid(false);
	}

	@Test
	public void unpaidPurchasesChangeNothing() {
		// Seeding 7 points lets the title and the final count show that no failed row changed
		// them.
		prefs().edit().putInt("pagePrintingPoint", 7).commit();
		PurchasePointActivity purchase = start(PurchasePointActivity.class).get();
		assertTrue(purchase.getTitle().toString().contains("7 points"));
		for (int row = 0; row < purchase.getListAdapter().getCount(); row++) {
			clickRow(purchase, row);
			assertEquals(string(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(7, prefs().getInt("pagePrintingPoint", 0));
		assertFalse(prefs().getBoolean("No AD", false));
		assertFalse(prefs().getBoolean("User is TIS VIP", false));
	}

	@Test
	public void paidPurchasesGrantPointsNoAdsAndVip() throws Exception {
		assertEquals(1, ((LinearLayout) start(NotesActivity.class).get().findViewById(R.id.adviewInNotes)).getChildCount());
		setPaid(true);
		prefs().edit().putInt("pagePrintingPoint", 7).commit();
		PurchasePointActivity purchase = start(PurchasePointActivity.class).get();
		clickRow(purchase, 0);
		// Row 0 adds 50 here: 7 becomes 57.
		assertEquals(57, prefs().getInt("pagePrintingPoint", 0));
		assertTrue(purchase.getTitle().toString().contains("57 points"));
		clickRow(purchase, 3);
		assertTrue(prefs().getBoolean("No AD", false));
		clickRow(purchase, 4);
		assertTrue(prefs().getBoolean("User is TIS VIP", false));

		assertEquals(0, ((LinearLayout) start(NotesActivity.class).get().findViewById(R.id.adviewInNotes)).getChildCount());
	}
}
