/*
 * End-to-end printing tests. A file or shared image passes from FileManagerActivity or
 * WebPrintActivity through a viewer and PrintSettingActivity, and the print runs once
 * FileManagerActivity is resumed or started again. Each print sends its page to a Printer on
 * loopback, so tests wait until both the point balance and the job count reach expected values
 * before decoding bytes. The balance starts at 20 in setUp; the cases shown deduct 5 per image and
 * 1 per PDF page, and nothing when no printer is set or it cannot be reached. Screens are resumed
 * innermost first so each closes before the list resumes.
 */
package com.selvania.ezprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.EditText;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class PrintingTest extends ScreenTest {

	/**
	 * Creates the output folder, gives 20 points and registers ImageProvider before each test.
	 */
	@Before
	public void setUp() {
		new File(sdCard(), "iCanPrint").mkdirs();
		prefs().edit().putInt("pagePrintingPoint", 20).commit();
		Robolectric.setupContentProvider(ImageProvider.class, ImageProvider.AUTHORITY);
	}

	/**
	 * Finds the adapter row whose entry text equals name, failing the test if none does.
	 */
	private static int rowOf(FileManagerActivity files, String name) {
		for (int i = 0; i < files.getListAdapter().getCount(); i++) {
			if (((IconifiedText) files.getListAdapter().getItem(i)).mText.equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	private static int points() {
		return prefs().getInt("pagePrintingPoint", 0);
	}

	@Test
	public void theListEntersFoldersAndLeadsBackToTheStorageRoot() throws Exception {
		writeImage(new File(sdCard(), "photos/beach.png"), 40, 30, Color.BLUE);
		FileManagerActivity files = start(FileManagerActivity.class).get();
		// The title shows the folder being listed, starting at the storage root.
		assertEquals(sdCard().getAbsolutePath(), files.getTitle().toString());
		clickRow(files, rowOf(files, "photos"));
		assertEquals(new File(sdCard(), "photos").getAbsolutePath(), files.getTitle().toString());
		ListView list = files.getListView();
		View beach = list.getAdapter().getView(rowOf(files, "beach.png"), null, list);
		// A file row shows its size in bytes and an icon chosen by its extension.
		assertEquals(new File(sdCard(), "photos/beach.png").length() + " bytes", ((TextView) beach.findViewById(R.id.itemText)).getText().toString());
		assertEquals(R.drawable.ic_png, shadowOf(((ImageView) beach.findViewById(R.id.itemImage)).getDrawable()).getCreatedFromResId());
		// Row 0 inside a subfolder leads back to the parent, here the root.
		clickRow(files, 0);
		assertEquals(sdCard().getAbsolutePath(), files.getTitle().toString());
	}

	@Test
	public void anImagePickedInTheListPrintsAsAJpegOfThePaperSizeAndCostsFivePoints() throws Exception {
		savePrinter(1, "Office", "127.0.0.1");
		writeImage(new File(sdCard(), "photo.jpg"), 400, 300, Color.RED);
		try (Printer printer = new Printer()) {
			ActivityController<FileManagerActivity> files = start(FileManagerActivity.class);
			clickRow(files.get(), rowOf(files.get(), "photo.jpg"));
			ActivityController<ViewImageActivity> viewer = follow(files.get(), ViewImageActivity.class);
			click(viewer.get(), R.id.imagePrintSettingImageButton);
			PrintSettingActivity settings = follow(viewer.get(), PrintSettingActivity.class).get();
			// Settings finishes on print, the viewer finishes on resume, and resuming the list
			// then starts the print.
			click(settings, R.id.printButton);
			assertTrue(settings.isFinishing());
			viewer.pause().resume();
			assertTrue(viewer.get().isFinishing());
			files.pause().resume();

			// 20 - 5 = 15 points and one job; the job decodes to 826x1169 whatever the 400x300
			// source was.
			waitUntil(() -> points() == 15 && printer.jobs.size() == 1);
			Bitmap page = BitmapFactory.decodeByteArray(printer.jobs.get(0), 0, printer.jobs.get(0).length);
			assertEquals(826, page.getWidth());
			assertEquals(1169, page.getHeight());
			int middle = page.getPixel(413, 584);
			// Loose colour bounds because JPEG compression shifts pixel values.
			assertTrue(Color.red(middle) > 200 && Color.blue(middle) < 60);
			assertFalse(prefs().getBoolean("goingToPrint", true));
		}
	}

	@Test
	public void aPdfRangeIsConvertedAndJustThosePagesPrintAtOnePointEach() throws Exception {
		savePrinter(1, "Office", "127.0.0.1");
		PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
		// A4, Letter and A5 give three pages of different widths.
		PDDocument document = new PDDocument();
		document.addPage(new PDPage(PDRectangle.A4));
		document.addPage(new PDPage(PDRectangle.LETTER));
		document.addPage(new PDPage(PDRectangle.A5));
		document.save(new File(sdCard(), "doc.pdf"));
		document.close();

		try (Printer printer = new Printer()) {
			ActivityController<FileManagerActivity> files = start(FileManagerActivity.class);
			clickRow(files.get(), rowOf(files.get(), "doc.pdf"));
			// Clicking a PDF counts its pages before the range screen opens.
			assertEquals(3, prefs().getInt("PdfTotalPageCount", 0));
			PdfPageSelectActivity range = follow(files.get(), PdfPageSelectActivity.class).get();
			((EditText) range.findViewById(R.id.editText1)).setText("2");
			((EditText) range.findViewById(R.id.editText2)).setText("3");
			click(range, R.id.button1);
			files.pause().resume();

			// Range 2 to 3 gives 2 pages, written as pdf_page1 and pdf_page2 counted from the
			// start of the range; no pdf_page3 is made.
			assertEquals(2, prefs().getInt("pdfPageCountForViewPdfActivity", 0));
			assertTrue(prefs().getBoolean("IsPrintingPDF", false));
			Bitmap letter = BitmapFactory.decodeFile(new File(sdCard(), "iCanPrint/pdf_page1.jpg").getPath());
			Bitmap a5 = BitmapFactory.decodeFile(new File(sdCard(), "iCanPrint/pdf_page2.jpg").getPath());
			// Pages are rendered at 1.5 times their size in points: Letter is 612 wide, so about
			// 918 pixels.
			assertEquals(612 * 1.5, letter.getWidth(), 1);
			assertEquals(PDRectangle.A5.getWidth() * 1.5, a5.getWidth(), 1);
			assertEquals(Color.WHITE, letter.getPixel(10, 10));
			assertFalse(new File(sdCard(), "iCanPrint/pdf_page3.jpg").exists());

			ActivityController<ViewPdfActivity> viewer = follow(files.get(), ViewPdfActivity.class);
			click(viewer.get(), R.id.printSettingButtonPdf);
			click(follow(viewer.get(), PrintSettingActivity.class).get(), R.id.printButton);
			viewer.pause().resume();
			files.pause().resume();

			// Two pages at one point each: 20 - 2 = 18, with one job per page.
			waitUntil(() -> points() == 18 && printer.jobs.size() == 2);
		}
	}

	@Test
	public void thePhotoFrameAndSharedImageHandOffsPrintTheirFiles() throws Exception {
		selectPrinter("127.0.0.1");
		try (Printer printer = new Printer()) {
			ViewPicFrameActivity frame = start(ViewPicFrameActivity.class).get();
			// An empty frame still saves picframe.png and prints it once the file list opens,
			// costing 20 - 5 = 15.
			click(frame, R.id.picframePrintImageButton);
			waitUntil(() -> shadowOf(frame).peekNextStartedActivity() != null);
			assertTrue(new File(sdCard(), "iCanPrint/picframe.png").exists());
			follow(frame, FileManagerActivity.class);
			waitUntil(() -> points() == 15 && printer.jobs.size() == 1);

			WebPrintActivity web = shareImage(writeImage(new File(sdCard(), "shared.png"), 300, 500, Color.BLUE));
			click(web, R.id.webPrintButton);
			// Sharing sets resumeByWebPrintActivity, which is cleared once the print brings the
			// balance to 10.
			assertTrue(prefs().getBoolean("resumeByWebPrintActivity", false));
			follow(web, FileManagerActivity.class);
			waitUntil(() -> points() == 10 && printer.jobs.size() == 2);
			assertFalse(prefs().getBoolean("resumeByWebPrintActivity", true));
		}
	}

	@Test
	public void aSharedPortraitImagePrintsUprightAfterALandscapeOne() throws Exception {
		selectPrinter("127.0.0.1");
		try (Printer printer = new Printer()) {
			WebPrintActivity web = shareImage(writeImage(new File(sdCard(), "landscape.png"), 1200, 800, Color.RED));
			click(web, R.id.webPrintButton);
			follow(web, FileManagerActivity.class);
			waitUntil(() -> points() == 15 && printer.jobs.size() == 1);

			web = shareImage(writeImage(new File(sdCard(), "portrait.png"), 600, 900, Color.BLUE));
			click(web, R.id.webPrintButton);
			follow(web, FileManagerActivity.class);
			waitUntil(() -> points() == 10 && printer.jobs.size() == 2);
			// Only the second job, the portrait image printed after the landscape one, is decoded.
			Bitmap page = BitmapFactory.decodeByteArray(printer.jobs.get(1), 0, printer.jobs.get(1).length);
			// Same page size as before; blue near the top and bottom of the centre column means
			// the portrait image spans almost the full page height.
			assertEquals(826, page.getWidth());
			assertEquals(1169, page.getHeight());
			for (int y : new int[] { 60, 1100 }) {
				assertTrue(Color.blue(page.getPixel(413, y)) > 200 && Color.red(page.getPixel(413, y)) < 60);
			}
		}
	}

	@Test
	public void cloudPrintHandsThePageFilesToAndroid() throws Exception {
		// Cloud print is chosen by its type index, with an empty IP.
		prefs().edit().putString("selectedPrinterType", String.valueOf(PrinterSelectActivity.INDEX_OF_CLOUD_PRINT)).putString("selectedPrinterIP", "").commit();
		File image = writeImage(new File(sdCard(), "shared.png"), 300, 500, Color.BLUE);
		WebPrintActivity web = shareImage(image);
		click(web, R.id.webPrintButton);
		FileManagerActivity files = follow(web, FileManagerActivity.class).get();
		// Instead of a socket job, the page file goes out in an ACTION_SEND intent, still costing
		// 5 points.
		Intent send = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The stream is the file URI of the same image, not the content URI it was shared with.
		assertEquals(Uri.fromFile(image), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(15, points());
	}

	@Test
	public void withoutAPrinterOrWithAnUnreachableOneTheUserIsToldAndKeepsThePoints() throws Exception {
		File image = writeImage(new File(sdCard(), "shared.png"), 300, 500, Color.BLUE);
		WebPrintActivity web = shareImage(image);
		click(web, R.id.webPrintButton);
		follow(web, FileManagerActivity.class);
		// Without a printer only a toast appears, and the balance stays 20.
		assertEquals(string(R.string.install_printer), ShadowToast.getTextOfLatestToast());
		assertEquals(20, points());

		selectPrinter("127.0.0.1");
		web = shareImage(image);
		click(web, R.id.webPrintButton);
		follow(web, FileManagerActivity.class);
		awaitAlert();
		assertEquals(string(R.string.printer_unreachable), dialogMessage());
		assertEquals(20, points());
	}

	/**
	 * Shares a PNG through its ImageProvider content URI, as another app would.
	 */
	static WebPrintActivity shareImage(File image) {
		return share("image/png", new Intent().putExtra(Intent.EXTRA_STREAM, ImageProvider.uriOf(image)));
	}
}
