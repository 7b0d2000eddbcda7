/*
 * Lets the user pick a printer, paper size, orientation, color mode, scaling, copies and a PDF
 * page range, and hands the result to the rest of the app only through the "iCanPrint" shared
 * preferences. Creation reads the Wi-Fi BSSID, then checkWifi rebuilds the numbered "current
 * printer" entries, then initViews fills the spinners and restores the saved choices, and
 * setListeners wires the controls. Print, Preview and Back all write the same setting keys plus
 * resumeByPrintSetting, then finish. Only Print sets goingToPrint to true, and it first checks the
 * printer, the picked file, the copies, the page range and the user's points.
 */
package com.selvania.ezprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;

/**
 * Print setting page
 */
public class PrintSettingActivity extends Activity {

	private static final String TAG = "PrintSettingActivity";
	private static final int SCALING_MAX_VALUE = 200;
	
	/**
	 * Points charged per copy when the job is an image rather than a PDF. For example, 2 copies
	 * need 2 * 5 = 10 points in printListener.
	 */
	public static final int IMAGE_PRINT_COST_POINTS = 5;
	
	/**
	 * Holds the filtered current printers followed by one final "add network printer" entry. The
	 * selection listener in setPrinterSpinner relies on that entry being last.
	 */
	private Spinner mPrinterSpinner;
	private Spinner mPaperSizeSpinner;
	private Spinner mOrientationSpinner;
	private Spinner mColorSpinner;
	private Spinner mScalingSpinner;

	private Button mPrintButton;
	private Button mPreviewButton;
	
	private SeekBar mScalingSeekbar;
	private TextView mScalingNumber;
	private EditText mCopies;
	private EditText mRangeFrom;
	private EditText mRangeTo;
	private Button mZoomInButton;
	private Button mZoomOutButton;
	private Button mCopyPlusButton;
	private Button mCopyMinusButton;
	private LinearLayout mRangeLinearLayout;
	
	/**
	 * Item text for the four setting spinners. The preferences store selected positions rather
	 * than text, so reordering these entries changes what previously saved indexes mean.
	 */
	private String[] paperSizeArray;
	private String[] orientationArray;
	private String[] colorArray;
	private String[] scalingArray;
	
	// Print settings
	private int mOrientation;
	/**
	 * Positions restored from preferences by loadPrintSettings and applied to the spinners. Save
	 * paths read the spinners directly instead of these fields.
	 */
	private int mColorSpace;
	private int mPaperSize;
	private int mScalingSize;
	/**
	 * Units differ by writer: loadPrintSettings stores a fraction (1.5 means 150%), while the seek
	 * bar listener and the save paths store the raw percent.
	 */
	private float mScalingValue;
	/**
	 * Upper bound for the page range, read from "pdfPageCountForViewPdfActivity" and defaulting to
	 * 1.
	 */
	private int mPdfTotalPages;
	private int mPdfPrintEndPage;
	private int mPdfCurrentPage;
	/**
	 * Decides whether the page range row is shown and whether printing is charged per page or at
	 * the image rate.
	 */
	private boolean mIsPrintingPdf;
	
	/**
	 * BSSID of the connected Wi-Fi, or "NA" when none could be read. checkWifi matches saved
	 * printers against this value, so it must be set before that method runs.
	 */
	private String mWiFi_BSSID;
	
    /**
     * Container for the banner ad. It is assigned only when ads are enabled, and only the ad
     * listener uses it.
     */
    private LinearLayout mLinearLayout;
    private AdView mAdView;
	
