/*
 * Shows a print preview of the image whose path is stored under "pickedFile" in the "iCanPrint"
 * preferences, drawn onto a white page-sized bitmap. onCreate resets the print settings to
 * defaults, reads them into fields and renders; the settings button opens PrintSettingActivity,
 * and onResume reloads and re-renders only when the "resumeByPrintSetting" flag is set.
 * showImagePreview decodes a downsampled bitmap, resolves the orientation, computes and caps a
 * scaling ratio, writes the resolved values back to preferences, then draws the page unless
 * "goingToPrint" is set. Screens coordinate through boolean flags in the shared preferences file,
 * and an ad banner loads unless "No AD" is true.
 */
package com.selvania.ezprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class ViewImageActivity extends Activity {

	private static final String TAG = "ViewImageActivity";

	/**
	 * Returned by getFilePathFromURI when the media query has no data column.
	 */
	private static final String invalid = "NA";

	/**
	 * Opaque white in ARGB, used to clear the page bitmap before the image is drawn on it.
	 */
	private static final int PIXEL_COLOR_WHITE = 0xFFFFFFFF;

	/**
	 * Arguments to loadPrintSettings: true writes the default settings before reading them, false
	 * reads them as the settings screen left them.
	 */
	private static final Boolean FORM_FILEMANAGERACTIVITY = true;
	private static final Boolean FORM_PRINTSETTINGACTIVITY = false;

	/**
	 * Values stored under "SetPaperSize"; showImagePreview maps each to a page size in pixels, and
	 * any other value keeps the A4 size.
	 */
	private static final int PAPER_A4 = 0;
	private static final int PAPER_B5 = 1;
	private static final int PAPER_LETTER = 2;

	/**
	 * Values stored under "SetOrientation"; AUTO is resolved to portrait or landscape from the
	 * image's shape and the resolved value is written back.
	 */
	private static final int ORIENTATION_AUTO = 0;
	private static final int ORIENTATION_PORTRAIT = 1;
	private static final int ORIENTATION_LANDSCAPE = 2;

	private static final int COLORSPACE_COLOR = 0;
	private static final int COLORSPACE_GRAY = 1;

	/**
	 * Values stored under "SetScalingSize"; the three photo sizes fit the image into boxes of
	 * 350x500, 400x600 and 500x700 pixels, and any value not matched earlier, including CUSTOM,
	 * uses the stored "ScalingValue".
	 */
	private static final int SCALING_FIT = 0;
	private static final int SCALING_ACTUAL = 1;
	private static final int SCALING_3X5 = 2;
	private static final int SCALING_4X6 = 3;
	private static final int SCALING_5X7 = 4;
	private static final int SCALING_CUSTOM = 5;

	/**
	 * 826 by 1169 pixels over 8.3 by 11.7 inches comes to about 100 pixels per inch.
	 */
	public static final double A4_PAPER_SIZE_WIDTH_INCH = 8.3;
	public static final double A4_PAPER_SIZE_HEIGHT_INCH = 11.7;
	public static final int A4_PAPER_SIZE_PIXEL_WIDTH = 826;
	public static final int A4_PAPER_SIZE_PIXEL_HEIGHT = 1169;

	public static final int A4_PAPER_LEFT_OFFSET = 5;
	public static final int A4_PAPER_TOP_OFFSET = 5;
	/**
	 * Evaluates to 5 + 5 + 3 = 13; the top-and-bottom value below is 5 + 5 = 10.
	 */
	public static final int A4_PAPER_LEFT_AND_RIGHT_OFFSET = A4_PAPER_LEFT_OFFSET
			+ A4_PAPER_LEFT_OFFSET + 3;
	public static final int A4_PAPER_TOP_AND_BOTTOM_OFFSET = A4_PAPER_TOP_OFFSET
			+ A4_PAPER_TOP_OFFSET;

	private ImageButton mPrintSettingButton;

	private ImageView mImageView;

	private LinearLayout mLinearLayout;

	/**
	 * These five fields mirror the preferences read by loadPrintSettings; showImagePreview may
	 * overwrite mOrientation and mScalingValue with resolved values.
	 */
	private int mOrientation;

	private int mColorSpace;

	private int mPaperSize;

	private int mScalingSize;

	private float mScalingValue;

	private Uri mURI;

	/**
	 * Canvas over the latest page bitmap, replaced on each redraw.
	 */
	private Canvas mCanvas;

	/**
	 * Read once in onCreate from "pickedFile"; an empty or stale path makes showImagePreview show
	 * the missing-image dialog.
	 */
	private String imageFilePath;

	// ad
	private AdView mAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// findViews must follow setContentView, or findViewById returns null for both views.
		setContentView(R.layout.activity_viewimage);

		findViews();

		// 是否購買隱藏廣告
		SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint",
				Activity.MODE_PRIVATE);
		// The banner container is looked up only when ads are shown, so mLinearLayout stays null
		// otherwise; the banner's load callback relies on this lookup.
		boolean istisnoad = sharedPreferences.getBoolean("No AD", false);
		if (!istisnoad) {
			// ad
			mLinearLayout = (LinearLayout) findViewById(R.id.adViewInViewImage);
			AdMobBanner();
		}

		imageFilePath = sharedPreferences.getString("pickedFile", "");

		// get paper size, orientation, scaling value
		loadPrintSettings(FORM_FILEMANAGERACTIVITY);

		// Settings were just reset, so the first preview is always A4, color and fit to page, with
		// orientation chosen from the image.
		showImagePreview();

		mPrintSettingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ViewImageActivity.this,
						PrintSettingActivity.class);
				// The "FROM" extra tells PrintSettingActivity which screen opened it.
				intent.putExtra("FROM", "VIEW_IMAGE");
				startActivity(intent);
			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint",
				Activity.MODE_PRIVATE);
		// 接收事件的 Editor
		SharedPreferences.Editor spEditor = sharedPreferences.edit();
		// The flag is cleared as soon as it is seen, so it triggers one reload; a resume for any
		// other reason keeps the current preview.
		boolean isResumeByPrintSetting = sharedPreferences.getBoolean(
				"resumeByPrintSetting", false);

		if (isResumeByPrintSetting) {
			// Activity 看完就設回 false
			spEditor.putBoolean("resumeByPrintSetting", false);
			spEditor.commit();

			// get paper size, orientation, scaling value
			loadPrintSettings(FORM_PRINTSETTINGACTIVITY);
			showImagePreview();

			// return to last activity when going to print
			boolean isGoingToPrint = sharedPreferences.getBoolean(
					"goingToPrint", false);
			// With "goingToPrint" set, showImagePreview above has saved the resolved orientation
			// and scaling without drawing; this screen then sets "resumeByViewImageActivity" and
			// finishes so the previous screen prints.
			if (isGoingToPrint) {
				// tell last activity that this Activity is closing cuz
				// FileManagerActivity is going to print from ViewImageActivity
				spEditor.putBoolean("resumeByViewImageActivity", true);
				spEditor.putBoolean("resumeByPrintSetting", false);
				spEditor.commit();
				// print from FileManagerActivity
				this.finish();
			}
		}
	}

	/**
	 * Called with FORM_FILEMANAGERACTIVITY on creation and FORM_PRINTSETTINGACTIVITY after the
	 * settings screen; defaults are committed before reading so the fields and stored values
	 * agree.
	 */
	private void loadPrintSettings(boolean from_FM) {

		SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint",
				Activity.MODE_PRIVATE);
		// 接收事件的 Editor
		SharedPreferences.Editor spEditor = sharedPreferences.edit();

		if (from_FM) {
			// 預設值設定
			spEditor.putInt("SetPaperSize", PAPER_A4);
			spEditor.putInt("SetOrientation", ORIENTATION_AUTO);
			spEditor.putInt("SetColorSpace", COLORSPACE_COLOR);
			spEditor.putInt("SetScalingSize", SCALING_FIT);
			spEditor.putFloat("ScalingValue", 1);
			spEditor.commit();
		}

		mOrientation = sharedPreferences.getInt("SetOrientation",
				ORIENTATION_AUTO);
		mColorSpace = sharedPreferences
				.getInt("SetColorSpace", COLORSPACE_COLOR);
		mPaperSize = sharedPreferences.getInt("SetPaperSize", PAPER_A4);
		mScalingSize = sharedPreferences.getInt("SetScalingSize", SCALING_FIT);
		mScalingValue = sharedPreferences.getFloat("ScalingValue", 1.0f);
	}

	private void showImagePreview() {

		// Decoding takes two passes: the first reads only the dimensions, the second decodes a
		// subsampled RGB_565 bitmap that is later scaled to the page.
		File file = new File(imageFilePath);

		if (!file.exists()) {
			cannotGetImagePathMsg();
		} else {
			SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint",
					Activity.MODE_PRIVATE);
			// 接收事件的 Editor
			SharedPreferences.Editor spEditor = sharedPreferences.edit();

			// resize the image to image view size
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageFilePath, opts);

			// The original dimensions, not the subsampled ones, drive the orientation and scaling
			// math below, so the sample size changes only the preview's sharpness, not its layout
			// size.
			int oriWidth = opts.outWidth;
			int oriHeight = opts.outHeight;

			// 設定要縮放的目標尺寸
			int targetWidth = 850;
			int targetHeight = 1150;

			// 計算縮放比例
			// 以寬度與高度中縮放比例較大者為準
			double temp_x = Math.ceil(oriWidth / (double) targetWidth);
			double temp_y = Math.ceil(oriHeight / (double) targetHeight);
			// The larger of the two rounded-up ratios wins. For a 4000 by 3000 image,
			// ceil(4000/850) = 5 and ceil(3000/1150) = 3, so inSampleSize is set to 5.
			if (temp_x > temp_y) {
				opts.inSampleSize = (int) temp_x;
			} else {
				opts.inSampleSize = (int) temp_y;
			}
			Log.i(TAG, "Bitmap inSampleSize = " + (opts.inSampleSize));

			opts.inJustDecodeBounds = false;
			// RGB_565 takes two bytes per pixel and has no alpha, half the memory of ARGB_8888.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap bitmapImage = BitmapFactory.decodeFile(imageFilePath, opts);
			// A null result means the file exists but could not be decoded, which is reported with
			// the same dialog as a missing file.
			if (bitmapImage == null) {
				cannotGetImagePathMsg();
			} else {
				Log.d(TAG, "original image Width = " + String.valueOf(oriWidth));
				Log.d(TAG, "original image Height = " + String.valueOf(oriHeight));

				Log.d(TAG,
						"Loaded Bitmap Width = "
								+ String.valueOf(bitmapImage.getWidth()));
				Log.d(TAG,
						"Loaded Bitmap Height = "
								+ String.valueOf(bitmapImage.getHeight()));

				Log.i(TAG, "PaperSize = " + mPaperSize);

				// the default paper size = A4
				int paperWidth = A4_PAPER_SIZE_PIXEL_WIDTH;
				int paperHeight = A4_PAPER_SIZE_PIXEL_HEIGHT;
				// Any unrecognised paper value keeps the A4 size set just above.
				if (mPaperSize == PAPER_A4) {
					paperWidth = A4_PAPER_SIZE_PIXEL_WIDTH;
					paperHeight = A4_PAPER_SIZE_PIXEL_HEIGHT;
				} else if (mPaperSize == PAPER_B5) {
					paperWidth = 693;
					paperHeight = 984;
				} else if (mPaperSize == PAPER_LETTER) {
					paperWidth = 850;
					paperHeight = 1100;
				}

				Log.i(TAG, "paperWidth = " + paperWidth);
				Log.i(TAG, "paperWidth = " + paperWidth);

				// 決定圖像方向
				Log.i(TAG, "Orientation before = " + mOrientation);
				// For AUTO, a wider-than-tall image becomes landscape; a square image counts as
				// portrait.
				if (mOrientation == ORIENTATION_AUTO) {
					if (oriWidth > oriHeight) {
						mOrientation = ORIENTATION_LANDSCAPE;
					} else {
						mOrientation = ORIENTATION_PORTRAIT;
					}
				}

				// In landscape the width and height are swapped so the ratios below measure the
				// image as it will lie on the page after turning. The resolved orientation is
				// saved, so later reads no longer see AUTO.
				if (mOrientation == ORIENTATION_LANDSCAPE) {
					// 若圖像為橫向，則將長寬對調
					int temp = oriWidth;
					oriWidth = oriHeight;
					oriHeight = temp;
					spEditor.putInt("SetOrientation", ORIENTATION_LANDSCAPE);
				} else if (mOrientation == ORIENTATION_PORTRAIT) {
					spEditor.putInt("SetOrientation", ORIENTATION_PORTRAIT);
				}
				spEditor.commit();
				Log.i(TAG,
						"Orientation after = "
								+ (sharedPreferences.getInt("SetOrientation",
										ORIENTATION_AUTO)));

				Log.i(TAG, "ScalingSize = " + mScalingSize);
				Log.i(TAG, "ScalingValue = " + mScalingValue);
				// the default scalingRatio = fit to paper
				float fitRatio = getFitRatio(oriWidth, oriHeight, paperWidth - 50,
						paperHeight - 70);

				// fitRatio fits the image inside the page less 50 pixels of width and 70 of
				// height. With the 4000 by 3000 image on A4 in landscape, 776/3000 = 0.259 and
				// 1099/4000 = 0.275, so fitRatio is 0.259.
				float scalingRatio = 1;

				if (mScalingSize == SCALING_FIT) {
					scalingRatio = fitRatio;
				} else if (mScalingSize == SCALING_ACTUAL) {
					scalingRatio = 1;
				} else if (mScalingSize == SCALING_3X5) {
					// The photo sizes replace fitRatio with their box ratio, so the cap below
					// compares the ratio with itself and these sizes always record FitToPage as
					// true.
					fitRatio = getFitRatio(oriWidth, oriHeight, 350, 500);
					scalingRatio = fitRatio;
				} else if (mScalingSize == SCALING_4X6) {
					fitRatio = getFitRatio(oriWidth, oriHeight, 400, 600);
					scalingRatio = fitRatio;
				} else if (mScalingSize == SCALING_5X7) {
					fitRatio = getFitRatio(oriWidth, oriHeight, 500, 700);
					scalingRatio = fitRatio;
				} else {
					// Custom values below 0.01, including zero and negatives, are raised to 0.01.
					if (mScalingValue < 0.01f) {
						mScalingValue = 0.01f;
					}
					scalingRatio = mScalingValue;
				}

				Log.i(TAG, "scalingRatio = " + scalingRatio);
				Log.i(TAG, "fitRatio = " + fitRatio);
				// No mode may exceed the fit ratio: a larger ratio is lowered to it and recorded
				// with "FitToPage" and "ScalingValueForFit". For ACTUAL on the example image, 1 is
				// above 0.259, so the preview is fitted.
				if (scalingRatio >= fitRatio) {
					scalingRatio = fitRatio;
					spEditor.putBoolean("FitToPage", true);
					spEditor.putFloat("ScalingValueForFit", scalingRatio);
				} else {
					spEditor.putBoolean("FitToPage", false);
				}
				// The ratio actually applied replaces the stored custom or default value.
				spEditor.putFloat("ScalingValue", scalingRatio);
				spEditor.commit();

				Log.i(TAG, "scalingRatio_after= " + scalingRatio);

				// 如果上一步在 FileManagerActivity 選了「列印」，就不做接下來的作圖動作
				// 如果上一步不是選了「列印」，則進行作圖動作
				boolean boolGoingToPrint = sharedPreferences.getBoolean(
						"goingToPrint", false);
				// Printing needs only the values saved above, so drawing and the page bitmap are
				// skipped in that case.
				if (boolGoingToPrint) {
				} else {
					// print setting changed, draw new image

					int scaledWidth = (int) (oriWidth * scalingRatio);
					int scaledHeight = (int) (oriHeight * scalingRatio);

					Log.i(TAG,
							"scaled image Width = " + String.valueOf(scaledWidth));
					Log.i(TAG,
							"scaled image Height = "
									+ String.valueOf(scaledHeight));

					Log.i(TAG, "ColorSpace = " + mColorSpace);

					Paint paint = new Paint();

					// Zero saturation makes the filter a grayscale conversion; for color the paint
					// is null, which draws without a filter.
					if (mColorSpace == COLORSPACE_GRAY) {
						ColorMatrix colorMatrix = new ColorMatrix();
						colorMatrix.setSaturation(0);
						ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(
								colorMatrix);
						paint.setColorFilter(colorMatrixFilter);
					} else {
						paint = null;
					}

					Bitmap mBitmap;
					// For landscape the decoded bitmap is scaled to the unswapped size, 1034 by
					// 776 in the example, then rotated -90 degrees to 776 by 1034 to stand upright
					// on the page.
					if (mOrientation == ORIENTATION_LANDSCAPE) {
						// scale the bitmap
						// input: bitmap, width and height you hope to
						// scale,filter=true to make edge smooth as possible
						mBitmap = Bitmap.createScaledBitmap(bitmapImage,
								scaledHeight, scaledWidth, true);
						// rotate the image
						// use matrix to rotate the bitmap
						Matrix mMatrix = new Matrix();
						// 旋轉角度
						mMatrix.postRotate(-90);
						mBitmap = Bitmap.createBitmap(mBitmap,
								0, 0, scaledHeight, scaledWidth, mMatrix, true);
					} else {
						mBitmap = Bitmap.createScaledBitmap(bitmapImage,
								scaledWidth, scaledHeight, true);
					}

					// The page has the full paper size and is cleared to white so the margins and
					// any area the image does not cover show white.
					Bitmap mBitmap2 = Bitmap.createBitmap(
							paperWidth, paperHeight,
							Bitmap.Config.RGB_565);
					mBitmap2.eraseColor(PIXEL_COLOR_WHITE);
					mCanvas = new Canvas(mBitmap2);
					// Source and destination rectangles are both paperWidth-50 by paperHeight-70,
					// so the image is copied at 1:1 from its top-left corner and placed 25 pixels
					// from the left and 35 from the top.
					Rect mRect = new Rect(0, 0, paperWidth - 50, paperHeight - 70);
					RectF mRectF = new RectF(25, 35, paperWidth - 25, paperHeight - 35);
					mCanvas.drawBitmap(mBitmap, mRect, mRectF, paint);
					// Density 120 marks the bitmap as 120 dpi, which the framework uses to scale
					// it against the screen density when shown.
					mBitmap2.setDensity(120);

					mImageView.setImageBitmap(mBitmap2);
					// Only the decoded source is recycled here; the page bitmap stays in use by
					// the ImageView.
					if (bitmapImage != null && !bitmapImage.isRecycled()) {
						bitmapImage.recycle();
					}
					System.gc();
				}
			}
		}
	}

	// 取寬度與高度縮放比例中較小者
	private float getFitRatio(int width, int height, int paperWidth_minus_50,
			int paperHeight_minus_70) {
		// Returns the smaller of the two ratios so the image fits the box on both axes; a ratio
		// above 1 enlarges. For 3000 by 4000 into 350 by 500, 0.117 against 0.125 gives 0.117. A
		// zero dimension gives an infinite ratio on that axis, so the other axis decides.
		float fitRatio;
		float fitWidthRatio = (float) paperWidth_minus_50 / (float) width;
		float fitHeightRatio = (float) paperHeight_minus_70 / (float) height;
		Log.i(TAG, "fitWidthRatio = " + fitWidthRatio);
		Log.i(TAG, "fitHeightRatio = " + fitHeightRatio);
		if (fitWidthRatio <= fitHeightRatio) {
			fitRatio = fitWidthRatio;
		} else {
			fitRatio = fitHeightRatio;
		}
		return fitRatio;
	}

	private void setAppTitle() {
		// Uses the path resolved from mURI as the activity title.
		String fileName = getFilePathFromURI(mURI);
		setTitle(fileName);
	}

	private void findViews() {
		mPrintSettingButton = (ImageButton) this
				.findViewById(R.id.imagePrintSettingImageButton);
		mImageView = (ImageView) this.findViewById(R.id.imageViewViewImage);
	}

	private void printImageView() {
		// Passes the resolved path to FileManagerActivity through preferences with the
		// "resumeByViewImageActivity" flag, then starts it; a missing file shows the dialog
		// instead.
		String imageFilePath = getFilePathFromURI(mURI);
		File imageFile = new File(imageFilePath);
		if (!imageFile.exists()) {
			cannotGetImagePathMsg();
		} else {
			Log.d(TAG, "image file path = " + imageFilePath);

			SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint",
					Activity.MODE_PRIVATE);
			// 接收事件的 Editor
			SharedPreferences.Editor spEditor = sharedPreferences.edit();

			// prepare for communicate with FileManagerActivity
			spEditor.putBoolean("resumeByViewImageActivity", true);
			spEditor.putString("imagePathFromViewImageActivity", imageFilePath);
			spEditor.commit();

			Intent intent = new Intent(this, FileManagerActivity.class);
			startActivity(intent);
		}
	}

	public String getFilePathFromURI(Uri contentUri) {
		String uriString = contentUri.toString();
		Log.i(TAG, "URI = " + uriString);

		int length = uriString.length();
		String filePath = uriString.substring(7, length);
		File imageFile = new File(filePath);

		if (imageFile.isFile()) {
			Log.i(TAG, "filePath = " + filePath);

			// 若找不到檔案，則換另一種方式取得
		} else {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(contentUri, proj, null, null, null);
			int column_index = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			// An index of -1 means the result has no data column, and "NA" is returned in place of
			// a path.
			if (column_index == -1) {
				Log.e(TAG, "cannot get image path: column_index = -1");
				filePath = invalid;
			} else {
				// Only the first row's value is used.
				cursor.moveToFirst();
				filePath = cursor.getString(column_index);
			}
		}

		return filePath;

	}

	public void cannotGetImagePathMsg() {
		// 先建立一個 alertDialog 的 builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.cannot_find_image);
		builder.setMessage(R.string.save_image_before_print_it);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// 由 builder 來建立 alert
		AlertDialog alert = builder.create();
		// 執行 alert
		alert.show();
	}

	/**
	 * Builds a smart banner, starts loading it in the background, and inserts it into
	 * mLinearLayout once it has loaded.
	 */
	private void AdMobBanner() {
		// Create an ad.
		mAdView = new AdView(this);
		mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
		mAdView.setAdSize(AdSize.SMART_BANNER);

		// Create an ad request.
		AdRequest mAdRequest = new AdRequest.Builder().build();

		// listener
		mAdView.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				// 當需要時，把廣告圖顯示出來
				if (mAdView.getParent() != null) {

				} else {
					// The parent check prevents a second add when the banner loads again, since
					// adding a view that already has a parent throws.
					mLinearLayout.addView(mAdView);
				}
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// Code to be executed when an ad request fails.
			}

			@Override
			public void onAdOpened() {
				// Code to be executed when an ad opens an overlay that
				// covers the screen.
			}

			@Override
			public void onAdClosed() {
				// Code to be executed when the user is about to return
				// to the app after tapping on an ad.
			}

			@Override
			public void onAdLeftApplication() {
				// Code to be executed when the user has left the app.
			}
		});

		// Start loading the ad in the background.
		mAdView.loadAd(mAdRequest);
	}

	@Override
	public void onDestroy() {
		// mAdView exists only when ads were enabled, hence the null check; destroying it releases
		// the banner before the activity goes.
		if (mAdView != null) {
			mAdView.destroy();
			Log.e(TAG, "adView destroyed");
		}
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Setting "resumeByViewImageActivity" tells the previous screen, when it resumes, that
		// this screen closed by Back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// tell last activity that this Activity is closing
			SharedPreferences sp = getSharedPreferences("iCanPrint",
					Activity.MODE_PRIVATE);

			SharedPreferences.Editor edit = sp.edit();

			edit.putBoolean("resumeByViewImageActivity", true);

			edit.commit();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
