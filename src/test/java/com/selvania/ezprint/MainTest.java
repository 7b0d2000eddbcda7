/*
 * Robolectric tests that drive Main through its buttons, then check the files and shared
 * preferences each path leaves behind. One test follows a note from NotesActivity through Main
 * into FileManagerActivity. It then checks that the drawn page exists, has the note page width and
 * carries dark pixels. Another picks printer rows in PrinterSelectActivity and resumes Main to
 * check which selected printer it writes. Prepared state, such as the profile flag or a saved
 * printer, goes into the preferences before Main starts.
 */
package com.selvania.ezprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

public class MainTest extends ScreenTest {

	@Test
	public void firstStartMakesTheFoldersAndAsksTheProfileOnce() {
		ActivityController<Main> main = start(Main.class);
		assertTrue(new File(sdCard(), "iCanPrint").isDirectory());
		assertTrue(new File(sdCard(), "iCanPrint_DropBox").isDirectory());
		// On a first start, with no profile flag, Main opens AskUserInfoActivity.
		assertEquals(AskUserInfoActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

		prefs().edit().putBoolean("has asked user info before", true).commit();
		// Once the flag is set, a new Main starts no screen by itself.
		assertNull(shadowOf(start(Main.class).get()).getNextStartedActivity());
	}

	@Test
	public void eachButtonOpensItsScreen() {
		prefs().edit().putBoolean("has asked user info before", true).commit();
		Activity main = start(Main.class).get();
		// Parallel arrays: button i must open screen i.
		int[] buttons = { R.id.printFileButton, R.id.picFrameButton, R.id.notesButton, R.id.dropboxButton, R.id.selectPrinterButton, R.id.helpButton };
		Class<?>[] screens = { FileManagerActivity.class, PicFrameSettingActivity.class, NotesActivity.class, DropboxDownloadFileActivity.class,
				PrinterSelectActivity.class, HelpActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			click(main, buttons[i]);
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aSavedNoteIsDrawnAsAPageAndOpenedForPrinting() {
		prefs().edit().putBoolean("has asked user info before", true).commit();
		Activity main = start(Main.class).get();
		click(main, R.id.notesButton);
		// The request intent is kept so NotesActivity's result can be delivered against it.
		Intent request = shadowOf(main).peekNextStartedActivity();
		NotesActivity notes = follow(main, NotesActivity.class).get();
		((EditText) notes.findViewById(R.id.editText)).setText("first line\nsecond line");
		click(notes, R.id.printButton);
		assertTrue(notes.isFinishing());

		// Main's onActivityResult passes savedText on to FileManagerActivity.
		shadowOf(main).receiveResult(request, shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
		FileManagerActivity files = follow(main, FileManagerActivity.class).get();
		// FileManagerActivity opens the note from onCreate, which draws the page and starts the
		// image viewer.
		follow(files, ViewImageActivity.class);
		String page = prefs().getString("pickedFile", "");
		// The page is named after the note file, with its extension replaced by ".png".
		assertEquals(new File(sdCard(), "iCanPrint/savedTXT.png").getAbsolutePath(), page);
		assertFalse(prefs().getBoolean("IsPrintingPDF", true));
		Bitmap bitmap = BitmapFactory.decodeFile(page);
		// The note page width, whatever the text.
		assertEquals(826, bitmap.getWidth());
		boolean hasInk = false;
		for (int x = 0; x < bitmap.getWidth() && !hasInk; x++) {
			for (int y = 0; y < bitmap.getHeight() && !hasInk; y++) {
				// The background is white, with red at 255, so any pixel with red below 100 counts
				// as drawn text.
				hasInk = Color.red(bitmap.getPixel(x, y)) < 100;
			}
		}
		assertTrue(hasInk);
	}

	@Test
	public void theRowPickedInPrinterSelectBecomesTheSelectedPrinter() {
		prefs().edit().putBoolean("has asked user info before", true).commit();
		// Saved as record 1, so row 1 picks it and row 0 is Cloud Print.
		savePrinter(1, "Office", "127.0.0.1");
		ActivityController<Main> main = start(Main.class);

		click(main.get(), R.id.selectPrinterButton);
		clickRow(follow(main.get(), PrinterSelectActivity.class).get(), 1);
		// Pausing and resuming runs Main's onResume, which turns the picked row into the selected
		// printer.
		main.pause().resume();
		assertEquals("Office", prefs().getString("selectedPrinterName", ""));
		assertEquals("127.0.0.1", prefs().getString("selectedPrinterIP", ""));
		// Main copies the type from currentPrinterModel1, which is empty here.
		assertEquals("", prefs().getString("selectedPrinterType", "null"));
		assertFalse(prefs().getBoolean("resumeByPrinterSelectActivity", true));

		click(main.get(), R.id.selectPrinterButton);
		clickRow(follow(main.get(), PrinterSelectActivity.class).get(), 0);
		main.pause().resume();
		assertEquals(string(R.string.cloud_print), prefs().getString("selectedPrinterName", ""));
		assertEquals(String.valueOf(PrinterSelectActivity.INDEX_OF_CLOUD_PRINT), prefs().getString("selectedPrinterType", ""));
		// Cloud Print stores an empty IP, not the "null" default.
		assertEquals("", prefs().getString("selectedPrinterIP", "null"));
	}
}
