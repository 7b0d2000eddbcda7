/*
 * Shows a preview of PDF pages that exist as JPEG files under external storage, each laid out on a
 * white paper-sized bitmap by the shared print settings. The page count, the print-setting outcome
 * and the ad switch are all read from the "iCanPrint" shared preferences. The previous and next
 * buttons and the typed page number all go through showPdfPage, which bounds the page and draws
 * it. The print-setting button opens PrintSettingActivity. When this activity resumes after that
 * screen, preference flags make it jump to the chosen first page and, if printing was requested,
 * close itself.
 */
package com.selvania.ezprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class ViewPdfActivity extends Activity {
	private static final String TAG = "ViewPdfActivity";
	private static final Boolean FORM_FILEMANAGERACTIVITY = true;
	private static final Boolean FORM_PRINTSETTINGACTIVITY = false;
	// variables for print settings
	private static final int COLORSPACE_COLOR = 0;
	/**
	 * Compared with po.getColorSpace() in layOutOnPaper; only this value turns on the gray filter.
	 */
	private static final int COLORSPACE_GRAY = 1;
	private static final int PAPER_A4 = 0;
	private static final int PAPER_B5 = 1;
	private static final int PAPER_LETTER = 2;
	private int mRangeFrom;
	private static final int ORIENTATION_AUTO = 0;
	private static final int ORIENTATION_PORTRAIT = 1;
	/**
	 * Only this orientation value makes layOutOnPaper rotate the page; the other values keep it
	 * upright.
	 */
	private static final int ORIENTATION_LANDSCAPE = 2;
	private static final int SCALING_FIT = 0;
	private static final int SCALING_ACTUAL = 1;
	private static final int SCALING_3X5 = 2;
	private static final int SCALING_4X6 = 3;
	private static final int SCALING_5X7 = 4;
	private static final int SCALING_CUSTOM = 5;
	// Widgets
	private ImageView mPdfPageImageView;
	private ImageButton mPreviousPageButton;
	private ImageButton mNextPageButton;
	private ImageButton mPrintSettingButton;
	private EditText mPageNumberEditText;
	private TextView mTotalPageNumberTextView;

	private static final int PIXEL_COLOR_WHITE = Color.WHITE;
	// variables for setting
	private int mColorSpace;
	private int mPaperSize;
	private int mOrientation;
	private int mScalingSize;
	private float mScalingValue;

	private String mSdCardPath = "";
	private boolean mNotPreview = false;

	/**
	 * Read once in onCreate and never changed afterwards; it is the upper bound for every page
	 * move.
	 */
	private int mTotalPdfPageNumber;
	/**
	 * A 1-based page number, kept in step with the number shown in mPageNumberEditText.
	 */
	private int mCurrentViewPageNumber;

	/**
	 * Created and reset once in onCreate and reused for every page. layOutOnPaper reinitialises it
	 * with each page's image size before reading the paper and scaling values.
	 */
	private PrintingOptions po;
	private AdView mAdView;
	private LinearLayout mLinearLayout;
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		SharedPreferences spPrefs = getSharedPreferences("iCanPrint",
				Context.MODE_PRIVATE);
		setContentView(R.layout.activity_viewpdf);
		// The views must be found before setListeners attaches to them, and the storage path and
		// po must be set before showPdfPage builds the file path and the layout.
		findViews();
		setListeners();
		getSdCardPath();
		po = new PrintingOptions();
		po.resetPrintSettings(this);

		mCurrentViewPageNumber = 1;
		// A missing key gives one page, so navigation is then limited to page 1.
		mTotalPdfPageNumber = spPrefs.getInt("pdfPageCountForViewPdfActivity",
				1);

		mPageNumberEditText.setText(Integer.toString(mCurrentViewPageNumber));
		mTotalPageNumberTextView
				.setText("/ " + Integer.toString(mTotalPdfPageNumber));

		showPdfPage(mCurrentViewPageNumber);
		// mLinearLayout is assigned only when ads are shown; the ad listener is its only user.
		boolean istisnoad =spPrefs.getBoolean("No AD", false);
		if(!istisnoad){
		mLinearLayout = (LinearLayout) findViewById(R.id.adViewInViewPdf);
		AdMobBanner();}

		findViewById(R.id.linearLayout1).requestFocus();	 
	}


	@Override
	protected void onResume() {
		super.onResume();

		Log.i(TAG, "ON RESUME");
		
		SharedPreferences spPrefs = getSharedPreferences("iCanPrint",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = spPrefs.edit();
		
		// This flag is cleared and committed before it is acted on, so a later resume does not
		// jump pages again.
		boolean isResumeByPrintSetting = spPrefs.getBoolean("resumeByPrintSetting", false);

		if (isResumeByPrintSetting) {
			spEditor.putBoolean("resumeByPrintSetting", false);
			spEditor.commit();
			
			// Defaults to page 1. The page passes through showPdfPage, so a stored value outside
			// 1..total brings up the error dialog.
			mRangeFrom = spPrefs.getInt("BeginPageNumber", 1);			
			mCurrentViewPageNumber = mRangeFrom;
			mPageNumberEditText.setText(Integer.toString(mCurrentViewPageNumber));

			showPdfPage(mRangeFrom);
			
			boolean isGoingToPrint = spPrefs.getBoolean("goingToPrint",false);
			// When printing was chosen, the "resumeByViewPdfActivity" flag is committed before
			// finish() closes this screen. "goingToPrint" itself is not cleared here.
			if (isGoingToPrint) {			
				spEditor.putBoolean("resumeByViewPdfActivity", true);
				spEditor.putBoolean("resumeByPrintSetting", false);
				spEditor.commit();
				finish();
			}

		}

	}

	public void showPdfPage(int pageNumber) {
		Log.i(TAG, "show PDF page number" + String.valueOf(pageNumber));
		// Pages start at 1, as with the previous and next buttons. A page outside 1..total shows
		// an error dialog and leaves the current preview unchanged.
		if (pageNumber < 1) {
			invalidPdfPageNumber();
		} else if (pageNumber > mTotalPdfPageNumber) {
			invalidPdfPageNumber();
		} else {

			// generate pdf page image path with current page number
			String pdfPageImageFileName = mSdCardPath + "/iCanPrint/pdf_page"
					+ String.valueOf(pageNumber) + ".jpg";

			// generate bitmap with a image path
			Bitmap bitmapImage;

			BitmapFactory.Options opts = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel, half of ARGB_8888, and page images need no alpha.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;

			bitmapImage = BitmapFactory.decodeFile(pdfPageImageFileName, opts);

			// decodeFile returns null when the file is missing or cannot be decoded; a dialog is
			// shown and the previous preview stays.
			if (bitmapImage == null) {
				cannotGetImagePathMsg();
			} else {

				Bitmap blankBitmap = layOutOnPaper(this, po, bitmapImage);
				mPdfPageImageView.setImageBitmap(blankBitmap);

				if ((bitmapImage != null) && !bitmapImage.isRecycled()) {
					// Only the laid-out paper bitmap is kept by the view, so the decoded source is
					// released at once.
					bitmapImage.recycle();
					bitmapImage = null;
				}
				System.gc();

			}
		}
	}

	/**
	 * Lays a page image on a white paper-sized bitmap, applying the orientation, scaling and
	 * colour space from PrintingOptions. FileManagerActivity prints pages laid out the same way.
	 */
	static Bitmap layOutOnPaper(Context context, PrintingOptions po, Bitmap bitmapImage) {
		int oriWidth;
		int oriHeight;

		oriWidth = bitmapImage.getWidth();
		oriHeight = bitmapImage.getHeight();
		Log.d(TAG, "original image Width = " + String.valueOf(oriWidth));
		Log.d(TAG, "original image Height = "
				+ String.valueOf(oriHeight));

		// After this call the paper size, the scaling ratio and the bitmap size all come from po,
		// and oriWidth and oriHeight are replaced by po's bitmap size.
		po.printingOptionsInit(context, oriWidth, oriHeight);

		int paperWidth = po.getPaperWidth();
		int paperHeight = po.getPaperHeight();
		float scalingRatio = po.getScalingValue();
		oriWidth = po.getBitmapWidth();
		oriHeight = po.getBitmapHeight();

		// The int cast truncates: 333 pixels at a ratio of 0.5 gives 166, not 167.
		int scaledWidth = (int) (oriWidth * scalingRatio);
		int scaledHeight = (int) (oriHeight * scalingRatio);

		Log.i(TAG, "scaled image Width = " + String.valueOf(scaledWidth));
		Log.i(TAG,
				"scaled image Height = " + String.valueOf(scaledHeight));

		Log.i(TAG, "ColorSpace = " + po.getColorSpace());

		Paint paint = new Paint();
		if (po.getColorSpace() == COLORSPACE_GRAY) {
			ColorMatrix colorMatrix = new ColorMatrix();
			// A saturation of 0 turns every colour to gray. In colour mode the paint is null, and
			// drawBitmap then draws with no filter.
			colorMatrix.setSaturation(0);
			ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(
					colorMatrix);
			paint.setColorFilter(colorMatrixFilter);
		} else {
			paint = null;
		}

		Bitmap scaledBitmap;
		if (po.getOrientation() == ORIENTATION_LANDSCAPE) {
			// The image is scaled with its sides swapped and then turned 90° counter-clockwise, so
			// the result is again scaledWidth wide and scaledHeight tall. For example, 800x600 is
			// first scaled to 600x800 and then rotated back to 800x600.
			scaledBitmap = Bitmap.createScaledBitmap(bitmapImage,
					scaledHeight, scaledWidth, true);
			Matrix rotateMatrix = new Matrix();
			rotateMatrix.postRotate(-90);
			Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0,
					0, scaledHeight, scaledWidth, rotateMatrix, true);
			scaledBitmap = Bitmap.createBitmap(rotatedBitmap);
		} else {
			scaledBitmap = Bitmap.createScaledBitmap(bitmapImage,
					scaledWidth, scaledHeight, true);
		}

		// create Canvas Bitmap and fill WHITE
		Bitmap blankBitmap = Bitmap.createBitmap(paperWidth,
				paperHeight, Bitmap.Config.RGB_565);
		// A new bitmap's pixels are not guaranteed blank, so it is filled with white to act as the
		// paper.
		blankBitmap.eraseColor(PIXEL_COLOR_WHITE);
		Canvas canvas = new Canvas(blankBitmap);

		final int PRINTER_BLEED = 25; // 25px LEFT and RIGHT, 35px TOP
										// and BOTTOM is the printer
										// bleed
		Rect mRect = new Rect(0, 0, paperWidth - (PRINTER_BLEED * 2),
				paperHeight - (PRINTER_BLEED * 2) - 20);
		// The source rectangle is the top-left (paperWidth-50) x (paperHeight-70) of the scaled
		// image, and the destination is the same size, so nothing is stretched. For example,
		// 1000x1400 paper gives a 950x1330 source drawn at (25,35)-(975,1365). Any part of the
		// scaled image to the right of or below the source rectangle is not drawn.
		RectF mRectF = new RectF(PRINTER_BLEED,
				PRINTER_BLEED + 10, // 25px FOR LEFT, 35px FOR TOP
				paperWidth - PRINTER_BLEED, paperHeight - PRINTER_BLEED - 10 // 25px
																		// FOR
																		// RIGHT,
																		// 35px
																		// FOR
																		// BOTTOM
		);

		canvas.drawBitmap(scaledBitmap, mRect, mRectF, paint);
		// Marking the bitmap as 120 dpi makes views scale it against the screen density when they
		// draw it.
		blankBitmap.setDensity(120);
		return blankBitmap;
	}

	private View.OnClickListener printSetting = new View.OnClickListener() {

		public void onClick(View v) {

			Intent i = new Intent(ViewPdfActivity.this,
					PrintSettingActivity.class);
			i.putExtra("FROM", "VIEW_PDF");
			// It is started with startActivity, not for a result, so the settings come back only
			// through the shared-preference flags read in onResume.
			startActivity(i);
		}
	};

	private View.OnClickListener viewPreviousPage = new View.OnClickListener() {

		public void onClick(View arg0) {
			// Stops at page 1, so this button never brings up the invalid-page dialog;
			// viewNextPage stops at the total in the same way.
			if (mCurrentViewPageNumber > 1) {
				// show pdf page in mCurrentViewPageNumber -1
				mCurrentViewPageNumber = mCurrentViewPageNumber - 1;
				showPdfPage(mCurrentViewPageNumber);
				mPageNumberEditText
						.setText(Integer.toString(mCurrentViewPageNumber));
			}

		}
	};

	private View.OnClickListener viewNextPage = new View.OnClickListener() {

		public void onClick(View v) {
			if (mCurrentViewPageNumber < mTotalPdfPageNumber) {
				// show pdf page in mCurrentViewPageNumber + 1
				mCurrentViewPageNumber = mCurrentViewPageNumber + 1;
				showPdfPage(mCurrentViewPageNumber);
				mPageNumberEditText
						.setText(Integer.toString(mCurrentViewPageNumber));
			}

		}
	};

	private TextView.OnEditorActionListener jumpToPage = new TextView.OnEditorActionListener() {

		public boolean onEditorAction(TextView textView, int actionID,
				KeyEvent arg2) {
			int pageNumber;
			// Empty or non-numeric text fails to parse; the field is then reset to the current
			// page and nothing is redrawn.
			try {
				pageNumber = Integer.parseInt(textView.getText()
						.toString());
			} catch (NumberFormatException e) {
				// not a number: restore the page being shown
				textView.setText(Integer.toString(mCurrentViewPageNumber));
				return true;
			}
			textView.setText(textView.getText().toString());
			// showPdfPage rejects a page outside 1..total; the page being shown then stays current
			showPdfPage(pageNumber);
			// showPdfPage has already shown the error dialog for an out-of-range number. Here the
			// field is restored to the current page, and only an accepted number becomes the
			// current page.
			if (pageNumber < 1 || pageNumber > mTotalPdfPageNumber)
				textView.setText(Integer.toString(mCurrentViewPageNumber));
			else
				mCurrentViewPageNumber = pageNumber;

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

			// Returning true consumes the editor action after the soft keyboard is hidden.
			return true;
		}
	};

	/**
	 * Shown when a page's JPEG cannot be decoded; OK only dismisses the dialog, and the preview is
	 * left as it was.
	 */
	private void cannotGetImagePathMsg() {
		AlertDialog.Builder saveImageFirstDialog = new AlertDialog.Builder(this);
		saveImageFirstDialog.setIcon(android.R.drawable.ic_dialog_alert);
		saveImageFirstDialog.setTitle(R.string.cannot_find_image);
		saveImageFirstDialog.setMessage(R.string.save_image_before_print_it);
		saveImageFirstDialog.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		saveImageFirstDialog.create().show();
	}

	/**
	 * Shown for page numbers outside 1..total; the abort button only dismisses the dialog, leaving
	 * the current page in place.
	 */
	private void invalidPdfPageNumber() {
		AlertDialog.Builder invalidPdfPage = new AlertDialog.Builder(this);
		invalidPdfPage.setTitle(R.string.error);
		invalidPdfPage.setMessage(R.string.pdf_page_error);
		// do nothing and close dialog
		invalidPdfPage.setPositiveButton(R.string.abort,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});

		invalidPdfPage.create().show();
	}

	private void findViews() {

		mPdfPageImageView = (ImageView) findViewById(R.id.pdfPageImageView);
		mPrintSettingButton = (ImageButton) findViewById(R.id.printSettingButtonPdf);
		mPreviousPageButton = (ImageButton) findViewById(R.id.previousPageButton);
		mNextPageButton = (ImageButton) findViewById(R.id.nextPageButton);
		mPageNumberEditText = (EditText) findViewById(R.id.viewingPage);
		mTotalPageNumberTextView = (TextView) findViewById(R.id.totalPage);
	}

	private void setListeners() {

		mPrintSettingButton.setOnClickListener(printSetting);
		mPreviousPageButton.setOnClickListener(viewPreviousPage);
		mNextPageButton.setOnClickListener(viewNextPage);
		mPageNumberEditText.setOnEditorActionListener(jumpToPage);

	}

	private void getSdCardPath() {
		// get sdcard file path
		mSdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		Log.i("ViewPdfActivity", "mSdCardPath = " + mSdCardPath);		

	}

	/**
	 * For example, page 3 of 10 gives "<pdf_viewer text> page: 3/10".
	 */
	private void setAppTitle(int pageNumber) {
		String titleString = getString(R.string.pdf_viewer);
		titleString = titleString + " " + "page: " + String.valueOf(pageNumber)
				+ "/" + String.valueOf(mTotalPdfPageNumber);
		setTitle(titleString);
	}

	/**
	 * The banner is built in code and attached to mLinearLayout only once an ad has loaded, so
	 * nothing is added to the layout if loading fails.
	 */
	private void AdMobBanner() {
		mAdView = new AdView(this);
		mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
		mAdView.setAdSize(AdSize.SMART_BANNER);		
		AdRequest mAdRequest = new AdRequest.Builder().build();		

		// Add an AdListener to see different events in the ad lifecycle.
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// Only add mAdView if it hasn't been added.
				if (mAdView.getParent() == null) {
					mLinearLayout.addView(mAdView);
				}
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
			}

			@Override
			public void onAdOpened() {
			}

			@Override
			public void onAdClosed() {
			}

			@Override
			public void onAdLeftApplication() {
			}
		});
		mAdView.loadAd(mAdRequest);
	}

	  /** Called when leaving the Activity. */
    @Override
    public void onDestroy() {
        // Destroy the AdView.
        if (mAdView != null) {
            // mAdView is null when "No AD" was set, because AdMobBanner was never called.
            mAdView.destroy();
            Log.e(TAG, "adView destroyed");
        }
        super.onDestroy();
    }
}
