/*
 * Browses external storage as a list with one root row, then the sorted folders, then the sorted
 * files, and routes a picked file by extension: a text file is first drawn into a PNG page, images
 * go to ViewImageActivity, and PDFs go to PdfPageSelectActivity once their page count is read.
 * Every hand-off between screens runs through the "iCanPrint" shared preferences. The other
 * screens set resume flags, paths and page ranges there, and onResume clears each flag before
 * acting on it, so a returning screen is handled once. Raw printing runs on a worker thread that
 * posts to the handler. The handler dismisses the progress dialog and shows an error dialog on
 * failure.
 */
package com.selvania.ezprint;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Lists the folders and files under external storage and opens the picked image, note or PDF in
 * its viewer. It also prints: the viewers, the photo frame and the web page screens hand their
 * pages over through the "iCanPrint" preferences, and onResume sends them to the selected printer.
 */
public class FileManagerActivity extends ListActivity {

	private static final String TAG = "FileManagerActivity";

	/**
	 * Points per copy of a lone image, photo frame or web page, multiplied in print: 2 copies of 3
	 * web pages cost 2 * 3 * 5 = 30.
	 */
	private static final int IMAGE_PRINT_COST_POINTS = 5;
	/**
	 * Points per copy of a PDF page: pages 2 to 4 with 2 copies cost 3 * 2 * 1 = 6.
	 */
	private static final int PDF_PAGE_PRINT_COST_POINTS = 1;
	/**
	 * Each copy opens its own connection to this port and writes one JPEG.
	 */
	private static final int PRINTER_PORT = 9100;

	/**
	 * What the print worker posts to the handler; only PRINT_FAILED adds an error dialog to the
	 * dismissal.
	 */
	private static final int PRINT_FINISHED = 0;
	private static final int PRINT_FAILED = 1;

	/** A note is drawn on a page this wide, as tall as its lines need. */
	private static final int NOTE_PAGE_WIDTH = 826;
	/**
	 * Used on the left, above the first line and below the last, so the page height is 2 * 40 plus
	 * the lines.
	 */
	private static final int NOTE_MARGIN = 40;
	/**
	 * PDFBox renders scale 1 at 72 dpi, so a 612 by 792 point page comes out 918 by 1188 pixels.
	 */
	private static final float PDF_RENDER_SCALE = 1.5f;

	/**
	 * Root of browsing and base of every iCanPrint output path.
	 */
	private String mSdCardPath;
	/**
	 * Clicked row names are resolved against this folder.
	 */
	private File mCurrentDirectory;
	/**
	 * The size of listSdCard tells onListItemClick how many leading rows are root rows.
	 */
	private DirectoryContents mDirectoryContents;
	/**
	 * Same order as the adapter, so a click position indexes it directly.
	 */
	private List<IconifiedText> mRows;
	private ProgressDialog mProgressdialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Must run before PDDocument.load in openFile and convertPdfPages.
		PDFBoxResourceLoader.init(getApplicationContext());

		mProgressdialog = new ProgressDialog(this);
		mProgressdialog.setIcon(R.drawable.ic_wait);
		mProgressdialog.setMessage(getString(R.string.converting));
		// Back can't dismiss it; only the handler does, after the worker posts.
		mProgressdialog.setCancelable(false);

		browse(new File(mSdCardPath));

