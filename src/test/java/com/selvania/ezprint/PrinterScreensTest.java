/*
 * Tests for the printer picker, the delete-all confirmation and the print settings screen. The
 * settings tests cover copies, page range, custom scaling and the point balance check. Printers
 * and print inputs are seeded in shared preferences before the activity starts. Outcomes are read
 * back from views, dialog messages and the keys written on print. Error cases check both that the
 * message appears and that no setting key was written.
 */
package com.selvania.ezprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;

public class PrinterScreensTest extends ScreenTest {

	/**
	 * Reports which drawable resource a list row's icon was created from.
	 */
	private static int iconOf(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.itemImage)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void printerSelectListsCloudPrintAndThePrintersReachableFromHere() {
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setBSSID("00:11:22:33:44:55");
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		// Three printers: Home on the current access point, Elsewhere on another, and a nameless
		// one whose model marks it as a printer on a PC.
		savePrinter(1, "Home", "10.0.0.1");
		prefs().edit().putString("PrinterAP1", "00:11:22:33:44:55").commit();
		savePrinter(2, "Elsewhere", "10.0.0.2");
		prefs().edit().putString("PrinterAP2", "66:77:88:99:AA:BB").commit();
		savePrinter(3, "", "10.0.0.3");
		prefs().edit().putString("PrinterModel3", "THIS IS A PRINTER ON PC").commit();

		ListView list = start(PrinterSelectActivity.class).get().getListView();
		// Elsewhere is left out, so the list holds cloud print, then Home, then the PC printer
		// titled by its IP because its name is empty.
		assertEquals(3, list.getAdapter().getCount());
		String[] titles = { string(R.string.cloud_print), "Home", "10.0.0.3" };
		int[] icons = { R.drawable.ic_cloud_print, R.drawable.ic_wifi_printer, R.drawable.ic_print_from_pc };
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.itemTitle)).getText().toString());
			assertEquals(icons[i], iconOf(row));
		}
	}

	@Test
	public void deleteAllRemovesEveryPrinterOnlyAfterConfirming() {
		savePrinter(1, "A", "10.0.0.1");
		savePrinter(2, "B", "10.0.0.2");
		start(PrinterSelectActivity.class);
		DeletePrinterActivity delete = start(DeletePrinterActivity.class).get();
		click(delete, R.id.delete_all_printer);
		// Cancelling keeps both printers.
		pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, prefs().getInt("PrinterCount", 0));

		click(delete, R.id.delete_all_printer);
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(delete.isFinishing());
		// The default of -1 shows the count was written as 0, not removed; the delete also raises
		// resumeByDelete for the screen that resumes next.
		assertEquals(0, prefs().getInt("PrinterCount", -1));
		assertTrue(prefs().getBoolean("resumeByDelete", false));
	}

	/**
	 * Seeds one printer, a 40x30 picked image, the PDF flag and a 3-page document with range 1 to
	 * 3, then opens the settings screen.
	 */
	private static PrintSettingActivity printSettings(boolean pdf) throws IOException {
		savePrinter(1, "Office", "127.0.0.1");
		File picked = writeImage(new File(sdCard(), "photo.jpg"), 40, 30, Color.RED);
		prefs().edit().putString("pickedFile", picked.getPath()).putBoolean("IsPrintingPDF", pdf).putInt("pdfPageCountForViewPdfActivity", 3)
				.putInt("BeginPageNumber", 1).putInt("EndPageNumber", 3).commit();
		return start(PrintSettingActivity.class).get();
	}

	private static EditText field(PrintSettingActivity settings, int id) {
		return (EditText) settings.findViewById(id);
	}

	@Test
	public void copiesGoUpAndDownButNotBelowOne() throws IOException {
		PrintSettingActivity settings = printSettings(false);
		// Minus at 1 leaves 1; then plus, plus, minus goes 1 to 2 to 3 to 2.
		click(settings, R.id.minus);
		assertEquals("1", field(settings, R.id.copies).getText().toString());
		click(settings, R.id.plus);
		click(settings, R.id.plus);
		click(settings, R.id.minus);
		assertEquals("2", field(settings, R.id.copies).getText().toString());
		click(settings, R.id.printButton);
		assertEquals(2, prefs().getInt("SetCopies", 0));
	}

	@Test
	public void invalidCopiesOrPageRangeShowTheirErrorAndSaveNothing() throws IOException {
		PrintSettingActivity settings = printSettings(true);
		// 0 copies is refused before the page range is checked.
		field(settings, R.id.copies).setText("0");
		click(settings, R.id.printButton);
		assertEquals(string(R.string.invalid_copies_number), dialogMessage());

		field(settings, R.id.copies).setText("1");
		// 3 to 2 runs backwards; next, 1 to 4 passes the 3-page count and is refused from the
		// image print button as well.
		field(settings, R.id.from).setText("3");
		field(settings, R.id.to).setText("2");
		click(settings, R.id.printButton);
		assertEquals(string(R.string.invalid_page_number), dialogMessage());
		field(settings, R.id.from).setText("1");
		field(settings, R.id.to).setText("4");
		click(settings, R.id.printImageButton);
		assertEquals(string(R.string.invalid_page_number), dialogMessage());

		assertFalse(settings.isFinishing());
		assertFalse(prefs().contains("SetCopies"));
		assertFalse(prefs().contains("goingToPrint"));
		// EndPageNumber still holds the seeded 3, so no refused range was saved.
		assertEquals(3, prefs().getInt("EndPageNumber", 0));
	}

	@Test
	public void aCustomScaleIsSavedAsAFraction() throws IOException {
		PrintSettingActivity settings = printSettings(false);
		// The zoom buttons stay disabled until scaling option 5 is chosen.
		assertFalse(settings.findViewById(R.id.zoomin).isEnabled());
		((Spinner) settings.findViewById(R.id.scalingSpinner)).setSelection(5);
		idle();
		// Two zoom-ins and one zoom-out show 101%, saved as the fraction 1.01.
		click(settings, R.id.zoomin);
		click(settings, R.id.zoomin);
		click(settings, R.id.zoomout);
		assertEquals("101%", ((TextView) settings.findViewById(R.id.scalingValueTextview)).getText().toString());
		click(settings, R.id.printImageButton);
		assertTrue(settings.isFinishing());
		assertEquals(5, prefs().getInt("SetScalingSize", 0));
		assertEquals(1.01f, prefs().getFloat("ScalingValue", 0), 0.0001f);
		assertFalse(prefs().getBoolean("goingToPrint", true));
	}

	@Test
	public void aShortBalanceOffersThePurchaseScreen() throws IOException {
		// 4 points is less than the 5 an image print deducts in PrintingTest, so the print is
		// stopped.
		prefs().edit().putInt("pagePrintingPoint", 4).commit();
		PrintSettingActivity settings = printSettings(false);
		click(settings, R.id.printButton);
		assertEquals(string(R.string.no_printing_point), dialogMessage());
		assertFalse(settings.isFinishing());
		// The positive button of that dialog opens the purchase screen.
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		follow(settings, PurchasePointActivity.class);
	}
}
