package com.selvania.ezprint;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class NotesActivity extends Activity {
	private static final String TAG = "NotesActivity";
    
    private ImageButton mPrintButton;
    private EditText mEditText;
    
    private String mSdCardPath;
    
    private AdView mAdView;
	private LinearLayout mLinearLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notes);
		
		getSdCardPath();

		setTitle(R.string.notes);
		findViews();
        setListeners();
        
        // Check if user banned AD.
     		boolean istisnoad = getSharedPreferences("iCanPrint", 
     				MODE_PRIVATE)
     				.getBoolean("No AD", false);
     		if (!istisnoad) {
     			mLinearLayout = (LinearLayout) findViewById(R.id.adviewInNotes);
     			
     			AdMobBanner();
     		}
	}
	
	private void findViews(){
		mPrintButton = (ImageButton) findViewById(R.id.printButton);
        mEditText =  (EditText) findViewById(R.id.editText);
	}
	
	private void setListeners(){
		mPrintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	Log.d(TAG ,"Print this");
                printNotes();
            }
        });
	}
	
	/**
	 * Writes the note text to a fixed file under external storage and returns its path to the
	 * caller as the "savedText" extra with RESULT_OK.
	 */
	private void printNotes(){
		String textFilePath = mSdCardPath + "/iCanPrint/savedTXT.txt";
		File savedText = new File(textFilePath);
		String data = mEditText.getText().toString();
		// The old file is deleted first because the writer opens in append mode; without the
		// delete, new text would be added after the previous note.
		if (savedText.exists()) {
			savedText.delete();
		}
		try {
			BufferedWriter buf = new BufferedWriter(
					new FileWriter(textFilePath, true));
			buf.flush();
			buf.write(data);
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
			// the note was not saved: say so and stay, rather than hand on a missing file
			Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("savedText", textFilePath);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Must run before any print action, since printNotes builds its path from mSdCardPath.
	 */
	private void getSdCardPath(){
		mSdCardPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		Log.i(TAG, "mSdCardPath = " + mSdCardPath);
	}
	
	/**
	 * AdMob 橫幅廣告
	 */
	private void AdMobBanner() {
		// 產生一個橫幅廣告
		mAdView = new AdView(this); 
		//傳入你的 Ad Unit ID
		mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));		
		//設定廣告的大小
		mAdView.setAdSize(AdSize.SMART_BANNER);
		//開始載入廣告
		AdRequest mAdRequest = new AdRequest.Builder().build();
		//void 	setAdListener(AdListener listener) This method sets an AdListener.
		mAdView.setAdListener(new AdListener() {
			public void onAdLoaded() {
				//Callback method indicating an ad has been loaded. 
				//should be called on the main thread.
				if (mAdView.getParent() == null) {
					mLinearLayout.addView(mAdView);
				}
			}

			public void onAdFailedToLoad(int errorCode) {
				//Callback method indicating that an ad has failed to load.
			}

			public void onAdOpened() {
				//Callback method indicating that the user is about to return to
				//the application after tapping on an ad
			}

			public void onAdClosed() {
				//Callback method to notify you that the user has returned to the application
				//after tapping on an ad
			}

			public void onAdLeftApplication() {
				//Callback method indicating that the user has tapped on an ad, 
				//thus leaving the application
			}
		});
		mAdView.loadAd(mAdRequest);
	}
	
	@Override
	public void onDestroy(){
		// mAdView is null when ads are disabled, so it is destroyed only if a banner was created.
		if (mAdView != null) {
			mAdView.destroy();
			Log.e(TAG, "adView destroyed");
		}
		super.onDestroy();
	}
}
