/*
 * Tests the three pages of MainActivity against the backend data, either from a fresh launch
 * through Splash or from mainAgain, which reuses the preferences an earlier Splash left. Several
 * tests replace one data file or stop the backend between activities. This checks the cache, the
 * refetch after a failed or incomplete answer, and what the contact form sends.
 */
package com.bridelin.spa014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The three pages of MainActivity: Azienda, News, Contatti. */
public class PagesTest extends AppTest {

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void homeShowsTheCompanyAndItsLinksOpenWeb() {
		MainActivity main = launch();
		View home = page(main, 0);

		assertEquals("Bridelin Spa", text(home, R.id.logo));
		assertEquals("Centro benessere e terme", text(home, R.id.sottotitolo));
		assertTrue(text(home, R.id.descrizione).startsWith("Benvenuti nel nostro centro"));
		assertEquals(2, ((Gallery) home.findViewById(R.id.gallery)).getAdapter().getCount());
		assertEquals("Listino", text(home, R.id.link1));
		assertFalse(shown(home.findViewById(R.id.link3)));
		home.findViewById(R.id.link2).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Web.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.bridelin.example/prenota", web.getStringExtra("url"));
	}

	/**
	 * Builds MainActivity without Splash, so it relies on the base url and cached data an earlier
	 * launch stored.
	 */
	private static MainActivity mainAgain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	@Test
	public void homeIsShownFromTheCacheWhenNoRefreshIsDue() {
		launch();
		backend.stop();
		// With the backend down the home page still shows its content, so it came from the cache.
		View home = page(mainAgain(), 0);

		assertEquals("Bridelin Spa", text(home, R.id.logo));
		assertTrue(shown(home.findViewById(R.id.contenuto)));
	}

	@Test
	public void homeAnswerMissingAKeyLeavesTheCacheAndIsFetchedAgain() throws Exception {
		launch();
		startBackend(dataWith("home.json", "{\"Sottotitolo\": \"Nuovo\"}"));
		// aggiornaHome set to true forces a refresh on the next home page.
		prefs("mypref").edit().putBoolean("aggiornaHome", true).commit();
		View home = page(mainAgain(), 0);

		// The answer lacks most keys: the cached subtitle stays, the content and spinner are
		// hidden and the connection toast shows.
		assertEquals("Centro benessere e terme", prefs("mypref").getString("sottotitolo", ""));
		assertFalse(shown(home.findViewById(R.id.contenuto)));
		assertFalse(shown(home.findViewById(R.id.spinner)));
		assertEquals("Controllare la connessione!", ShadowToast.getTextOfLatestToast());
		startBackend(new File("stubs/data"));
		// Once the full data is back, a fresh activity fetches again and shows the home page.
		assertEquals("Bridelin Spa", text(page(mainAgain(), 0), R.id.logo));
	}

	/** A page left, or its activity rebuilt, while its fetch runs: the new page fetches again. */
	@Test
	public void fetchDroppedWithItsPageIsMadeAgain() {
		splash();
		List<Runnable> pending = new ArrayList<Runnable>();
		// Tasks are queued instead of run, so the first page's fetch is still pending when the
		// activity is rebuilt.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		page(controller.get(), 2);
		controller.recreate();
		View contacts = page(controller.get(), 2);
		// Indexed rather than iterated, so tasks queued while earlier ones run are also run,
		// without a ConcurrentModificationException.
		for (int i = 0; i < pending.size(); i++) {
			pending.get(i).run();
		}
		idle();
		// The page built after recreate shows the address once the queued tasks have run.
		assertEquals("Via delle Terme 14,Abano,35031", text(contacts, R.id.indirizzo));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// With tasks inline again, the home page of the rebuilt activity also loads.
		assertEquals("Bridelin Spa", text(page(controller.get(), 0), R.id.logo));
	}

