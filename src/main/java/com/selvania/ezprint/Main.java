package com.selvania.ezprint;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.dropbox.client2.session.Session;

import java.io.File;

/**
 * The launcher: makes the app's folders, asks the one-time profile, opens the other screens and
 * takes the hand-offs of NotesActivity and PrinterSelectActivity.
 */
public class Main extends Activity {

	public static final Session.AccessType DROPBOX_ACCESS_TYPE = Session.AccessType.APP_FOLDER;

	private static final int NOTES = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Notes, the photo frame, the PDF pages and Dropbox downloads are written into these.
		String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		new File(sdCardPath + "/iCanPrint").mkdirs();
		new File(sdCardPath + "/iCanPrint_DropBox").mkdirs();

		if (!getSharedPreferences("iCanPrint", MODE_PRIVATE).getBoolean("has asked user info before", false)) {
			startActivity(new Intent(this, AskUserInfoActivity.class));
		}

		openOnClick(R.id.printFileButton, FileManagerActivity.class);
		openOnClick(R.id.picFrameButton, PicFrameSettingActivity.class);
		openOnClick(R.id.dropboxButton, DropboxDownloadFileActivity.class);
		openOnClick(R.id.selectPrinterButton, PrinterSelectActivity.class);
		openOnClick(R.id.helpButton, HelpActivity.class);
		findViewById(R.id.notesButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Main.this, NotesActivity.class), NOTES);
			}
		});
	}

	private void openOnClick(int buttonId, final Class<?> screen) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Main.this, screen));
			}
		});
	}

	/**
	 * A saved note goes to FileManagerActivity, which prints the text file.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == NOTES && resultCode == RESULT_OK) {
			Intent intent = new Intent(this, FileManagerActivity.class);
			intent.putExtra("savedText", data.getStringExtra("savedText"));
			startActivity(intent);
		}
	}

	/**
	 * Turns the row picked in PrinterSelectActivity into the selected printer that every print
	 * path reads.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", MODE_PRIVATE);
		if (sharedPreferences.getBoolean("resumeByPrinterSelectActivity", false)) {
			SharedPreferences.Editor spEditor = sharedPreferences.edit();
			spEditor.putBoolean("resumeByPrinterSelectActivity", false);
			int selectedPrinter = sharedPreferences.getInt("selectedPrinter", PrinterSelectActivity.INDEX_OF_CLOUD_PRINT);
			if (selectedPrinter == PrinterSelectActivity.INDEX_OF_CLOUD_PRINT) {
				spEditor.putString("selectedPrinterName", getString(R.string.cloud_print));
				spEditor.putString("selectedPrinterType", String.valueOf(PrinterSelectActivity.INDEX_OF_CLOUD_PRINT));
				spEditor.putString("selectedPrinterIP", "");
			} else {
				// Row n of PrinterSelectActivity shows current printer n.
				spEditor.putString("selectedPrinterName", sharedPreferences.getString("currentPrinterName" + selectedPrinter, ""));
				spEditor.putString("selectedPrinterType", sharedPreferences.getString("currentPrinterModel" + selectedPrinter, ""));
				spEditor.putString("selectedPrinterIP", sharedPreferences.getString("currentPrinterIP" + selectedPrinter, ""));
			}
			spEditor.commit();
		}
	}
}
