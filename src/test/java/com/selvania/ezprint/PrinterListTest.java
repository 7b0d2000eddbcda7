/*
 * Tests adding and deleting saved printers and how the printer spinner of PrintSettingActivity
 * follows those changes. Printers live in shared preferences under numbered keys, seeded with
 * savePrinter or written by PrinterList. The spinner is only checked after its activity is paused
 * and resumed, which is when it is rebuilt. The Wi-Fi shadow gets a fixed BSSID so the access
 * point recorded with a new printer can be checked.
 */
package com.selvania.ezprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

public class PrinterListTest extends ScreenTest {

	@Test
	public void aPrinterAddedFromPrintSettingsShowsInItsSpinnerAndIsSelected() {
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setBSSID("00:11:22:33:44:55");
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

		ActivityController<PrintSettingActivity> settings = start(PrintSettingActivity.class);
		// The positive button of the dialog shown on start leads to PrinterList.
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		PrinterList printerList = follow(settings.get(), PrinterList.class).get();
		((EditText) printerList.findViewById(R.id.printerIP)).setText("127.0.0.1");
		((EditText) printerList.findViewById(R.id.printerName)).setText("Office");
		click(printerList, R.id.addPrinterButton);
		assertTrue(printerList.isFinishing());
		// The new printer is stored as number 1 with the current BSSID and an empty model.
		assertEquals("00:11:22:33:44:55", prefs().getString("PrinterAP1", ""));
		assertEquals("", prefs().getString("PrinterModel1", "null"));

		settings.pause().resume();
		idle();
		Spinner spinner = (Spinner) settings.get().findViewById(R.id.selectPrintersPinner);
		// One saved printer gives 2 entries, the new one first and written back as the selected
		// printer.
		assertEquals(2, spinner.getCount());
		assertEquals("Office", spinner.getItemAtPosition(0));
		assertEquals("127.0.0.1", prefs().getString("selectedPrinterIP", ""));
		assertEquals("Office", prefs().getString("selectedPrinterName", ""));
	}

	@Test
	public void anEmptyIpAddsNothing() {
		PrinterList printerList = start(PrinterList.class).get();
		((EditText) printerList.findViewById(R.id.printerName)).setText("Office");
		// With only a name filled in, the add is refused with a dialog and the count stays 0.
		click(printerList, R.id.addPrinterButton);
		assertEquals(string(R.string.empty_printer_ip), dialogMessage());
		assertFalse(printerList.isFinishing());
		assertEquals(0, prefs().getInt("PrinterCount", 0));
	}

	@Test
	public void aDeleteFromPrinterListBringsTheSpinnerBackRebuilt() {
		savePrinter(1, "Office", "127.0.0.1");
		savePrinter(2, "Lab", "127.0.0.2");
		ActivityController<PrintSettingActivity> settings = start(PrintSettingActivity.class);
		Spinner spinner = (Spinner) settings.get().findViewById(R.id.selectPrintersPinner);
		// Two printers give 3 entries; index 2 is selected before the deletion.
		assertEquals(3, spinner.getCount());
		spinner.setSelection(2);
		idle();

		ActivityController<PrinterList> printerList = follow(settings.get(), PrinterList.class);
		click(printerList.get(), R.id.deletePrintersButton);
		DeletePrinterActivity delete = follow(printerList.get(), DeletePrinterActivity.class).get();
		// Row 0 is Office, the first saved printer.
		clickRow(delete, 0);
		click(delete, R.id.delete_printer);
		assertTrue(delete.isFinishing());
		// On resume after the deletion PrinterList finishes itself and resets resumeByDelete to
		// false, so the flag is used once.
		printerList.pause().resume();
		assertTrue(printerList.get().isFinishing());
		assertFalse(prefs().getBoolean("resumeByDelete", true));

		settings.pause().resume();
		idle();
		// After the rebuild only Lab is left, now first of 2 entries.
		assertEquals(2, spinner.getCount());
		assertEquals("Lab", spinner.getItemAtPosition(0));
	}
}
