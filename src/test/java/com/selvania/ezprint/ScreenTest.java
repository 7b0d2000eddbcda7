/*
 * Helpers let each test drive the app's screens in Robolectric as a user would: start or follow a
 * screen, click views, list rows and dialog buttons, then read toasts, dialogs and the "iCanPrint"
 * preferences. Each action ends by draining the main looper, so what the screen posted has run
 * before the test asserts. waitUntil repeats that drain for work on other threads, and the printer
 * and image helpers seed what screens read.
 */
package com.selvania.ezprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Helpers for driving the screens as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

	/**
	 * Tests seed and check this preferences file, so its name must match the one the screens read.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
	}

	static File sdCard() {
		return Environment.getExternalStorageDirectory();
	}

	static <T extends Activity> ActivityController<T> start(Class<T> screen) {
		// setup takes the screen through create, start and resume, and idle then runs what those
		// steps posted.
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		idle();
		return controller;
	}

	/** Starts the screen that the given one asked for, which must be of the expected class. */
	static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
		// Taking the next started intent consumes it, and when the screen started nothing it is
		// null and the next line throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
		idle();
		return controller;
	}

	/** Shares the intent's content to the app as another app's Share does. */
	static WebPrintActivity share(String type, Intent intent) {
		WebPrintActivity web = Robolectric.buildActivity(WebPrintActivity.class, intent.setAction(Intent.ACTION_SEND).setType(type)).setup().get();
		idle();
		return web;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for work done off the main thread, running what it posts back. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds of 50 ms, about 10 seconds, and each round idles so results posted
		// back to the main thread can land.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		// A condition still false after the last round fails the test, and the final idle runs
		// what the finished work queued.
		assertTrue(condition.getAsBoolean());
		idle();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static void clickRow(ListActivity activity, int position) {
		ListView list = activity.getListView();
		// The row view is built fresh with no recycled view, and performItemClick hands the list's
		// click listener that position and the adapter's id for it.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		idle();
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void pressDialogButton(int which) {
		latestDialog().getButton(which).performClick();
		idle();
	}

	/** Waits for work off the main thread to end in an alert, past its progress dialog. */
	static void awaitAlert() throws InterruptedException {
		// latestDialog is read again on each call, since a newer dialog replaces the one seen
		// before.
		waitUntil(() -> latestDialog() != null && !(latestDialog() instanceof ProgressDialog) && latestDialog().isShowing());
	}

	static String dialogMessage() {
		return shadowOf(latestDialog()).getMessage().toString();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Saves printer n with the given IP on the "SNMP" network, which every screen lists. */
	static void savePrinter(int n, String name, String ip) {
		// PrinterCount becomes n itself, so printers are saved in order 1, 2 and so on for the
		// count to cover each one, and model and local info stay empty.
		prefs().edit().putInt("PrinterCount", n).putString("PrinterName" + n, name).putString("PrinterLocalInfo" + n, "")
				.putString("PrinterModel" + n, "").putString("PrinterIP" + n, ip).putString("PrinterAP" + n, "SNMP").commit();
	}

	static void selectPrinter(String ip) {
		// The IP doubles as the selected printer's name, and the type is left empty.
		prefs().edit().putString("selectedPrinterName", ip).putString("selectedPrinterType", "").putString("selectedPrinterIP", ip).commit();
	}

	static File writeImage(File file, int width, int height, int color) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The extension picks the format: "x.png" gives PNG, and any other name gives JPEG at
			// quality 90, a setting PNG ignores.
			bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}
}
