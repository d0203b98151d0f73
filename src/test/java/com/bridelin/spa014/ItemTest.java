/*
 * Tests a news item (NewsId) and a showcase item (VetrinaId), each opened with an id extra after
 * Splash has run so the backend url is set. They check texts, visibility, the intents started,
 * toasts and dialogs, and what is cached in mypref. Data is edited per test through dataWith or
 * through the cached JSON.
 */
package com.bridelin.spa014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A news item (NewsId) with its reservation form, and a showcase item (VetrinaId). */
public class ItemTest extends AppTest {

	private NewsId news(String id) {
		splash();
		return open(NewsId.class, "id", id);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void reserve(NewsId news, boolean privacy) {
		fillForm(news.findViewById(android.R.id.content), privacy);
		send(news);
	}

	/** Taps the form's send button (android:onClick="invia"). */
	private static void send(NewsId news) {
		ViewGroup form = (ViewGroup) news.findViewById(R.id.form2);
		form.getChildAt(form.getChildCount() - 1).performClick();
		idle();
	}

	private static String target(Activity a) {
		return shadowOf(a).getNextStartedActivity().getStringExtra("url");
	}

	@Test
	public void newsItemShowsItsTextsAttachmentsAndShares() {
		NewsId news = news("1");

		assertEquals("Giornata benessere", text(news, R.id.categoria));
		assertEquals("News", text(news, R.id.tab));
		assertFalse(shown(news.findViewById(R.id.spinner)));
		assertFalse(shown(news.findViewById(R.id.allegatoVideo)));
		assertFalse(shown(news.findViewById(R.id.allegatoImg)));
		news.findViewById(R.id.allegatoLink).performClick();
		assertEquals("http://backend.example/spa014/programma.html", target(news));
		news.findViewById(R.id.cond_sms).performClick();
		// The sms button starts a chooser; the wrapped share intent is its EXTRA_INTENT.
		Intent share = shadowOf(news).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("News!\nGIORNATA BENESSERE\nNew App:http://"));
		// Item 1 starts with 7 of 10 places free.
		assertTrue(text(news, R.id.disponibilità).contains("7/10"));
		assertTrue(shown(news.findViewById(R.id.form2)));
	}

	@Test
	public void reservationRaisesTheCounterAndIsRememberedOnReopening() throws Exception {
		NewsId news = news("1");
		reserve(news, true);

		assertEquals("Form inviato correttamente, sarà contattato al più presto.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Free places fall from 7 to 6 while the cached contatore reads 4, consistent with free =
		// total minus contatore (10 − 4 = 6).
		assertTrue(text(news, R.id.disponibilità).contains("6/10"));
		assertEquals("4", new JSONObject(prefs("mypref").getString("news1", "")).getString("contatore"));
		// Dropping the cache forces a fresh fetch, so 6/10 shows the backend counted the
		// reservation; the compilato notice comes from the newsform1 flag that formRichiesta left
		// false.
		prefs("mypref").edit().remove("news1").commit();
		NewsId again = open(NewsId.class, "id", "1");
		assertTrue(text(again, R.id.disponibilità).contains("6/10"));
		assertTrue(shown(again.findViewById(R.id.compilato)));
		assertFalse(shown(again.findViewById(R.id.form2)));
	}

	@Test
	public void lastPlaceTurnsTheFormToNotAvailable() throws Exception {
		// Lowering contatore from 5 to 4 leaves one of 5 places free.
		startBackend(dataWith("news-2.json", stubData("news-2.json").replace("\"contatore\": \"5\"", "\"contatore\": \"4\"")));
		NewsId news = news("2");
		assertTrue(text(news, R.id.disponibilità).contains("1/5"));
		reserve(news, false);
		assertEquals("Accettare i termini di privacy.", ShadowToast.getTextOfLatestToast());
		((EditText) news.findViewById(R.id.testoMessaggio)).setText("");
		// Privacy is still unchecked here, yet the fields message is shown: the field check comes
		// first.
		send(news);
		assertEquals("Compilare correttamente i campi.", ShadowToast.getTextOfLatestToast());
		// This reservation takes the last place, giving 0/5 and the not-available text.
		reserve(news, true);

		assertEquals(news.getString(R.string.non_disp), text(news, R.id.fraseform));
		assertTrue(text(news, R.id.disponibilità).contains("0/5"));
		assertFalse(shown(news.findViewById(R.id.form2)));
	}

	@Test
	public void fullItemShowsNotAvailableAndRefusedReservationSaysSo() {
		NewsId news = news("2");
		// With the default data item 2 is full, 5 of 5 taken.
		assertEquals(news.getString(R.string.non_disp), text(news, R.id.fraseform));
		assertFalse(shown(news.findViewById(R.id.form2)));

		// Editing the cached copy to 4 makes the reopened page offer a place the backend no longer
		// has.
		prefs("mypref").edit().putString("news2", prefs("mypref").getString("news2", "").replace("\"contatore\": \"5\"", "\"contatore\": \"4\"")).commit();
		NewsId stale = open(NewsId.class, "id", "2");
		reserve(stale, true);
		assertEquals("Impossibile inviare la richiesta, controlla la connessione!", ShadowToast.getTextOfLatestToast());
		// The refused request throws before formRichiesta writes newsform2, so the default true
		// comes back.
		assertTrue(prefs("mypref").getBoolean("newsform2", true));
	}

	@Test
	public void unreachableBackendSaysSoAndCachesNothing() {
		splash();
		// The backend stops after Splash has run; each page then hides its spinner and writes no
		// cache entry.
		backend.stop();
		NewsId news = open(NewsId.class, "id", "1");
		assertFalse(shown(news.findViewById(R.id.spinner)));
		assertEquals("Controllare la connessione!", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs("mypref").contains("news1"));

		VetrinaId vetrina = open(VetrinaId.class, "id", "1");
		assertFalse(shown(vetrina.findViewById(R.id.spinner)));
		assertFalse(prefs("mypref").contains("vetrina1"));
	}

	@Test
	public void showcaseItemCutsItsCategoryAndOpensItsGallery() throws Exception {
		splash();
		VetrinaId vetrina = open(VetrinaId.class, "id", "1");

		// The category is cut after 20 characters, with ... appended.
		assertEquals("Trattamenti viso e c...", text(vetrina, R.id.tab));
		assertEquals("Massaggio ai fanghi", text(vetrina, R.id.categoria));
		assertFalse(shown(vetrina.findViewById(R.id.allegatoLink)));
		assertTrue(prefs("mypref").getString("vetrina1", "").contains("Massaggio ai fanghi"));
		vetrina.findViewById(R.id.imm).performClick();
		// Tapping the image passes all three gallery images as a JSON array in the images extra.
		assertEquals(3, new JSONArray(shadowOf(vetrina).getNextStartedActivity().getStringExtra("images")).length());
	}
}
