/*
 * Lets the user fill a printable photo-frame page and send it to printing. showPicFrame reads the
 * frame layout from preferences, draws a white preview page with one colored placeholder per slot,
 * and sizes mPickedData to the slot count. A tap on the preview records its position in
 * downx/downy and then opens the image picker. onActivityResult and drawSelectedImage later read
 * that position to choose the slot, so the touch must come before the pick result. On print, a
 * background thread redraws every stored pick at double scale into printBitmap, saves it as a PNG
 * and posts to handler1, which closes the progress dialog and opens the file manager screen.
 */
package com.selvania.ezprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ViewPicFrameActivity extends Activity
{
	private ImageButton mPrintButton;
	private ImageView mImageView;
	
	private final int PICKER = 1;
	/**
	 * Drawable IDs in the same order as the frame-type constants 0 to 5, so one of those constants
	 * used as an index selects the matching drawable.
	 */
	private int[] mPicFrameID = {R.drawable.picframe3x5_4in1, R.drawable.picframe3x5_2in1, R.drawable.picframe4x6_1in1,
			R.drawable.picframe4x6_2in1, R.drawable.picframe5x7_1in1, R.drawable.picframe5x7_2in1};
	
	/**
	 * Holds one picked-image Intent per slot and is allocated by showPicFrame with 1, 2 or 4
	 * entries. A null entry means the slot has no image and is skipped when printing. In the
	 * 4-in-1 layout, 0 is top-left, 1 bottom-left, 2 top-right and 3 bottom-right, matching the
	 * positions the print loop assigns to each index.
	 */
	private Intent[] mPickedData;
	
	/**
	 * Frame-type values as stored under the "SetFrameType" preference; every layout branch in this
	 * class compares against them.
	 */
	private static final int picframe3x5_4in1 = 0;
	private static final int picframe3x5_2in1 = 1;
	private static final int picframe4x6_1in1 = 2;
	private static final int picframe4x6_2in1 = 3;
	private static final int picframe5x7_1in1 = 4;
	private static final int picframe5x7_2in1 = 5;
	/**
	 * Points that checkPoints requires before a print job may start.
	 */
	public static final int IMAGE_PRINT_COST_POINTS = 5;
	
	/**
	 * Photo-size values as stored under the "SetPhotoSize" preference; they pick the slot pixel
	 * size, for example 350x500 for 3X5 at preview scale.
	 */
	private static final int Photo_3X5 = 0;
	private static final int Photo_4X6 = 1;
	private static final int Photo_5X7 = 2;
	
	/**
	 * The preview page is paperWidth_50 x paperHeight_70 (776x1099) and the print page is twice
	 * that (1552x2198); the half values 388 and 549 split the preview into halves and quadrants
	 * (1099/2 rounds down to 549).
	 */
	private static final int paperWidth = 826;
	private static final int paperHeight = 1169;
	private static final int paperWidth_50 = 776;
	private static final int paperHeight_70 = 1099;
	private static final int paperWidth_half = 388;
	private static final int paperHeight_half = 549;
	
	/**
	 * Opaque white, which eraseColor uses to clear the preview and print bitmaps.
	 */
	private static final int PIXEL_COLOR_WHITE = Color.WHITE;
	
	/**
	 * bitmapImage is the decoded source, scaledBitmap its scaled and possibly rotated copy, and
	 * previewBitmap the on-screen page. mCanvas draws on previewBitmap; drawSelectedImage draws
	 * through a canvas of its own on whichever page it is given.
	 */
	private Bitmap bitmapImage;
	private Bitmap previewBitmap;
	private Bitmap scaledBitmap;
	private Canvas mCanvas;
	
	/**
	 * Both are refreshed from preferences in showPicFrame or onActivityResult before
	 * drawSelectedImage reads them.
	 */
	private int mPicFrameType;
	private int mPhotoSize;
	
	private LinearLayout mLinearLayout;
	private AdView mAdView; //AdMob
	
	/**
	 * Double-size page built by the print thread; it is recycled when the thread ends or, if still
	 * held, in onResume or onKeyDown.
	 */
	private Bitmap printBitmap;
	
	//for moving function
	int downx = 0;
	/**
	 * Last touch-down point in ImageView coordinates, used as the slot selector; the print thread
	 * overwrites downx/downy with page-corner values to select each slot in turn.
	 */
	int downy = 0;
	int upx = 0;
	int upy = 0;
	
	// for ProgessDialog
	private ProgressDialog mProgressdialog;
	
	private static final String TAG = "ViewPicFrameActivity";
	
	/**
	 * External storage root, empty until getSdCardPath runs in onCreate; temp and output files go
	 * under its iCanPrint folder.
	 */
	private String mSdCardPath = "";
	
	/**
	 * Shared by showPicFrame and onActivityResult, which each set the color before drawing.
	 */
	private Paint paint = new Paint();
	
	/**
	 * Views must be found before listeners are set and before showPicFrame, which also allocates
	 * mPickedData and mCanvas that any later pick result relies on.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewpicframe);
		
		findViews();
		setListeners();
		
		showPicFrame();
		
		getSdCardPath();
		
		// For Ad
		boolean istisnoad = getSharedPreferences("iCanPrint", MODE_PRIVATE).getBoolean("No AD", false);
		// The banner is only created when the "No AD" preference is false.
		if(istisnoad == false)
		{
			mLinearLayout = (LinearLayout) findViewById(R.id.adViewInViewPicframe);
			AdMobBanner();
		}
		
		// For ProgessDialog
		mProgressdialog = new ProgressDialog(this);
		mProgressdialog.setIcon(R.drawable.ic_wait);
		mProgressdialog.setTitle("picframe.png");
		mProgressdialog.setMessage(getString(R.string.converting));
		mProgressdialog.setCancelable(false);
	}
	
	/**
	 * Re-shows the preview and frees a printBitmap that is still held.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		setListeners();
		
		if(previewBitmap != null)
		{
			mImageView.setImageBitmap(previewBitmap);
		}
		
		if(printBitmap != null)
		{
			if(!printBitmap.isRecycled())
			{
				printBitmap.recycle();
				printBitmap = null;
			}
		}
	}
	
	private void findViews()
	{
		mPrintButton = (ImageButton) findViewById(R.id.picframePrintImageButton);
		mImageView = (ImageView) findViewById(R.id.imageViewViewPicFrame);
	}
	
	private void setListeners()
	{
		mPrintButton.setOnClickListener(printListener);
		
		// A tap opens a chooser for any image; the result comes back to onActivityResult with
		// request code PICKER.
		mImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent pickIntent = new Intent(Intent.ACTION_PICK);
				pickIntent.setType("image/*");
				
				startActivityForResult(Intent.createChooser(pickIntent, "Select Picture"), PICKER);

			}
		});
		
		// Records the touch-down point for slot selection. Returning true on a long drag consumes
		// the up event, so the click listener and picker fire only for short taps.
		mImageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean moveFlag = false;
				int eventaction = event.getAction();
				switch(eventaction)
				{
				case MotionEvent.ACTION_DOWN:
					downx = (int) event.getX();
					downy = (int) event.getY();
					Log.i(TAG, "downx = "+downx);
					Log.i(TAG, "downy = "+downy);
					break;
				case MotionEvent.ACTION_MOVE:
					upx = (int) event.getX();
					upy = (int) event.getY();
					break;
				case MotionEvent.ACTION_UP:
					upx = (int) event.getX();
					upy = (int) event.getY();
					
					// Straight-line drag length. Example: down (100,100), up (118,124) gives dx 18
					// and dy 24, so the distance is 30, which is not under 30, so the gesture
					// counts as a move.
					double distance = Math.sqrt(Math.abs(downx-upx)*Math.abs(downx-upx)+Math.abs(downy-upy)*Math.abs(downy-upy));
					Log.i(TAG, "Distance = "+distance);
					if(distance < 30)
					{
						moveFlag = false;
						
						Log.i(TAG, "Alex: OnClick!");
					}
					else
					{
						Log.i(TAG, "Alex: Move!");
						moveFlag = true;
					}
					break;
				}
				return  moveFlag;
			}
		});
	}
	
	/**
	 * Allocates mPickedData for the stored frame type and draws the empty preview. The slot
	 * rectangles drawn here are the same destinations drawSelectedImage uses at density 1 and
	 * doubles at density 2.
	 */
	private void showPicFrame()
	{
		mPicFrameType = getSharedPreferences("iCanPrint", MODE_PRIVATE).getInt("SetFrameType", picframe3x5_4in1);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();  
		int mDensity = metrics.densityDpi;
		Log.i(TAG, "Screen Desnity: "+mDensity);
		
		// RGB_565 uses 2 bytes per pixel, so this 776x1099 page takes about 1.7 MB.
		previewBitmap = Bitmap.createBitmap(paperWidth_50, paperHeight_70, Bitmap.Config.RGB_565);
		previewBitmap.eraseColor(PIXEL_COLOR_WHITE);
		mCanvas = new Canvas(previewBitmap);
		
		if(mPicFrameType == picframe3x5_4in1)
		{
			mPickedData = new Intent[4];
			
			// The paint keeps its default fill style, so each drawRect paints a solid colored
			// placeholder over the slot.
			paint.setColor(Color.GREEN);
			paint.setStrokeWidth(2);
			mCanvas.drawRect(25, 33, 375, 533, paint);
			paint.setColor(Color.BLUE);
			mCanvas.drawRect(400, 33, 750, 533, paint);
			paint.setColor(Color.LTGRAY);
			mCanvas.drawRect(25, 566, 375, 1066, paint);
			paint.setColor(Color.CYAN);
			mCanvas.drawRect(400, 566, 750, 1066, paint);
		}
		else if(mPicFrameType == picframe3x5_2in1)
		{
			mPickedData = new Intent[2];
			
			paint.setColor(Color.GREEN);
			paint.setStrokeWidth(2);
			mCanvas.drawRect(138, 133, 638, 483, paint);
			paint.setColor(Color.BLUE);
			mCanvas.drawRect(138, 616, 638, 966, paint);
		}
		else if(mPicFrameType == picframe4x6_1in1)
		{
			mPickedData = new Intent[1];
			
			paint.setColor(Color.GREEN);
			paint.setStrokeWidth(2);
			mCanvas.drawRect(188, 249, 588, 849, paint);
		}
		else if(mPicFrameType == picframe4x6_2in1)
		{
			mPickedData = new Intent[2];
			
			paint.setColor(Color.GREEN);
			paint.setStrokeWidth(2);
			mCanvas.drawRect(88, 99, 688, 499, paint);
			paint.setColor(Color.BLUE);
			mCanvas.drawRect(88, 598, 688, 998, paint);
		}
		else if(mPicFrameType == picframe5x7_1in1)
		{
			mPickedData = new Intent[1];
			
			paint.setColor(Color.GREEN);
			paint.setStrokeWidth(2);
			mCanvas.drawRect(138, 199, 638, 899, paint);
		}
		else if(mPicFrameType == picframe5x7_2in1)
		{
			mPickedData = new Intent[2];
			
			paint.setColor(Color.GREEN);
			paint.setStrokeWidth(2);
			mCanvas.drawRect(38, 33, 738, 533, paint);
			paint.setColor(Color.BLUE);
			mCanvas.drawRect(38, 566, 738, 1066, paint);
		}	
		mImageView.setImageBitmap(previewBitmap);
	}
	
	/**
	 * For a picked image, first paints the region around the tapped slot white to erase the
	 * placeholder or an earlier image, stores the Intent in the slot, then draws the image at
	 * preview scale.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode == RESULT_OK)
		{
			if(requestCode == PICKER)
			{
				SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", MODE_PRIVATE);
				mPhotoSize = sharedPreferences.getInt("SetPhotoSize", Photo_3X5);
				mPicFrameType = sharedPreferences.getInt("SetFrameType", picframe3x5_4in1);
				paint.setColor(Color.WHITE);
				
				if(mPhotoSize == Photo_3X5)
				{
					if(mPicFrameType == picframe3x5_4in1)
					{
						// The tapped quadrant is chosen by comparing downx/downy with half of the
						// view's right and bottom edges. A tap exactly on a midline matches no
						// branch, so nothing is stored or cleared.
						if(downx<(mImageView.getRight()/2) && downy<(mImageView.getBottom()/2))
						{
							mPickedData[0] = data;
							mCanvas.drawRect(0, 0, paperWidth_half, paperHeight_half, paint);
						}
						else if(downx>(mImageView.getRight()/2) && downy<(mImageView.getBottom()/2))
						{
							// The top-right quadrant goes to index 2, not 1, because the print
							// loop maps index 2 to the right column.
							mPickedData[2] = data;
							mCanvas.drawRect(paperWidth_half, 0, paperWidth_50, paperHeight_half, paint);
						}
						else if(downx<(mImageView.getRight()/2) && downy>(mImageView.getBottom()/2))
						{
							mPickedData[1] = data;
							// 1098 is the last row of the 1099-pixel preview page.
							mCanvas.drawRect(0, paperHeight_half, paperWidth_half, 1098, paint);
						}
						else if(downx>(mImageView.getRight()/2) && downy>(mImageView.getBottom()/2))
						{
							mPickedData[3] = data;
							mCanvas.drawRect(paperWidth_half, paperHeight_half, paperWidth_50, 1098, paint);
						}
					}
					else
					{
						if(downy<(mImageView.getBottom()/2))
						{
							mPickedData[0] = data;
							mCanvas.drawRect(0, 0, paperWidth_50, paperHeight_half, paint);
						}
						else
						{
							mPickedData[1] = data;
							mCanvas.drawRect(0, paperHeight_half, paperWidth_50, 1098, paint);
						}
					}
				}
				else if(mPhotoSize == Photo_4X6)
				{
					// A single-slot layout ignores the tap position and clears the whole page.
					if(mPicFrameType == picframe4x6_1in1)
					{
						mPickedData[0] = data;
						mCanvas.drawRect(0, 0, paperWidth_50, 1098, paint);
					}
					else
					{
						if(downy<(mImageView.getBottom()/2))
						{
							mPickedData[0] = data;
							mCanvas.drawRect(0, 0, paperWidth_50, paperHeight_half, paint);
						}
						else
						{
							mPickedData[1] = data;
							mCanvas.drawRect(0, paperHeight_half, paperWidth_50, 1098, paint);
						}
					}
				}
				else if(mPhotoSize == Photo_5X7)
				{
					if(mPicFrameType == picframe5x7_1in1)
					{
						mPickedData[0] = data;
						mCanvas.drawRect(0, 0, paperWidth_50, 1098, paint);
					}
					else
					{
						if(downy<(mImageView.getBottom()/2))
						{
							mPickedData[0] = data;
							mCanvas.drawRect(0, 0, paperWidth_50, paperHeight_half, paint);
						}
						else
						{
							mPickedData[1] = data;
							mCanvas.drawRect(0, paperHeight_half, paperWidth_50, 1098, paint);
						}
					}
				}
				// Density 1 draws into the on-screen preview; the print thread later repeats this
				// at density 2 from the stored Intent.
				drawSelectedImage(previewBitmap, 1, data);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// Draws the picked image into its frame slot on background; inDensity is the scale factor (1 = preview, 2 = print)
	private void drawSelectedImage(Bitmap background, int inDensity, Intent data)
	{
		SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", MODE_PRIVATE);
		boolean autoCrop = sharedPreferences.getBoolean("SetAutoCrop", false);
		
		// A canvas of its own, so the print thread leaves mCanvas on the preview.
		Canvas canvas = new Canvas(background);
		
		Uri selectedImageUri = data.getData();
		Log.i(TAG, "URI="+selectedImageUri);
		
		// Asks MediaStore for a file path; the decoding below works on a path, not a stream.
		String[] filePathColumn = {MediaStore.Images.Media.DATA};
		// Without a cursor, a path column or a row, the path stays null and the stream below is used.
		Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
		
		String imgPath = null;
		if (cursor != null)
		{
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			if (columnIndex != -1 && cursor.moveToFirst())
				imgPath = cursor.getString(columnIndex);
			cursor.close();
		}
		
		// -----Start-----Bitmap Resize
		int width = background.getHeight() / 2;
		int height = background.getHeight() / 2;
		
		if(mPhotoSize == Photo_3X5)
		{
			height = 500 * inDensity;
			width = 350 * inDensity;
		}
		else if(mPhotoSize == Photo_4X6)
		{
			height = 600 * inDensity;
			width = 400 * inDensity;
		}
		else if(mPhotoSize == Photo_5X7)
		{
			height = 700 * inDensity;
			width = 500 * inDensity;
		}
		
		Log.i(TAG, "Target-size = "+width + " x " + height);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decodes only the dimensions, so no pixel memory is used.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgPath, opts);
		int oriWidth = opts.outWidth;
		int oriHeight = opts.outHeight;
		Log.i(TAG, "Selected image size = "+oriWidth +" x "+oriHeight);
		
		// Zero width and height mean the path could not be decoded. The content stream is copied
		// to a temp file under the storage root and the bounds are read again. Any exception is
		// swallowed and leaves the size at zero.
		if (oriWidth == 0 && oriHeight == 0)
		{
			try
			{
				InputStream is = this.getContentResolver().openInputStream(selectedImageUri);
				if (is == null)
					return; // Return silently.
				
				String fullPath = mSdCardPath+"/iCanPrint/temp";
				
				Log.d("TAG", "Alex: fullPath = "+fullPath);

				FileOutputStream os = new FileOutputStream(fullPath);
				byte[] buffer = new byte[4096];
				
				int count;
				while (true)
				{
					count = is.read(buffer);
					if (count <= 0)
						break;
					os.write(buffer, 0, count);
				}
				os.close();
				is.close();

				imgPath = fullPath;
				
				// Try again:
				BitmapFactory.decodeFile(imgPath, opts);
				oriWidth = opts.outWidth;
				oriHeight = opts.outHeight;
			}
			catch(Exception e) {}
		}
		
		double ceilOfWidth = 0;
		double ceilOfHeight = 0;
		
		// A landscape source is divided by the swapped target because it will be rotated or placed
		// in a landscape slot. Example: 4000x3000 for 3X5 at density 1 gives floor(4000/500)=8 and
		// floor(3000/350)=8, so the sample size is 8. A portrait 3000x4000 gives round(8.57)=9 and
		// round(8)=8.
		if(oriWidth > oriHeight)
		{
			ceilOfWidth = (Math.floor((double)oriWidth/height));
			ceilOfHeight = (Math.floor((double)oriHeight/width));
		}
		else
		// width<=height
		{
			ceilOfWidth = Math.round((double)oriWidth/width);
			ceilOfHeight = Math.round((double)oriHeight/height);
		}
		
		Log.i(TAG, "width inSampleSize = "+ceilOfWidth+", height inSampleSize = "+ceilOfHeight);
		
		// Taking the smaller factor keeps the decoded image from shrinking below the target in
		// either direction. The decoder treats values of 1 or less as 1 and may round larger
		// values down to a power of two.
		if(ceilOfWidth < ceilOfHeight)
		{
			opts.inSampleSize = (int) ceilOfWidth;
		}
		else
		{
			opts.inSampleSize = (int) ceilOfHeight;
		}
		Log.i(TAG, "Bitmap inSampleSize = "+opts.inSampleSize);
		
		opts.inJustDecodeBounds = false;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		bitmapImage = BitmapFactory.decodeFile(imgPath, opts);
		
		if(bitmapImage==null)
		{
			cannotGetImagePathMsg();
		}
		else
		{
			oriWidth = bitmapImage.getWidth(); 
			oriHeight = bitmapImage.getHeight();
			
			Log.i(TAG, "Width after sampled = "+ String.valueOf(oriWidth));
			Log.i(TAG, "Height after sampled = "+ String.valueOf(oriHeight));
			
			float fitRatio=0;
			int mDensity = inDensity;
			Log.i(TAG, "Density of Device = "+ mDensity);
			// The target box is oriented like the source: width by height for portrait, swapped
			// for landscape. Example: decoded 500x375 for 3X5 at density 1 compares with 500x350,
			// giving a ratio of 0.933 for fit or 1.0 for auto-crop.
			if(oriWidth <= oriHeight)
			{
				if(mPhotoSize == Photo_3X5)
				{
					fitRatio = getFitRatio(oriWidth, oriHeight, (350*mDensity), (500*mDensity));
					Log.i(TAG, "Photo_3X5: fitRatio = "+fitRatio);
				}
				else if(mPhotoSize == Photo_4X6)
				{
					fitRatio = getFitRatio(oriWidth, oriHeight, (400*mDensity), (600*mDensity));
					Log.i(TAG, "Photo_4X6: fitRatio = "+fitRatio);
				}
				else if(mPhotoSize == Photo_5X7)
				{
					fitRatio = getFitRatio(oriWidth, oriHeight, (500*mDensity), (700*mDensity));
					Log.i(TAG, "Photo_5X7: fitRatio = "+fitRatio);
				}
			}
			else
			{
				if(mPhotoSize == Photo_3X5)
				{
					fitRatio = getFitRatio(oriWidth, oriHeight, (500*mDensity), (350*mDensity));
					Log.i(TAG, "Photo_3X5: fitRatio = "+fitRatio);
				}
				else if(mPhotoSize == Photo_4X6)
				{
					fitRatio = getFitRatio(oriWidth, oriHeight, (600*mDensity), (400*mDensity));
					Log.i(TAG, "Photo_4X6: fitRatio = "+fitRatio);
				}
				else if(mPhotoSize == Photo_5X7)
				{
					fitRatio = getFitRatio(oriWidth, oriHeight, (700*mDensity), (500*mDensity));
					Log.i(TAG, "Photo_5X7: fitRatio = "+fitRatio);
				}
			}

			
			int scaledWidth = (int) (oriWidth * fitRatio);
			int scaledHeight = (int) (oriHeight * fitRatio);
			Log.i(TAG, "scaled image Width = "+ String.valueOf(scaledWidth));
			Log.i(TAG, "scaled image Height = "+ String.valueOf(scaledHeight));
			
			// Portrait frames rotate landscape images, landscape frames rotate portrait images
			if(mPicFrameType == picframe3x5_4in1 || mPicFrameType== picframe4x6_1in1 || mPicFrameType==picframe5x7_1in1)
			{
				// Rotating by 90 degrees swaps the scaled dimensions, so scaledBitmap's width
				// becomes the source's scaled height.
				if(oriWidth>oriHeight)
				{
					Matrix matrix = new Matrix();
					matrix.postScale(fitRatio, fitRatio);
					matrix.postRotate(90);
					scaledBitmap = Bitmap.createBitmap(bitmapImage, 0, 0, oriWidth, oriHeight, matrix, true);
				}
				else
				{
					Matrix matrix = new Matrix();
					matrix.postScale(fitRatio, fitRatio);
					scaledBitmap = Bitmap.createBitmap(bitmapImage, 0, 0, oriWidth, oriHeight, matrix, true);
				}
			}
			else
			{
				if(oriWidth<oriHeight)
				{
					Matrix matrix = new Matrix();
					matrix.postScale(fitRatio, fitRatio);
					matrix.postRotate(90);
					scaledBitmap = Bitmap.createBitmap(bitmapImage, 0, 0, oriWidth, oriHeight, matrix, true);
				}
				else
				{
					Matrix matrix = new Matrix();
					matrix.postScale(fitRatio, fitRatio);
					scaledBitmap = Bitmap.createBitmap(bitmapImage, 0, 0, oriWidth, oriHeight, matrix, true);
				}
			}
			
			// mRect is the source region of scaledBitmap, starting at its top-left and sized to
			// the slot. mRectF is the destination slot on the page, the preview rectangle
			// multiplied by density.
			Rect mRect = new Rect(0,0,0,0);
			RectF mRectF = new RectF(0,0,0,0);
			
			if(mPhotoSize == Photo_3X5)
			{
				if(mPicFrameType == picframe3x5_4in1)
				{
					mRect = new Rect(0,0,350*mDensity,500*mDensity);
					
					// During printing, downx/downy hold page-corner values such as (1552, 0) for
					// index 2, which fall past the view's midpoints and so select the right column
					// or bottom row.
					if(downx<(mImageView.getRight()/2) && downy<(mImageView.getBottom()/2))
					{
						mRectF = new RectF((25*mDensity), (33*mDensity),375*mDensity,533*mDensity);
					}
					else if(downx>(mImageView.getRight()/2) && downy<(mImageView.getBottom()/2))
					{
						mRectF = new RectF((400*mDensity), (33*mDensity),750*mDensity,533*mDensity);
					}
					else if(downx<(mImageView.getRight()/2) && downy>(mImageView.getBottom()/2))
					{
						mRectF = new RectF((25*mDensity), (566*mDensity),375*mDensity,1066*mDensity);
					}
					else if(downx>(mImageView.getRight()/2) && downy>(mImageView.getBottom()/2))
					{
						mRectF = new RectF((400*mDensity), (566*mDensity),750*mDensity,1066*mDensity);
					}
				}
				else
				{
					mRect = new Rect(0,0,500*mDensity,350*mDensity);
					
					if(downy<(mImageView.getBottom()/2))
					{
						mRectF = new RectF((138*mDensity), (133*mDensity),638*mDensity,483*mDensity);
					}
					else
					{
						mRectF = new RectF((138*mDensity), (616*mDensity),638*mDensity,966*mDensity);
					}
				}				
			}
			else if(mPhotoSize == Photo_4X6)
			{
				if(mPicFrameType == picframe4x6_1in1)
				{
					mRect = new Rect(0,0,400*mDensity,600*mDensity);
					mRectF = new RectF((188*mDensity), (249*mDensity),588*mDensity,849*mDensity);
				}
				else
				{
					mRect = new Rect(0,0,600*mDensity,400*mDensity);
					
					if(downy<(mImageView.getBottom()/2))
					{
						mRectF = new RectF((88*mDensity), (99*mDensity),688*mDensity,499*mDensity);
					}
					else
					{
						mRectF = new RectF((88*mDensity), (598*mDensity),688*mDensity,998*mDensity);
					}
				}		
			}
			else if(mPhotoSize == Photo_5X7)
			{
				if(mPicFrameType == picframe5x7_1in1)
				{
					mRect = new Rect(0,0,500*mDensity,700*mDensity);
					mRectF = new RectF((138*mDensity), (199*mDensity),638*mDensity,899*mDensity);
				}
				else
				{
					mRect = new Rect(0,0,700*mDensity,500*mDensity);
					
					if(downy<(mImageView.getBottom()/2))
					{
						mRectF = new RectF((38*mDensity), (33*mDensity),738*mDensity,533*mDensity);
					}
					else
					{
						mRectF = new RectF((38*mDensity), (566*mDensity),738*mDensity,1066*mDensity);
					}
				}		
			}

			if(autoCrop)
			{
				// With auto-crop, the source window is centered on the scaled image instead of
				// anchored at its top-left.
				mRect = cropRect(scaledBitmap.getWidth(), scaledBitmap.getHeight(), mDensity);
			}
			
			Log.i(TAG, ""+mRect);
			canvas.drawBitmap(scaledBitmap, mRect, mRectF, null);
			
			// Only the preview is shown on screen.
			if(inDensity==1)
			{
				mImageView.setImageBitmap(background);
			}
			
			if(bitmapImage!=null || !bitmapImage.isRecycled())
			{
				bitmapImage.recycle();
				bitmapImage = null;
			}
			if(scaledBitmap!=null || !scaledBitmap.isRecycled())
			{
				scaledBitmap.recycle();
				scaledBitmap = null;
			}
			System.gc();
		}
		
		// -----End-----Bitmap Resize
	}

	/**
	 * Printing requires a printer IP and type in preferences; the string "null" is the default
	 * that marks either as unset.
	 */
	private View.OnClickListener printListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v)
		{
			SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", MODE_PRIVATE);
			String mCurrentPrinterIP = sharedPreferences.getString("selectedPrinterIP", "null");
			String mCurrentPrinterType = sharedPreferences.getString("selectedPrinterType", "null");
			if (mCurrentPrinterIP.equals("null") || mCurrentPrinterType.equals("null"))
			{
				Toast.makeText(ViewPicFrameActivity.this, getString(R.string.install_printer), Toast.LENGTH_LONG).show();
			}
			else
			{
				// The dialog is shown on the UI thread before the worker thread starts building
				// the page.
				if (checkPoints(IMAGE_PRINT_COST_POINTS))
				{
					mProgressdialog.show();
					
					new Thread()
					{
						@Override
						public void run()
						{
							// The slot count comes from the array length, so it follows the frame
							// type chosen in showPicFrame.
							int numOfPic = mPickedData.length;
							Log.i(TAG, "numOfPic: "+numOfPic);
							printBitmap = Bitmap.createBitmap(paperWidth_50*2, paperHeight_70*2, Bitmap.Config.RGB_565);
							printBitmap.eraseColor(PIXEL_COLOR_WHITE);
							
							for(int i=0;i<numOfPic; i++)
							{
								// Writes synthetic touch positions into the shared downx/downy
								// fields so that the slot tests in drawSelectedImage pick slot i
								// at print scale.
								if(i == 0)
								{
									downx=0;
									downy=0;
								}
								else if(i == 1)
								{
									downx=0;
									downy=paperHeight_70*2;
								}
								else if(i == 2)
								{
									downx=paperWidth_50*2;
									downy=0;
								}
								else if(i == 3)
								{
									downx=paperWidth_50*2;
									downy=paperHeight_70*2;
								}
								
								if(mPickedData[i] != null)
								{
									// Density 2 doubles every slot size and destination to match
									// the 1552x2198 page.
									drawSelectedImage(printBitmap, 2, mPickedData[i]);
								}
							}
							
							try 
							{
								SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", MODE_PRIVATE);
								SharedPreferences.Editor spEditor = sharedPreferences.edit();
								// Each print overwrites the same fixed file under the storage
								// root.
								String savepath = mSdCardPath + "/iCanPrint/picframe.png";
								File saveFile = new File(savepath);
								try
								{
									FileOutputStream outstream = new FileOutputStream(saveFile);
									printBitmap.compress(Bitmap.CompressFormat.PNG, 100, outstream);
									outstream.close();
								} catch (FileNotFoundException e1) {
									e1.printStackTrace();
								}
								File picframeimage = new File(savepath);
								
								// The saved file must exist before the flag is set and the next
								// screen opens; otherwise an alert is shown and the thread ends
								// without posting to handler1.
								if(picframeimage.exists() == false)
								{
									cannotGetImagePathMsg();
									return;
								}
								
								spEditor.putBoolean("resumeByViewPicFrameActivity", true);
								spEditor.commit();
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Message 1 is handled on the main thread, since handler1 is created
							// with the activity and bound to its looper.
							handler1.sendEmptyMessage(1);
							
							if(printBitmap != null)
							{
								if(!printBitmap.isRecycled())
								{
									printBitmap.recycle();
									printBitmap = null;
								}
							}	
							System.gc();
						}
					}.start();
				}
			}
		}
	};
	
	/**
	 * Message 1 closes the progress dialog and opens FileManagerActivity; other codes are ignored.
	 */
	private Handler handler1 = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			Log.d(TAG, "handleMessage(" + String.valueOf(msg.what) +")");
			switch (msg.what) 
			{
				case 1:
					mProgressdialog.dismiss();
					Intent intent = new Intent(ViewPicFrameActivity.this, FileManagerActivity.class);
					startActivity(intent);
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Shown when the picked image cannot be decoded or the print output file is missing. The
	 * print thread calls it too, so the dialog is built on the UI thread, which also closes the
	 * progress dialog.
	 */
	public void cannotGetImagePathMsg()
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mProgressdialog.dismiss();
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ViewPicFrameActivity.this);
				dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
				dialogBuilder.setTitle(R.string.cannot_find_image);
				dialogBuilder.setMessage(R.string.save_image_before_print_it);
				dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = dialogBuilder.create();
				alert.show();
			}
		});
	}
	
	/**
	 * hCrop/vCrop is the target box. The larger of the two ratios covers the box (auto-crop) and
	 * the smaller fits inside it. Example: a 400x600 picture and a 350x500 box give 0.875 and
	 * 0.833, so auto-crop gives 350x525 and fit gives 333x500.
	 */
	private float getFitRatio(int picWidth, int picHeight, int hCrop, int vCrop)
	{
			float fitWidthRatio = (float)hCrop/(float)picWidth;
			float fitHeightRatio = (float)vCrop/(float)picHeight;
			Log.i(TAG, "fitWidthRatio = "+fitWidthRatio);
			Log.i(TAG, "fitHeightRatio = "+fitHeightRatio);
			
			float fitRatio = 0;
			SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", MODE_PRIVATE);
			boolean autoCrop = sharedPreferences.getBoolean("SetAutoCrop", false);
			if(fitWidthRatio>fitHeightRatio)
			{
				if(autoCrop)
				{
					fitRatio = fitWidthRatio; 
				}
				else
				{
					fitRatio = fitHeightRatio;
				}
			}
			else
			{
				if(autoCrop)
				{
					fitRatio = fitHeightRatio;
				}
				else
				{
					fitRatio = fitWidthRatio;
				}		
			}
			
			return fitRatio;	
	}
	
	/**
	 * Returns a slot-sized window centered on a wid x hei image. Example: a 350x525 image for
	 * 3x5_4in1 at density 1 gives x=0 and y=12, so Rect(0,12,350,512). An image smaller than the
	 * slot yields negative offsets.
	 */
	private Rect cropRect(int wid, int hei, int density)
	{
		Rect rt = new Rect(0,0,0,0);
		int x=0;
		int y=0;
		float w,h;
		w = wid;
		h = hei;
		
		float ratio = w/h;
		
		switch(mPicFrameType)
		{
			case picframe3x5_4in1:
				x = (wid - 350*density)/2;
				y = (hei - 500*density)/2;
				rt = new Rect(x, y, 350*density+x, 500*density+y);
				break;
				
			case picframe3x5_2in1:
				x = (wid - 500*density)/2;
				y = (hei - 350*density)/2;
				rt = new Rect(x, y, 500*density+x, 350*density+y);
				break;
				
			case picframe4x6_1in1:
				x = (wid - 400*density)/2;
				y = (hei - 600*density)/2;
				rt = new Rect(x, y, 400*density+x, 600*density+y);
				break;
				
			case picframe4x6_2in1:
				x = (wid - 600*density)/2;
				y = (hei - 400*density)/2;
				rt = new Rect(x, y, 600*density+x, 400*density+y);
				break;
				
			case picframe5x7_1in1:
				x = (wid - 500*density)/2;
				y = (hei - 700*density)/2;
				rt = new Rect(x, y, 500*density+x, 700*density+y);
				break;
				
			case picframe5x7_2in1:
				x = (wid - 700*density)/2;
				y = (hei - 500*density)/2;
				rt = new Rect(x, y, 700*density+x, 500*density+y);
				break;
			
		}
		
		Log.i(TAG, ""+rt);
		return rt;	
	}
	
	private void getSdCardPath()
	{
		// -----get SDCard root path-----
		mSdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		Log.i(TAG, "mSdCardPath = "+mSdCardPath);
	}
	
	
	/**
	 * Check if having enough printing points for printing job
	 * 
	 * @param getCost : the printing cost
	 * @return boolean : is true, if the printing points are not below the cost or the user is a VIP.
	 */
	private boolean checkPoints(int getCost)
	{
		// A VIP flag skips the points check entirely.
		boolean istisvip = getSharedPreferences("iCanPrint", MODE_PRIVATE).getBoolean("User is TIS VIP", false);
		// Not enough points opens a dialog whose OK button leads to the purchase screen; the
		// method returns false at once without waiting for the choice, and no points are deducted
		// here.
		if(getPrintingPoint()<getCost && istisvip==false)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(ViewPicFrameActivity.this);
			builder.setTitle(R.string.info);
			builder.setIcon(R.drawable.ic_coin_add);
			builder.setMessage(R.string.no_printing_point);
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(ViewPicFrameActivity.this, PurchasePointActivity.class);
					startActivity(intent);
				}
			});
			builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			});
			builder.create().show();
			return false;
		}
		else
		{
			return true;
		}
	}
	
	private int getPrintingPoint()
	{
		SharedPreferences sharedPreferences;
		sharedPreferences = getSharedPreferences("iCanPrint", MODE_PRIVATE);
		// A user with no stored value is treated as having 20 points.
		int printingPoint_getFromPref = sharedPreferences.getInt("pagePrintingPoint", 20);
		
		return printingPoint_getFromPref;
	}
	
	/**
	 * On back, frees every bitmap still held and finishes the activity; the key then also reaches
	 * the default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Release the bitmaps and close the activity when the back key is pressed
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	
        	if(bitmapImage!=null && !bitmapImage.isRecycled())
			{
				bitmapImage.recycle();
				bitmapImage = null;
			}
            if(previewBitmap!=null && !previewBitmap.isRecycled())
            {
            	previewBitmap.recycle();
            	previewBitmap = null;
            }
            if(scaledBitmap!=null && !scaledBitmap.isRecycled())
            {
            	scaledBitmap.recycle();
            	scaledBitmap = null;
            }
            if(printBitmap!=null && !printBitmap.isRecycled())
            {
            	printBitmap.recycle();
            	printBitmap = null;
            }
			System.gc();
			this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Builds a smart-banner ad view and adds it to the layout only after an ad has loaded and the
	 * view is not already shown.
	 */
	private void AdMobBanner()
	{
		// AdMob banner
		mAdView = new AdView(this);
		mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
		mAdView.setAdSize(AdSize.SMART_BANNER);			
		AdRequest mAdRequest = new AdRequest.Builder().build();
		mAdView.setAdListener(new AdListener() {
				
				@Override
				public void onAdOpened() {
				}
				
				@Override
				public void onAdLoaded() {
					// AdView becomes visible
					if(mAdView.getParent()==null)
		    		{
						mLinearLayout.addView(mAdView);
		    		}
				}
				
				@Override
				public void onAdLeftApplication() {
				}
				
				@Override
				public void onAdFailedToLoad(int errorCode) {
				}
				
				@Override
				public void onAdClosed() {
				}
			});
			
			mAdView.loadAd(mAdRequest);
	}
	
	/**
	 * Releases the ad view if one was created.
	 */
	@Override
	public void onDestroy() {
	 // Destroy the AdView.
	    if (mAdView != null) {
	    	mAdView.destroy();
	    	Log.e(TAG, "adView destroyed");
	    }
	    super.onDestroy();
	}
}
