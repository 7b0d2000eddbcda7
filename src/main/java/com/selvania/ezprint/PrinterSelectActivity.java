/*
 * Shows the printers usable on the current connection and lets the user pick one, keeping
 * everything in the "iCanPrint" shared preferences. Each build reads the Wi-Fi BSSID into
 * mWiFi_BSSID. checkWifi then copies matching saved printers into numbered "current" keys,
 * prepareListWithCloudPrint turns those keys into three parallel arrays with Cloud Print at row 0,
 * and setAdapter makes rows from the arrays. The order matters because each step reads state the
 * one before it set. onCreate runs the first build, and onResume repeats it on later resumes; a
 * tap stores the chosen row and closes the screen.
 */
package com.selvania.ezprint;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class PrinterSelectActivity extends ListActivity {
	
	/**
	 * Stored as "selectedPrinter" when row 0 is picked; because it is negative it cannot collide
	 * with printer rows, which are 1 or more.
	 */
	public static final int INDEX_OF_CLOUD_PRINT = -200;
	
	private static final String TAG = PrinterSelectActivity.class.getSimpleName();
	/**
	 * Marker text saved as a printer's AP value for USB printers, so checkWifi keeps them whatever
	 * network is joined.
	 */
	private static final String mUSB_BSSID = "THIS IS A USB PRINTER";
	/**
	 * Marker text saved as a USB printer's IP; prepareListWithCloudPrint checks it to pick the USB
	 * icon.
	 */
	private static final String mUSBPrinter_IPaddr = "THIS IS A USB PRINTER";
	/**
	 * Marker text saved as a printer's model for printers shared from a PC; it selects the PC
	 * icon.
	 */
	private static final String mPrinterOnPC = "THIS IS A PRINTER ON PC"; 
	
	private ListView listview;
	private String[] printer_list;
	/**
	 * Number of list rows: matched printers plus one for Cloud Print; the adapter sizes its rows
	 * from it.
	 */
	private int list_count;
	private String[] extrainfo_list; 
	private int[] resIds;
	/**
	 * Set by getWiFiBSSID on every call, and "NA" whenever no BSSID could be read.
	 */
	private String mWiFi_BSSID;
	private AdView mAdView;
	/**
	 * True only between onCreate and its first onResume, so that first resume does not rebuild the
	 * list onCreate just built.
	 */
	private boolean init_state = false;
	
	public int mPrinterCount;
	public int mCurrentPrinterCount;
	private boolean mIsPrinterOnPCinstalled = false;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.printerselect);
		
		init_state = true;
		
		findviews();
		setListeners();
		setAppTitle();
		 
		//try to get WiFi BSSID:
		 if(getWiFiBSSID() == false){
			 mWiFi_BSSID = "NA";
			 cannotGetWiFiBSSID();
		 }
		 
		// Must follow the BSSID read, since checkWifi filters saved printers by mWiFi_BSSID.
		prepareListWithCloudPrint();

		setAdapter();
		
		// The banner loads unless the "No AD" flag is true; when it is skipped, mAdView stays null
		// and onDestroy leaves it alone.
		SharedPreferences getPrefs = getSharedPreferences("iCanPrint", MODE_PRIVATE);
		boolean istisnoad = getPrefs.getBoolean("No AD", false);
		if (!istisnoad) AdMobBanner();
	}
        
    @Override
    protected void onResume() {
        super.onResume();
        
        // Later resumes rebuild the title, BSSID and list, so changes stored while another screen
        // was in front show up.
        if(init_state){
        	init_state = false;
        } else {
        	setAppTitle();
            
            //try to get WiFi BSSID:
   		 if(getWiFiBSSID() == false){
   			 cannotGetWiFiBSSID();
   		 }
   		 
   		prepareListWithCloudPrint();

   		setAdapter();
        }

    }
	
	private int getPrintingPoint(){
		SharedPreferences getPrefs = getSharedPreferences("iCanPrint", MODE_PRIVATE);
		// Defaults to 1 when nothing is stored.
		int printingPoint_getFromPref = getPrefs.getInt("pagePrintingPoint", 1);
		
		return printingPoint_getFromPref;
	}
	
	private void setAppTitle(){
		int point = getPrintingPoint();
		// For example, 5 stored points gives the select-printer text followed by " (PrintingPoint:
		// 5 points)".
		String title = getString(R.string.select_printer) + " (PrintingPoint: " + String.valueOf(point) + " points)";
		
		setTitle(title);
	}
	
	private void findviews() {
		
		listview = this.getListView();
		
	}

	private void setListeners() {

	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// id is the row position, because getItemId returns it, so 0 is the Cloud Print row.
		if(id == 0) {
			SharedPreferences getPrefs = getSharedPreferences("iCanPrint", MODE_PRIVATE);
			SharedPreferences.Editor spEditor = getPrefs.edit();
			spEditor.putBoolean("resumeByPrinterSelectActivity", true);
			spEditor.putInt("selectedPrinter", INDEX_OF_CLOUD_PRINT);
			spEditor.commit();
		} else {
			//store selected printer index
			SharedPreferences getPrefs = getSharedPreferences("iCanPrint", MODE_PRIVATE);
			SharedPreferences.Editor spEditor = getPrefs.edit();
			spEditor.putBoolean("resumeByPrinterSelectActivity", true);
			// The saved value is the row's position in the current list, which matches the
			// numbered "currentPrinter" keys checkWifi wrote; the printer's saved number is kept
			// in "currentPrinterIndex" plus that position.
			spEditor.putInt("selectedPrinter", (int) id);
			spEditor.commit();
		}
		
		// Both keys are committed before finishing, so they are stored by the time this screen
		// closes.
		PrinterSelectActivity.this.finish();
	}
	
	private void setAdapter() {
		
		// A new adapter on every build, made from the arrays prepareListWithCloudPrint just
		// filled.
		listview.setAdapter(new ListViewAdapter(printer_list, extrainfo_list, resIds));	
		Log.d(TAG, "did run setAdapter");	
	}
	
	/**
	 * Walks saved printers 1 to PrinterCount and copies each usable one into "current" keys
	 * numbered from 1, then returns how many it copied. A printer is kept when its saved AP value
	 * equals, ignoring case, "SNMP", the current BSSID or the USB marker. Example: three saved
	 * printers whose APs are "SNMP", the current BSSID and some other BSSID give j = 2, with
	 * currentPrinterIndex1 = "1" and currentPrinterIndex2 = "2". Current entries numbered above
	 * the new count are not removed, so readers must stop at currentPrinterCount.
	 */
	private int checkWifi(){
		SharedPreferences getPrefs = getSharedPreferences("iCanPrint", MODE_PRIVATE);
		SharedPreferences.Editor spEditor = getPrefs.edit();
		int j = 0; // record current Printer Count
		mPrinterCount = getPrefs.getInt("PrinterCount", 0); 
		//find which Printer this phone can reach
		for(int i=1;i<=mPrinterCount;i++){
			// A missing entry reads as "NULL", which matches none of the three cases below unless
			// that text was saved as an AP.
			String temp = getPrefs.getString("PrinterAP" + String.valueOf(i), "NULL"); //Printer's BSSID
			if(temp.equalsIgnoreCase("SNMP")){
				j++;
				//Edit spEditor to record which printer is found
				spEditor.putString("currentPrinterName" + String.valueOf(j), getPrefs.getString("PrinterName" + String.valueOf(i) , ""));
				spEditor.putString("currentPrinterLocalInfo" + String.valueOf(j), getPrefs.getString("PrinterLocalInfo" + String.valueOf(i) , ""));
				spEditor.putString("currentPrinterModel" + String.valueOf(j), getPrefs.getString("PrinterModel"+ String.valueOf(i) , ""));
				spEditor.putString("currentPrinterIP" + String.valueOf(j), getPrefs.getString("PrinterIP" + String.valueOf(i) , ""));
				spEditor.putString("currentPrinterAP" + String.valueOf(j), getPrefs.getString("PrinterAP" + String.valueOf(i) , ""));
				spEditor.putString("currentPrinterIndex" + String.valueOf(j), String.valueOf(i));
				spEditor.commit();
			} 
			else if (temp.equalsIgnoreCase(mWiFi_BSSID)) { //found a Wireless Printer (the Wireless Printer's BSSID is registered)
				j++;
				//Edit spEditor to record which printer is found
				spEditor.putString("currentPrinterName" + String.valueOf(j), getPrefs.getString("PrinterName" + String.valueOf(i) , ""));
				spEditor.putString("currentPrinterLocalInfo" + String.valueOf(j), getPrefs.getString("PrinterLocalInfo" + String.valueOf(i) , ""));
				spEditor.putString("currentPrinterModel" + String.valueOf(j), getPrefs.getString("PrinterModel"+ String.valueOf(i) , ""));
				spEditor.putString("currentPrinterIP" + String.valueOf(j), getPrefs.getString("PrinterIP" + String.valueOf(i) , ""));
				spEditor.putString("currentPrinterAP" + String.valueOf(j), getPrefs.getString("PrinterAP" + String.valueOf(i) , ""));
				spEditor.putString("currentPrinterIndex" + String.valueOf(j), String.valueOf(i));
				spEditor.commit();
			} 
			else if (temp.equalsIgnoreCase(mUSB_BSSID)) { //found a USB Printer
				j++;
				//Edit spEditor to record which printer is found
				spEditor.putString("currentPrinterName" + String.valueOf(j), getPrefs.getString("PrinterName" + String.valueOf(i) , ""));
				spEditor.putString("currentPrinterLocalInfo" + String.valueOf(j), getPrefs.getString("PrinterLocalInfo" + String.valueOf(i) , ""));
				spEditor.putString("currentPrinterModel" + String.valueOf(j), getPrefs.getString("PrinterModel"+ String.valueOf(i) , ""));
				spEditor.putString("currentPrinterIP" + String.valueOf(j), getPrefs.getString("PrinterIP" + String.valueOf(i) , ""));
				spEditor.putString("currentPrinterAP" + String.valueOf(j), getPrefs.getString("PrinterAP" + String.valueOf(i) , ""));
				spEditor.putString("currentPrinterIndex" + String.valueOf(j), String.valueOf(i));
				spEditor.commit();
			}
		}
		// Written even when j is 0, so the stored count always reflects this scan.
		spEditor.putInt("currentPrinterCount", j);
		spEditor.commit();
		return j;
	}
	
	private void prepareListWithCloudPrint() {
		SharedPreferences getPrefs = getSharedPreferences("iCanPrint", MODE_PRIVATE);
		// The scan runs first, so the current keys read below belong to this build; row i shows
		// current printer i.
		list_count = checkWifi();
		//one extra entry for Cloud Print
		list_count  = list_count+1;
		
		printer_list = new String[list_count];
		extrainfo_list = new String[list_count];
		resIds = new int[list_count];
		
		printer_list[0] = getString(R.string.cloud_print);
		extrainfo_list[0] = getString(R.string.cloud_print_printer);
		resIds[0] = R.drawable.ic_cloud_print;
		for (int i = 1; i < list_count; i++) {
			//if no local info is stored, show the IP instead
			if(getPrefs.getString("currentPrinterLocalInfo" + String.valueOf(i), "").equalsIgnoreCase("")) {
				extrainfo_list[i] = getPrefs.getString("currentPrinterIP" + String.valueOf(i), "");
			} else {
				extrainfo_list[i] = getPrefs.getString("currentPrinterLocalInfo" + String.valueOf(i), "");
			}

			//if no name is stored, show the IP instead
			if(getPrefs.getString("currentPrinterName" + String.valueOf(i), "").equalsIgnoreCase("")) {
				printer_list[i] = getPrefs.getString("currentPrinterIP" + String.valueOf(i), "");
			} else {
				printer_list[i] = getPrefs.getString("currentPrinterName" + String.valueOf(i), "");
			}
			
			//Set Printer Image Logo by Printer type: USB Printer, Printer on PC or Wi-Fi Printer
			String ip_getfromPref = getPrefs.getString("currentPrinterIP" + String.valueOf(i), "");
			String modelgetfromPref = getPrefs.getString("currentPrinterModel" + String.valueOf(i), "");
			// USB is tested before the model, so a USB entry gets the USB icon whatever its model
			// says.
			if (ip_getfromPref.equalsIgnoreCase(mUSBPrinter_IPaddr)) {
				resIds[i] = R.drawable.ic_print_usb;
			} else {
				if (modelgetfromPref.equalsIgnoreCase(mPrinterOnPC)) {
					resIds[i] = R.drawable.ic_print_from_pc;
				} else {
					resIds[i] = R.drawable.ic_wifi_printer;
				}
			}

			Log.d(TAG, printer_list[i]);
		}
		Log.d(TAG, "printer list = " + String.valueOf(printer_list.length));
	}
	
	/**
	 * Returns true only when Wi-Fi is on and the connection info gives a non-null BSSID. Every
	 * other path, including an exception from the system service, sets mWiFi_BSSID to "NA" and
	 * returns false.
	 */
	private boolean getWiFiBSSID(){
		boolean getBSSID_Success = false;
		//get WiFi BSSID
		try{
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if(wifiManager.isWifiEnabled()){
				WifiInfo wifi_info = wifiManager.getConnectionInfo();
				if(wifi_info == null) {
    				Log.e(TAG, "cannot get WiFi BSSID: WifiInfo is null");
    				mWiFi_BSSID = "NA";
    			} else {
    				mWiFi_BSSID = wifi_info.getBSSID();
    				if(mWiFi_BSSID != null){
    					getBSSID_Success = true;
    					Log.d(TAG, "BSSID:" + mWiFi_BSSID);
    				} else {
    					mWiFi_BSSID = "NA";
    				}
    			}
			}
			// Covers Wi-Fi being off, which none of the branches above reach.
			if(!getBSSID_Success){
				mWiFi_BSSID = "NA";
			}
		}
    	catch (Exception e){
    		Log.e(TAG, "getBSSID error: wifi_BSSID=" + mWiFi_BSSID);
    		mWiFi_BSSID = "NA";
    	}
        
        return getBSSID_Success;
	}
	
	/**
	 * Only informs the user; Cloud Print and printers saved with "SNMP" can still be picked.
	 */
	private void cannotGetWiFiBSSID(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.cannot_get_wifi_bssid_title);
		builder.setIcon(R.drawable.ic_wifi_warning);
		builder.setMessage(R.string.cannot_get_wifi_bssid_msg);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {         
			@Override
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Inflates every row once in the constructor and returns those same views from getView.
	 */
	private class ListViewAdapter extends BaseAdapter {
		View[] itemViews;

		public ListViewAdapter(String[] itemTitles, String[] itemTexts,
				int[] itemImageRes) {
			if(mIsPrinterOnPCinstalled == true)
			{
				itemViews = new View[list_count+1];
				for (int i = 0; i <= list_count; ++i) {
					itemViews[i] = makeItemView(itemTitles[i], itemTexts[i], itemImageRes[i]);
					Log.d(TAG, "itemView["+String.valueOf(i)+"]: " +"title="+itemTitles[i]+", text="+itemTexts[i]);
				}
			}
			else
			{
				// One row per list entry, read from the three parallel arrays at the same index.
				itemViews = new View[list_count];
				for (int i = 0; i < list_count; ++i) {
					itemViews[i] = makeItemView(itemTitles[i], itemTexts[i], itemImageRes[i]);
					Log.d(TAG, "itemView["+String.valueOf(i)+"]: " +"title="+itemTitles[i]+", text="+itemTexts[i]);
				}
			}
		}
		
		@Override
		public int getCount() {
			return itemViews.length;
		}

		@Override
		public View getItem(int position) {
			return itemViews[position];
		}
		
		@Override
		public long getItemId(int position) {
			// The position doubles as the id that onListItemClick stores.
			return position;
		}

		public View makeItemView(String strTitle, String strText, int resId) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Inflated without a parent; the list view attaches the row when it shows it.
			View itemView = inflater.inflate(R.layout.item, null);

			TextView title = (TextView) itemView.findViewById(R.id.itemTitle);
			title.setText(strTitle);
			
			TextView text = (TextView) itemView.findViewById(R.id.itemText);
			text.setText(strText);
			
			ImageView image = (ImageView) itemView.findViewById(R.id.itemImage);
			image.setImageResource(resId);
			

			return itemView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Returns the prebuilt view, so convertView is never reused.
			return itemViews[position];
		}
	}
	
	/**
	 * Looks up the banner view in the layout and starts one ad load; the listener callbacks do
	 * nothing.
	 */
	private void AdMobBanner() {
		// Look up the AdView as a resource and load a request.
	    mAdView = (AdView) findViewById(R.id.adviewInPrinterSelect);
	    AdRequest mAdRequest = new AdRequest.Builder().build();
	    mAdView.setAdListener(new AdListener() {
	    	@Override
	    	public void onAdLoaded()
	    	{
	    	}
	    	@Override
	    	public void onAdFailedToLoad(int errorCode)
	    	{
	    	}
	    	@Override
	    	public void onAdOpened()
	    	{
	    	}
	    	@Override
	    	public void onAdClosed()
	    	{
	    	}
	    	@Override
	    	public void onAdLeftApplication()
	    	{
	    	}
	    });
	    mAdView.loadAd(mAdRequest);
	}
	
	@Override
	public void onDestroy() {
		// Null when the "No AD" flag skipped the banner.
		if (mAdView != null) {
			mAdView.destroy();
			Log.e(TAG, "adView destroyed");
			}
		super.onDestroy();
		}
}
