/*
 * Robolectric tests across several screens. Each starts a screen over prepared preferences or
 * files, then acts through its views, rows or dialogs. Each then asserts on the preferences,
 * dialogs or pixels that result. The printer tests check that deleting a printer moves the later
 * records down with all their fields, and that PrinterSelectActivity still lets a row be picked
 * after its Wi-Fi dialog. The banner test walks each screen's view tree to find its AdView, stops
 * the screen, hides its window and reloads the ad. It then checks that the same banner object is
 * still the first one found.
 */
package com.selvania.ezprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The first-commit faults, each through its screen. */
public class MendsTest extends ScreenTest {

	@Test
	public void deletingTheCheckedPrinterKeepsTheOthersInOrder() {
		savePrinter(1, "A", "10.0.0.1");
		savePrinter(2, "B", "10.0.0.2");
		savePrinter(3, "C", "10.0.0.3");
		start(PrinterSelectActivity.class);
		DeletePrinterActivity delete = start(DeletePrinterActivity.class).get();
		// With no row checked, delete keeps the screen open and all three records.
		click(delete, R.id.delete_printer);
		assertFalse(delete.isFinishing());
		assertEquals(3, prefs().getInt("PrinterCount", 0));

		// Row 1 is the second record, "B".
		clickRow(delete, 1);
		click(delete, R.id.delete_printer);
		assertTrue(delete.isFinishing());
		assertEquals(2, prefs().getInt("PrinterCount", 0));
		assertEquals("A", prefs().getString("PrinterName1", ""));
		assertEquals("10.0.0.1", prefs().getString("PrinterIP1", ""));
		// Record 3 moves down to record 2 with its name and IP.
		assertEquals("C", prefs().getString("PrinterName2", ""));
		assertEquals("10.0.0.3", prefs().getString("PrinterIP2", ""));
		// The AP field moves with its record as well.
		assertEquals("SNMP", prefs().getString("PrinterAP2", ""));
		// The old last record is cleared.
		assertEquals("", prefs().getString("PrinterIP3", ""));
	}

	@Test
	public void withoutWifiPrinterSelectStaysOpenAndAPrinterCanBePicked() {
		savePrinter(1, "Office", "127.0.0.1");
		PrinterSelectActivity select = start(PrinterSelectActivity.class).get();
		// Without Wi-Fi the screen first shows the BSSID message.
		assertEquals(string(R.string.cannot_get_wifi_bssid_msg), dialogMessage());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(select.isFinishing());
		// Picking row 1 stores it as selectedPrinter and closes the screen.
		clickRow(select, 1);
		assertTrue(select.isFinishing());
		assertEquals(1, prefs().getInt("selectedPrinter", 0));
	}

	@Test
	public void pageZeroIsAnInvalidPage() throws Exception {
		// One page image on disk, matching a page count of 1.
		writeImage(new File(sdCard(), "iCanPrint/pdf_page1.jpg"), 200, 300, Color.GRAY);
		prefs().edit().putInt("pdfPageCountForViewPdfActivity", 1).commit();
		ViewPdfActivity viewer = start(ViewPdfActivity.class).get();
		EditText page = (EditText) viewer.findViewById(R.id.viewingPage);
		page.setText("0");
		// The Go action runs the page jump. idle then lets the posted dialog appear.
		page.onEditorAction(EditorInfo.IME_ACTION_GO);
		idle();
		assertEquals(string(R.string.pdf_page_error), dialogMessage());
	}

	@Test
	public void theFourBySixPlaceholderIsWhereItsPhotoGoes() {
		prefs().edit().putInt("SetFrameType", 2).commit();
		ViewPicFrameActivity frame = start(ViewPicFrameActivity.class).get();
		Bitmap preview = ((BitmapDrawable) ((ImageView) frame.findViewById(R.id.imageViewViewPicFrame)).getDrawable()).getBitmap();
		// At row 500 the green placeholder covers x 190 to 586, with white at 186 and 590 just
		// outside it.
		assertEquals(Color.WHITE, preview.getPixel(186, 500));
		assertEquals(Color.GREEN, preview.getPixel(190, 500));
		assertEquals(Color.GREEN, preview.getPixel(586, 500));
		assertEquals(Color.WHITE, preview.getPixel(590, 500));
	}

	/**
	 * A depth-first search that returns the first AdView found, or null.
	 */
	private static AdView bannerIn(View view) {
		if (view instanceof AdView) {
			return (AdView) view;
		}
		// Views that aren't groups end the loop at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			AdView banner = bannerIn(((ViewGroup) view).getChildAt(i));
			if (banner != null) {
				return banner;
			}
		}
		return null;
	}

	@Test
	public void aBannerThatLoadsAgainWhileItsScreenIsHiddenStaysInTheLayoutOnce() {
		Class<?>[] screens = { NotesActivity.class, HelpActivity.class, DeletePrinterActivity.class, PrintSettingActivity.class,
				PicFrameSettingActivity.class, ViewPicFrameActivity.class };
		for (Class<?> screen : screens) {
			ActivityController<? extends Activity> controller = start(screen.asSubclass(Activity.class));
			AdView banner = bannerIn(controller.get().getWindow().getDecorView());
			assertTrue(screen.getSimpleName(), banner != null);
			// A stopped activity's window is hidden, as Android does, and the ad refreshes.
			controller.pause().stop();
			controller.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
			banner.loadAd(new AdRequest.Builder().build());
			// The first banner found must still be the same object after the reload.
			assertTrue(banner == bannerIn(controller.get().getWindow().getDecorView()));
		}
	}
}
