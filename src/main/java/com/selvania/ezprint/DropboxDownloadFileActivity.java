/*
 * Lists the entries in the root folder of a linked Dropbox account and downloads a tapped file
 * into a folder on external storage. onCreate builds the Dropbox session and either restores a
 * token pair saved in the "iCanPrint" preferences or starts browser login. Each onResume completes
 * any pending login and saves its tokens. It then fetches the root listing on a background thread,
 * builds the display arrays and sets the adapter on the UI thread. Tapping a file starts a
 * download thread that reports back through a Handler on the main thread. The parallel arrays,
 * mListCount and mSelectedFileIndex are shared by these steps and are all indexed by list
 * position.
 */
package com.selvania.ezprint;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class DropboxDownloadFileActivity extends ListActivity{

	private static final String TAG = DropboxDownloadFileActivity.class.getSimpleName();
	
	/**
	 * Message codes sent from the download thread to the handler; only DOWNLOAD_FINISHED gets
	 * extra handling, so any other code just closes the progress dialog.
	 */
	private static final int DOWNLOAD_FINISHED = 0;
	private static final int DOWNLOAD_FAILED = 1;

	/**
	 * getSdCardPath sets mDropboxPath to the external storage root plus "/iCanPrint_DropBox", and
	 * each download is written there under the entry's name.
	 */
	private String mSdCardPath = "", mDropboxPath = "";
	
	// dropbox SDKs
	private AppKeyPair mAppKeyPair;
	private AndroidAuthSession mAuthSession;
	/**
	 * Every Dropbox call goes through this client; prepareDropbox must create it before onCreate
	 * touches its session.
	 */
	private DropboxAPI<AndroidAuthSession> mDBApi;
	
	/**
	 * Four parallel arrays filled by getDropboxFileList, each of length mListCount, where index i
	 * is the i-th entry of the root listing.
	 */
	private String mDropBoxFileListName[];
	private boolean mDropBoxFileListIsDir[];
	private String mDropBoxFileListSize[];
	private String mDropBoxFileListMIMEType[];
	
	/**
	 * Display arrays built from the parallel arrays by prepareList; extrainfo_list holds a size
	 * only for files, and resIds holds one icon per row.
	 */
	private String dropbox_list[], extrainfo_list[];
	private int resIds[];
	private ListView listview;
	
	/**
	 * Entry count from the last listing that returned contents; it stays 0 until one succeeds,
	 * which gives an empty list.
	 */
	private int mListCount;
	private ProgressDialog mProgressdialog;

	/**
	 * Set on tap, then read by the download thread and by the finished dialog to name the file.
	 */
	private int mSelectedFileIndex;
	
	private AdView mAdView;
	private LinearLayout mLinearLayout;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropboxdownloadfile);
        
        if ( !isNetworkAvailable() ) {
        	Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
        	finish();
        }
        
        getSdCardPath();
        setAppTitle();
        findviews();
        
        prepareDropbox();
        
		// when use dropbox, need check if previous authenticated dropbox
		if (hasSavedDropboxKeys()) {
			// authenticated before, get keys then login directly
			Log.d(TAG, "authenticated dropbox before, get keys");
			// hasSavedDropboxKeys has confirmed both preferences exist, so this returns a
			// two-element array of key then secret.
			String[] stored = getDropboxKeys();
	    	AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
	    	mDBApi.getSession().setAccessTokenPair(accessToken);
		} else {
			// go to dropbox website for authentication
			Log.d(TAG, "authenticate dropbox");
			// This leaves the app for Dropbox login; onResume completes it when the user returns.
			mDBApi.getSession().startAuthentication(DropboxDownloadFileActivity.this);
		}
		
		// test if not show AD
		SharedPreferences sp = getSharedPreferences("iCanPrint", MODE_PRIVATE);
		// The flag defaults to false, so the banner is shown unless "No AD" was stored as true.
		boolean istisnoad = sp.getBoolean("No AD", false);
		if( !istisnoad ) {
			// show AD
			mLinearLayout = (LinearLayout) findViewById(R.id.adviewInDropboxDownloadFile);
			AdMobBanner();
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the value matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_logout);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch ( item.getItemId() ) {
			case 1:
				// logout dropbox
				logoutDropbox();
				// Reports RESULT_OK to the calling activity before closing this screen.
				setResult(RESULT_OK);
				finish();
    			result = true;
    			break;
		}
		return result;
	}
	
	// remove authentication keys
	private void logoutDropbox() {
		// Unlinking clears the session's tokens, and removing both preference keys makes
		// hasSavedDropboxKeys false, so the next launch goes through browser login again.
		mDBApi.getSession().unlink();
		
		SharedPreferences sharedPref = getSharedPreferences("iCanPrint", MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sharedPref.edit();
		spEditor.remove("dropbox token key");
		spEditor.remove("dropbox token secret");
		spEditor.commit();
	}
    
	private void getSdCardPath() {
    	mSdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    	mDropboxPath = mSdCardPath + "/iCanPrint_DropBox";
    	
    	Log.i( TAG, "mSdCardPath = " + mSdCardPath );
    }
	
	private void findviews() {
		listview = getListView();
	}
	
	@Override
	protected void onListItemClick( ListView l, View v, int position, long id ) {
		// The adapter's getItemId returns the position, so the id indexes the parallel arrays
		// directly.
		super.onListItemClick(l, v, position, id);
		// id = postition
		mSelectedFileIndex = (int)id;
		// download selected item from dropbox; a folder is not a file to download
		if ( !mDropBoxFileListIsDir[mSelectedFileIndex] )
			downloadFileFromDropbox();
	}
	
	private void downloadFileFromDropbox() {
		
		// The dialog is shown on the UI thread before the worker starts, and the handler dismisses
		// it whatever the outcome.
		mProgressdialog = ProgressDialog.show(this, mDropBoxFileListName[mSelectedFileIndex], getString(R.string.downloading));
		mProgressdialog.setIcon(R.drawable.ic_wait);
		
		new Thread() {
			public void run() {
				Log.d( TAG, "download file from dropbox: " + mDropBoxFileListName[mSelectedFileIndex] );
		    	FileOutputStream fileOutputStream;
				try {
					// The output file takes the entry's name inside mDropboxPath, and getFile
					// streams the remote contents into this stream.
					fileOutputStream = new FileOutputStream( mDropboxPath + "/" + mDropBoxFileListName[mSelectedFileIndex] );
					DropboxAPI.DropboxFileInfo info = mDBApi.getFile( mDropBoxFileListName[mSelectedFileIndex], null, fileOutputStream, null);
					fileOutputStream.close();
					Log.d("DbExampleLog", "The file's rev is: " + info.getMetadata().rev);
					// send message
					handler.sendEmptyMessage(DOWNLOAD_FINISHED);
				} catch (IOException e) {
					e.printStackTrace();
					// close the progress dialog
					handler.sendEmptyMessage(DOWNLOAD_FAILED);
				} catch (DropboxException e) {
					e.printStackTrace();
					// close the progress dialog
					handler.sendEmptyMessage(DOWNLOAD_FAILED);
				}
			}
		}.start();
	}
	
	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread,
	 * where dialogs may be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			mProgressdialog.dismiss();
			Log.d(TAG, "handleMessage(" + String.valueOf(msg.what) + ")");
			switch (msg.what) {
				case DOWNLOAD_FINISHED:
					// download finished , show message
					showDownloadFinishedDialog();
					break;
			}
			
		}
	};
	
	/**
	 * Pressing OK closes both the dialog and the activity.
	 */
	private void showDownloadFinishedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle( mDropBoxFileListName[mSelectedFileIndex] );
		builder.setIcon(R.drawable.ic_dropboxdownload);
		builder.setMessage(R.string.download_finished);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ) {
				dialog.dismiss();
				finish();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * This touches views, so it runs only on the UI thread, which onResume arranges through
	 * runOnUiThread after prepareList.
	 */
	private void setAdapter() {
		listview.setAdapter(new ListViewAdapter( dropbox_list, extrainfo_list, resIds ));
		Log.d(TAG,"did run setAdapter");
	}
	
	// Main list adapter
	private class ListViewAdapter extends BaseAdapter {
		
		/**
		 * Every row is inflated up front in the constructor, and getView returns the prebuilt view
		 * without reusing convertView.
		 */
		View[] itemViews;
		
		public ListViewAdapter(String[] itemTitles, String[] itemTexts, int[] itemImageRes){
			// The row count comes from the outer mListCount at construction, so the three arrays
			// must be at least that long.
			itemViews = new View[mListCount];
			for(int i=0; i<mListCount; i++) {
				itemViews[i] = makeItemView(itemTitles[i], itemTexts[i], itemImageRes[i]);
				Log.d( TAG, "itemView[" + String.valueOf(i) + "]: title=" + itemTitles[i] + ", text=" + itemTexts[i] );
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
			return position;
		}

		// make item 
    	public View makeItemView(String strTitle, String strText, int resId) {
    		
    		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // use defined layout
            View itemView = inflater.inflate( R.layout.item, null);
            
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
			return itemViews[position];
		}
	}
	
	/**
	 * Lists the root folder with a limit of 10000 entries. For example, a root holding folder
	 * "Docs" and file "a.pdf" gives mListCount 2, names ["Docs","a.pdf"], isDir [true,false],
	 * sizes ["", that file's size] and MIME types ["", "application/pdf"]. When contents is null,
	 * or a DropboxException is thrown, the arrays and count from any earlier call stay as they
	 * were.
	 */
	private void getDropboxFileList() {		
		Log.d(TAG, "get dropbox file list");

		try {
			DropboxAPI.Entry dropboxEntry = mDBApi.metadata( "/", 10000, null, true, null );
			
			List<DropboxAPI.Entry> contents = dropboxEntry.contents;
			if ( contents != null ) {

				// get count
				mListCount = contents.size();
				
				// init array
				mDropBoxFileListName = new String[mListCount];
				mDropBoxFileListIsDir = new boolean[mListCount];
				mDropBoxFileListSize = new String[mListCount];
				mDropBoxFileListMIMEType = new String[mListCount];
				
				Log.d(TAG, "mDropBoxFileListName size = " + String.valueOf( mDropBoxFileListName.length ) );
				
				int i = 0;
				for ( DropboxAPI.Entry entry : contents ) {
					mDropBoxFileListName[i] = entry.fileName();
					mDropBoxFileListIsDir[i] = entry.isDir;
					if ( !entry.isDir ) {
						mDropBoxFileListSize[i] = entry.size;
						mDropBoxFileListMIMEType[i] = entry.mimeType;
					} else {
						// Folders get empty strings instead of a size or MIME type.
						mDropBoxFileListSize[i] = "";
						mDropBoxFileListMIMEType[i] = "";
					}
					i++;
					
					Log.d(TAG, "file name = " + entry.fileName() );
				}
				
			} else {
				Log.d(TAG, "contents == null" );
			}
			
		} catch ( DropboxException e ) {
			Log.e(TAG, "DropboxException, error = " + e.toString() );
			e.printStackTrace();
		}
	}
	
	private void prepareDropbox() {
    	mAppKeyPair = new AppKeyPair( "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET" );
    	mAuthSession = new AndroidAuthSession( mAppKeyPair, Main.DROPBOX_ACCESS_TYPE );
    	mDBApi = new DropboxAPI<AndroidAuthSession>(mAuthSession);
    }
	
	/**
	 * A token pair is restored only if both the key and the secret were saved.
	 */
	private boolean hasSavedDropboxKeys() {
		SharedPreferences sharedPreferences = getSharedPreferences( "iCanPrint", MODE_PRIVATE );
		return sharedPreferences.contains("dropbox token key")
			&& sharedPreferences.contains("dropbox token secret");
	}
	
	// keep the access keys in a local store instead of re-authenticating each time
    private void storeDropboxKeys( String key, String secret ) {
    	
    	SharedPreferences sharedPreferences = getSharedPreferences( "iCanPrint", MODE_PRIVATE );
		SharedPreferences.Editor spEditor = sharedPreferences.edit();
		spEditor.putString( "dropbox token key", key );
		spEditor.putString( "dropbox token secret", secret );
		spEditor.commit();
    }
    
    // return key and secret. This returns null if not exists
    private String[] getDropboxKeys() {
    	// Returns null when either value is missing, otherwise a two-element array of key then
    	// secret.
    	String[] ret = null;
    	SharedPreferences prefs = getSharedPreferences( "iCanPrint", MODE_PRIVATE);
    	String key = prefs.getString("dropbox token key", null);
    	String secret = prefs.getString("dropbox token secret", null);
    	if (key != null && secret != null) {
        	ret = new String[2];
        	ret[0] = key;
        	ret[1] = secret;
        }
        return ret;
    }
	
	private void prepareList() {
		// get dropbox file list
		getDropboxFileList();
		
		// These are reallocated on each call to match the count from the latest listing.
		dropbox_list = new String[mListCount];
		extrainfo_list = new String[mListCount];
		resIds = new int[mListCount];
		
		for ( int i = 0; i < mListCount; i++ ) {
			dropbox_list[i] = mDropBoxFileListName[i];
			if ( mDropBoxFileListIsDir[i] ) {
				// directory
				resIds[i] = R.drawable.ic_launcher_folder;
			} else {
				extrainfo_list[i] = mDropBoxFileListSize[i];
				// file, try to decide ic
				if ( mDropBoxFileListMIMEType[i].equals( "application/msword" ) ) {
					resIds[i] = R.drawable.ic_word;
				} else if ( mDropBoxFileListMIMEType[i].equals( "application/excel" ) ) {
					resIds[i] = R.drawable.ic_excel;
				} else if ( mDropBoxFileListMIMEType[i].equals( "image/bmp" ) ) {
					resIds[i] = R.drawable.ic_bmp;
				} else if ( mDropBoxFileListMIMEType[i].equals( "image/gif" ) ) {
					resIds[i] = R.drawable.ic_gif;
				} else if ( mDropBoxFileListMIMEType[i].equals( "image/jpeg" ) ) {
					resIds[i] = R.drawable.ic_jpg;
				} else if ( mDropBoxFileListMIMEType[i].equals( "image/png" ) ) {
					resIds[i] = R.drawable.ic_png;
				} else if ( mDropBoxFileListMIMEType[i].equals( "application/pdf" ) ) {
					resIds[i] = R.drawable.ic_pdf_doc;
				} else {
					// use default
					resIds[i] = R.drawable.icon_file;
				}
			}
		}
		Log.d(TAG, "help list length = " + String.valueOf(dropbox_list.length) );
	}
	
	private void setAppTitle() {
		setTitle(R.string.download_file_from_dropbox);
	}
	
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // Any active network counts as available, whatever its connection state.
        if ( activeNetworkInfo != null ) {
        	return true;
        } else {
        	return false;
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if ( !isNetworkAvailable() ) {
        	Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
        }
		
        // This is true after returning from browser login; finishAuthentication puts the token on
        // the session, and saving it lets the next onCreate skip the browser.
        if (mDBApi.getSession().authenticationSuccessful()) {
            try {
                // Required to complete auth, sets the access token on the session
                mDBApi.getSession().finishAuthentication();

                AccessTokenPair tokens = mDBApi.getSession().getAccessTokenPair();
                // The tokens are saved under the same two preference keys that hasSavedDropboxKeys
                // and getDropboxKeys read.
                storeDropboxKeys(tokens.key, tokens.secret);
            } catch (IllegalStateException e) {
                Log.i("DbAuthLog", "Error authenticating", e);
            }
        }
        
        // Runs on every resume, including the return from the browser login, so the list is
        // rebuilt after authentication completes. The metadata call is a network request, so it
        // is made off the main thread and the adapter is set back on it.
        new Thread() {
        	public void run() {
        		prepareList();
        		runOnUiThread(new Runnable() {
        			public void run() {
        				setAdapter();
        			}
        		});
        	}
        }.start();
	}
	
	
	
	// AD Functions
	private void AdMobBanner() {
		mAdView = new AdView(this);
		mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
		mAdView.setAdSize(AdSize.SMART_BANNER);
		
		AdRequest mAdRequest = new AdRequest.Builder().build();
		
		mAdView.setAdListener( new AdListener() {
			@Override
			public void onAdLoaded() {
				// Code to be executed when an ad finishes loading
				if( mAdView.getParent() == null ) {
					// onAdLoaded can fire more than once, and the parent check keeps the banner
					// from being added to the layout twice.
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
		
		// The load is asynchronous, so the banner appears only once onAdLoaded runs.
		mAdView.loadAd(mAdRequest);
	}
}
