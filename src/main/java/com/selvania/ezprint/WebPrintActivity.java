package com.selvania.ezprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class WebPrintActivity extends Activity {

	private String mURLString;
	
	public static final String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_AD_UNIT_ID";
	private AdView mAdView;
	
	private String mSdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	private static final String TAG = "WebPrintActivity";
	private static final String invalid = "NA";
	private static final int WEBSITE = 0;
	private static final int IMAGE = 1;
	private static final int CONTACT = 2;
	private static final int SMS = 3;
	private int mCurrentPrintSourceType;
	private Uri mURI;
	private ImageView mImageView;
	private WebView mWebView;
	private ImageButton mPrintButton, mPrintSettingButton;
	private LinearLayout mAdLinearLayout;
	
	private static final int A4_ImageableArea_X = 879;
	private static final int A4_ImageableArea_Y = 1248;
	private String mISO3CountryCode = "";
	
	private String mVcfFilePath;
	private static final int VCF_BUFFER_SIZE = 32 * 1024;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_print);
        new PrintingOptions().resetPrintSettings(this);
        
        mPrintButton = (ImageButton)this.findViewById(R.id.webPrintButton);
        mPrintSettingButton = (ImageButton)this.findViewById(R.id.printSettingImageButton);
        mWebView = (WebView)this.findViewById(R.id.webView1);
        mImageView = (ImageView)this.findViewById(R.id.imageView1);
        
        // enable Java script for WebView
    	mWebView.getSettings().setJavaScriptEnabled(true);    	
    	// set the default zoom density of the WebView to FAR
    	mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
    	
    	
    	// AdMob Banner
    	// if the "No AD" preference is set, the AdView won't be created
    	SharedPreferences spNOAD = this.getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
    	boolean istisnoad= spNOAD.getBoolean("No AD", false);
    	if (!istisnoad){
    		mAdLinearLayout = (LinearLayout)this.findViewById(R.id.adLinearLayoutInViewWeb);
    		AdMobBanner();
    	}
    	
    	
    	// get the shared content from "Intent". this comes from "Share"
    	Intent intent = getIntent();
    	if (Intent.ACTION_SEND.equals(intent.getAction())) {
    		Log.i(TAG, "intent == ACTION_SEND");
    		
    		String intentDataType = intent.getType();
    		Log.i(TAG, "intent type = " + intentDataType);
    		
    		if (intentDataType.contains("text/plain")) {
    			Log.i(TAG, "source type = " + intentDataType);
    			
    			mCurrentPrintSourceType = WEBSITE;
    			mURLString = intent.getStringExtra(Intent.EXTRA_TEXT);
    			
    			Log.i(TAG, "get string extra from intent");
    			if (isWebUrl(mURLString)) {
    				mWebView.loadUrl(mURLString);
    				Log.i(TAG, "load URL: " + mURLString);
    			} else {
    				Log.w(TAG, "not a web URL: " + mURLString);
    			}
    			
    			// show the URL in the app title
    			this.setAppTitle();
    	
    		} else if (intentDataType.contains("image")) {
    			
    			Log.i(TAG, "source type = " + intentDataType);
    			
    			mCurrentPrintSourceType = IMAGE;
    			
    			Bundle extras = intent.getExtras();
    			if (extras.containsKey(Intent.EXTRA_STREAM)) {
    					Log.i(TAG, "extras contain \"android.intent.extra.STREAM\"");
    					
    					mURI = (Uri)extras.get(Intent.EXTRA_STREAM);
    					Log.i(TAG, "uri = " + mURI.toString());
    					mImageView.setImageURI(mURI);
    				
    			}
    			
    		} else if (intentDataType.contains("text/x-vcard")) {
    			
    			Log.i(TAG, "source type = " + intentDataType);
    			
    			mCurrentPrintSourceType = CONTACT;
    			
    			Bundle extras = intent.getExtras();
    			if (extras.containsKey(Intent.EXTRA_STREAM)) {
    					Log.i(TAG, "extras contain \"android.intent.extra.STREAM\"");
    					
    					mURI = (Uri)extras.get(Intent.EXTRA_STREAM);
    					Log.i(TAG, "uri = " + mURI.toString());
    					mVcfFilePath = mURI.getPath();
    					
    					Log.i(TAG, "vcf file path = " + mVcfFilePath);
    					
    					renderVCFinWebview();
    				
    			}
    		}
    	} 
    	
    	
		// go to PrintSettingActivity
		mPrintSettingButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				
				Intent intent;
				intent = new Intent(WebPrintActivity.this, PrintSettingActivity.class);
				startActivity(intent);
			}
		});	
		
		// print image		
		mPrintButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				
				Log.d(TAG, "Print this");
				
				if (mCurrentPrintSourceType == WEBSITE) {
					saveWebviewToImage();
				}
				else if (mCurrentPrintSourceType == IMAGE){
					printImageView();
				}
				else if (mCurrentPrintSourceType == SMS){
					saveWebviewToImage();
				}
				else if (mCurrentPrintSourceType == CONTACT){
					saveWebviewToImage();
				}
			}
		});
    }
    
    // only http and https addresses are opened as websites
    private static boolean isWebUrl(String url) {
    	if (url == null)
    		return false;
    	String scheme = Uri.parse(url.trim()).getScheme();
    	return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
    
    // show the URL in the app title
    private void setAppTitle() {
		setTitle(mURLString);
	}
    
    // render a .vcf file into a webview for later saving into PNG image in SD card
    private void renderVCFinWebview() {
    	
    	String htmlBegin = "<html>";
    	String htmlHead = "<head><title></title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head>";
    	String htmlBodyBegin = "<body bgcolor=\"#FFFFFF\" text=\"#000000\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\">";
    	String htmlEndLine = "<br>";
    	String htmlBodyEnd = "</body>";
    	String htmlEnd = "</html>";
    	
    	try {
    		String LinEnd = "\r\n";
    		
    		// read the card through the content resolver, which opens content and file URIs alike
			InputStream fileinputstream = getContentResolver().openInputStream(mURI);			
			// get the file size (number of bytes) 
			int bytesAvailable = fileinputstream.available();  
			// get the max buffer size defined 
			int bufferSize = Math.min(bytesAvailable, VCF_BUFFER_SIZE);  

			// allocate the buffer 
			byte[] buffer = new byte[bufferSize]; 
			if (fileinputstream.read(buffer) > 0) {
				
				// convert "buffer.vcf" into a string in order to extract contact info
				String vcfFullContent = new String(buffer, "utf-8");
				Log.i(TAG,  "vcf file content = " + LinEnd + vcfFullContent);
				
				String FullName = "";
				String Email = "";
				String Tel = "";
				String Org = "";
				String Addr = "";
				int vcfFN, vcfNextLin;
				int vcfEmail, vcfTel, vcfOrg, vcfAddr;
		    	
				if (vcfFullContent.contains(LinEnd + "FN")) {
					vcfFN = vcfFullContent.indexOf(LinEnd + "FN", 0);
					vcfFN = vcfFullContent.indexOf(":", vcfFN);
					vcfNextLin = vcfFullContent.indexOf(LinEnd, vcfFN);
					FullName = vcfFullContent.substring(vcfFN + 1, vcfNextLin );
				}
				
				if (vcfFullContent.contains(LinEnd + "EMAIL")) {
					// get EMAIL string
					vcfEmail = vcfFullContent.indexOf(LinEnd + "EMAIL",0);
					vcfEmail = vcfFullContent.indexOf(":", vcfEmail);
					vcfNextLin = vcfFullContent.indexOf(LinEnd, vcfEmail);
					
					Email = vcfFullContent.substring(vcfEmail + 1, vcfNextLin );
				}
				
				if (vcfFullContent.contains(LinEnd + "TEL")) {
					vcfTel = vcfFullContent.indexOf(LinEnd + "TEL", 0);
					vcfTel = vcfFullContent.indexOf(":", vcfTel);
					vcfNextLin = vcfFullContent.indexOf(LinEnd, vcfTel);
					
					Tel = vcfFullContent.substring(vcfTel + 1, vcfNextLin );
				}		
				
				if (vcfFullContent.contains(LinEnd + "ADR")) {
					vcfAddr = vcfFullContent.indexOf(LinEnd + "ADR", 0);					
					vcfAddr = vcfFullContent.indexOf(":", vcfAddr);
					vcfNextLin = vcfFullContent.indexOf(LinEnd, vcfAddr);
					
					Addr = vcfFullContent.substring(vcfAddr + 1, vcfNextLin );
				}
				
				if (vcfFullContent.contains(LinEnd + "ORG")) {
					vcfOrg = vcfFullContent.indexOf(LinEnd + "ORG", 0);		
					vcfOrg= vcfFullContent.indexOf(":", vcfOrg);
					vcfNextLin = vcfFullContent.indexOf(LinEnd, vcfOrg);
					
					Org = vcfFullContent.substring(vcfOrg + 1, vcfNextLin );
				}
				
				Log.i(TAG,  "FullName:" + FullName);
				Log.i(TAG, "Email:" + Email);
				Log.i(TAG,  "Tel:"	 + Tel);
				Log.i(TAG,  "Address:" + Addr);
				Log.i(TAG,  "Org:" + Org);
				
				// contact fields are escaped before being put into the HTML page
				String htmlContent = htmlBegin + htmlHead + htmlBodyBegin;				
				if (FullName.length() > 0)
					htmlContent += "Name: " + TextUtils.htmlEncode(FullName) + htmlEndLine;
				
				if (Email.length() > 0)
					htmlContent += "Email addr: " + TextUtils.htmlEncode(Email) + htmlEndLine;
				
				if (Tel.length() > 0) {
					htmlContent += "TEL: " + TextUtils.htmlEncode(Tel) + htmlEndLine; 
				}
				
				if (Addr.length() >0)
					htmlContent += "Address: " + TextUtils.htmlEncode(Addr) + htmlEndLine;
				
				if (Org.length() > 0)
					htmlContent += "Orginization: " + TextUtils.htmlEncode(Org) + htmlEndLine;	           	           
				
				htmlContent += htmlBodyEnd + htmlEnd;

				mWebView.loadData(htmlContent, "text/html", "utf-8"); 
			}			
			fileinputstream.close();
				

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    }
    
    // go to FileManagerActivity to load currently selected image
    private void printImageView() {
    	
    	String imagePath = getFilePathFromURI(mURI);
    	
    	// if image file doesn't exist
    	File imagefile = new File(imagePath);	
    	if(! imagefile.exists() ){
    		// inform user to save the image to gallery firstly to get file path
    		cannotGetImagePathMsg();
    		return;
    	}
    	
    	Log.d(TAG, "image file path = " + imagePath);
    	
    	// pass the image path to FileManagerActivity through shared preferences
    	SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
    	SharedPreferences.Editor spEditor = sharedPreferences.edit();
		spEditor.putBoolean("resumeByWebPrintActivity", true);
		spEditor.putString("imagePathFromWebprint", imagePath);
		spEditor.commit();
		
		// go to FileManagerActivity to load local image for print
		Intent intent;
		intent = new Intent(WebPrintActivity.this, FileManagerActivity.class);
		startActivity(intent);	
		finish();
	}   
    
    // get path of selected image. this information is used to load the image in app
    public String getFilePathFromURI(Uri imageUri) {
    	
    	String imagePath = invalid;
    	
    	// get file path of the image
    	String[]  data = { MediaStore.Images.Media.DATA };
    	Cursor cursor = managedQuery(imageUri, data,  null, null, null);
    	// a file URI has no provider to ask, so the cursor is null
    	if (cursor == null)
    		return imagePath;
      
    	int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        
    	if(column_index == -1 || !cursor.moveToFirst()) {
    		// can't get image path
    		Log.e(TAG, "cannot get image path: no path column or no row");
    		
    		return imagePath;
    	} 
    	
        imagePath = cursor.getString(column_index);
        
    	return imagePath;
    }
      
      
    // not able to get image path here
    // ask the user to save the image before printing it
    public void cannotGetImagePathMsg() {
    	
    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
	
    	dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert); 
    	dialogBuilder.setTitle(R.string.cannot_find_image);
    	dialogBuilder.setMessage(R.string.save_image_before_print_it);
    	dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
    	public void onClick(DialogInterface dialog, int which) {
    		dialog.dismiss();
    	}
    	});
    
    	AlertDialog alert=  dialogBuilder.create();
    	alert.show();
	
	}
 
    // save web contents of the webview as PNG images and open FileManagerActivity to print them
    private void saveWebviewToImage() {
    	
    	mWebView.requestFocus();
    	Picture webPicture = mWebView.capturePicture();
    	
    	int webSiteWidth = webPicture.getWidth();
    	int webSiteHeight = webPicture.getHeight();
    	
    	if (webSiteWidth <= 0 || webSiteHeight <=0)
    		return;
    	
    	Bitmap bmapWebsite = Bitmap.createBitmap(webSiteWidth, webSiteHeight, Bitmap.Config.ARGB_8888);
    	
    	Canvas canvas = new Canvas(bmapWebsite);
    	webPicture.draw(canvas);
    	
    	//shrink image to fit A4 size
    	// only save image with a specific size (A4 size)
		int w = bmapWebsite.getWidth();
		int h = bmapWebsite.getHeight();
        
        int newWidth;
        
        // shrink it only when width > 879
        if (w > A4_ImageableArea_X)
        	newWidth = A4_ImageableArea_X;
        else 
        	newWidth = w; // keep the original value
        
        // keep aspect ratio
        float scaleWidth = ((float) newWidth) / w;
       
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth,scaleWidth);

        // "resizedbitmap" is based on original webiew content
        Bitmap resizedbitmap =  Bitmap.createBitmap(bmapWebsite, 0, 0,w, h, matrix, true);		
		
		int resize_w = resizedbitmap.getWidth();
		int resize_h = resizedbitmap.getHeight();
		Bitmap pasteNewBitmap;
		int imageNum = 0;
		
		// split the resized bitmap into A4-high segments
		do {
			if (resize_h > A4_ImageableArea_Y) {
				
				pasteNewBitmap = Bitmap.createBitmap(resizedbitmap, 0, imageNum * A4_ImageableArea_Y, resize_w, A4_ImageableArea_Y,
						null, false);
				
			}
			else
				pasteNewBitmap = Bitmap.createBitmap(resizedbitmap, 0, imageNum * A4_ImageableArea_Y, resize_w, resize_h,
						null, false);

			// save new bitmap
	    	try {  
	        	String fileName = mSdCardPath + "/webimage" + String.valueOf(imageNum + 1) + ".png";
	        
	        	Log.i(TAG, "captured image fileName = " + fileName);
	            
	            FileOutputStream fos = new FileOutputStream(fileName);           
	            if (fos != null) {
	            	pasteNewBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
	            	fos.close();
	            }
	           
	        }       
	        catch (Exception e) {
	        	e.printStackTrace();
	        	// a page that was not saved is not handed on to print
	        	return;
	        }
			resize_h -= A4_ImageableArea_Y;
			imageNum++;
		} while (resize_h > 0);
    	


    	SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", Context.MODE_PRIVATE);
    	SharedPreferences.Editor spEditor = sharedPreferences.edit();
		spEditor.putBoolean("resumeByWebPrintActivity", true);
		spEditor.putInt("numberOfWebImages", imageNum);
		spEditor.putString("imagePathFromWebprint", "none");
		spEditor.commit();
		
		int imagecountfromsp = sharedPreferences.getInt("numberOfWebImages", -1);
		Log.i(TAG, "numberOfWebImages = " + String.valueOf(imagecountfromsp));
		
		// go to FileManagerActivity to load local image for print
		Intent intent;
		intent = new Intent(WebPrintActivity.this, FileManagerActivity.class);
		startActivity(intent);
		finish();
    }
    
    
  private void AdMobBanner() {
		
		// Create the adView.
	    mAdView = new AdView(this);
	    mAdView.setAdUnitId(ADMOB_PUBLISHER_ID);
	  	mAdView.setAdSize(AdSize.BANNER);
	    
	    // Create an ad request.
	    AdRequest mAdRequest = new AdRequest.Builder()
	        .build();
	    
	    mAdView.setAdListener(new AdListener() {
	    	
	    	@Override
	    	public void onAdLoaded() {
	    		if (mAdView.getParent() == null)
	    			mAdLinearLayout.addView(mAdView);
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
	   
	    // start loading ads here
	    mAdView.loadAd(mAdRequest);
	}
  

    @Override
  	public void onDestroy() {
  		if (mAdView != null ){
  			mAdView.destroy();
  			
  			Log.e(TAG, "adView destroyed");
  		}
  			
  		super.onDestroy();
  	}
}
