/*
 * Lets the user remove printers from the list built in onCreate from the "currentPrinterName1..N"
 * entries of the "iCanPrint" preferences. The full store holds numbered PrinterName, LocalInfo,
 * Model, IP and AP records, counted by "PrinterCount". Tapping rows updates selectedrow, an array
 * of "0"/"1" flags. The delete button blanks the flagged records, compacts the survivors into
 * slots 1..newCount through temporary keys, and finishes. Delete-all blanks every record after a
 * confirmation; both paths zero "currentPrinterCount" and set "resumeByDelete". A banner ad is
 * shown unless the "No AD" preference is true.
 */
package com.selvania.ezprint;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class DeletePrinterActivity extends ListActivity {
	private static final String TAG = DeletePrinterActivity.class.getSimpleName();
		private ImageButton deletebutton;
		private ImageButton deleteallbutton;
		private ListView listview;
		private String[] printer_list;
		private String[] selectedrow;
		/**
		 * Number of shown rows whose flag is "0"; the delete button handler sets it, and
		 * deletePrinters uses it to size the new store.
		 */
		private int retained;
		TextView selection;
		/**
		 * mPrinterCount is the size of the whole stored record set; mCurrentPrinterCount is how
		 * many of those records are listed on this screen.
		 */
		public int mPrinterCount;
		public int mCurrentPrinterCount;
	    
	    private AdView mAdView;
		private LinearLayout mLinearLayout;
	    
		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_deleteprinter);
			Log.d(TAG, "createDeleterPrinter");
			
			try {
				SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", MODE_PRIVATE);
				mPrinterCount = sharedPreferences.getInt("PrinterCount", 0);
				mCurrentPrinterCount = sharedPreferences.getInt("currentPrinterCount", 0);
				
				Log.d(TAG, "currentPrinterCount = " + String.valueOf(mCurrentPrinterCount));
				
				// One row per "currentPrinterName" entry; those keys start at 1, so row i shows
				// entry i+1.
				printer_list = new String[mCurrentPrinterCount];
				
				for (int i = 0; i < mCurrentPrinterCount; i++) {
					printer_list[i] = sharedPreferences.getString("currentPrinterName" + String.valueOf(i + 1), "");
					Log.d(TAG, printer_list[i]);
				}
				
				Log.d(TAG, "printer list = " + String.valueOf(printer_list.length));
			} catch (Exception e) {}		
			
			setAppTitle();
			
			findviews();
			setListeners();
			setAdapter();
			
		    // The ad container is looked up only when ads are shown; AdMobBanner needs
		    // mLinearLayout to be set first.
		    boolean istisnoad = getSharedPreferences("iCanPrint", MODE_PRIVATE)
		    		.getBoolean("No AD", false);

			if (!istisnoad) {
				mLinearLayout = (LinearLayout) findViewById(R.id.adViewInDeletePrinter);
				
				AdMobBanner();
			}
		}
		
		private void setAppTitle() {
			setTitle(getString(R.string.delete_printers));
		}
		
		private void findviews() {
			deletebutton = (ImageButton) findViewById(R.id.delete_printer);
			deleteallbutton = (ImageButton) findViewById(R.id.delete_all_printer);
		}
		
		private void setListeners() {
			deletebutton.setOnClickListener(deleteItems);
			deleteallbutton.setOnClickListener(deleteAllItems);
		}
		
		private View.OnClickListener deleteItems = new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// If no row was ever tapped, selectedrow is still null, so an all-zero array is
				// built with one "0" per shown row; for 3 rows, "0,0,0" splits into three zeros.
				if (selectedrow == null) 
				{
					String temp = "0";
					for(int i = 0; i < mCurrentPrinterCount - 1; i++) 
					{
						temp = temp + ",0";
					}
					
					selectedrow = temp.split(",");
				}
				
				// Counts the unselected rows; if every row is unselected, nothing is deleted and
				// the screen stays open.
				retained=0;
				for(int i = 0; i < mCurrentPrinterCount; i++) 
				{
					Log.d(TAG, selectedrow[i]);
					if(selectedrow[i].equalsIgnoreCase("0")) 
					{
						retained++;
					}
				}
				
				Log.d(TAG, "retained printer = " + String.valueOf(retained));
				
				if (retained == mCurrentPrinterCount) 
				{
					Log.d(TAG, "No selection");
				} 
				else 
				{
					Log.d(TAG, "Delete selected printers");
					deletePrinters();
					finish();
				}
				
			}
		};
		
		private View.OnClickListener deleteAllItems = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDeleteAllPrinters();
				
			}
		};
		
		private void confirmDeleteAllPrinters() {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.info);
			builder.setIcon(R.drawable.ic_delete_all_printer);
			builder.setMessage(R.string.confirm_delete_all_printers);
			
			// Only the Yes answer deletes; No just closes the dialog.
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        dialog.dismiss();
			        deleteAllPrinters();
			      }
			    });
			
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        dialog.dismiss();
			      }
			    });
			
		    AlertDialog confirmDeleteAllDialog = builder.create();
		    confirmDeleteAllDialog.show();
		}
		
		private void deleteAllPrinters() {
			SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", MODE_PRIVATE);
			SharedPreferences.Editor spEditor = sharedPreferences.edit();
			// Both the shown count and the stored count drop to zero, and "resumeByDelete" is set
			// as on the single-delete path.
			spEditor.putInt("currentPrinterCount", 0);
			spEditor.putInt("PrinterCount", 0);
			spEditor.putBoolean("resumeByDelete", true);
			
			// Blanks every stored record, shown on this network or not.
			for (int i = 0; i < mPrinterCount; i++) {
				String deleteIndex = String.valueOf(i + 1);
				Log.d(TAG, "deleteIndex = " + deleteIndex);
				spEditor.putString("PrinterName" + deleteIndex, "");
				spEditor.putString("PrinterLocalInfo" + deleteIndex, "");
				spEditor.putString("PrinterModel" + deleteIndex, "");
				spEditor.putString("PrinterIP" + deleteIndex, "");
				spEditor.putString("PrinterAP" + deleteIndex, "");
			}
			
			spEditor.commit();
			// The activity closes straight after the commit.
			finish();
		}
		
		private void deletePrinters() {
			
			SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", MODE_PRIVATE);
			SharedPreferences.Editor spEditor = sharedPreferences.edit();
			spEditor.putInt("currentPrinterCount", 0);
			// The new stored total drops one record per selected row: with 5 stored, 3 shown and 2
			// retained, 5 - 3 + 2 = 4.
			spEditor.putInt("PrinterCount", mPrinterCount - mCurrentPrinterCount + retained);
			spEditor.putBoolean("resumeByDelete", true);
			
			for (int i = 0; i < mCurrentPrinterCount; i++) {
				if (!selectedrow[i].equalsIgnoreCase("0")) {
					// Row i maps to its stored record through "currentPrinterIndex"+(i+1), which
					// holds the slot number used as the key suffix.
					String deleteIndex = sharedPreferences.getString("currentPrinterIndex" + String.valueOf(i + 1), "");
					Log.d(TAG, "deleteIndex = " + deleteIndex);
					spEditor.putString("PrinterName" + deleteIndex, "");
					spEditor.putString("PrinterLocalInfo" + deleteIndex, "");
					spEditor.putString("PrinterModel" + deleteIndex, "");
					spEditor.putString("PrinterIP" + deleteIndex, "");
					spEditor.putString("PrinterAP" + deleteIndex, "");
				}
			}
			// Committed now, so the compaction below reads the deleted records as blank.
			spEditor.commit();
			
			// Compaction pass: surviving records, those with a non-empty IP, are packed into the
			// first free "temp" slots in order, and every original slot is queued for clearing.
			// Each filled temp slot is committed at once, so the next search sees it taken.
			for (int i = 1; i <= mPrinterCount; i++) {
				// Queues a blank for temp slot i's IP; like every editor change, reads see it only
				// after the next commit.
				spEditor.putString("tempPrinterIP" + String.valueOf(i), "");
				if (!sharedPreferences.getString("PrinterIP" + String.valueOf(i), "").equalsIgnoreCase("")) {
					// Searches temp slots 1..newCount for the first free one; with slots 1 to 4
					// and slot 2 deleted, records 1, 3 and 4 land in temp slots 1, 2 and 3.
					for (int j = 1; j <= mPrinterCount - mCurrentPrinterCount + retained; j++) { 	
						if (sharedPreferences.getString("tempPrinterIP" + String.valueOf(j), "").equalsIgnoreCase("")) {			
							spEditor.putString("tempPrinterName" + String.valueOf(j), sharedPreferences.getString("PrinterName" + String.valueOf(i), ""));
							spEditor.putString("tempPrinterLocalInfo" + String.valueOf(j), sharedPreferences.getString("PrinterLocalInfo" + String.valueOf(i), ""));
							spEditor.putString("tempPrinterModel" + String.valueOf(j), sharedPreferences.getString("PrinterModel" + String.valueOf(i), ""));
							spEditor.putString("tempPrinterIP" + String.valueOf(j), sharedPreferences.getString("PrinterIP" + String.valueOf(i), ""));
							spEditor.putString("tempPrinterAP" + String.valueOf(j), sharedPreferences.getString("PrinterAP" + String.valueOf(i), ""));
							spEditor.commit();
							break;
						}
					}
				}
				
				// Original slot i is blanked in the editor. The blank is stored at the next
				// survivor's commit or at the final one, and for i up to newCount the copy-back
				// then writes the packed value over it.
				spEditor.putString("PrinterName" + String.valueOf(i), "");
				spEditor.putString("PrinterLocalInfo" + String.valueOf(i), "");
				spEditor.putString("PrinterModel" + String.valueOf(i), "");
				spEditor.putString("PrinterIP" + String.valueOf(i), "");
				spEditor.putString("PrinterAP" + String.valueOf(i), "");
			}
			
			// Copies the packed temp slots back to 1..newCount and clears the temps.
			for (int i = 1; i <= mPrinterCount - mCurrentPrinterCount + retained; i++) {
				spEditor.putString("PrinterName" + String.valueOf(i), sharedPreferences.getString("tempPrinterName" + String.valueOf(i), ""));
				spEditor.putString("PrinterLocalInfo" + String.valueOf(i), sharedPreferences.getString("tempPrinterLocalInfo" + String.valueOf(i), ""));
				spEditor.putString("PrinterModel" + String.valueOf(i), sharedPreferences.getString("tempPrinterModel" + String.valueOf(i), ""));
				spEditor.putString("PrinterIP" + String.valueOf(i), sharedPreferences.getString("tempPrinterIP" + String.valueOf(i), ""));
				spEditor.putString("PrinterAP" + String.valueOf(i), sharedPreferences.getString("tempPrinterAP" + String.valueOf(i), ""));
				
				spEditor.putString("tempPrinterName" + String.valueOf(i), "");
				spEditor.putString("tempPrinterLocalInfo" + String.valueOf(i), "");
				spEditor.putString("tempPrinterModel" + String.valueOf(i), "");
				spEditor.putString("tempPrinterIP" + String.valueOf(i), "");
				spEditor.putString("tempPrinterAP" + String.valueOf(i), "");
				
				Log.d(TAG, "printername = " + sharedPreferences.getString("PrinterName" + String.valueOf(i), ""));
			}
			
			// Applies the copy-back. Later puts to the same key replace earlier ones.
			spEditor.commit();
		}


		/**
		 * Builds a smart-banner view and requests an ad. The view is attached only once an ad
		 * loads, and the parent check stops a later load from adding it twice.
		 */
		private void AdMobBanner() {
		    mAdView = new AdView(this);
		    
		    mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
		    mAdView.setAdSize(AdSize.SMART_BANNER);
		    
		    AdRequest mAdRequest = new AdRequest.Builder().build();
		    
		    mAdView.setAdListener(new AdListener() {
		        
		        @Override
		        public void onAdLoaded() {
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
		
		private void setAdapter() {
			// Rows use the platform's multiple-choice layout, and CHOICE_MODE_MULTIPLE makes the
			// list track each row's checked state, which ReadSelection reads back.
			ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, printer_list);
			setListAdapter(adapter);
			listview = getListView();
			listview.setItemsCanFocus(false);
			listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			    @Override
			    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			    {
			    	// Each tap rebuilds selectedrow from the list's full checked state rather than
			    	// toggling one flag.
			    	selectedrow = ReadSelection();
			    }
			});
			
		}
		
		/**
		 * Builds an array of "0" strings, one per stored record and at least one, then sets "1" at
		 * each checked list position. With rows 0 and 2 checked and 3 stored records, the result
		 * is {"1","0","1"}.
		 */
		String[] ReadSelection() {
			int cntChoice = listview.getCount();

			SparseBooleanArray sparseBooleanArray = listview.getCheckedItemPositions();

			String temp = "0";
				for(int i = 0; i < mPrinterCount - 1; i++) {
					temp = temp + ",0";
				}
			
			String[] temp_array = temp.split(",");
			
			for(int i = 0; i < cntChoice; i++) {
					if(sparseBooleanArray.get(i)) {
						temp_array[i] = "1";
					}	
		   }
		   return temp_array;		
		}
		
	    @Override
	    public void onDestroy() {
	        // mAdView is created only when ads are enabled, so it may be null here.
	        if (mAdView != null) {
	        	mAdView.destroy();
	            
	            Log.e(TAG, "adView destroyed");
	        }
	        
	        super.onDestroy();
	    }




}
