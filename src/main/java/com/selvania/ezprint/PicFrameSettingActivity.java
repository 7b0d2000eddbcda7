/*
 * Lets the user pick a printer, a photo size, an auto-crop option and a frame layout, then opens
 * ViewPicFrameActivity. All choices pass between screens through the private preferences file
 * "iCanPrint", not through intents. onCreate reads the Wi-Fi BSSID, calls checkWifi to rebuild the
 * usable-printer list, fills the spinners, seeds default print settings and wires the layout
 * buttons. onResume repeats the refresh without reseeding. checkWifi writes the currentPrinter*
 * entries that setPrinterSpinner reads, and the listeners store the selected printer, photo size,
 * frame type and auto-crop flag. A banner ad is added only when the "No AD" flag is false.
 */
package com.selvania.ezprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class PicFrameSettingActivity extends Activity {

    private static final String TAG = "PicFrameSettingActivity";
    
    private Spinner mPrinterSpinner;
    private Spinner mPhotoSizeSpinner;
    private CheckBox mAutoCrop;
    
    private ImageButton mButton_4in1;
    private ImageButton mButton_1in1;
    private ImageButton mButton_2in1;

    private LinearLayout mLinearLayout;
    private AdView mAdView;
    
    /**
     * Number of points one print costs, for comparison with the stored balance in checkPoints.
     */
    public static final int IMAGE_PRINT_COST_POINTS = 5;

    /**
     * Set by getWiFiBSSID and holds "NA" on every failure path. checkWifi compares it, ignoring
     * case, with each saved printer's "PrinterAP" value.
     */
    private String mWiFi_BSSID;

    /**
     * Codes stored under "SetFrameType", each pairing a photo size with a photos-per-sheet layout.
     * 4in1 is only produced for 3X5 and 1in1 only for 4X6 and 5X7, matching which buttons the
     * photo size listener shows.
     */
    private static final int picframe3x5_4in1 =0;
    private static final int picframe3x5_2in1 =1;
    private static final int picframe4x6_1in1 =2;
    private static final int picframe4x6_2in1 =3;
    private static final int picframe5x7_1in1 =4;
    private static final int picframe5x7_2in1 =5;
    /**
     * Flags for loadPicFrameSetting: true reseeds default print settings before reading them,
     * false only reads what is stored.
     */
    private static final Boolean FROM_MAIN = true;
    private static final Boolean FROM_VIEWPICFRAMEACTIVITY = false;

    /**
     * Filled from preferences by loadPicFrameSetting. mPhotoSize is the one applied to the screen,
     * as the photo size spinner's selection.
     */
    private int mPaperSize;          //settings for print
    private int mOrientation;
    private int mColorSpace;
    private float mScalingValue;
    private int mPhotoSize;
    private int mScalingSize;
    private int mFrameType;

    /**
     * Spinner positions and indexes into photoSizeArray, also the values stored under
     * "SetPhotoSize".
     */
    private static final int Photo_3X5 = 0;
    private static final int Photo_4X6 = 1;
    private static final int Photo_5X7 = 2;
    private String[] photoSizeArray;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picframesetting);

        // Must run first, because initViews, setListeners and loadPicFrameSetting all dereference
        // these views.
        findViews();
        
        /* Get wireless BSSID */
        if(getWiFiBSSID() != true){ mWiFi_BSSID = "NA";  cannotGetWiFiBSSID(); }
        
        checkWifi();

        // Order matters: initViews gives the photo size spinner its adapter before
        // loadPicFrameSetting selects the stored size, and the buttons get listeners last.
        initViews();
        // Coming from the main screen, print settings are reset to defaults, so photo size starts
        // at 3X5.
        loadPicFrameSetting(FROM_MAIN);
        setListeners();

        SharedPreferences getSharedPref = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
        // When the "No AD" flag is true, no banner is built and mAdView stays null.
        boolean istisnoad = getSharedPref.getBoolean("No AD", false);
        
        if(!istisnoad){
        	
        	 // The container must be found before AdMobBanner, because its load callback adds the
        	 // banner here.
        	 mLinearLayout = (LinearLayout) findViewById(R.id.adViewInPicFrameSetting);
        	 AdMobBanner();                           //AdMob
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, so this refresh runs twice at launch. On return
        // from PrinterList or ViewPicFrameActivity it picks up newly saved printers, but the BSSID
        // is not re-read here. Stored settings are reloaded without reseeding defaults.
        checkWifi();
        // Rebuilds both spinner adapters and unchecks auto-crop every time the screen comes back.
        initViews(); 
        setListeners();
        loadPicFrameSetting(FROM_VIEWPICFRAMEACTIVITY);
    }


    private void findViews() {
    	mPrinterSpinner = (Spinner) findViewById(R.id.selectPrintersPinner);
        mPhotoSizeSpinner = (Spinner) findViewById(R.id.photoSizeSpinner);
        mAutoCrop = (CheckBox) findViewById(R.id.autoCrop_checkBox);
        mButton_4in1 = (ImageButton) findViewById(R.id.Pic4in1Button);
        mButton_1in1 = (ImageButton) findViewById(R.id.Pic1in1Button);
        mButton_2in1 = (ImageButton) findViewById(R.id.Fic2in1Button);
    }

    private void initViews() {
        
        // Array order must match the Photo_ constants, because spinner positions are used as these
        // indexes and stored as the photo size.
        photoSizeArray = new String[3];
        photoSizeArray[Photo_3X5] = "3X5 (89 x 127 mm)";
        photoSizeArray[Photo_4X6] = "4X6 (102 x 152 mm)";
        photoSizeArray[Photo_5X7] = "5X7 (127 x 178 mm)";
        
        mAutoCrop.setChecked(false);
        
        setPrinterSpinner();
        setPhotoSizeSpinner();
    }

    private void setListeners() {
    	
    	 // This button is visible only while 3X5 is selected, so it always stores the 3X5 4in1
    	 // code.
    	 mButton_4in1.setOnClickListener(new View.OnClickListener() {

             @Override
             public void onClick(View v) {

            	 // commit writes synchronously, so frame type and auto-crop are on disk before the
            	 // next activity starts.
            	 SharedPreferences getSharedPref = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
            	 SharedPreferences.Editor spEditor = getSharedPref.edit();	 

            	 spEditor.putInt("SetFrameType", picframe3x5_4in1);
            	 spEditor.putBoolean("SetAutoCrop", mAutoCrop.isChecked());           //auto crop
            	 spEditor.commit();
            	 
            	 Log.d(TAG,"Select Photo 3X5 4in1 PicFrame");

                 goViewPicFrameActivity();
             }
         });
        
         mButton_2in1.setOnClickListener(new View.OnClickListener() {

             @Override
             public void onClick(View v) {

            	 SharedPreferences getSharedPref = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
            	 SharedPreferences.Editor spEditor = getSharedPref.edit();	 
            	 
            	 // Maps spinner position to a 2in1 code: 0 gives 1 (3X5), 1 gives 3 (4X6),
            	 // anything else gives 5 (5X7).
            	 if(mPhotoSizeSpinner.getSelectedItemPosition() == Photo_3X5){
            		                              //3X5
                	 spEditor.putInt("SetFrameType", picframe3x5_2in1);
                	 Log.d(TAG,"Select Photo 3X5 2in1 PicFrame");
            	 }else if(mPhotoSizeSpinner.getSelectedItemPosition() == Photo_4X6){
            		                              //4X6
            		 spEditor.putInt("SetFrameType", picframe4x6_2in1);
            		 Log.d(TAG,"Select Photo 4X6 2in1 PicFrame");
            	 }else{
            		                              //5X7
            		 spEditor.putInt("SetFrameType", picframe5x7_2in1);
            		 Log.d(TAG,"Select Photo 5X7 2in1 PicFrame");
            	 }
            	 
            	 spEditor.putBoolean("SetAutoCrop", mAutoCrop.isChecked());           //auto crop
            	 spEditor.commit();

            	 Log.i(TAG, "Auto crop:" + mAutoCrop.isChecked());
            	 
                 goViewPicFrameActivity();
             }
         });
         
         mButton_1in1.setOnClickListener(new View.OnClickListener() {

             @Override
             public void onClick(View v) {

            	 SharedPreferences getSharedPref = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
            	 SharedPreferences.Editor spEditor = getSharedPref.edit();	 
            	 
            	 // Position 1 gives code 2 (4X6) and anything else gives 4 (5X7). The else branch
            	 // would also take position 0, but this button is hidden while 3X5 is selected.
            	 if(mPhotoSizeSpinner.getSelectedItemPosition() == Photo_4X6){
            		                              //4X6
                	 spEditor.putInt("SetFrameType", picframe4x6_1in1);
                	 Log.d(TAG,"Select Photo 4X6 1in1 PicFrame");
            	 }else{
            		                              //5X7
            		 spEditor.putInt("SetFrameType", picframe5x7_1in1);
            		 Log.d(TAG,"Select Photo 5X7 1in1 PicFrame");
            	 }
            	 
            	 spEditor.putBoolean("SetAutoCrop", mAutoCrop.isChecked());           //auto crop
            	 spEditor.commit();

            	 Log.i(TAG, "Auto crop:" + mAutoCrop.isChecked());
            	 
                 goViewPicFrameActivity();
             }
         });

        
    }




    /**
     * With from_Main true it first writes defaults: paper size 0, orientation 1, colour space 0,
     * fit-to-page on, scaling 0.5 and photo size 0. Then it reads the settings back into the
     * fields and selects the stored photo size.
     */
    private void loadPicFrameSetting(boolean from_Main) {

        final SharedPreferences getSharedPref = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = getSharedPref.edit();
        
        if(from_Main){              //from MainActivity
        	
        	 spEditor.putInt("SetPaperSize", 0);
        	 spEditor.putInt("SetOrientation", 1);
        	 spEditor.putInt("SetColorSpace", 0);
        	 spEditor.putBoolean("FitToPage", true); // fit to page
        	 // Scaling is stored as a fraction: 50f / 100 gives 0.5f.
        	 spEditor.putFloat("ScalingValue", 50f / 100);
             spEditor.putInt("SetPhotoSize", Photo_3X5);
        	 
        	 spEditor.commit();
        }
        
        mPaperSize = getSharedPref.getInt("SetPaperSize", 0);
        // These read defaults (orientation 0, scaling 1) apply only when the keys were never
        // written, that is, when the screen was never opened with FROM_MAIN.
        mOrientation = getSharedPref.getInt("SetOrientation", 0);
        mColorSpace = getSharedPref.getInt("SetColorSpace", 0);
        mScalingValue = getSharedPref.getFloat("ScalingValue", 1);
        mPhotoSize = getSharedPref.getInt("SetPhotoSize", Photo_3X5);

        Log.i(TAG, "Load settings:");
        Log.i(TAG, "Load Photo Size: " + mPhotoSize);

        // Selecting the stored size lets the photo size listener set button visibility and rewrite
        // "SetPhotoSize" to match.
        mPhotoSizeSpinner.setSelection(mPhotoSize);
    }

    /**
     * Builds the printer list from the currentPrinter* entries written by checkWifi, plus one
     * trailing "add network printer" item. For example, a count of 2 gives [name1, name2, add
     * item], so the add item's position always equals the count.
     */
    private void setPrinterSpinner(){
    	
    	SharedPreferences getSharedPref = getSharedPreferences("iCanPrint",Context.MODE_PRIVATE);
		
		int currentPrinterCount = getSharedPref.getInt("currentPrinterCount", 0);
		
		Log.i(TAG, "Current printer count = "+ currentPrinterCount);
		
		String[] printerArray = new String[currentPrinterCount +1];
		
		for(int index=0; index < currentPrinterCount; index++){
		    
        	// Preference keys are numbered from 1 while the array starts at 0, hence index+1.
        	String printerName = getSharedPref.getString("currentPrinterName"+String.valueOf((index+1)),"");
        	printerArray[index] = printerName;
        	Log.d(TAG,"printerArray["+index+"]: "+printerName);
		    }
        printerArray[currentPrinterCount] = getString(R.string.add_network_printer);
		
		ArrayAdapter <String>printerListAdapter = new ArrayAdapter<String>(PicFrameSettingActivity.this,R.layout.spinner_item,printerArray);
		mPrinterSpinner.setAdapter(printerListAdapter);
		
		// The spinner's initial selection also fires this listener. With no printers, position 0
		// is the add item, so the add-printer dialog appears on opening, and again on each resume,
		// because the adapter is replaced each time.
		mPrinterSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,final int position, long id) {
            	
            	SharedPreferences getSharedPref = getSharedPreferences("iCanPrint",Context.MODE_PRIVATE);
            	SharedPreferences.Editor spEditor = getSharedPref.edit();
            	// Re-reads the count at selection time, so the comparison uses the count last
            	// stored by checkWifi.
            	int currentPrinterCount = getSharedPref.getInt("currentPrinterCount", 0);
            	
            	if(position == currentPrinterCount){	//Add Network Printer item 
            		
            		// These are the literal text "null", not Java null, marking that no real
            		// printer is selected.
            		spEditor.putString("selectedPrinterName","null");
            		spEditor.putString("selectedPrinterType","null");
                	spEditor.putString("selectedPrinterIP","null");
                	spEditor.commit();
                	
            		// With no printers the user confirms before PrinterList opens. With printers
            		// present, picking the last item opens PrinterList directly.
            		if(currentPrinterCount == 0 ){      //there is no printer currently
            			
            			AlertDialog.Builder builder = new AlertDialog.Builder(PicFrameSettingActivity.this);
            			builder.setTitle(R.string.add_network_printer);
            			builder.setMessage(getString(R.string.add_network_printer) +"?");
            			builder.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,int which) {
								
				            	Intent intent=new Intent(PicFrameSettingActivity.this, PrinterList.class);
				            	startActivity(intent);
							}
            			});
            			
            			builder.setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,int which){
							
								dialog.dismiss();
							}
            			});
            			
            			AlertDialog mAlrtDialog = builder.create();
            			mAlrtDialog.show();
            			
            		}else{    //there has some printer(s) currently
            			
			            	Intent intent=new Intent(PicFrameSettingActivity.this, PrinterList.class);
			            	startActivity(intent);
            		}
            		
            	}else{
            		
                	// position+1 maps the 0-based spinner position to the 1-based key.
                	String type = getSharedPref.getString("currentPrinterModel"+String.valueOf((position+1)),"");
                	String ip = getSharedPref.getString("currentPrinterIP"+String.valueOf((position+1)),"");
                	spEditor.putString("selectedPrinterName",getSharedPref.getString("currentPrinterName"+String.valueOf((position+1)),""));
                	spEditor.putString("selectedPrinterType",type);
                	spEditor.putString("selectedPrinterIP",ip);
                	Log.i(TAG, "Selected printer type: " + type + "  Selected printer IP: " + ip);
                	spEditor.commit();
            	}
            	
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                 
            }
        });
    }
    
    private void setPhotoSizeSpinner() {

        ArrayAdapter<String> paperSizeAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item, photoSizeArray);
        mPhotoSizeSpinner.setAdapter(paperSizeAdapter);
        mPhotoSizeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {

            	SharedPreferences getSharedPref = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
       		    SharedPreferences.Editor spEditor = getSharedPref.edit();	 
            	
            	// 3X5 shows the 4in1 button and hides 1in1, while 4X6 and 5X7 do the reverse. The
            	// 2in1 button is never hidden. The size is committed at once, so it survives a
            	// resume.
            	if (position == Photo_3X5) {
        		    
            		mButton_4in1.setVisibility(View.VISIBLE);
            		mButton_1in1.setVisibility(View.GONE);
            		
            		spEditor.putInt("SetPhotoSize", Photo_3X5);
   				    spEditor.commit();                       
            		
                    } else if (position == Photo_4X6) {
                    	
                    	spEditor.putInt("SetPhotoSize", Photo_4X6);
   				        spEditor.commit();
                  	
   				        mButton_4in1.setVisibility(View.GONE);
   				        mButton_1in1.setVisibility(View.VISIBLE);
                  	
                    } else {     
                    	
                    	spEditor.putInt("SetPhotoSize", Photo_5X7);
   				        spEditor.commit();
                    	
   				        mButton_4in1.setVisibility(View.GONE);
   				        mButton_1in1.setVisibility(View.VISIBLE);
                  	
                    }
            	
            	Log.i(TAG, "Set photo size: " + parent.getItemAtPosition(position).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    // GUI back button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Only the first press of Back is handled here. Repeated events and other keys go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {

        	SharedPreferences getSharedPref = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
            SharedPreferences.Editor spEditor = getSharedPref.edit();
            
            // Stores the spinner position directly, which equals the Photo_ constant for that
            // size.
            spEditor.putInt("SetPhotoSize", mPhotoSizeSpinner.getSelectedItemPosition());       
            spEditor.commit();

            Log.i(TAG, "PicFrame settings:");
            Log.i(TAG, "Photo Size = " + mPhotoSizeSpinner.getSelectedItem().toString());

            finish();

        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

   
   
    
    /*****************************************
        Go View PicFrame Activity
    /****************************************/
    
    private void goViewPicFrameActivity(){
    	
    	Intent intent = new Intent(PicFrameSettingActivity.this, ViewPicFrameActivity.class);
        startActivity(intent);
    }
    
    /*****************************************
        Get Wireless BSSID
    /**************************************/
    private boolean getWiFiBSSID(){
        
        // Returns true only when Wi-Fi is enabled, connection info exists and its BSSID is
        // non-null. Every other path, including a thrown exception, leaves mWiFi_BSSID as "NA" and
        // returns false.
        WifiInfo wifi_info;
        WifiManager wifimanager;
        boolean result = false;
        
        try{

                wifimanager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

                // With Wi-Fi off, it returns before asking for connection info.
                if(wifimanager.isWifiEnabled() != true){ mWiFi_BSSID = "NA"; return result; }
                
                wifi_info = wifimanager.getConnectionInfo();
                
				if(wifi_info == null){ Log.e(TAG, "cannot get WiFi BSSID: WifiInfo is null"); mWiFi_BSSID = "NA"; return result;}       
	            
				mWiFi_BSSID = wifi_info.getBSSID();

                if (mWiFi_BSSID != null) {
                	Log.d(TAG, "BSSID:" + mWiFi_BSSID);
                    return true;
                } else {
                	mWiFi_BSSID = "NA";
                    return result;
                }
            }catch(Exception e){ Log.e(TAG, "getBSSID error: wifi_BSSID="+mWiFi_BSSID); }
           
        mWiFi_BSSID = "NA";
        return result;
  }
    
    private void cannotGetWiFiBSSID(){

		Dialog.OnClickListener dialog_clickListener = new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		};

		Builder ad = new AlertDialog.Builder(
				PicFrameSettingActivity.this);
		
		ad.setTitle(R.string.cannot_get_wifi_bssid_title);
		ad.setIcon(R.drawable.ic_wifi_warning);
		ad.setMessage(R.string.cannot_get_wifi_bssid_msg);
		ad.setPositiveButton(android.R.string.ok, dialog_clickListener);
		
		ad.create().show();

	}

	
    /********************************************
	    Check Printer & Wireless Router
	         
	         @return int n
	        /******************************************/
    private int checkWifi() {

    	// Scans saved printers 1..PrinterCount and keeps those whose AP value is "SNMP" or equals
    	// the current BSSID. Their fields are copied into compact currentPrinter* slots numbered
    	// 1..count. Example: printer 1 is SNMP, printer 2 has another AP and printer 3 matches the
    	// BSSID. The result is slot 1 from printer 1 and slot 2 from printer 3, with indexes "1"
    	// and "3" and a count of 2.
    	SharedPreferences getSharedPref = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = getSharedPref.edit();
		
		int mPrinterCount = getSharedPref.getInt("PrinterCount", 0);
		
		String temp;
		int count=0;
		
		for (int i = 1; i <= mPrinterCount; i++) {

			// A missing AP value reads as "NULL", which matches neither branch unless the BSSID
			// has that same text.
			temp = getSharedPref.getString("PrinterAP" + String.valueOf(i),"NULL");

			if (temp.equalsIgnoreCase("SNMP")) {
				
				count++;
				
				spEditor.putString("currentPrinterName" + String.valueOf(count),getSharedPref.getString("PrinterName" + String.valueOf(i), ""));
				spEditor.putString("currentPrinterLocalInfo" + String.valueOf(count),getSharedPref.getString("PrinterLocalInfo" + String.valueOf(i), ""));
				spEditor.putString("currentPrinterModel" + String.valueOf(count),getSharedPref.getString("PrinterModel" + String.valueOf(i), ""));
				spEditor.putString("currentPrinterIP" + String.valueOf(count),getSharedPref.getString("PrinterIP" + String.valueOf(i), ""));
				spEditor.putString("currentPrinterAP" + String.valueOf(count),getSharedPref.getString("PrinterAP" + String.valueOf(i), ""));
				// Keeps the original saved-printer number, as a string, so a slot can be traced
				// back to its source entry.
				spEditor.putString("currentPrinterIndex" + String.valueOf(count),String.valueOf(i));
				spEditor.commit();
					
			} else if(temp.equalsIgnoreCase(mWiFi_BSSID)){
				
				count++;

				spEditor.putString("currentPrinterName"+ String.valueOf(count),getSharedPref.getString("PrinterName" + String.valueOf(i), ""));
				spEditor.putString("currentPrinterLocalInfo"+ String.valueOf(count),getSharedPref.getString("PrinterLocalInfo" + String.valueOf(i), ""));
				spEditor.putString("currentPrinterModel"+ String.valueOf(count),getSharedPref.getString("PrinterModel" + String.valueOf(i), ""));
				spEditor.putString("currentPrinterIP"+ String.valueOf(count),getSharedPref.getString("PrinterIP" + String.valueOf(i), ""));
				spEditor.putString("currentPrinterAP" + String.valueOf(count),getSharedPref.getString("PrinterAP" + String.valueOf(i), ""));
				spEditor.putString("currentPrinterIndex" + String.valueOf(count),String.valueOf(i));
				spEditor.commit();
				
			}
			
		}
		
		// The count is written even when it is 0. Slots above it keep old values, but readers stop
		// at currentPrinterCount.
		spEditor.putInt("currentPrinterCount", count);
		spEditor.commit();
		     			
     	return count;
     }

    
    /********************************************
     Check Points
     /******************************************/
    private boolean checkPoints(int cost)  {

    	// Returns true when the stored balance is at least cost or the stored VIP flag is set.
    	// Otherwise it shows a dialog offering PurchasePointActivity and returns false at once,
    	// without waiting for the user's choice. The balance is only read here, never reduced.
    	boolean canPrint = false;
    	SharedPreferences getSharedPref = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
    	boolean istisvip = getSharedPref.getBoolean("User is TIS VIP", false);
    	
		if (getPrintingPoint() < cost && !istisvip) {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					this);

			builder.setTitle(R.string.info);
			builder.setIcon(R.drawable.ic_coin_add);
			builder.setMessage(R.string.no_printing_point);

			builder.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which){

							Intent intent = new Intent(PicFrameSettingActivity.this, PurchasePointActivity.class);
							startActivity(intent);

						}
					});

			builder.setNegativeButton(R.string.Cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {

							dialog.dismiss();
						}
					});

			AlertDialog mAlrtDialog = builder.create();
			mAlrtDialog.show();

		} else {

			canPrint = true;
		}

		return canPrint;
	}
    
  	/********************************************
     Get Printing Points
     /******************************************/

	private int getPrintingPoint() {
    	
		int printingPoint_getFromPref;
		SharedPreferences getSharedPref = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
		// An unset balance reads as 20, which covers the 5-point cost.
		printingPoint_getFromPref = getSharedPref.getInt("pagePrintingPoint", 20); 
		
		return printingPoint_getFromPref;
    }
    
     
    /**
     * Public helper that shows an alert for a missing image. OK only dismisses it.
     */
    public void cannotGetImagePathMsg(){
    	
    	//If there is no image, showing this message.
    	
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dialogBuilder.setTitle(R.string.cannot_find_image);
		dialogBuilder.setMessage(R.string.save_image_before_print_it);
		dialogBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();					
					}
				});
		
		dialogBuilder.create().show();

    }
     
     
    /**
     * Builds a smart-size banner with the ad unit id from resources and requests an ad. The view
     * enters the layout only from onAdLoaded, so a failed load leaves the container empty.
     */
    private void AdMobBanner() {

        // Create the adView.
        mAdView = new AdView(this);
        mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        mAdView.setAdSize(AdSize.SMART_BANNER);

        AdRequest mAdRequest = new AdRequest.Builder().build();

        mAdView.setAdListener(new AdListener() {

        	@Override
        	public void onAdLoaded() {

        		// Guards against adding the banner again on later loads once it is in the layout.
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
        	public void onAdLeftApplication() {

            }

        	@Override
        	public void onAdClosed() {
        	}
        });

        mAdView.loadAd(mAdRequest);
    }

    @Override
    public void onDestroy() {

        // mAdView is null when the "No AD" flag skipped AdMobBanner, so destroy is called only for
        // a banner that was created.
        if (mAdView != null) {

            mAdView.destroy();
            Log.e(TAG, "adView destroyed");
        }

        super.onDestroy();
    }

	
}
