/*
 * Tests the notes screen's saved text and what the web print screen does with text, images and
 * contact cards shared from other apps. It also drives the Dropbox download screen against the
 * stub SDK, whose "Dropbox" is a temp folder. share builds the web print screen from an
 * ACTION_SEND intent, and webOf reads what its WebView was last asked to load.
 */
package com.selvania.ezprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Notes, pages and cards shared from other apps, and Dropbox downloads. */
public class SharingTest extends ScreenTest {

	@Test
	public void aNoteIsSavedInPlaceOfTheLastAndItsPathReturned() throws Exception {
		// Before the iCanPrint folder is made below, printing gives the error toast and the screen
		// stays open.
		NotesActivity unsaved = start(NotesActivity.class).get();
		click(unsaved, R.id.printButton);
		assertEquals(string(R.string.error), ShadowToast.getTextOfLatestToast());
		assertFalse(unsaved.isFinishing());

		// Both texts go to the same savedTXT.txt, and the second read finds "shopping list" alone,
		// so each save replaces the last rather than appending.
		new File(sdCard(), "iCanPrint").mkdirs();
		for (String text : new String[] { "an older note", "shopping list" }) {
			NotesActivity notes = start(NotesActivity.class).get();
			((EditText) notes.findViewById(R.id.editText)).setText(text);
			click(notes, R.id.printButton);
			assertEquals(Activity.RESULT_OK, shadowOf(notes).getResultCode());
			File saved = new File(shadowOf(notes).getResultIntent().getStringExtra("savedText"));
			assertEquals(new File(sdCard(), "iCanPrint/savedTXT.txt"), saved);
			assertEquals(text, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		}
	}

	private static ShadowWebView webOf(WebPrintActivity web) {
		return shadowOf((WebView) web.findViewById(R.id.webView1));
	}

	@Test
	public void aSharedWebAddressIsLoadedAndOtherTextIsNot() {
		WebPrintActivity web = share("text/plain", new Intent().putExtra(Intent.EXTRA_TEXT, "https://example.org/page"));
		assertEquals("https://example.org/page", webOf(web).getLastLoadedUrl());
		assertEquals("https://example.org/page", web.getTitle().toString());

		web = share("text/plain", new Intent().putExtra(Intent.EXTRA_TEXT, "javascript:alert(1)"));
		// Only a web address is loaded, and a javascript: text leaves the WebView with no URL
		// loaded.
		assertNull(webOf(web).getLastLoadedUrl());
	}

	@Test
	public void anImageSharedWithoutAMediaStorePathAsksToBeSavedFirst() throws Exception {
		File image = writeImage(new File(sdCard(), "shared.png"), 30, 50, Color.BLUE);
		// A file URI names no media store entry, so printing must stop at the save prompt without
		// finishing or storing the resume key.
		WebPrintActivity web = share("image/png", new Intent().putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)));
		click(web, R.id.webPrintButton);
		assertEquals(string(R.string.save_image_before_print_it), dialogMessage());
		assertFalse(web.isFinishing());
		assertFalse(prefs().contains("resumeByWebPrintActivity"));
	}

	@Test
	public void aSharedContactCardShowsItsFieldsEscaped() throws Exception {
		File card = new File(sdCard(), "card.vcf");
		// The FN value carries markup and an ampersand, so the expected name shows <, > and & as
		// entities.
		Files.write(card.toPath(), ("BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Ann <b>& Co</b>\r\nTEL;CELL:555-0100\r\n"
				+ "EMAIL;HOME:ann@example.org\r\nORG:Acme\r\nEND:VCARD\r\n").getBytes(StandardCharsets.UTF_8));
		WebPrintActivity web = share("text/x-vcard", new Intent().putExtra(Intent.EXTRA_STREAM, Uri.fromFile(card)));
		String html = webOf(web).getLastLoadData().data;
		assertTrue(html.contains("Name: Ann &lt;b&gt;&amp; Co&lt;/b&gt;<br>"));
		// the contacts app shares a content URI, which names no file
		Uri contact = Uri.parse("content://com.android.contacts/contacts/as_vcard/1");
		// Registering the stream makes the content resolver serve the same card bytes, so both
		// URIs must yield identical HTML.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(contact, new FileInputStream(card));
		web = share("text/x-vcard", new Intent().putExtra(Intent.EXTRA_STREAM, contact));
		assertEquals(html, webOf(web).getLastLoadData().data);
		assertTrue(html.contains("Email addr: ann@example.org<br>"));
		assertTrue(html.contains("TEL: 555-0100<br>"));
		assertTrue(html.contains("Orginization: Acme<br>"));
		// The card has no address field, so no Address row appears.
		assertFalse(html.contains("Address:"));
	}

	private static int rowTitled(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh and matched on its itemTitle text, and a missing title fails
			// with the title named.
			if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.itemTitle)).getText().toString().equals(title)) {
				return i;
			}
		}
		throw new AssertionError(title + " is not listed");
	}

	private static int iconOf(View row) {
		// Gives the resource id the icon drawable was created from, for comparing with R.drawable
		// ids.
		return shadowOf(((ImageView) row.findViewById(R.id.itemImage)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void dropboxSignsInListsDownloadsAndLogsOut() throws Exception {
		File dropbox = Files.createTempDirectory("dropbox").toFile();
		// The DropboxAPI stub reads this property as its root folder, so the listing below shows
		// notes.pdf and photos.
		System.setProperty("dropbox.folder", dropbox.getPath());
		Files.write(new File(dropbox, "notes.pdf").toPath(), new byte[] { 1, 2, 3 });
		new File(dropbox, "photos").mkdir();
		new File(sdCard(), "iCanPrint_DropBox").mkdirs();

		DropboxDownloadFileActivity download = start(DropboxDownloadFileActivity.class).get();
		// The stub session signs in at once, so the token key is already stored when the screen is
		// up.
		assertTrue(prefs().contains("dropbox token key"));
		ListView list = download.getListView();
		// The listing comes from work off the main thread, so the adapter appears only after
		// waitUntil.
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		View pdf = list.getAdapter().getView(rowTitled(list, "notes.pdf"), null, list);
		// "3 bytes" is the stub Entry's size text for the three-byte file.
		assertEquals("3 bytes", ((TextView) pdf.findViewById(R.id.itemText)).getText().toString());
		assertEquals(R.drawable.ic_pdf_doc, iconOf(pdf));
		assertEquals(R.drawable.ic_launcher_folder, iconOf(list.getAdapter().getView(rowTitled(list, "photos"), null, list)));

		clickRow(download, rowTitled(list, "notes.pdf"));
		File downloaded = new File(sdCard(), "iCanPrint_DropBox/notes.pdf");
		awaitAlert();
		assertEquals(string(R.string.download_finished), dialogMessage());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(downloaded.toPath()));

		// The menu item with id 1 signs out: the screen sets RESULT_OK and both token prefs are
		// removed.
		shadowOf(download).clickMenuItem(1);
		assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
		assertFalse(prefs().contains("dropbox token key"));
		assertFalse(prefs().contains("dropbox token secret"));
	}
}
