/*
 * Collects a one-time user profile (e-mail, gender, birthday, marital status, country, zip code)
 * and stores it in the "iCanPrint" preferences, which the other activities here also use. onCreate
 * first saves the device's Android ID. It then binds the views, sets their labels and wires the
 * listeners, in that order, because the later steps use the fields the binding fills. Pressing OK
 * runs checkFields. On success it sets the asked-before flag, saves the answers, credits 20
 * printing points and closes; otherwise an error dialog keeps the form open.
 */
package com.selvania.ezprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class AskUserInfoActivity extends Activity{
	
	private static final String TAG = AskUserInfoActivity.class.getSimpleName();
	
    /**
     * Starts empty and is replaced by the value read in saveAndroidId, the only place it is used.
     */
    private String mAndroidIdsString = "";
    
	private TextView mTextViewEmail;
	private TextView mTextViewGender;
	private TextView mTextViewBday;
	private TextView mTextViewMarital;
	private TextView mTextViewCountry;
	private TextView mTextViewZip;
	
	private EditText mEditTextEmail;
	private EditText mEditTextZipCode;
	
	private CheckBox mCheckBoxGenderMale;
	private CheckBox mCheckBoxGenderFemale;
	
	private CheckBox mCheckBoxMarried;
	
	private DatePicker mDatePickerBday;
	
	private CheckBox mCheckBoxCountryUS;
	private CheckBox mCheckBoxCountryOthers;
	
	private Button mOKButton;
	
	/**
	 * Scratch copies of the answers, filled by saveInformation just before they are written to
	 * preferences.
	 */
	private String mUserInfoEmail;
	private String mUserInfoGender;
	private String mUserInfoBirthday;
	private String mUserInfoMarital;
	private String mUserInfoCountry;
	private String mUserInfoZipcode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_askuserinfo);
		
		Toast.makeText(AskUserInfoActivity.this, R.string.ask_info_msg, Toast.LENGTH_LONG).show();
		
		saveAndroidId();
		// findViews must run before initialViews and setListeners, since both use the view fields
		// it assigns.
		findViews();
		initialViews();
		setListeners();
	}
	
	private void saveAndroidId() {
		// Reads the platform's per-device ID and stores it under "device Android ID"; commit
		// writes synchronously, so the value is stored before the form is used.
		mAndroidIdsString  = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);	
		SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sharedPreferences.edit();
		spEditor.putString("device Android ID", mAndroidIdsString);
		spEditor.commit();
	}	
	
	private void findViews() {
		mTextViewEmail = (TextView) findViewById(R.id.textViewInfo0);
		mTextViewGender = (TextView) findViewById(R.id.textViewInfo1);
		mTextViewBday = (TextView) findViewById(R.id.textViewInfo2);
		mTextViewMarital = (TextView) findViewById(R.id.textViewInfo3);
		mTextViewCountry = (TextView) findViewById(R.id.textViewInfo4);
		mTextViewZip = (TextView) findViewById(R.id.textViewInfo5);
		
		mCheckBoxGenderMale = (CheckBox) findViewById(R.id.checkBoxMale);
		mCheckBoxGenderFemale = (CheckBox) findViewById(R.id.checkBoxFemale);
		
		mCheckBoxMarried = (CheckBox) findViewById(R.id.checkBoxMarried);
		
		mDatePickerBday = (DatePicker) findViewById(R.id.datePickerInfoBday);
		
		mCheckBoxCountryUS = (CheckBox) findViewById(R.id.checkBoxCountryUS);
		mCheckBoxCountryOthers = (CheckBox) findViewById(R.id.checkBoxCountryOthers);
		
		mEditTextEmail = (EditText) findViewById(R.id.editTextInfoEmail);
		mEditTextZipCode = (EditText) findViewById(R.id.editTextInfoZipcode);
		
		mOKButton = (Button) findViewById(R.id.okButton);		
	}
	
	private void initialViews() {
		mTextViewEmail.setText("E-Mail");
		mTextViewGender.setText(R.string.gender);
		mTextViewBday.setText(R.string.birthday);
		mTextViewMarital.setText(R.string.marital);
		mTextViewCountry.setText(R.string.country);
		mTextViewZip.setText(R.string.zip);
		
		mCheckBoxGenderMale.setText(R.string.male);
		mCheckBoxGenderFemale.setText(R.string.female);
		// All choice boxes start cleared, so the user must pick a gender and a country for
		// checkFields to pass.
		mCheckBoxGenderMale.setChecked(false);
		mCheckBoxGenderFemale.setChecked(false);
		
		mCheckBoxMarried.setText(R.string.married);
		mCheckBoxMarried.setChecked(false);
		
		mCheckBoxCountryUS.setText(R.string.us);
		mCheckBoxCountryOthers.setText(R.string.others);
		mCheckBoxCountryUS.setChecked(false);
		mCheckBoxCountryOthers.setChecked(false);
		
		mOKButton.setText(android.R.string.ok);
	}
	
	private void setListeners() {
		// The gender and country boxes act as radio-style pairs: checking one clears its partner,
		// so at most one of each pair is checked. Unchecking does nothing, so both may end up
		// clear, which checkFields rejects.
		mCheckBoxGenderMale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				if (isChecked)
					mCheckBoxGenderFemale.setChecked(false);
			}
		});
		
		mCheckBoxGenderFemale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				if (isChecked)
					mCheckBoxGenderMale.setChecked(false);
			}
		});
		
		mCheckBoxCountryUS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				if (isChecked)
					mCheckBoxCountryOthers.setChecked(false);
			}
		});
		
		mCheckBoxCountryOthers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				if (isChecked)
					mCheckBoxCountryUS.setChecked(false);
			}
		});
		
		mOKButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Log.d(TAG, "OK");
				// The asked-before flag is written before the answers; each helper commits on its
				// own, so these are two separate writes.
				if (checkFields()) {
					hasAskedUserInfo();
					saveInformation();
					finish();
				} else {
					showFieldErrorDialog();
				}
			}
		});
	}
	
	private boolean checkFields() {	
		// Only presence is checked: e-mail and zip must be non-empty and one box of each pair
		// checked. Content is not validated, so "x" passes as an e-mail. Birthday and marital
		// status need no check, since the picker always holds a date and the married box has a
		// default.
		if (mEditTextEmail.getText().toString().length() == 0
				|| (!mCheckBoxGenderMale.isChecked() && !mCheckBoxGenderFemale.isChecked())
				|| (!mCheckBoxCountryUS.isChecked() && !mCheckBoxCountryOthers.isChecked())
				|| mEditTextZipCode.getText().toString().length() == 0) {
			return false;
		} else {
			return true;	
		}
	}
	
    /**
     * Adds number to the stored "pagePrintingPoint" total, treating a missing value as 0; a stored
     * 5 plus 20 gives 25.
     */
    private void increasePrintingPointBy(int number) {	
		SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", MODE_PRIVATE);
		int printingPoint_getFromPref = sharedPreferences.getInt("pagePrintingPoint", 0);
		SharedPreferences.Editor spEditor = sharedPreferences.edit();
	    spEditor.putInt("pagePrintingPoint", printingPoint_getFromPref + number);
	    spEditor.commit();
	}


	
	private void showFieldErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.error);
		builder.setIcon(R.drawable.ic_warning);
		builder.setMessage(R.string.fields_error);
		
		// OK only dismisses the dialog; the activity stays open with the entered values so the
		// user can correct them.
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog addPrinterDialog = builder.create();
		addPrinterDialog.show();
	}
	
	private void hasAskedUserInfo() {
		SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sharedPreferences.edit();
		// Records that the form has been completed; this method only ever writes true.
		spEditor.putBoolean("has asked user info before", true);
		spEditor.commit();
	}
	
	private void saveInformation() {
		mUserInfoEmail = mEditTextEmail.getText().toString();
		
		// Any state other than male checked is saved as female, which relies on checkFields having
		// required one of the two boxes.
		if (mCheckBoxGenderMale.isChecked()) {
			mUserInfoGender = "male";
		} else {
			mUserInfoGender = "female";
		}
		
		String y = String.valueOf(mDatePickerBday.getYear());
		// DatePicker months are zero-based, hence the +1. Parts are not zero-padded, so 5 January
		// 1990 is stored as "1990-1-5".
		String m = String.valueOf(mDatePickerBday.getMonth() + 1);
		String d = String.valueOf(mDatePickerBday.getDayOfMonth());
		mUserInfoBirthday = y + "-" + m + "-" + d;
		
		// The married box has no partner, so unchecked is read as single.
		if (mCheckBoxMarried.isChecked()) {
			mUserInfoMarital = "married";
		} else {
			mUserInfoMarital = "single";
		}
		
		if (mCheckBoxCountryUS.isChecked()) {
			mUserInfoCountry = "US";
		} else {
			mUserInfoCountry = "Others";
		}
		
		mUserInfoZipcode = mEditTextZipCode.getText().toString();
		
		SharedPreferences sharedPreferences = getSharedPreferences("iCanPrint", MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sharedPreferences.edit();
		spEditor.putString("user info email", mUserInfoEmail);
		spEditor.putString("user info gender", mUserInfoGender);
		spEditor.putString("user info birthday", mUserInfoBirthday);
		spEditor.putString("user info marital", mUserInfoMarital);
		spEditor.putString("user info country", mUserInfoCountry);
		spEditor.putString("user info zipcode", mUserInfoZipcode);
		spEditor.commit();

		// Completing the form credits 20 printing points, after the answers are committed.
		increasePrintingPointBy(20);
	}
}