		// Main hands over the text file NotesActivity saved.
		String savedText = getIntent().getStringExtra("savedText");
		// The extra is a file path; openFile draws it as a page and opens the image viewer.
		if (savedText != null) {
			openFile(new File(savedText));
		}
	}

	/**
	 * Rebuilds all three row lists on each call, so nothing from the previous folder remains.
	 */
	private void browse(File directory) {
		mCurrentDirectory = directory;
		setTitle(directory.getAbsolutePath());

		mDirectoryContents = new DirectoryContents();
		mDirectoryContents.listSdCard = new ArrayList<IconifiedText>();
		mDirectoryContents.listDir = new ArrayList<IconifiedText>();
		mDirectoryContents.listFile = new ArrayList<IconifiedText>();
		mDirectoryContents.listSdCard.add(new IconifiedText(mSdCardPath, getString(R.string.folder), R.drawable.ic_launcher_folder));

		// listFiles returns null for an unreadable folder; the list then shows only the root row.
		File[] files = directory.listFiles();
		if (files == null) {
			files = new File[0];
		}
		// File order is by path string, case-sensitive on Unix, so "B.jpg" sorts before "a.jpg".
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				mDirectoryContents.listDir.add(new IconifiedText(file.getName(), getString(R.string.folder), R.drawable.ic_launcher_folder));
			} else {
				mDirectoryContents.listFile.add(new IconifiedText(file.getName(), file.length() + " bytes", getIcon(file.getName())));
			}
		}

		// The root row must come first, because onListItemClick compares the position with
		// listSdCard's size.
		mRows = new ArrayList<IconifiedText>(mDirectoryContents.listSdCard);
		mRows.addAll(mDirectoryContents.listDir);
		mRows.addAll(mDirectoryContents.listFile);
		setListAdapter(new IconifiedText.ListAdapter(this, mRows));
	}

	private int getIcon(String fileName) {
		// Lowercased with Locale.US so "PHOTO.JPG" gets the JPEG icon whatever the device
		// language.
		String name = fileName.toLowerCase(Locale.US);
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			return R.drawable.ic_jpg;
		} else if (name.endsWith(".png")) {
			return R.drawable.ic_png;
		} else if (name.endsWith(".gif")) {
			return R.drawable.ic_gif;
		} else if (name.endsWith(".bmp")) {
			return R.drawable.ic_bmp;
		} else if (name.endsWith(".pdf")) {
			return R.drawable.ic_pdf_doc;
		} else if (name.endsWith(".doc") || name.endsWith(".docx")) {
			return R.drawable.ic_word;
		} else if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
			return R.drawable.ic_excel;
		}
		return R.drawable.icon_file;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The first row leads back to the storage root.
		File file = (position < mDirectoryContents.listSdCard.size()) ? new File(mSdCardPath)
				: new File(mCurrentDirectory, mRows.get(position).mText);
		// Folders are browsed into; everything else goes to openFile, which ignores extensions it
		// doesn't know.
		if (file.isDirectory()) {
			browse(file);
		} else {
			openFile(file);
		}
	}

	private void openFile(File file) {
		SharedPreferences.Editor spEditor = getSharedPreferences("iCanPrint", MODE_PRIVATE).edit();
		// Matching is case-insensitive; "notes.TXT" is drawn into "notes.png", which then matches
		// the image branch.
		String name = file.getName().toLowerCase(Locale.US);
		if (name.endsWith(".txt")) {
			file = drawNotePage(file);
			if (file == null) {
				return;
			}
			// drawNotePage always returns a ".png" name, so the lowercase check below still holds.
			name = file.getName();
		}

		// The regex has to match the whole name: "a.jpg" matches, "a.jpg.bak" does not.
		if (name.matches(".*\\.(jpg|jpeg|png|gif|bmp)")) {
			spEditor.putString("pickedFile", file.getAbsolutePath());
			// Set true only in convertPdfPages.
			spEditor.putBoolean("IsPrintingPDF", false);
			spEditor.commit();
			startActivity(new Intent(this, ViewImageActivity.class));
		} else if (name.endsWith(".pdf")) {
			try {
				// Only the page count is read here. If loading fails, nothing is committed and no
				// screen opens.
				PDDocument document = PDDocument.load(file);
				spEditor.putInt("PdfTotalPageCount", document.getNumberOfPages());
				document.close();
			} catch (IOException e) {
				Log.e(TAG, "cannot read " + file, e);
				return;
			}
			// convertPdfPages loads the PDF again from this path.
			spEditor.putString("pickedFile", file.getAbsolutePath());
			spEditor.commit();
			startActivity(new Intent(this, PdfPageSelectActivity.class));
		}
	}

	/**
	 * Draws the lines of a text file in black on a white page and saves it as a PNG under
	 * iCanPrint/, returning that file, or null when the text can't be read.
	 */
	private File drawNotePage(File textFile) {
		List<String> lines;
		try {
			// Bytes that aren't valid UTF-8 throw a MalformedInputException, an IOException, so
			// the method returns null.
			lines = Files.readAllLines(textFile.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + textFile, e);
			return null;
		}
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setTextSize(24);
		// Font spacing at size 24 sets both the page height and the baseline step.
		float lineHeight = paint.getFontSpacing();

		// With a line height of 28, two lines give 80 + 56 = 136 px. An empty file gives an 80 px
		// blank page. A new RGB_565 bitmap is all zero, which is black, so it is erased to white
		// first.
		Bitmap page = Bitmap.createBitmap(NOTE_PAGE_WIDTH, (int) (NOTE_MARGIN * 2 + lines.size() * lineHeight), Bitmap.Config.RGB_565);
		page.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(page);
		for (int i = 0; i < lines.size(); i++) {
			// Line i's baseline is (i + 1) line heights below the top margin, so the glyphs of the
			// first line stay below the margin.
			canvas.drawText(lines.get(i), NOTE_MARGIN, NOTE_MARGIN + (i + 1) * lineHeight, paint);
		}

		// Only the last extension goes: "report.v2.txt" becomes "report.v2.png". A later note with
		// the same name overwrites the page. If the folder is missing, FileOutputStream throws and
		// null is returned.
		File pageFile = new File(mSdCardPath + "/iCanPrint/" + textFile.getName().replaceAll("\\.[^.]*$", "") + ".png");
		try {
			FileOutputStream outstream = new FileOutputStream(pageFile);
			// PNG is lossless; the quality argument has no effect for it.
			page.compress(Bitmap.CompressFormat.PNG, 100, outstream);
			outstream.close();
		} catch (IOException e) {
			Log.e(TAG, "cannot save " + pageFile, e);
			return null;
		}
		return pageFile;
	}

	/**
	 * Takes the hand-offs of the other screens, clearing each flag it uses.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sharedPreferences.edit();

		if (sharedPreferences.getBoolean("resumeByPdfPageSelectActivity", false)) {
			// Cleared before converting, so the next resume, after ViewPdfActivity, does not
			// convert again.
			spEditor.putBoolean("resumeByPdfPageSelectActivity", false).commit();
			convertPdfPages();
		}

		boolean fromViewImage = sharedPreferences.getBoolean("resumeByViewImageActivity", false);
		boolean fromViewPdf = sharedPreferences.getBoolean("resumeByViewPdfActivity", false);
		if (fromViewImage || fromViewPdf) {
			// Read before the clearing below. Both viewer flags and goingToPrint are reset
			// together, so leaving a viewer without printing just drops the hand-off.
			boolean goingToPrint = sharedPreferences.getBoolean("goingToPrint", false);
			spEditor.putBoolean("resumeByViewImageActivity", false);
			spEditor.putBoolean("resumeByViewPdfActivity", false);
			spEditor.putBoolean("goingToPrint", false);
			spEditor.commit();
			if (goingToPrint && fromViewPdf) {
				List<File> pages = new ArrayList<File>();
				for (int i = sharedPreferences.getInt("BeginPageNumber", 1); i <= sharedPreferences.getInt("EndPageNumber", 1); i++) {
					pages.add(new File(mSdCardPath + "/iCanPrint/pdf_page" + i + ".jpg"));
				}
				print(pages, PDF_PAGE_PRINT_COST_POINTS);
			} else if (goingToPrint) {
				// A single picked image is billed at the image rate.
				print(Arrays.asList(new File(sharedPreferences.getString("pickedFile", ""))), IMAGE_PRINT_COST_POINTS);
			}
		}

		if (sharedPreferences.getBoolean("resumeByViewPicFrameActivity", false)) {
			spEditor.putBoolean("resumeByViewPicFrameActivity", false).commit();
			// The photo frame screen always leaves its page at this fixed path.
			print(Arrays.asList(new File(mSdCardPath + "/iCanPrint/picframe.png")), IMAGE_PRINT_COST_POINTS);
		}

		if (sharedPreferences.getBoolean("resumeByWebPrintActivity", false)) {
			spEditor.putBoolean("resumeByWebPrintActivity", false).commit();
			String imagePath = sharedPreferences.getString("imagePathFromWebprint", "none");
			List<File> pages = new ArrayList<File>();
			// "none" means numberOfWebImages pages stored at the storage root as webimage1.png and
			// onward. With 0 stored the list is empty, and print then runs at zero cost.
			if (imagePath.equals("none")) {
				for (int i = 1; i <= sharedPreferences.getInt("numberOfWebImages", 0); i++) {
					pages.add(new File(mSdCardPath + "/webimage" + i + ".png"));
				}
			} else {
				pages.add(new File(imagePath));
			}
			print(pages, IMAGE_PRINT_COST_POINTS);
		}
	}

	/**
	 * Renders the chosen range of the picked PDF on white as iCanPrint/pdf_page1.jpg, ... and
	 * opens it in ViewPdfActivity.
	 */
	private void convertPdfPages() {
		SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", MODE_PRIVATE);
		int beginPage = sharedPreferences.getInt("BeginPageNumber", 1);
		int endPage = sharedPreferences.getInt("EndPageNumber", 1);
		try {
			PDDocument document = PDDocument.load(new File(sharedPreferences.getString("pickedFile", "")));
			PDFRenderer renderer = new PDFRenderer(document);
			for (int page = beginPage; page <= endPage; page++) {
				// PDFBox page indexes start at 0, so page 1 renders index 0.
				Bitmap rendered = renderer.renderImage(page - 1, PDF_RENDER_SCALE);
				// Drawing onto a white RGB_565 bitmap turns transparent areas white before JPEG
				// encoding.
				Bitmap pageBitmap = Bitmap.createBitmap(rendered.getWidth(), rendered.getHeight(), Bitmap.Config.RGB_565);
				pageBitmap.eraseColor(Color.WHITE);
				new Canvas(pageBitmap).drawBitmap(rendered, 0, 0, null);
				// Output names count from 1 whatever the first page: pages 3 to 5 become pdf_page1
				// to pdf_page3.
				FileOutputStream outstream = new FileOutputStream(mSdCardPath + "/iCanPrint/pdf_page" + (page - beginPage + 1) + ".jpg");
				pageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outstream);
				outstream.close();
			}
			document.close();
		} catch (IOException e) {
			// Pages written before the failure stay on disk; no viewer opens.
			Log.e(TAG, "cannot convert the PDF", e);
			return;
		}

		SharedPreferences.Editor spEditor = sharedPreferences.edit();
		// Pages 3 to 5 give a count of 3.
		spEditor.putInt("pdfPageCountForViewPdfActivity", endPage - beginPage + 1);
		spEditor.putBoolean("IsPrintingPDF", true);
		spEditor.commit();
		startActivity(new Intent(this, ViewPdfActivity.class));
	}

	/**
	 * Sends each page, laid out as ViewPdfActivity previews it, SetCopies times to the selected
	 * printer, one JPEG on one raw connection to port 9100 each. Cloud Print gets the page files
	 * through Android instead. A print that went out costs pointsPerPage for each copy of a page.
	 */
	private void print(final List<File> pages, int pointsPerPage) {
		SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", MODE_PRIVATE);
		final String printerIP = sharedPreferences.getString("selectedPrinterIP", "null");
		String printerType = sharedPreferences.getString("selectedPrinterType", "null");
		// "null" is the unset default. Main stores an empty IP for Cloud Print, which passes this
		// check.
		if (printerIP.equals("null") || printerType.equals("null")) {
			Toast.makeText(this, getString(R.string.install_printer), Toast.LENGTH_LONG).show();
			return;
		}
		final int copies = sharedPreferences.getInt("SetCopies", 1);
		// 2 copies of 3 pages at 5 points come to 30.
		final int cost = copies * pages.size() * pointsPerPage;

		// The type is stored as the decimal string of the Cloud Print row index.
		if (printerType.equals(String.valueOf(PrinterSelectActivity.INDEX_OF_CLOUD_PRINT))) {
			// Each page gets its own share intent. Points are taken at once, because no result is
			// awaited.
			for (File page : pages) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(page));
				startActivity(intent);
			}
			takePoints(cost);
			return;
		}

		// Shown on the UI thread before the worker starts.
		mProgressdialog.show();
		new Thread() {
			@Override
			public void run() {
				try {
					for (File page : pages) {
						BitmapFactory.Options opts = new BitmapFactory.Options();
						// Decoded without alpha, then laid out with default PrintingOptions, as
						// the viewer previews it.
						opts.inPreferredConfig = Bitmap.Config.RGB_565;
						Bitmap paper = ViewPdfActivity.layOutOnPaper(FileManagerActivity.this, new PrintingOptions(),
								BitmapFactory.decodeFile(page.getAbsolutePath(), opts));
						ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
						paper.compress(Bitmap.CompressFormat.JPEG, 90, jpegStream);
						// Encoded once per page and reused for every copy.
						byte[] jpeg = jpegStream.toByteArray();
						for (int i = 0; i < copies; i++) {
							// One connection per copy; closing it ends that copy's data stream.
							Socket socket = new Socket(printerIP, PRINTER_PORT);
							OutputStream outstream = socket.getOutputStream();
							outstream.write(jpeg);
							socket.close();
						}
					}
				} catch (IOException e) {
					Log.e(TAG, "cannot print to " + printerIP, e);
					handler.sendEmptyMessage(PRINT_FAILED);
					return;
				}
				// Runs on the worker thread, before the finish message is posted.
				takePoints(cost);
				handler.sendEmptyMessage(PRINT_FINISHED);
			}
		}.start();
	}

	private void takePoints(int cost) {
		SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", MODE_PRIVATE);
		// VIP users are never charged.
		if (!sharedPreferences.getBoolean("User is TIS VIP", false)) {
			// 20 when none is stored, as the points checks read it.
			int points = sharedPreferences.getInt("pagePrintingPoint", 20);
			// The balance can go below zero: 20 - 30 = -10.
			sharedPreferences.edit().putInt("pagePrintingPoint", points - cost).commit();
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch dialogs.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mProgressdialog.dismiss();
			if (msg.what == PRINT_FAILED) {
				AlertDialog.Builder builder = new AlertDialog.Builder(FileManagerActivity.this);
				builder.setTitle(R.string.error);
				builder.setIcon(R.drawable.ic_warning);
				builder.setMessage(R.string.printer_unreachable);
				builder.setPositiveButton(R.string.OK, null);
				builder.create().show();
			}
		}
	};
}
