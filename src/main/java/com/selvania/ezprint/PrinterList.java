package com.selvania.ezprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Adds a network printer after the saved ones, or leads to DeletePrinterActivity. The screen that
 * opened it rebuilds its printer list when this one closes.
 */
public class PrinterList extends Activity {

	private EditText mPrinterIP;
	private EditText mPrinterName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_printerlist);
		setTitle(R.string.add_network_printer);

		mPrinterIP = (EditText) findViewById(R.id.printerIP);
		mPrinterName = (EditText) findViewById(R.id.printerName);

		findViewById(R.id.addPrinterButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addPrinter();
			}
		});
		findViewById(R.id.deletePrintersButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(PrinterList.this, DeletePrinterActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", MODE_PRIVATE);
		// Back from a delete: close, so the screen below rebuilds its list.
		if (sharedPreferences.getBoolean("resumeByDelete", false)) {
			sharedPreferences.edit().putBoolean("resumeByDelete", false).commit();
			finish();
		}
	}

	/**
	 * Saves the printer as record PrinterCount + 1, on the Wi-Fi network it was added on.
	 */
	private void addPrinter() {
		String ip = mPrinterIP.getText().toString().trim();
		if (ip.length() == 0) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setIcon(R.drawable.ic_warning)
					.setMessage(R.string.empty_printer_ip)
					.setPositiveButton(R.string.OK, null)
					.show();
			return;
		}
		String name = mPrinterName.getText().toString().trim();
		if (name.length() == 0) {
			name = ip;
		}

		SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sharedPreferences.edit();
		String n = String.valueOf(sharedPreferences.getInt("PrinterCount", 0) + 1);
		spEditor.putString("PrinterName" + n, name);
		spEditor.putString("PrinterLocalInfo" + n, "");
		spEditor.putString("PrinterModel" + n, "");
		spEditor.putString("PrinterIP" + n, ip);
		spEditor.putString("PrinterAP" + n, getWiFiBSSID());
		spEditor.putInt("PrinterCount", Integer.parseInt(n));
		spEditor.commit();
		finish();
	}

	/**
	 * The BSSID of the connected Wi-Fi, or "NA" when it can't be read, as the printer screens
	 * compare it.
	 */
	private String getWiFiBSSID() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.isWifiEnabled() ? wifiManager.getConnectionInfo() : null;
		String bssid = (wifiInfo == null) ? null : wifiInfo.getBSSID();
		return (bssid == null) ? "NA" : bssid;
	}
}
