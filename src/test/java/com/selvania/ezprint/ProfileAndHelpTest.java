/*
 * Tests the profile form that grants the first points and the help list whose rows open dialogs,
 * web pages and mail intents. Profile tests fill the form through type and check, press OK and
 * read the keys saved in shared preferences. The help test walks rows 0 to 5 in order, answering
 * each dialog or reading the intent the row started. Later checks rely on state left by earlier
 * rows, such as the email saved from row 0.
 */
package com.selvania.ezprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

public class ProfileAndHelpTest extends ScreenTest {

	/**
	 * Puts text into one EditText of the profile form.
	 */
	private static void type(AskUserInfoActivity profile, int id, String text) {
		((EditText) profile.findViewById(id)).setText(text);
	}

	/**
	 * Ticks one checkbox of the profile form.
	 */
	private static void check(AskUserInfoActivity profile, int id) {
		((CheckBox) profile.findViewById(id)).setChecked(true);
	}

	@Test
	public void aFilledProfileIsSavedOnceWithTwentyPoints() {
		AskUserInfoActivity profile = start(AskUserInfoActivity.class).get();
		type(profile, R.id.editTextInfoEmail, "me@example.org");
		check(profile, R.id.checkBoxFemale);
		check(profile, R.id.checkBoxMale);
		// Ticking Male after Female leaves only Male ticked, so the gender boxes are exclusive.
		assertFalse(((CheckBox) profile.findViewById(R.id.checkBoxFemale)).isChecked());
		check(profile, R.id.checkBoxCountryUS);
		type(profile, R.id.editTextInfoZipcode, "10001");
		click(profile, R.id.okButton);

		assertTrue(profile.isFinishing());
		// The asked flag, the four answers and a starting balance of 20 are all saved on OK.
		assertTrue(prefs().getBoolean("has asked user info before", false));
		assertEquals("me@example.org", prefs().getString("user info email", ""));
		assertEquals("male", prefs().getString("user info gender", ""));
		assertEquals("US", prefs().getString("user info country", ""));
		assertEquals("10001", prefs().getString("user info zipcode", ""));
		assertEquals(20, prefs().getInt("pagePrintingPoint", 0));
	}

	@Test
	public void aProfileWithAnEmptyFieldShowsTheErrorAndSavesNothing() {
		AskUserInfoActivity profile = start(AskUserInfoActivity.class).get();
		// The zipcode is left empty.
		type(profile, R.id.editTextInfoEmail, "me@example.org");
		check(profile, R.id.checkBoxMale);
		check(profile, R.id.checkBoxCountryUS);
		click(profile, R.id.okButton);

		assertEquals(string(R.string.fields_error), dialogMessage());
		assertFalse(profile.isFinishing());
		// Nothing is saved, the points included.
		assertFalse(prefs().contains("has asked user info before"));
		assertFalse(prefs().contains("user info email"));
		assertFalse(prefs().contains("pagePrintingPoint"));
	}

	@Test
	public void eachHelpRowDoesWhatItOffers() {
		// A balance of 12, shown in the title and in row 0's dialog.
		prefs().edit().putInt("pagePrintingPoint", 12).commit();
		HelpActivity help = start(HelpActivity.class).get();
		assertEquals("iCan-Print Version: v 1.0", ((TextView) help.findViewById(R.id.ver_name)).getText().toString());
		assertTrue(help.getTitle().toString().contains("12 points"));

		clickRow(help, 0);
		// With no email saved the user shows as NONE.
		assertEquals(string(R.string.user) + " : NONE\n\n" + string(R.string.printing_points) + " : 12", dialogMessage());
		// Negative opens an email field, and neutral saves what is typed there.
		pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
		((EditText) shadowOf(latestDialog()).getView()).setText("new@example.org");
		pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("new@example.org", prefs().getString("user info email", ""));
		clickRow(help, 0);
		// Once an email is saved, row 0 hides its negative button.
		assertEquals(View.GONE, latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

		clickRow(help, 1);
		assertEquals(string(R.string.whats_printing_point), dialogMessage());

		clickRow(help, 2);
		// Row 2 opens a web page with ACTION_VIEW.
		Intent cloudPrint = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, cloudPrint.getAction());
		assertEquals("http://support.google.com/cloudprint/", cloudPrint.getDataString());

		clickRow(help, 3);
		// Row 3's help text sits in a custom dialog view.
		assertEquals(string(R.string.help_network_printer),
				((TextView) shadowOf(latestDialog()).getView().findViewById(R.id.text)).getText().toString());

		clickRow(help, 4);
		// Positive opens the download page; negative asks for an address, then mails the link
		// there and saves the address as userEmail.
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("https://downloads.printhelp.example/home/downloads/", shadowOf(help).getNextStartedActivity().getDataString());
		clickRow(help, 4);
		pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
		((EditText) shadowOf(latestDialog()).getView()).setText("pc@example.org");
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent mailedLink = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mailedLink.getAction());
		assertArrayEquals(new String[] { "pc@example.org" }, mailedLink.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("https://downloads.printhelp.example/home/downloads/", mailedLink.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("pc@example.org", prefs().getString("userEmail", ""));

		clickRow(help, 5);
		// Row 5 starts a mail to the support address.
		Intent mail = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "service@printhelp.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}
