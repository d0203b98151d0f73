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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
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

	private static MainActivity mainAgain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	@Test
	public void homeIsShownFromTheCacheWhenNoRefreshIsDue() {
		launch();
		backend.stop();
		View home = page(mainAgain(), 0);

		assertEquals("Bridelin Spa", text(home, R.id.logo));
		assertTrue(shown(home.findViewById(R.id.contenuto)));
	}

	@Test
	public void homeAnswerMissingAKeyLeavesTheCacheAsItWas() throws Exception {
		launch();
		startBackend(dataWith("home.json", "{\"Sottotitolo\": \"Nuovo\"}"));
		prefs("mypref").edit().putBoolean("aggiornaHome", true).commit();
		View home = page(mainAgain(), 0);

		assertEquals("Centro benessere e terme", prefs("mypref").getString("sottotitolo", ""));
		assertFalse(shown(home.findViewById(R.id.contenuto)));
	}

	@Test
	public void newsRowsOpenTheItemAndAreMarkedRead() {
		MainActivity main = launch();
		ListView list = (ListView) page(main, 1).findViewById(R.id.lista);

		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("Giornata benessere", text(first, R.id.title));
		assertTrue(shown(first.findViewById(R.id.speciale)));
		assertFalse(shown(second.findViewById(R.id.speciale)));
		second.performClick();
		Intent news = shadowOf(main).getNextStartedActivity();
		assertEquals(NewsId.class.getName(), news.getComponent().getClassName());
		assertEquals("2", news.getStringExtra("id"));
		assertTrue(prefs("news").getStringSet("letti", null).contains("2"));
	}

	@Test
	public void emptyNewsListGetsNoAdapter() throws Exception {
		startBackend(dataWith("news.json", "[]"));
		assertNull(((ListView) page(launch(), 1).findViewById(R.id.lista)).getAdapter());
	}

	private View contacts() {
		return page(launch(), 2);
	}

	private static void fill(View page, boolean privacy) {
		fillForm(page, privacy);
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
		assertEquals("Anna", backend.forms.get(0).get("nome"));
		assertEquals("0", backend.forms.get(0).get("privacy2"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("", text(page, R.id.nomeContatto));
		assertFalse(((CheckBox) page.findViewById(R.id.privacy)).isChecked());
	}

	@Test
	public void contactsHideEmptyRows() throws Exception {
		startBackend(dataWith("contatti.json", stubData("contatti.json").replace("\"Twitter\": \"http://backend.example/spa014/twitter.html\"", "\"Twitter\": \"\"")
				.replaceAll("\"(Nome)?Telefono2\"[^,]*,", "")));
		View page = contacts();

		assertFalse(shown(page.findViewById(R.id.twitterPage)));
		assertFalse(shown(page.findViewById(R.id.tw)));
		assertFalse(shown(page.findViewById(R.id.numeroTelefono2)));
		assertTrue(shown(page.findViewById(R.id.facebookPage)));
	}

	@Test
	public void contactFormIsCheckedBeforeSending() {
		View page = contacts();
		((EditText) page.findViewById(R.id.testoMessaggio)).setText("");
		page.findViewById(R.id.invia).performClick();
		assertEquals("Attenzione!\nCampi non compilati correttamente.", dialogMessage());

		fill(page, false);
		assertEquals("Attenzione!\nAccettare i termini di privacy.", dialogMessage());

		setOnline(false);
		fill(page, true);
		assertEquals("Controllare la connessione!", ShadowToast.getTextOfLatestToast());
		assertTrue(backend.forms.isEmpty());
	}
}
