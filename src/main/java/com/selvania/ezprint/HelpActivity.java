/*
 * Shows a help screen as a list of six fixed entries, each opening its own dialog, browser page or
 * mail composer when tapped. onCreate fills three parallel arrays (titles, extra text, icons) in
 * prepareList, then builds an adapter that inflates every row up front. A tap reaches showHelp
 * with the row position as its id, and showHelp branches on that id. The title, the user dialog
 * and the mail-link dialog all read the "iCanPrint" shared preferences, and two of the dialogs
 * also write to them. If the "No AD" preference is not set, a banner ad is requested and added to
 * the layout once it loads.
 */
package com.selvania.ezprint;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class HelpActivity extends ListActivity {

	private final static String TAG = HelpActivity.class.getSimpleName();
	/**
	 * Fixes the length of the three parallel arrays and of the adapter's view array; showHelp's
	 * branches expect ids 0 through 5 to match this count.
	 */
	private final static int NUMBER_OF_HELP_ITEMS = 6;
	private final static String ICAN_SERVICE_EMAIL_ADDRESS = "service@printhelp.example";
	/**
	 * Built once when the class loads, so the subject carries the device's SDK level string.
	 */
	private final static String ICAN_SERVICE_EMAIL_TITLE = "Mail from "
			+ "Android API Level " + Build.VERSION.SDK + " iCanPrint user";
	private final static String ICAN_SERVICE_EMAIL_CONTENT = "Please write "
			+ "down your question here";
	private final static String PC_SETUP_DOWNLOAD_URL = 
			"https://downloads.printhelp.example"
			+ "/home/downloads/";
	private final static String GOOGLE_CLOUD_PRINT_SUPPORT_URL = 
			"http://support.google.com/cloudprint/";
	
	private ListView listview;
	/**
	 * resIds, help_list and extrainfo_list are parallel: index i holds the icon, title and
	 * subtitle of list row i.
	 */
	private int[] resIds;
	private String[] help_list, extrainfo_list;
	/**
	 * Set by prepareList; it must be set before ListViewAdapter is created, because the adapter's
	 * field initializer sizes itemViews from it.
	 */
	private int list_count;
	
	/**
	 * True only between onCreate and the first onResume, so that first resume skips a second title
	 * refresh.
	 */
	private boolean init_state = false;
	
	/**
	 * Written only by the mail-link dialog's OK button.
	 */
	private String mUserEmail;
	/**
	 * Stays null when ads are disabled, which is why onDestroy checks it.
	 */
	private AdView mAdView;
	private LinearLayout mLinearLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		init_state = true;
		findviews();
		setListeners();

		// prepareList must run before setAdapter, because the adapter reads the arrays and
		// list_count in its constructor.
		prepareList();
		setAdapter();

		// change title text to show printing point
		setAppTitle();

		// Check if user banned AD.
		boolean istisnoad = getSharedPreferences("iCanPrint",
				MODE_PRIVATE).getBoolean("No AD", false);
		// mLinearLayout is only assigned on this path, and it is only used by the ad listener
		// created in AdMobBanner.
		if (!istisnoad) {
			mLinearLayout = (LinearLayout) findViewById(R.id.adviewInHelp);
			AdMobBanner();
		}

		displayVersionName();	//Show version name on the bottom

	}


	//iCan-Print version name
	private void displayVersionName(){
		PackageInfo pinfo;
		// If the package lookup fails, this empty string is what the version label shows.
		String versionName ="";
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = "iCan-Print Version: v " + pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();

		}

		TextView tv = (TextView) findViewById(R.id.ver_name);
		tv.setText(versionName);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Later resumes rebuild the title, so points changed in another screen show up on return.
		if (init_state) {
			init_state = false;
		} else {
			setAppTitle();
		}
	}

	private int getPrintingPoint() {
		// Falls back to 1 when no "pagePrintingPoint" value has been stored.
		int printingPoint_getFromPref = 1 /*
										 * default when no point is stored
										 */;
		printingPoint_getFromPref = getSharedPreferences(
				"iCanPrint", MODE_PRIVATE).getInt(
				"pagePrintingPoint", printingPoint_getFromPref);
		return printingPoint_getFromPref;
	}

	private void setAppTitle() {
		int point = getPrintingPoint();
		String title;
		// For example, 15 stored points gives the help title followed by " (PrintingPoint: 15
		// points)".
		title = getString(R.string.help_title) + " (PrintingPoint: "
				+ String.valueOf(point) + " points)";
		setTitle(title);
	}

	private void findviews() {
		listview = getListView();
	}

	private void setListeners() {
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// getItemId returns the position, so id here is the row index set in prepareList.
		showHelp(id);
	}

	private void showHelp(long id) {

		// Row 0: shows the stored user email and printing points; this dialog reads the points
		// with a default of 0.
		if (id == 0) {
			SharedPreferences sharedPreferences = getSharedPreferences(
					"iCanPrint", MODE_PRIVATE);
			// "NONE" stands for no email stored yet; the check further down relies on it.
			final String userEmail = sharedPreferences.getString(
					"user info email", "NONE");
			final String message = getString(R.string.user) + " : "
					+ userEmail + "\n\n"
					+ getString(R.string.printing_points) + " : "
					+ sharedPreferences.getInt("pagePrintingPoint", 0);

			AlertDialog.Builder builder = new AlertDialog.Builder(HelpActivity.this);
			builder.setTitle(R.string.user_information);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage(message);

			builder.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});

			// The change-email button is only added while the stored email equals "none" ignoring
			// case, so it goes away once an email has been saved.
			if (userEmail.equalsIgnoreCase("none")) {
				builder.setNegativeButton(R.string.change_email,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// A single-line field is built in code and placed in a second
								// dialog, which opens after this one is dismissed.
								final EditText input = new EditText(
										HelpActivity.this);
								input.setLines(1);
								new AlertDialog.Builder(HelpActivity.this)
										.setMessage(R.string.enter_email)
										.setView(input)
										.setTitle(R.string.change_email)
										.setCancelable(true)
										.setNeutralButton(
												android.R.string.ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														String email = input
																.getText()
																.toString();

														SharedPreferences sharedPreferences = getSharedPreferences(
																"iCanPrint",
																MODE_PRIVATE);
														SharedPreferences.Editor spEditor = sharedPreferences
																.edit();
														// An empty entry is discarded, so the stored value
														// stays as before and the button is still offered
														// next time.
														if (email.length() != 0) {
															spEditor.putString(
																	"user info email",
																	email);
															// commit writes synchronously, so the next time the
															// user dialog opens it sees the new email.
															spEditor.commit();
														}
													}
												})

										.show();

							}
						});
			}
			builder.create().show();
		} else if (id == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(HelpActivity.this);
			builder.setTitle(R.string.printing_points);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage(R.string.whats_printing_point);
			builder.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		} else if (id == 4) {
			seeWebGuideOrMailLink();
		} else if (id == 5) {
			// Row 5: opens a mail composer addressed to the service address, with a preset subject
			// and body.
			final String[] addrList = { ICAN_SERVICE_EMAIL_ADDRESS };
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, addrList);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, ICAN_SERVICE_EMAIL_TITLE);
			emailIntent.putExtra(Intent.EXTRA_TEXT,
					ICAN_SERVICE_EMAIL_CONTENT);
			startActivity(emailIntent);
		} else if (id == 2){
			Intent i = new Intent(Intent.ACTION_VIEW, 
					Uri.parse(GOOGLE_CLOUD_PRINT_SUPPORT_URL));		
			startActivity(i);
		}else {
			// Only id 3 fills the inflated custom layout and sets a title; any other id reaching
			// here gets the layout as inflated and a null title.
			String dialogTitle = null;
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.custom_dialog,
					(ViewGroup) findViewById(R.id.layout_root));
			if (id == 3) {
				TextView text = (TextView) layout.findViewById(R.id.text);
				text.setText(R.string.help_network_printer);
				ImageView image = (ImageView) layout.findViewById(R.id.image);
				image.setImageResource(R.drawable.whats_network_printer);
				
				dialogTitle = getString(R.string.network_printer);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(HelpActivity.this);
			
			builder.setView(layout);
			builder.setTitle(dialogTitle);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}

	}

	private void seeWebGuideOrMailLink() {
		AlertDialog.Builder builder = new AlertDialog.Builder(HelpActivity.this);
		
		builder.setTitle(R.string.install_pc_title);
		builder.setIcon(R.drawable.ic_pc_download);
		builder.setMessage(R.string.web_or_mail);
		builder.setPositiveButton(R.string.see_web_guide,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the download page, then closes the choice dialog.
						Intent i = new Intent(Intent.ACTION_VIEW, Uri
								.parse(PC_SETUP_DOWNLOAD_URL));
						startActivity(i);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.mail_link,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Opens the address dialog; the choice dialog closes right after it.
						mailDownloadLink();

						dialog.dismiss();
					}
				});
		builder.create().show();

	}

	private void mailDownloadLink() {

		AlertDialog.Builder inputdialogbuilder = new AlertDialog.Builder(
				HelpActivity.this);
		inputdialogbuilder.setTitle(R.string.Email_input_title);
		inputdialogbuilder.setIcon(android.R.drawable.ic_dialog_email);
		// Prefills from the "userEmail" key, which only this dialog writes; it is separate from
		// the "user info email" key used by row 0.
		String userEmail_getFromPref = getSharedPreferences(
				"iCanPrint", MODE_PRIVATE).getString("userEmail",
				"");
		final EditText input = new EditText(HelpActivity.this);
		input.setText(userEmail_getFromPref);
		inputdialogbuilder.setView(input);
		inputdialogbuilder.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Whatever was typed is saved, even if empty, and becomes the single
						// recipient of the composed mail.
						mUserEmail = input.getText().toString();
						SharedPreferences sharedPreferences = getSharedPreferences(
								"iCanPrint", MODE_PRIVATE);
						SharedPreferences.Editor spEditor = sharedPreferences
								.edit();
						spEditor.putString("userEmail", mUserEmail);
						spEditor.commit();

						final String[] addrList = { mUserEmail };

						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("plain/text");
						emailIntent.putExtra(Intent.EXTRA_EMAIL, addrList);
						emailIntent.putExtra(Intent.EXTRA_SUBJECT,
								"iCanPrint PC Print Server download link");
						emailIntent.putExtra(Intent.EXTRA_TEXT,
								PC_SETUP_DOWNLOAD_URL);
						startActivity(emailIntent);

						dialog.dismiss();
					}
				});
		inputdialogbuilder.setNegativeButton(R.string.Cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		inputdialogbuilder.create().show();

	}

	private void setAdapter() {
		// Every row view is built here, before the list asks for any of them.
		listview.setAdapter(new ListViewAdapter(help_list, extrainfo_list,
				resIds));
		Log.d(TAG, "did run setAdapter");
	}

	/**
	 * Holds a fixed array of prebuilt row views; count, item and view lookups all index into it.
	 */
	private class ListViewAdapter extends BaseAdapter {

		/**
		 * Sized when the adapter is constructed, from the list_count that prepareList has already
		 * set.
		 */
		View[] itemViews = new View[list_count];

		public ListViewAdapter(String[] itemTitles, String[] itemTexts,
				int[] itemImageRes) {
			for (int i = 0; i < list_count; i++) {
				itemViews[i] = makeItemView(itemTitles[i], itemTexts[i],
						itemImageRes[i]);
				Log.d(TAG, "itemView[" + String.valueOf(i) + "]: " + "title="
						+ itemTitles[i] + ", text=" + itemTexts[i]);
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
			// The id equals the position; showHelp relies on this to choose the action.
			return position;
		}

		public View makeItemView(String strTitle, String strText, int resId) {

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, since the row is kept in the array and handed to the list
			// later.
			View itemView = inflater.inflate(R.layout.item, null);

			// put the title
			TextView title = (TextView) itemView.findViewById(R.id.itemTitle);
			title.setText(strTitle);

			// put the text
			TextView text = (TextView) itemView.findViewById(R.id.itemText);
			text.setText(strText);

			// put the image
			ImageView image = (ImageView) itemView.findViewById(R.id.itemImage);
			image.setImageResource(resId);
			return itemView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored and the prebuilt view is returned, so each row keeps the
			// content bound in the constructor.
			return itemViews[position];
		}

	}

	private void prepareList() {
		// The fixed count sets the size of all three arrays, so every index up to 5 must be filled
		// below.
		list_count = NUMBER_OF_HELP_ITEMS;
		help_list = new String[list_count];
		extrainfo_list = new String[list_count];
		resIds = new int[list_count];
		// Row 0 has no subtitle: extrainfo_list[0] is left null.
		help_list[0] = getString(R.string.user_information);
		resIds[0] = R.drawable.user_icon;
		help_list[1] = getString(R.string.printing_points);
		extrainfo_list[1] = getString(R.string.what_is_printing_point);
		resIds[1] = R.drawable.ic_coin;
		help_list[2] = getString(R.string.cloud_print);
		extrainfo_list[2] = getString(R.string.what_is_cloud_print);
		resIds[2] = R.drawable.ic_cloud_print;
		help_list[3] = getString(R.string.network_printer);
		extrainfo_list[3] = getString(R.string.what_is_network_printer);
		resIds[3] = R.drawable.ic_wifi_printer;
		help_list[4] = getString(R.string.pc_printer);
		extrainfo_list[4] = getString(R.string.what_is_pc_printer);
		resIds[4] = R.drawable.ic_print_from_pc;
		help_list[5] = getString(R.string.customer_service);
		extrainfo_list[5] = getString(R.string.email_to_us);
		resIds[5] = R.drawable.ic_mail_to_us;
		
		Log.d(TAG, "help list length = " + String.valueOf(help_list.length));
		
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
			// The banner is added to the layout only after an ad loads, so a failed load leaves no
			// empty space. The parent check keeps a later reload from adding the same view twice.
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

		// The banner is attached to the layout only in onAdLoaded, after this request succeeds.
		mAdView.loadAd(mAdRequest);
	}

	@Override
	public void onDestroy() {
		// mAdView is null when ads are disabled.
		if (mAdView != null) {
			mAdView.destroy();
		}
		// The ad view is destroyed before the activity's own teardown.
		super.onDestroy();
	}
}