	private View.OnClickListener zoominListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Raises the custom scale by one percent. SeekBar.setProgress clamps the value at the
			// bar's maximum, so repeated taps stop there.
			int value = mScalingSeekbar.getProgress();
			value = value + 1;
			mScalingSeekbar.setProgress(value);
		}
	};
	
	private View.OnClickListener zoomoutListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int value = mScalingSeekbar.getProgress();
			// Lowers the scale by one percent but never below 1, so a custom scale of 0% cannot be
			// reached with this button.
			if (value > 1) value -= 1;
			mScalingSeekbar.setProgress(value);
		}
	};
	
	private SeekBar.OnSeekBarChangeListener scalingChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Keeps the percent label in step with the bar for both drag and button changes. The
			// value is stored here as a whole percent, such as 120.0 for 120%.
			mScalingValue = seekBar.getProgress();
			mScalingNumber.setText(String.valueOf(seekBar.getProgress()) + "%");
		}
	};
	
	private View.OnClickListener plusListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// An empty copies field is left unchanged rather than treated as zero.
			if (!mCopies.getText().toString().isEmpty()) {
				int c = Integer.valueOf(mCopies.getText().toString());
				c = c + 1;
				mCopies.setText(String.valueOf(c));
			}

		}
	};
	
	private View.OnClickListener minusListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (!mCopies.getText().toString().isEmpty()) {
				int c = Integer.valueOf(mCopies.getText().toString());
				// Copies never go below 1. At 1 the field is simply rewritten with the same value.
				if (c > 1) c = c - 1;
				mCopies.setText(String.valueOf(c));
			}
		}
	};
	
	private View.OnClickListener printListener = new View.OnClickListener() {
		// check print settings and go to print
		@Override
		public void onClick(View v) {
			// Checks run in a fixed order: printer chosen, picked file present, copies valid,
			// range valid, then points. Any failure shows a dialog and skips the commit, so
			// pending edits such as SetCopies are discarded.
			SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
			SharedPreferences.Editor spEditor = sharedPreferences.edit();
			String printerIP = sharedPreferences.getString("selectedPrinterIP", "null");
			String printerType = sharedPreferences.getString("selectedPrinterType", "null");
			
			// The literal string "null" marks "no printer selected"; setPrinterSpinner writes it
			// when the add entry is chosen.
			if (!printerIP.equals("null") && !printerType.equals("null")) {
				
				String pickedFilePath = sharedPreferences.getString("pickedFile", "");
				File imageFile = new File(pickedFilePath);
				// The path comes from "pickedFile". An empty or stale path fails exists() and
				// shows the save-image dialog instead.
				if ( !imageFile.exists() ) {
					cannotGetImagePathMsg();
				} else {
					String text = mCopies.getText().toString();
					// checkNumber accepts only integers above zero, so "0", "-2", "abc" and an
					// empty field all lead to invalidCopies.
					if (checkNumber(text)) {
						
						int copies = Integer.valueOf(mCopies.getText().toString());
						spEditor.putInt("SetCopies", copies);
						// Stays 10000 unless a page range is read below. A PDF charge without a
						// range would therefore be copies * 10000 points.
						int printPages = 10000;
						
						// isShown is false while the row is INVISIBLE (image jobs), so the range
						// is neither validated nor saved then.
						if (mRangeLinearLayout.isShown() && mIsPrintingPdf) {
							String textFrom = mRangeFrom.getText().toString();
							String textTo = mRangeTo.getText().toString();
							
							if (!checkNumber(textFrom) || !checkNumber(textTo)) {
								invalidRange();
								return;
							} else {
								int numberFrom = Integer.valueOf(textFrom);
								int numberTo = Integer.valueOf(textTo);
								
								Log.d(TAG,"print from " + numberFrom + " to " + numberTo);
								
								// The lower bound 1 is already enforced by checkNumber. With 10
								// pages, 3..5 passes, 6..4 fails (from > to) and 2..11 fails
								// (beyond total).
								if (numberTo > mPdfTotalPages || (numberFrom > numberTo)) {
									invalidRange();
									return;
								}
								spEditor.putInt("BeginPageNumber", numberFrom);
								spEditor.putInt("EndPageNumber", numberTo);
								// Inclusive count, so from 3 to 5 gives 5 - 3 + 1 = 3 pages.
								printPages = numberTo - numberFrom + 1;
							}
						}
						// check user has enough printing points
						if ( mIsPrintingPdf ? checkPoints(copies*printPages) : checkPoints(copies*IMAGE_PRINT_COST_POINTS)   ) {
							
							spEditor.putInt("SetOrientation", mOrientationSpinner.getSelectedItemPosition());
							spEditor.putInt("SetColorSpace", mColorSpinner.getSelectedItemPosition());
							spEditor.putInt("SetPaperSize", mPaperSizeSpinner.getSelectedItemPosition());
							spEditor.putInt("SetScalingSize", mScalingSpinner.getSelectedItemPosition());
							// The bar is enabled only for the custom scale entry. With any other
							// scaling option, the previously stored ScalingValue is left as it
							// was.
							if (mScalingSeekbar.isEnabled()) {
								mScalingValue = mScalingSeekbar.getProgress();
								// Stored as a fraction: a progress of 150 is saved as 1.5, which
								// loadPrintSettings turns back into 150.
								spEditor.putFloat("ScalingValue", mScalingValue/100);
							}
							
							// Tells the screen being returned to that settings were saved, and
							// that it should print rather than preview.
							spEditor.putBoolean("resumeByPrintSetting", true);
							spEditor.putBoolean("goingToPrint", true);
							// commit writes synchronously, so the values are on disk before finish
							// returns control to the previous screen.
							spEditor.commit();
							
							Log.i(TAG,"Print settings:");
							Log.i(TAG,"Paper Size = " + mPaperSizeSpinner.getSelectedItem().toString() );
							Log.i(TAG,"Orientation = " + mOrientationSpinner.getSelectedItem().toString() );
							Log.i(TAG,"Color Space = " + mColorSpinner.getSelectedItem().toString() );
							Log.i(TAG,"Scaling Size = " + mScalingSpinner.getSelectedItem().toString() );
							Log.i(TAG,"Scaling Value = " + String.valueOf(mScalingValue) );
							
							finish();
							
						}//end if check points
						
					} else {
						invalidCopies();
					}//end else (check valid copies)
				}// end image file check
				
			} else {
				Toast.makeText(PrintSettingActivity.this, getString(R.string.install_printer), Toast.LENGTH_LONG).show();	
			}
		}
	};
	
	private View.OnClickListener previewListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Saves the same setting keys as Print but skips the printer, file, copies and points
			// checks. It also sets goingToPrint to false so the caller previews instead of
			// printing.
			SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
			SharedPreferences.Editor spEditor = sharedPreferences.edit();
			
			spEditor.putInt("SetOrientation", mOrientationSpinner.getSelectedItemPosition());
			spEditor.putInt("SetColorSpace", mColorSpinner.getSelectedItemPosition());
			spEditor.putInt("SetPaperSize", mPaperSizeSpinner.getSelectedItemPosition());
			spEditor.putInt("SetScalingSize", mScalingSpinner.getSelectedItemPosition());
			if (mScalingSeekbar.isEnabled()) {
				mScalingValue = mScalingSeekbar.getProgress();
				spEditor.putFloat("ScalingValue", mScalingValue/100);
			}
			// Range validation matches printListener. Returning early skips commit, so none of the
			// settings put above are saved.
			if (mRangeLinearLayout.isShown() && mIsPrintingPdf) {
				// Save range information
				String textFrom = mRangeFrom.getText().toString();
				String textTo = mRangeTo.getText().toString();
				
				if (!checkNumber(textFrom) || !checkNumber(textTo)) {
					invalidRange();
					return;
				} else {
					int numberFrom = Integer.valueOf(textFrom);
					int numberTo = Integer.valueOf(textTo);
					
					Log.d(TAG,"print from " + numberFrom + " to " + numberTo);
					
					if (numberTo > mPdfTotalPages || (numberFrom > numberTo)) {
						invalidRange();
						return;
					}
					spEditor.putInt("BeginPageNumber", numberFrom);
					spEditor.putInt("EndPageNumber", numberTo);
				}
			}
			
			spEditor.putBoolean("resumeByPrintSetting", true);
			spEditor.putBoolean("goingToPrint", false);
			spEditor.commit();
			
			Log.i(TAG,"Print settings:");
			Log.i(TAG,"Paper Size = " + mPaperSizeSpinner.getSelectedItem().toString() );
			Log.i(TAG,"Orientation = " + mOrientationSpinner.getSelectedItem().toString() );
			Log.i(TAG,"Color Space = " + mColorSpinner.getSelectedItem().toString() );
			Log.i(TAG,"Scaling Size = " + mScalingSpinner.getSelectedItem().toString() );
			Log.i(TAG,"Scaling Value = " + String.valueOf(mScalingValue) );
			finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only used to read the ad-free flag; every other method opens the same preference file
		// itself.
		final SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
		
		setContentView(R.layout.activity_printsetting);
		
		findViews();
		
		// On failure the user is warned but setup continues with "NA", so only printers stored
		// with "SNMP" (or "NA") pass checkWifi.
		if ( !getWiFiBSSID() ) {
			mWiFi_BSSID = "NA";
			cannotGetWiFiBSSID();
		}
		
		// Must run after the BSSID is known and before initViews, because setPrinterSpinner reads
		// the currentPrinterCount that checkWifi writes.
		checkWifi();
		
		initViews();
		
		setListeners();
	
		// load Ad Banner
	    boolean istisnoad = sharedPreferences.getBoolean("No AD", false);
	    if(!istisnoad)
	    {
		    mLinearLayout = (LinearLayout)findViewById(R.id.adViewInPrintSetting);
	    	AdMobBanner();
	    }

	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Rebuilds the printer list and reloads saved settings, so new printers from PrinterList
		// appear on return. Choices changed on screen but not yet saved are replaced by the stored
		// values.
		checkWifi();

		initViews();
		
		setListeners();
		
	}
	
	/**
	 * Looks up every control once; all later methods assume these fields are non-null.
	 */
	private void findViews() {
		
		mPrinterSpinner = (Spinner) findViewById(R.id.selectPrintersPinner);
		mPaperSizeSpinner = (Spinner) findViewById(R.id.paperSizePinner);
		mOrientationSpinner = (Spinner) findViewById(R.id.orientationSpinner);
		mColorSpinner = (Spinner) findViewById(R.id.colorOrGraySpinner);
		mScalingSpinner = (Spinner) findViewById(R.id.scalingSpinner);
		mPrintButton = (Button) findViewById(R.id.printButton);
		mPreviewButton = (Button) findViewById(R.id.printImageButton);
		mScalingSeekbar = (SeekBar) findViewById(R.id.scalingSeekBar);
		mScalingNumber = (TextView) findViewById(R.id.scalingValueTextview);
		mCopies = (EditText) findViewById(R.id.copies);
		mRangeFrom = (EditText) findViewById(R.id.from);
		mRangeTo = (EditText) findViewById(R.id.to);
		mZoomInButton = (Button) findViewById(R.id.zoomin);
		mZoomOutButton = (Button) findViewById(R.id.zoomout);
		mCopyPlusButton = (Button) findViewById(R.id.plus);
		mCopyMinusButton = (Button) findViewById(R.id.minus);
		mRangeLinearLayout = (LinearLayout) findViewById(R.id.rangeLinearLayout);
		
	}
	
	/**
	 * Rebuilds all spinners and then overlays the saved state. It is safe to call repeatedly,
	 * since each call replaces the adapters and resets the scale to 100% before loading.
	 */
	private void initViews() {
		
		SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
		
		String mStringAuto = getResources().getString(R.string.auto);
		String mStringPortrait = getResources().getString(R.string.portrait);
		String mStringLandscape = getResources().getString(R.string.landscape);
		
		String mStringColor = getResources().getString(R.string.color);
		String mStringGrayscale = getResources().getString(R.string.grayscale);
		String mStringFitToPage = getResources().getString(R.string.fit_to_page);
		String mStringActualSize = getResources().getString(R.string.actual_size);
		String mStringCustomScale = getResources().getString(R.string.custom_scale);
		
		
		paperSizeArray = new String[3];
		// Paper names are fixed strings rather than resources, and their positions 0 to 2 are what
		// SetPaperSize stores.
		paperSizeArray[0] = "A4";
		paperSizeArray[1] = "B5";
		paperSizeArray[2] = "Letter";
		
		orientationArray = new String[3];
		orientationArray[0] = mStringAuto;
		orientationArray[1] = mStringPortrait;
		orientationArray[2] = mStringLandscape;
		
		colorArray = new String[2];
		colorArray[0] = mStringColor;
		colorArray[1] = mStringGrayscale;
		
		// Position 5 is the custom scale. initViews and the scaling spinner listener both test for
		// 5 to unlock the zoom buttons and seek bar.
		scalingArray = new String[6];
		scalingArray[0] = mStringFitToPage;
		scalingArray[1] = mStringActualSize;
		scalingArray[2] = "3X5 (89 x 127 mm)";
		scalingArray[3] = "4X6 (102 x 152 mm)";
		scalingArray[4] = "5X7 (127 x 178 mm)";
		scalingArray[5] = mStringCustomScale;
		
		setPrinterSpinner();
		setPaperSizeSpinner();
		setOrientationSpinner();
		setColorSpinner();
		setScalingSpinner();
		
		// A default display that loadPrintSettings overwrites with the stored ScalingValue a few
		// lines later.
		mScalingSeekbar.setProgress(100);
		mScalingNumber.setText(String.valueOf(100) + "%");
		
		mCopyPlusButton.setBackgroundColor(Color.rgb(255, 192, 0));
		mCopyMinusButton.setBackgroundColor(Color.rgb(255, 192, 0));
		
		loadPrintSettings();
		
		// If range feature is available
		mIsPrintingPdf = sharedPreferences.getBoolean("IsPrintingPDF", true);
		mPdfTotalPages = sharedPreferences.getInt("pdfPageCountForViewPdfActivity", 1);
		// The range fields start from the last saved BeginPageNumber and EndPageNumber, which the
		// save paths also write.
		mPdfCurrentPage = sharedPreferences.getInt("BeginPageNumber", 1);
		mPdfPrintEndPage = sharedPreferences.getInt("EndPageNumber", 1);
		
		if (mIsPrintingPdf) {
			mRangeLinearLayout.setVisibility(LinearLayout.VISIBLE);
			mRangeFrom.setText(Integer.toString(mPdfCurrentPage));
			mRangeTo.setText(String.valueOf(mPdfPrintEndPage));
		} else {
			// INVISIBLE keeps the row's space in the layout while making isShown return false,
			// which the save paths use to skip the range.
			mRangeLinearLayout.setVisibility(LinearLayout.INVISIBLE);
		}
		
		// Sets the zoom controls directly from the restored selection, so the bar's enabled state
		// is correct even before the spinner listener fires.
		if (mScalingSpinner.getSelectedItemPosition() == 5) {
			mZoomInButton.setEnabled(true);
			mZoomInButton.setBackgroundColor(Color.rgb(255, 192, 0));
			mZoomOutButton.setEnabled(true);
			mZoomOutButton.setBackgroundColor(Color.rgb(255, 192, 0));
			mScalingSeekbar.setEnabled(true);
		} else {
			mZoomInButton.setEnabled(false);
			mZoomInButton.setBackgroundColor(Color.rgb(68, 68, 68));
			mZoomOutButton.setEnabled(false);
			mZoomOutButton.setBackgroundColor(Color.rgb(68, 68, 68));
			mScalingSeekbar.setEnabled(false);
		}
		
		// remove focus from EditText
		findViewById(R.id.mainLayout).requestFocus();
		
	}
	
	/**
	 * Reattaching on each resume is harmless, because each setter replaces the previous listener.
	 */
	private void setListeners() {
		mZoomInButton.setOnClickListener(zoominListener);
		mZoomOutButton.setOnClickListener(zoomoutListener);
		mCopyPlusButton.setOnClickListener(plusListener);
		mCopyMinusButton.setOnClickListener(minusListener);
		mPrintButton.setOnClickListener(printListener);
		mPreviewButton.setOnClickListener(previewListener);
		
		mScalingSeekbar.setOnSeekBarChangeListener(scalingChangeListener);
	}
	
	private void setPrinterSpinner() {
	
		// Reads only the "current" entries that checkWifi has just rebuilt, not the full saved
		// printer list.
		SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
		int currentPrinterCount = sharedPreferences.getInt("currentPrinterCount", 0);
		
		Log.i(TAG, "Current printer count = " + currentPrinterCount);
		
		// One extra slot for the add entry, so 2 printers give an array of 3 with the add entry at
		// index 2.
		String [] printerArray = new String[currentPrinterCount+1];
		
		String printerName;
		
		for (int i = 0 ; i < currentPrinterCount ; i++) {
			// Preference keys are numbered from 1 while the array starts at 0, hence i+1.
			printerName = sharedPreferences.getString("currentPrinterName" + String.valueOf(i+1), "");
			printerArray[i] = printerName;
			Log.d(TAG, "printerArray["+i+"]: " + printerName);
		}
		
		printerArray[currentPrinterCount] = getString(R.string.add_network_printer);
		
		ArrayAdapter<String> printerListAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, printerArray);
		mPrinterSpinner.setAdapter(printerListAdapter);
		
		mPrinterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
				SharedPreferences.Editor spEditor = sharedPreferences.edit();
				
				// position equals currentPrinterCount when "Add new printer" item is clicked
				int currentPrinterCount = sharedPreferences.getInt("currentPrinterCount", 0);
				// The add entry sits at index currentPrinterCount. With no printers it is the only
				// item, so the initial selection lands on it and clears the selected printer.
				if (position == currentPrinterCount) {
					spEditor.putString("selectedPrinterName", "null");
					spEditor.putString("selectedPrinterType", "null");
					spEditor.putString("selectedPrinterIP", "null");
					spEditor.commit();
					
					// With no printers the user is asked first. Otherwise PrinterList opens
					// directly, and onResume rebuilds the list when the user returns.
					if (currentPrinterCount == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(PrintSettingActivity.this);
						builder.setTitle(R.string.add_network_printer);
						builder.setMessage(getString(R.string.add_network_printer) + "?");
						builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(PrintSettingActivity.this, PrinterList.class);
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
					} else {
						Intent intent = new Intent(PrintSettingActivity.this, PrinterList.class);
						startActivity(intent);
					}
					
				} else { 
					// Spinner position p maps to current entry p+1, so position 0 reads
					// currentPrinterModel1 and currentPrinterIP1.
					String type = sharedPreferences.getString("currentPrinterModel" + String.valueOf(position+1), "");
					String ip = sharedPreferences.getString("currentPrinterIP" + String.valueOf(position+1), "");
					String printer = mPrinterSpinner.getSelectedItem().toString();
					
					// These three keys are what printListener checks before allowing a print.
					spEditor.putString("selectedPrinterName", printer);
					spEditor.putString("selectedPrinterType", type);
					spEditor.putString("selectedPrinterIP", ip);
					spEditor.commit();
					
					Log.i(TAG, "Selected printer type: " + type + "  Selected printer IP: " + ip);
				}
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
         });
		
	}
	
	private void setPaperSizeSpinner() {
		
		// Selection is only logged; the chosen position is read from the spinner when settings are
		// saved.
		ArrayAdapter<String> paperSizeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, paperSizeArray);
		mPaperSizeSpinner.setAdapter(paperSizeAdapter);
		
		mPaperSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i(TAG,"Set paper size: " + parent.getItemAtPosition(position).toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
         });
		
	}
	
	private void setOrientationSpinner() {
		
		ArrayAdapter<String> orientationAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, orientationArray);
		mOrientationSpinner.setAdapter(orientationAdapter);
		
		mOrientationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i(TAG,"Set orientation: " + parent.getItemAtPosition(position).toString());
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
         });
		
	}
	
	private void setColorSpinner(){
		
		ArrayAdapter<String> colorAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, colorArray);
		mColorSpinner.setAdapter(colorAdapter);
		
		mColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i(TAG,"Set color space: " + parent.getItemAtPosition(position).toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
         });
		
	}
	
	private void setScalingSpinner() {
		
		ArrayAdapter<String> scalingAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, scalingArray);
		mScalingSpinner.setAdapter(scalingAdapter);
		
		mScalingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the custom scale (position 5) enables manual zoom. Any other choice greys
				// the buttons and makes the save paths skip ScalingValue.
				if (position == 5) {
					mZoomInButton.setEnabled(true);
					mZoomInButton.setBackgroundColor(Color.rgb(255, 192, 0));
					mZoomOutButton.setEnabled(true);
					mZoomOutButton.setBackgroundColor(Color.rgb(255, 192, 0));
					mScalingSeekbar.setEnabled(true);
				} else {
					mZoomInButton.setEnabled(false);
					mZoomInButton.setBackgroundColor(Color.rgb(68, 68, 68));
					mZoomOutButton.setEnabled(false);
					mZoomOutButton.setBackgroundColor(Color.rgb(68, 68, 68));
					mScalingSeekbar.setEnabled(false);
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
         });
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Acts only on the first back press event, so a held key does not save and finish
		// repeatedly.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
				
			SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
			SharedPreferences.Editor spEditor = sharedPreferences.edit();
			
			spEditor.putInt("SetPaperSize", mPaperSizeSpinner.getSelectedItemPosition());
			spEditor.putInt("SetOrientation", mOrientationSpinner.getSelectedItemPosition());
			spEditor.putInt("SetColorSpace", mColorSpinner.getSelectedItemPosition());
			spEditor.putInt("SetScalingSize", mScalingSpinner.getSelectedItemPosition());
			// Back saves settings like Preview, including the range check, but leaves goingToPrint
			// false.
			if (mScalingSeekbar.isEnabled()) {
				mScalingValue = mScalingSeekbar.getProgress();
				spEditor.putFloat("ScalingValue", mScalingValue/100);
			}
			
			// If range feature is available
			if (mRangeLinearLayout.isShown() && mIsPrintingPdf) {
				// Save range information
				String textFrom = mRangeFrom.getText().toString();
				String textTo = mRangeTo.getText().toString();
				
				if (!checkNumber(textFrom) || !checkNumber(textTo)) {
					invalidRange();
					// An invalid range keeps the screen open without saving. The error dialog
					// shows, and the pending edits are discarded without commit.
					return false;
				} else {
					int numberFrom = Integer.valueOf(textFrom);
					int numberTo = Integer.valueOf(textTo);
					
					Log.d(TAG,"print from " + numberFrom + " to " + numberTo);
					
					if (numberTo > mPdfTotalPages || (numberFrom > numberTo)) {
						invalidRange();
						return false;
					}
					spEditor.putInt("BeginPageNumber", numberFrom);
					spEditor.putInt("EndPageNumber", numberTo);
				}
			}
			
			spEditor.putBoolean("resumeByPrintSetting", true);
			spEditor.putBoolean("goingToPrint", false);
			spEditor.commit();
			
			Log.i(TAG,"Print settings:");
			Log.i(TAG,"Paper Size = " + mPaperSizeSpinner.getSelectedItem().toString() );
			Log.i(TAG,"Orientation = " + mOrientationSpinner.getSelectedItem().toString() );
			Log.i(TAG,"Color Space = " + mColorSpinner.getSelectedItem().toString() );
			Log.i(TAG,"Scaling Size = " + mScalingSpinner.getSelectedItem().toString() );
			Log.i(TAG,"Scaling Value = " + String.valueOf(mScalingValue) );
			
			finish();
			return true;
		}
		// Keys other than a first back press fall through to normal Activity handling.
		return super.onKeyDown(keyCode, event);
	}
	
	private void loadPrintSettings() {
		SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
		
		// Missing keys default to position 0 in each spinner, and to a scale of 1, which means
		// 100%.
		mOrientation = sharedPreferences.getInt("SetOrientation", 0);
		mColorSpace = sharedPreferences.getInt("SetColorSpace", 0);
		mPaperSize = sharedPreferences.getInt("SetPaperSize", 0);
		mScalingSize = sharedPreferences.getInt("SetScalingSize", 0);
		mScalingValue = sharedPreferences.getFloat("ScalingValue", 1);
		
		Log.i(TAG, "Load settings:");
		Log.i(TAG, "Load Paper Size: " + mPaperSize);
		Log.i(TAG, "Load Orientation: " + mOrientation);
		Log.i(TAG, "Load Color Space: " + mColorSpace);
		Log.i(TAG, "Load Scaling Size: " + mScalingSize);
		Log.i(TAG, "Load Scaling Value: " + String.valueOf(mScalingValue));
		Log.i(TAG, "Load Scaling Value: " + String.valueOf((int)(mScalingValue*100)));
		
		// Setting a selection here also fires the spinners' item listeners, so the scaling
		// listener re-applies the zoom state for the restored position.
		mOrientationSpinner.setSelection(mOrientation);
		mColorSpinner.setSelection(mColorSpace);
		mPaperSizeSpinner.setSelection(mPaperSize);
		mScalingSpinner.setSelection(mScalingSize);

		// Fraction to percent: a stored 1.25 gives progress 125 and a label of "125%". A stored 1
		// gives 100.
		int percentNumber = (int)(mScalingValue*100);
		mScalingSeekbar.setProgress(percentNumber);
		mScalingNumber.setText(String.valueOf(percentNumber) + "%");
		
	} // end loadPrintSettings()method
	
	
	/**
	 * True only for a non-empty string that parses as an int greater than zero. Values beyond int
	 * range throw NumberFormatException and return false.
	 */
	private boolean checkNumber(String value){
		boolean result = false;
		if(value.length() > 0)
		{
			try{
				// Parsed once only to detect bad input; the value itself is parsed again below.
				Integer.parseInt(value);
			}
			catch(NumberFormatException e){
				return result;
			}
			
			int num = Integer.valueOf(value); //String to int num
			// Zero and negative numbers fall through and return false.
			if ( num > 0 ) {
				result = true;
				return result;
			}
		}
		return result;
	}
	
	private void invalidCopies() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.error);
		builder.setMessage(R.string.invalid_copies_number);
		builder.setPositiveButton(R.string.abort, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	private void invalidRange() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.error);
		builder.setMessage(R.string.invalid_page_number);
		builder.setPositiveButton(R.string.abort, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Returns true only when Wi-Fi is on and a non-null BSSID was read. Every other path,
	 * including a caught exception, leaves mWiFi_BSSID as "NA" and returns false.
	 */
	private boolean getWiFiBSSID() {
    	try {
			WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			
			// With Wi-Fi disabled, control skips to the fallback below rather than querying the
			// connection.
			if ( wifiManager.isWifiEnabled() ) {
				WifiInfo wifi_info = wifiManager.getConnectionInfo();
				if ( wifi_info == null ) {
					Log.e(TAG, "cannot get WiFi BSSID: WifiInfo is null");
					mWiFi_BSSID = "NA";
					return false;
				}
				
				mWiFi_BSSID = wifi_info.getBSSID();
				if (mWiFi_BSSID != null) {
					Log.d(TAG, "BSSID:" + mWiFi_BSSID);
					return true;
				} else {
					mWiFi_BSSID = "NA";
					return false;
				}
			}
		} catch (Exception e) {
			// Swallows any failure from the Wi-Fi service and falls through to the "NA" fallback.
			Log.e(TAG, "getBSSID error: wifi_BSSID=" + mWiFi_BSSID);
		}
		
    	mWiFi_BSSID = "NA";
    	
    	return false;
    }
	
    private void cannotGetWiFiBSSID() {
		// Only informs the user; dismissing it does not retry reading the BSSID.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle( R.string.cannot_get_wifi_bssid_title );
		builder.setIcon(R.drawable.ic_wifi_warning);
		builder.setMessage(R.string.cannot_get_wifi_bssid_msg);
		builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		builder.create().show();
	}
    
    /**
     * Copies every saved printer reachable now into a dense, 1-based "current" list, and returns
     * how many were copied. A printer qualifies when its stored PrinterAP is "SNMP" or equals the
     * current BSSID, ignoring case.
     */
    private int checkWifi() {
		
		SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sharedPreferences.edit();
		
		int mPrinterCount = sharedPreferences.getInt("PrinterCount", 0);
		int count = 0;
		String temp;
		// Saved printers are numbered 1..PrinterCount. For example, if printer 1 is "SNMP",
		// printer 2 is on another network and printer 3 matches the BSSID, the current entries 1
		// and 2 come from printers 1 and 3.
		for (int i = 1 ; i <= mPrinterCount ; i++) {
			
			temp = sharedPreferences.getString("PrinterAP"+String.valueOf(i) , "NULL");
			
			if (temp.equalsIgnoreCase("SNMP")) {
				
				count++;
				
				spEditor.putString("currentPrinterName"+ String.valueOf(count) , sharedPreferences.getString("PrinterName"+String.valueOf(i) , "" ) );
				spEditor.putString("currentPrinterLocalInfo"+ String.valueOf(count) , sharedPreferences.getString("PrinterLocalInfo"+String.valueOf(i) , "" ) );
				spEditor.putString("currentPrinterModel"+ String.valueOf(count) , sharedPreferences.getString("PrinterModel"+String.valueOf(i) , "" ) );
				spEditor.putString("currentPrinterIP"+ String.valueOf(count) , sharedPreferences.getString("PrinterIP"+String.valueOf(i) , "" ) );
				spEditor.putString("currentPrinterAP"+ String.valueOf(count) , sharedPreferences.getString("PrinterAP"+String.valueOf(i) , "" ) );
				// Records which saved printer each current entry came from, so current entry 2
				// above would hold "3".
				spEditor.putString("currentPrinterIndex"+ String.valueOf(count) , String.valueOf(i) );
				spEditor.commit();
				
			} else if (temp.equalsIgnoreCase( mWiFi_BSSID )) {
				
				count++;
					
				spEditor.putString("currentPrinterName"+ String.valueOf(count) , sharedPreferences.getString("PrinterName"+String.valueOf(i) , "" ) );
				spEditor.putString("currentPrinterLocalInfo"+ String.valueOf(count) , sharedPreferences.getString("PrinterLocalInfo"+String.valueOf(i) , "" ) );
				spEditor.putString("currentPrinterModel"+ String.valueOf(count) , sharedPreferences.getString("PrinterModel"+String.valueOf(i) , "" ) );
				spEditor.putString("currentPrinterIP"+ String.valueOf(count) , sharedPreferences.getString("PrinterIP"+String.valueOf(i) , "" ) );
				spEditor.putString("currentPrinterAP"+ String.valueOf(count) , sharedPreferences.getString("PrinterAP"+String.valueOf(i) , "" ) );
				spEditor.putString("currentPrinterIndex"+ String.valueOf(count) , String.valueOf(i) );
				spEditor.commit();
			}
		}
		
		// Current entries above the new count are left in preferences, but readers stop at
		// currentPrinterCount, so they are ignored.
		spEditor.putInt("currentPrinterCount", count);
		spEditor.commit();
		
		return count;
    }
    
    /**
     * Returns true when the balance covers the cost or the user has the VIP flag. Otherwise it
     * shows a dialog offering PurchasePointActivity and returns false. The balance is only
     * compared, not reduced, here.
     */
    private boolean checkPoints(int cost) {
    	
    	boolean hasEnoughPrintingPoints = false;
    	
    	SharedPreferences sharedPreferences=getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
    	boolean istisvip=sharedPreferences.getBoolean("User is TIS VIP", false);
    	
    	// An equal balance passes: with 20 points, a cost of 20 is allowed and a cost of 21 is
    	// refused.
    	if (getPrintingPoint() < cost && !istisvip) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.info);
    		builder.setIcon(R.drawable.ic_coin_add);
    		builder.setMessage(R.string.no_printing_point);
    		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				Intent intent = new Intent(PrintSettingActivity.this, PurchasePointActivity.class);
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
    	} else {
    		hasEnoughPrintingPoints = true;
    	}
    	
    	return hasEnoughPrintingPoints;
    }
    
    /**
     * Defaults to 20 points when "pagePrintingPoint" has never been stored.
     */
    private int getPrintingPoint() {
    	SharedPreferences sharedPreferences=getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
    	int printingPoint_getFromPref = sharedPreferences.getInt("pagePrintingPoint", 20);
    	
    	return printingPoint_getFromPref;
    }
    
    /**
     * Shown by printListener when the picked file path does not exist on disk.
     */
    public void cannotGetImagePathMsg(){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dialogBuilder.setTitle(R.string.cannot_find_image);
		dialogBuilder.setMessage(R.string.save_image_before_print_it);
		dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		dialogBuilder.create().show();
	}
    /**
     * Load AdMob banner
     */
	private void AdMobBanner(){
		// Builds the banner in code and adds it to mLinearLayout only after an ad loads, so no
		// empty ad space appears when loading fails.
		mAdView = new AdView(this);
		mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
		// Set SMART_BANNER so that AdView can adjust the dimension of the banner based on the screen dimension
		mAdView.setAdSize(AdSize.SMART_BANNER);
		AdRequest mAdRequest = new AdRequest.Builder().build();

		
		// Add a listener to decide when the view can be visible
		mAdView.setAdListener(new AdListener() {
		    
			@Override
			public void onAdLoaded() {
			    // Guards against adding the same view twice, since a child view can belong to only
			    // one parent.
			    if (mAdView.getParent() == null)
			    {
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

	
	@Override
	public void onDestroy() {
	    // mAdView is null when ads were disabled in onCreate, so the banner is destroyed only if
	    // it was created.
	    if (mAdView != null) {
	        mAdView.destroy();
	        Log.e("PrintSettingActivity","adView destroyed");
	    }
	    super.onDestroy();
	}
}
