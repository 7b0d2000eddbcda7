/*
 * Lets the user pick a page range of a PDF to print, sharing state with other screens through the
 * "iCanPrint" shared preferences. onCreate reads the total page count and fills the "from" and
 * "to" fields with the full range. OK validates the range and, if it is valid, stores it with
 * "resumeByPdfPageSelectActivity" set to true before closing. Cancel stores that flag as false
 * before closing. The "print all" checkbox and key presses in the two fields keep each other in
 * step, and onDestroy releases the ad banner if one was created.
 */
package com.selvania.ezprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class PdfPageSelectActivity extends Activity {
	private final static String TAG = "PdfPageSelectActivity";
	
	private LinearLayout mLinearLayout;
	private TextView mTextView2;
	private TextView mTextView3;
	private CheckBox mCheckBox1;
	private EditText mEditText1;
	private EditText mEditText2;
	private Button mButtonOK;
	private Button mButtonCancel;
	
	private AdView mAdView;
	/**
	 * Loaded once in onCreate; it is the upper bound for the end page and the value the checkbox
	 * restores.
	 */
	private int mPdfTotalPageCount;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdfpageselect);
		
		mTextView2    = (TextView)findViewById(R.id.textView2);
		mTextView3    = (TextView)findViewById(R.id.textView3);
		mCheckBox1    = (CheckBox)findViewById(R.id.checkBox1);
		mEditText1    = (EditText)findViewById(R.id.editText1);
		mEditText2    = (EditText)findViewById(R.id.editText2);
		mButtonOK     = (Button)findViewById(R.id.button1);
		mButtonCancel = (Button)findViewById(R.id.button2);
		
		mTextView2.setText(getString(R.string.pdf_select_page_from));
		mTextView3.setText(getString(R.string.pdf_select_page_to));		
		mCheckBox1.setText(getString(R.string.print_all));
		mButtonOK.setText(getString(R.string.OK));
		mButtonCancel.setText(getString(R.string.Cancel));		
		
		SharedPreferences mSP = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
		// Falls back to 1 when no count has been stored, so the default range is page 1 to 1.
		mPdfTotalPageCount = mSP.getInt("PdfTotalPageCount", 1);
		Log.d(TAG, "mPdfTotalPageCount = " + String.valueOf(mPdfTotalPageCount));
		
		// The checkbox is set before its listener is attached further down, so this initial check
		// does not trigger the reset code; the two setText calls do that job here.
		mCheckBox1.setChecked(true);
		mEditText1.setText("1");
		mEditText2.setText(String.valueOf(mPdfTotalPageCount));
		
		setAppTitle();
		
		mButtonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int BeginPage;
				int EndPage;
				// Integer.valueOf throws NumberFormatException on empty text, non-digits or values
				// outside the int range; the error dialog appears and the activity stays open.
				try {
					BeginPage = Integer.valueOf(mEditText1.getText().toString());
					EndPage = Integer.valueOf(mEditText2.getText().toString());
				} catch (NumberFormatException e) {
					invalidPdfPageNumber();
					return;
				}
				
				// The checks need begin ≥ 1, end ≤ total and begin ≤ end, which together keep both
				// pages within 1..total. With 10 pages, 3 to 12 is rejected, 7 to 4 is rejected,
				// and 5 to 5 prints a single page.
				if ((BeginPage < 1) || (EndPage > mPdfTotalPageCount) || (BeginPage > EndPage)) {
					invalidPdfPageNumber();
				}
				else {
					SharedPreferences mSP = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
					SharedPreferences.Editor spEditor = mSP.edit();
					
					spEditor.putBoolean("resumeByPdfPageSelectActivity", true);
					spEditor.putInt("BeginPageNumber", BeginPage);
					spEditor.putInt("EndPageNumber", EndPage);					
					// commit writes synchronously, so the range and flag are stored before
					// finish() closes the screen.
					spEditor.commit();
					Log.d(TAG, "BeginPageNumber = " + String.valueOf(BeginPage));
					Log.d(TAG, "EndPagenumber = " + String.valueOf(EndPage));
					
					finish();
				}
			}
		});
		
		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SharedPreferences mSP = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
				SharedPreferences.Editor spEditor = mSP.edit();
				
				// The flag marks the range as not confirmed. The fields are still saved when both
				// parse, with no range check, so the stored numbers may lie outside 1..total.
				spEditor.putBoolean("resumeByPdfPageSelectActivity", false);				
				try {
					int BeginPage = Integer.valueOf(mEditText1.getText().toString());
					int EndPage = Integer.valueOf(mEditText2.getText().toString());
					spEditor.putInt("BeginPageNumber", BeginPage);
					spEditor.putInt("EndPageNumber", EndPage);
				} catch (NumberFormatException e) {
					// Unparsable fields: leave the stored page numbers untouched
				}
				spEditor.commit();
				Log.d(TAG, "Cancel");
				finish();
			}
		});
		
		mCheckBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only checking resets the fields to 1..total; unchecking leaves whatever they
				// hold.
				if (isChecked) {
					mEditText1.setText("1");
					mEditText2.setText(String.valueOf(mPdfTotalPageCount));
				}
			}
		});
		
		// Typing a page number clears the "print all" choice
		mEditText1.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Any key event in the field unchecks "print all". Returning false lets the
				// EditText still handle the key, so the typed character appears.
				if (mCheckBox1.isChecked())	{
					mCheckBox1.setChecked(false);
				}
				return false;
			}
		});
		
		mEditText2.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (mCheckBox1.isChecked()) {
					mCheckBox1.setChecked(false);
				}
				return false;
			}
		});
	}
	
	/**
	 * The dialog only dismisses itself; the activity and the field contents stay as they were, so
	 * the user can correct the range.
	 */
	private void invalidPdfPageNumber() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error);
		builder.setMessage(R.string.pdf_page_error);
		builder.setPositiveButton(R.string.abort, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		
		builder.create().show();
	}
	
	private void setAppTitle() {
    	String strPdfSelectPageRange = getString(R.string.pdf_select_page_range);
		setTitle(strPdfSelectPageRange);
    }
	
	/**
	 * Builds a smart-size banner for the configured ad unit and starts loading it. The banner is
	 * added to mLinearLayout only in onAdLoaded, and only when isShown() reports it is not
	 * visible.
	 */
	private void AdMobBanner() {
		mAdView = new AdView(this);
		mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
		mAdView.setAdSize(AdSize.SMART_BANNER);
		AdRequest mAdRequest = new AdRequest.Builder().build();
		
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {				
				if (!mAdView.isShown()) {
					mLinearLayout.addView(mAdView);
				}
			}

			@Override
			public void onAdClosed() {						
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
			}

			@Override
			public void onAdLeftApplication() {
			}

			@Override
			public void onAdOpened() {
			}
		});
		
		mAdView.loadAd(mAdRequest);
	}
	
	@Override
	public void onDestroy() {
		// mAdView stays null unless AdMobBanner has run, hence the check before destroying it.
		if (mAdView != null) {
			mAdView.destroy();
			Log.e("PdfPageSelectActivity", "adView destroyed");
		}
		
		super.onDestroy();
	}
}
