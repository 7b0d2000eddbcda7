/*
 * Works out the paper size, final orientation and scale for one bitmap from settings in the
 * "iCanPrint" shared preferences. printingOptionsInit must run before any getter. It stores the
 * bitmap size, sets the paper size and resolves the orientation, which may swap the bitmap width
 * and height. Only then does it compute the scale from those sizes, writing the resolved
 * orientation and the fit result back to preferences. It then reloads the fields from preferences,
 * while getScalingValue reads preferences on every call, and resetPrintSettings writes defaults
 * without touching this object's fields.
 */
package com.selvania.ezprint;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PrintingOptions {
	private static final int PAPER_A4 = 0;
	private static final int PAPER_B5 = 1;
	private static final int PAPER_LETTER = 2;

	private static final int ORIENTATION_AUTO = 0;
	private static final int ORIENTATION_PORTRAIT = 1;
	private static final int ORIENTATION_LANDSCAPE = 2;

	private static final int COLORSPACE_COLOR = 0;
	private static final int COLORSPACE_GRAY = 1;

	private static final int SCALING_FIT = 0;
	private static final int SCALING_ACTUAL = 1;
	private static final int SCALING_3X5 = 2;
	private static final int SCALING_4X6 = 3;
	private static final int SCALING_5X7 = 4;
	private static final int SCALING_CUSTOM = 5;

	private int mPaperSize;
	private int mOrientation;
	private int mColorSpace;
	private int mScalingSize;
	private float mScalingValue;
	private float mScalingValueForFit;
	private int mBeginPage;
	private int mEndPage;

	private boolean mFitToPage;

	/**
	 * A4 defaults, kept when the stored paper size is none of the three known values.
	 */
	private int mPaperWidth = 826;
	private int mPaperHeight = 1169;
	private int mBitmapWidth;
	private int mBitmapHeight;

	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor spEditor;

	public PrintingOptions() {

	}

	public void printingOptionsInit(Context context, int width, int height) {
		sharedPreferences = context.getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
		spEditor = sharedPreferences.edit();

		mBitmapWidth = width;
		mBitmapHeight = height;

		setPaperWidth();
		setPaperHeight();
		setOrientation();
		setScalingValue();

		// Read after the setters, so mOrientation holds the resolved portrait or landscape value
		// they saved rather than auto.
		mOrientation = sharedPreferences.getInt("SetOrientation", 0);
		mColorSpace = sharedPreferences.getInt("SetColorSpace", 0);
		mPaperSize = sharedPreferences.getInt("SetPaperSize", 0);
		mScalingSize = sharedPreferences.getInt("SetScalingSize", 0);
		mFitToPage = sharedPreferences.getBoolean("FitToPage", false);
		mScalingValue = sharedPreferences.getFloat("ScalingValue", 1.0f);
		mScalingValueForFit = sharedPreferences.getFloat("ScalingValueForFit", 1.0f);
		mBeginPage = sharedPreferences.getInt("BeginPageNumber", 0);
		mEndPage = sharedPreferences.getInt("EndPageNumber", 0);

		Log.d("PrintingOptions", "Orientation = " + mOrientation);
		Log.d("PrintingOptions", "ColorSpace = " + mColorSpace);
		Log.d("PrintingOptions", "PaperSize = " + mPaperSize);
		Log.d("PrintingOptions", "ScalingSize = " + mScalingSize);
		Log.d("PrintingOptions", "FitToPage = " + mFitToPage);
		Log.d("PrintingOptions", "ScalingValue = " + mScalingValue);
		Log.d("PrintingOptions", "ScalingValueForFit = " + mScalingValueForFit);
		Log.d("PrintingOptions", "BeginPage = " + mBeginPage);
		Log.d("PrintingOptions", "EndPage = " + mEndPage);
		Log.d("PrintingOptions", "BitmapWidth = " + mBitmapWidth);
		Log.d("PrintingOptions", "BitmapHeight = " + mBitmapHeight);
	}

	/**
	 * Stores color, A4, auto orientation and fit scaling, and sets the page range from 1 to
	 * "pdfPageCountForViewPdfActivity", which is 1 when that key is missing.
	 */
	public void resetPrintSettings(Context context) {
		SharedPreferences sp = context.getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
		SharedPreferences.Editor spEdt = sp.edit();
		
		int totalPages = sp.getInt("pdfPageCountForViewPdfActivity", 1);

		spEdt.putInt("SetOrientation", 0);
		spEdt.putInt("SetColorSpace", 0);
		spEdt.putInt("SetPaperSize", 0);
		spEdt.putInt("SetScalingSize", 0);
		spEdt.putBoolean("FitToPage", false);
		spEdt.putFloat("ScalingValueForFit", 1.0f);
		spEdt.putFloat("ScalingValue", 1.0f);
		spEdt.putInt("BeginPageNumber", 1);
		spEdt.putInt("EndPageNumber", totalPages);
		spEdt.commit();
	}
	
	public int getOrientation() {
		return mOrientation;
	}

	public int getPaperSize() {
		return mPaperSize;
	}

	public int getColorSpace() {
		return mColorSpace;
	}

	public int getScalingSize() {
		return mScalingSize;
	}

	public int getBeginPage() {
		return mBeginPage;
	}

	public int getEndPage() {
		return mEndPage;
	}

	/**
	 * Uses the stored fit ratio when the last scaling step capped the scale, otherwise the stored
	 * "ScalingValue".
	 */
	public float getScalingValue() {
		return mFitToPage ? sharedPreferences.getFloat("ScalingValueForFit",1.0f)
				: sharedPreferences.getFloat("ScalingValue", 1.0f);
	}

	public int getPaperWidth() {
		return mPaperWidth;
	}

	public int getPaperHeight() {
		return mPaperHeight;
	}

	public int getBitmapWidth() {
		return mBitmapWidth;
	}

	public int getBitmapHeight() {
		return mBitmapHeight;
	}

	private void setPaperWidth() {
		mPaperSize = sharedPreferences.getInt("SetPaperSize", 0);

		if (mPaperSize == PAPER_A4) {
			mPaperWidth = 826;
		} else if (mPaperSize == PAPER_B5) {
			mPaperWidth = 693;
		} else if (mPaperSize == PAPER_LETTER) {
			mPaperWidth = 850;
		}
	}

	private void setPaperHeight() {
		mPaperSize = sharedPreferences.getInt("SetPaperSize", 0);

		if (mPaperSize == PAPER_A4) {
			mPaperHeight = 1169;
		} else if (mPaperSize == PAPER_B5) {
			mPaperHeight = 984;
		} else if (mPaperSize == PAPER_LETTER) {
			mPaperHeight = 1100;
		}
	}

	private void setOrientation() {
		mOrientation = sharedPreferences.getInt("SetOrientation", 0);
		// Auto mode,受長寬影響
		if (mOrientation == ORIENTATION_AUTO) {
			// A square image counts as portrait.
			if (mBitmapWidth > mBitmapHeight) { // 判斷圖片的長寬來決定直印或橫印
				mOrientation = ORIENTATION_LANDSCAPE;
			} else {
				mOrientation = ORIENTATION_PORTRAIT;
			}
		}

		// Landscape swaps the bitmap sizes so the scaling step measures the rotated image; for
		// example, a 1200x800 bitmap in auto mode becomes landscape and is then 800 wide by 1200
		// high.
		if (mOrientation == ORIENTATION_LANDSCAPE) { // 橫印，寬高對調
			int tempWidth;
			tempWidth = mBitmapWidth;
			mBitmapWidth = mBitmapHeight;
			mBitmapHeight = tempWidth;
			// Auto is replaced by the resolved value in preferences, so later reads no longer see
			// auto.
			spEditor.putInt("SetOrientation", ORIENTATION_LANDSCAPE);
		} else if (mOrientation == ORIENTATION_PORTRAIT) {
			spEditor.putInt("SetOrientation", ORIENTATION_PORTRAIT);
		}
		// 將mOrientation的值存入shared preference
		spEditor.commit();
	}

	private void setScalingValue() {
		mScalingSize = sharedPreferences.getInt("SetScalingSize", 0);
		mScalingValue = sharedPreferences.getFloat("ScalingValue", 1.0f);

		float scalingValue = 1.0f;
		float scalingValueFit;

		// 可印區域是粗略的數字
		scalingValueFit = getFitRatio(mBitmapWidth, mBitmapHeight, mPaperWidth - 50, mPaperHeight - 70);

		if (mScalingSize == SCALING_FIT) {
			scalingValue = scalingValueFit;
		} else if (mScalingSize == SCALING_ACTUAL) {
			scalingValue = 1.0f;
		} else if (mScalingSize == SCALING_3X5) {
			// Photo sizes fit the image into a fixed box instead of the page, and that box ratio
			// becomes the cap used below.
			scalingValueFit = getFitRatio(mBitmapWidth, mBitmapHeight, 350, 500);

			scalingValue = scalingValueFit;
		} else if (mScalingSize == SCALING_4X6) {
			scalingValueFit = getFitRatio(mBitmapWidth, mBitmapHeight, 400, 600);

			scalingValue = scalingValueFit;
		} else if (mScalingSize == SCALING_5X7) {
			scalingValueFit = getFitRatio(mBitmapWidth, mBitmapHeight, 500, 700);

			scalingValue = scalingValueFit;
		} else if (mScalingSize == SCALING_CUSTOM) {
			// A custom scale is kept at 0.01 or more.
			if (mScalingValue < 0.01f) {
				mScalingValue = 0.01f;
			}
			scalingValue = mScalingValue;
		}

		// Caps the scale at the fit ratio. Example: an 800x1200 bitmap on A4 has a fit of
		// min(776/800, 1099/1200) = min(0.97, 0.916), about 0.916; actual size 1.0 is above it, so
		// the scale becomes 0.916 and FitToPage is saved as true. Fit and photo-size modes always
		// take this branch, because their scale equals the cap.
		if (scalingValue >= scalingValueFit) { // 縮放比例超過自動縮放到一頁時的比例，以自動縮放的比例為準
			scalingValue = scalingValueFit;
			spEditor.putBoolean("FitToPage", true);
			spEditor.putFloat("ScalingValueForFit", scalingValue);
		} else {
			// ScalingValueForFit keeps its earlier value, and getScalingValue then reads
			// "ScalingValue".
			spEditor.putBoolean("FitToPage", false);
		}

		spEditor.commit();
	}

	/**
	 * Returns the smaller of the width and height ratios, so the whole image fits inside both
	 * limits.
	 */
	private float getFitRatio(int width, int height, int paperWidth, int paperHeight) {
		float fitWidthRatio = (float) paperWidth / width;
		float fitHeightRatio = (float) paperHeight / height;

		float fitRatio = fitWidthRatio > fitHeightRatio ? fitHeightRatio : fitWidthRatio;

		return fitRatio;
	}
}
