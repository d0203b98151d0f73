/*
 * Runs the Splash activity through its update check and asserts what it leaves behind: the keys in
 * the "mypref" preferences, the latest toast and the activity it starts next. Each test seeds the
 * preferences, the served data or the network state before calling splash(), so that setup must
 * come first. mainOf reads the started intent from Robolectric's shadow to tell whether
 * MainActivity was launched.
 */
package com.bridelin.spa014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SplashTest extends AppTest {

	/**
	 * Gives the class name of the activity Splash asked to start, or null while it has started
	 * none; Robolectric's getNextStartedActivity consumes the intent it returns, which is why the
	 * offline test can poll this repeatedly.
	 */
	private static String mainOf(Splash splash) {
		Intent next = shadowOf(splash).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void newerUpdateClearsCachesRaisesFlagsAndOpensMain() {
		// With no stored TimeAggiornamentoApp, the update time the backend reports counts as
		// newer, so the cached news1 entry must be dropped, the new time stored and both refresh
		// flags raised before MainActivity starts.
		prefs("mypref").edit().putString("news1", "old").commit();
		Splash splash = splash();

		ViewGroup content = (ViewGroup) splash.findViewById(android.R.id.content);
		assertEquals("Bridelin Spa", ((TextView) content.getChildAt(0)).getText().toString());
		assertEquals(1765000000L, prefs("mypref").getLong("TimeAggiornamentoApp", -1));
		assertTrue(prefs("mypref").getBoolean("aggiornaHome", false));
		assertTrue(prefs("mypref").getBoolean("aggiornaContatti", false));
		assertEquals("http://backend.example/spa014/app/android", prefs("mypref").getString("playstore", ""));
		assertFalse(prefs("mypref").contains("news1"));
		assertEquals(MainActivity.class.getName(), mainOf(splash));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void sameUpdateTimeKeepsTheCache() {
		// Storing the very time the backend reports means no update: news1 survives, and
		// aggiornaHome is checked with contains because it must never be written at all, not
		// merely be false.
		prefs("mypref").edit().putLong("TimeAggiornamentoApp", 1765000000L).putString("news1", "old").commit();
		Splash splash = splash();

		assertEquals("old", prefs("mypref").getString("news1", ""));
		assertFalse(prefs("mypref").contains("aggiornaHome"));
		assertEquals(MainActivity.class.getName(), mainOf(splash));
	}

	@Test
	public void inactiveAppClearsItsData() throws Exception {
		// Serving generico.json with Attivo 0 makes Splash empty every key of mypref, not only the
		// cached news, and it still goes on to MainActivity.
		startBackend(dataWith("generico.json", "{\"Attivo\": 0}"));
		prefs("mypref").edit().putString("news1", "old").commit();
		Splash splash = splash();

		assertTrue(prefs("mypref").getAll().isEmpty());
		assertEquals("Applicazione non più attiva", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), mainOf(splash));
	}

	@Test
	public void offlineOpensMainAfterThreeSeconds() throws Exception {
		// Offline, the toast appears at once but no activity is started yet; the loop then polls
		// with real sleeps of 100 ms for up to 60 rounds, about 6 seconds, which leaves room for
		// the 3-second delay.
		setOnline(false);
		Splash splash = splash();

		assertEquals("Impossibile controllare gli aggiornamenti!", ShadowToast.getTextOfLatestToast());
		assertEquals(null, mainOf(splash));
		String main = null;
		for (int wait = 0; wait < 60 && main == null; wait++) {
			Thread.sleep(100);
			main = mainOf(splash);
		}
		assertEquals(MainActivity.class.getName(), main);
	}

	@Test
	public void unreachableBackendStillOpensMain() {
		// With the server stopped the update request fails instead of answering, so the cache must
		// stay untouched; only that some activity is started is checked, not which one.
		backend.stop();
		prefs("mypref").edit().putString("news1", "old").commit();
		Splash splash = splash();

		assertEquals("old", prefs("mypref").getString("news1", ""));
		assertNotNull(mainOf(splash));
	}
}