	@Test
	public void newsRowsOpenTheItemAndAreMarkedRead() throws Exception {
		MainActivity main = launch();
		ListView list = (ListView) page(main, 1).findViewById(R.id.lista);

		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("Giornata benessere", text(first, R.id.title));
		// Only the first row carries the speciale marker.
		assertTrue(shown(first.findViewById(R.id.speciale)));
		assertFalse(shown(second.findViewById(R.id.speciale)));
		second.performClick();
		Intent news = shadowOf(main).getNextStartedActivity();
		assertEquals(NewsId.class.getName(), news.getComponent().getClassName());
		assertEquals("2", news.getStringExtra("id"));
		first.performClick();
		// Read marks are checked in the news preferences file on disk, which holds both tapped
		// ids.
		String saved = new String(Files.readAllBytes(new File(main.getDataDir(), "shared_prefs/news.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(saved.contains("<string>1</string>") && saved.contains("<string>2</string>"));
	}

	@Test
	public void emptyNewsListShowsNoRows() throws Exception {
		startBackend(dataWith("news.json", "[]"));
		// An empty JSON array gives a list with zero rows.
		assertEquals(0, ((ListView) page(launch(), 1).findViewById(R.id.lista)).getCount());
	}

	private View contacts() {
		return page(launch(), 2);
	}

	private static void fill(View page, boolean privacy) {
		fillForm(page, privacy);
		// Taps send and lets the main looper deliver the result.
		page.findViewById(R.id.invia).performClick();
		idle();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void contactsShowTheRowsAndSendTheForm() {
		View page = contacts();

		assertEquals("Via delle Terme 14,Abano,35031", text(page, R.id.indirizzo));
		assertEquals("Prenotazioni  049 000 1401", text(page, R.id.numeroTelefono2));
		assertEquals("info@bridelin.example", text(page, R.id.indirizzoMail));
		assertTrue(text(page, R.id.orari).contains("Domenica 10:00-18:00"));
		fill(page, true);
		assertEquals("Form inviato correttamente, l'azienda la contatterà al più presto.", dialogMessage());
		// The backend recorded the form's fields as sent.
		assertEquals("Anna", backend.forms.get(0).get("nome"));
		assertEquals("0", backend.forms.get(0).get("privacy2"));
		// Confirming the dialog clears the form, name text and privacy box included.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("", text(page, R.id.nomeContatto));
		assertFalse(((CheckBox) page.findViewById(R.id.privacy)).isChecked());
	}

	@Test
	public void contactsHideEmptyRowsAndIgnoreAnEmptyPrivacyLink() throws Exception {
		// The edited copy empties Twitter and the privacy link and, by the regex, deletes the
		// Telefono2 and NomeTelefono2 entries up to their commas.
		startBackend(dataWith("contatti.json", stubData("contatti.json").replace("\"Twitter\": \"http://backend.example/spa014/twitter.html\"", "\"Twitter\": \"\"")
				.replaceAll("\"(Nome)?Telefono2\"[^,]*,", "").replace("\"http://backend.example/spa014/privacy.html\"", "\"\"")));
		MainActivity main = launch();
		View page = page(main, 2);

		assertFalse(shown(page.findViewById(R.id.twitterPage)));
		assertFalse(shown(page.findViewById(R.id.tw)));
		assertFalse(shown(page.findViewById(R.id.numeroTelefono2)));
		assertTrue(shown(page.findViewById(R.id.facebookPage)));
		page.findViewById(R.id.privacy_text).performClick();
		// An empty privacy link starts no activity.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void contactsFetchFailuresAreShownAndFetchedAgain() throws Exception {
		MainActivity main = launch();
		backend.stop();
		// With the backend stopped the page hides its spinner and shows the connection toast.
		View page = page(main, 2);
		assertFalse(shown(page.findViewById(R.id.spinner)));
		assertEquals("Controllare la connessione!", ShadowToast.getTextOfLatestToast());

		// An answer with only RagioneSociale leaves the page with neither spinner nor content.
		startBackend(dataWith("contatti.json", "{\"RagioneSociale\": \"Nuova\"}"));
		page = page(mainAgain(), 2);
		assertFalse(shown(page.findViewById(R.id.spinner)));
		assertFalse(shown(page.findViewById(R.id.contenuto)));

		startBackend(new File("stubs/data"));
		// With the full data back, a fresh activity fetches the contacts again.
		assertEquals("Via delle Terme 14,Abano,35031", text(page(mainAgain(), 2), R.id.indirizzo));
	}

	@Test
	public void contactFormIsCheckedBeforeSending() {
		View page = contacts();
		((EditText) page.findViewById(R.id.testoMessaggio)).setText("");
		// An empty message triggers the fields warning before any other check.
		page.findViewById(R.id.invia).performClick();
		assertEquals("Attenzione!\nCampi non compilati correttamente.", dialogMessage());

		// fill sets every field again, so this time only the missing privacy is reported.
		fill(page, false);
		assertEquals("Attenzione!\nAccettare i termini di privacy.", dialogMessage());

		// Offline, the form is not posted: the backend records none.
		setOnline(false);
		fill(page, true);
		assertEquals("Controllare la connessione!", ShadowToast.getTextOfLatestToast());
		assertTrue(backend.forms.isEmpty());
	}
}
