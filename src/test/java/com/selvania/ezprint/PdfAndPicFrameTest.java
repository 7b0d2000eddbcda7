/*
 * Robolectric tests for the PDF page-range screen, the PDF page viewer and the photo-frame
 * screens. Each test seeds shared preferences and image files on the emulated storage, starts one
 * activity and drives its views. It then checks dialog messages, preference keys, preview pixels
 * or the saved sheet image. Photo picking goes through pickPhotoInto, which touches a point on the
 * sheet, clicks it and answers the picker intent that click started, so the touch must come before
 * the click. Sheet tests create the iCanPrint folder and select a printer first, because printing
 * writes picframe.png there and then starts another activity.
 */
package com.selvania.ezprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class PdfAndPicFrameTest extends ScreenTest {

	@Test
	public void aPageRangeOutsideTheDocumentOrNotANumberIsRefused() {
		// With a total of 3 pages, the "to" field starts filled with 3.
		prefs().edit().putInt("PdfTotalPageCount", 3).commit();
		PdfPageSelectActivity range = start(PdfPageSelectActivity.class).get();
		EditText from = (EditText) range.findViewById(R.id.editText1);
		EditText to = (EditText) range.findViewById(R.id.editText2);
		assertEquals("3", to.getText().toString());
		// Each pair is refused for a different reason: 0 is below page one, 4 is past the last
		// page, 3 to 2 runs backwards, and "one" is not a number.
		String[][] refused = { { "0", "2" }, { "2", "4" }, { "3", "2" }, { "one", "2" } };
		for (String[] pages : refused) {
			from.setText(pages[0]);
			to.setText(pages[1]);
			click(range, R.id.button1);
			assertEquals(string(R.string.pdf_page_error), dialogMessage());
		}
		// A refused range leaves the screen open and writes no resume key at all, not even false.
		assertFalse(range.isFinishing());
		assertFalse(prefs().contains("resumeByPdfPageSelectActivity"));
	}

	@Test
	public void theViewerMovesThroughTheConvertedPagesAndRefusesOthers() throws Exception {
		// Two converted pages of different shapes, so moving between them must swap the drawable.
		writeImage(new File(sdCard(), "iCanPrint/pdf_page1.jpg"), 200, 300, Color.GRAY);
		writeImage(new File(sdCard(), "iCanPrint/pdf_page2.jpg"), 300, 200, Color.GRAY);
		// The viewer is told there are 2 pages, so next on page 2 must leave both the number and
		// the drawable unchanged.
		prefs().edit().putInt("pdfPageCountForViewPdfActivity", 2).commit();
		ViewPdfActivity viewer = start(ViewPdfActivity.class).get();
		EditText page = (EditText) viewer.findViewById(R.id.viewingPage);
		ImageView preview = (ImageView) viewer.findViewById(R.id.pdfPageImageView);
		Object first = preview.getDrawable();

		click(viewer, R.id.nextPageButton);
		assertEquals("2", page.getText().toString());
		Object second = preview.getDrawable();
		// Identity comparison: a new drawable object is expected for each page shown.
		assertTrue(second != first);
		click(viewer, R.id.nextPageButton);
		assertEquals("2", page.getText().toString());
		assertTrue(preview.getDrawable() == second);
		click(viewer, R.id.previousPageButton);
		assertEquals("1", page.getText().toString());

		// Page 3 is past the count of 2, so typing it and pressing Go must show the same page
		// error as the range screen.
		page.setText("3");
		page.onEditorAction(EditorInfo.IME_ACTION_GO);
		idle();
		assertEquals(string(R.string.pdf_page_error), dialogMessage());
	}

	@Test
	public void aPhotoSizeShowsItsLayoutsAndALayoutOpensTheSheet() {
		PicFrameSettingActivity settings = start(PicFrameSettingActivity.class).get();
		// With the default photo size the 4-in-1 layout is offered and 1-in-1 hidden; size index 1
		// swaps the two.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.Pic4in1Button).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.Pic1in1Button).getVisibility());
		((Spinner) settings.findViewById(R.id.photoSizeSpinner)).setSelection(1);
		idle();
		assertEquals(View.GONE, settings.findViewById(R.id.Pic4in1Button).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.Pic1in1Button).getVisibility());

		// The 2-in-1 button stores frame type 3 together with the current photo size 1, then opens
		// the sheet screen.
		click(settings, R.id.Fic2in1Button);
		assertEquals(3, prefs().getInt("SetFrameType", 0));
		assertEquals(1, prefs().getInt("SetPhotoSize", 0));
		follow(settings, ViewPicFrameActivity.class);
	}

	/**
	 * The down event supplies the coordinates that pick the slot, as the pixel checks below show,
	 * and performClick then starts the picker; the result carrying the photo URI is delivered back
	 * to the same activity.
	 */
	private static void pickPhotoInto(Activity frame, ImageView sheet, float x, float y, Uri photo) {
		long now = SystemClock.uptimeMillis();
		sheet.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		sheet.performClick();
		Intent picker = shadowOf(frame).getNextStartedActivity();
		shadowOf(frame).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
	}

	@Test
	public void photosPickedIntoSlotsLandInThoseSlotsOfTheSavedSheet() throws Exception {
		new File(sdCard(), "iCanPrint").mkdirs();
		Robolectric.setupContentProvider(ImageProvider.class, ImageProvider.AUTHORITY);
		selectPrinter("127.0.0.1");
		prefs().edit().putInt("SetPhotoSize", 0).putInt("SetFrameType", 0).commit();
		ViewPicFrameActivity frame = start(ViewPicFrameActivity.class).get();
		ImageView sheet = (ImageView) frame.findViewById(R.id.imageViewViewPicFrame);
		// Touches 5 pixels inside the top-left and bottom-right corners fill two different slots.
		pickPhotoInto(frame, sheet, 5, 5, ImageProvider.uriOf(writeImage(new File(sdCard(), "red.png"), 350, 500, Color.RED)));
		pickPhotoInto(frame, sheet, sheet.getWidth() - 5, sheet.getHeight() - 5, ImageProvider.uriOf(writeImage(new File(sdCard(), "blue.png"), 350, 500, Color.BLUE)));

		click(frame, R.id.picframePrintImageButton);
		// The saved file is read only after printing has started the next activity.
		waitUntil(() -> shadowOf(frame).peekNextStartedActivity() != null);
		Bitmap saved = BitmapFactory.decodeFile(new File(sdCard(), "iCanPrint/picframe.png").getPath());
		// Red at (400,500) and blue at (1150,1600) put each photo in the slot where it was picked;
		// the other two samples are white, so unpicked slots stay blank on the sheet.
		assertEquals(1552, saved.getWidth());
		assertEquals(Color.RED, saved.getPixel(400, 500));
		assertEquals(Color.WHITE, saved.getPixel(400, 1600));
		assertEquals(Color.WHITE, saved.getPixel(1150, 500));
		assertEquals(Color.BLUE, saved.getPixel(1150, 1600));
		assertTrue(prefs().getBoolean("resumeByViewPicFrameActivity", false));
	}

	/**
	 * Reads a pixel of the bitmap behind the preview; it expects the drawable to be a
	 * BitmapDrawable.
	 */
	private static int previewPixel(ImageView sheet, int x, int y) {
		return ((BitmapDrawable) sheet.getDrawable()).getBitmap().getPixel(x, y);
	}

	@Test
	public void aPhotoFromAFileShowsInItsSlotAndReplacesTheLastAfterAPrint() throws Exception {
		new File(sdCard(), "iCanPrint").mkdirs();
		selectPrinter("127.0.0.1");
		prefs().edit().putInt("SetPhotoSize", 0).putInt("SetFrameType", 0).commit();
		ViewPicFrameActivity frame = start(ViewPicFrameActivity.class).get();
		ImageView sheet = (ImageView) frame.findViewById(R.id.imageViewViewPicFrame);
		pickPhotoInto(frame, sheet, 5, 5, Uri.fromFile(writeImage(new File(sdCard(), "red.png"), 350, 500, Color.RED)));
		assertEquals(Color.RED, previewPixel(sheet, 175, 450));

		click(frame, R.id.picframePrintImageButton);
		waitUntil(() -> shadowOf(frame).peekNextStartedActivity() != null);
		// After a print, a square 350x350 blue photo picked into the same slot must replace the
		// red one: (175,175) turns blue while (175,450), red before, is now white, so nothing of
		// the old photo is left underneath.
		pickPhotoInto(frame, sheet, 5, 5, Uri.fromFile(writeImage(new File(sdCard(), "blue.png"), 350, 350, Color.BLUE)));
		assertEquals(Color.BLUE, previewPixel(sheet, 175, 175));
		assertEquals(Color.WHITE, previewPixel(sheet, 175, 450));
	}

	@Test
	public void aPhotoGoneBeforeThePrintIsReportedAndTheSheetStillPrints() throws Exception {
		new File(sdCard(), "iCanPrint").mkdirs();
		Robolectric.setupContentProvider(ImageProvider.class, ImageProvider.AUTHORITY);
		selectPrinter("127.0.0.1");
		ViewPicFrameActivity frame = start(ViewPicFrameActivity.class).get();
		ImageView sheet = (ImageView) frame.findViewById(R.id.imageViewViewPicFrame);
		File photo = writeImage(new File(sdCard(), "red.png"), 350, 500, Color.RED);
		pickPhotoInto(frame, sheet, 5, 5, ImageProvider.uriOf(photo));
		// The photo is deleted after it is picked but before the print.
		photo.delete();
		click(frame, R.id.picframePrintImageButton);
		waitUntil(() -> shadowOf(frame).peekNextStartedActivity() != null);
		// Printing still moves on to the next activity, and the dialog stays open.
		assertEquals(string(R.string.save_image_before_print_it), dialogMessage());
		assertTrue(latestDialog().isShowing());
	}
}
