package com.bridelin.spa014;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.Backend;

/**
 * Base of the tests: the backend stand-in on a free port, the app's requests sent to it by the
 * proxy settings, and AsyncTasks run inline (their results arrive when the main looper idles).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		startBackend(new File("stubs/data"));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	protected void startBackend(File data) throws Exception {
		if (backend != null) {
			backend.stop();
		}
		backend = new Backend(0, data);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backend.port()));
	}

	@After
	public void stopBackend() {
		backend.stop();
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	/** Runs Splash as Android starts the app: it sets the backend's url and the image loader. */
	protected Splash splash() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		idle();
		return splash;
	}

	/** Starts the app from Splash and returns the MainActivity it opened. */
	protected MainActivity launch() {
		return next(splash());
	}

	/** Starts an activity with one string extra, as the app's intents do. */
	protected <T extends Activity> T open(Class<T> type, String key, String value) {
		T activity = Robolectric.buildActivity(type, new Intent().putExtra(key, value)).setup().get();
		idle();
		return activity;
	}

	/** A page of MainActivity's pager: 0 Azienda, 1 News, 2 Contatti. */
	protected static View page(MainActivity main, int position) {
		main.getActionBar().setSelectedNavigationItem(position);
		idle();
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
	}

	protected static String stubData(String file) throws IOException {
		return new String(Files.readAllBytes(new File("stubs/data", file).toPath()), StandardCharsets.UTF_8);
	}

	/** A copy of stubs/data with one file replaced. */
	protected static File dataWith(String file, String json) throws IOException {
		File dir = Files.createTempDirectory("data").toFile();
		for (File f : new File("stubs/data").listFiles()) {
			if (f.isFile()) {
				Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
			}
		}
		Files.write(new File(dir, file).toPath(), json.getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	protected static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	protected static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Builds the activity that {@code from} started last. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T activity = Robolectric.buildActivity(type, intent).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fills the four fields of a form (contact or reservation) and sets its privacy box. */
	protected static void fillForm(View form, boolean privacy) {
		((EditText) form.findViewById(R.id.nomeContatto)).setText("Anna");
		((EditText) form.findViewById(R.id.numeroContatto)).setText("333 1234567");
		((EditText) form.findViewById(R.id.indirizzoMailContatti)).setText("anna@example.org");
		((EditText) form.findViewById(R.id.testoMessaggio)).setText("Due persone");
		((CheckBox) form.findViewById(R.id.privacy)).setChecked(privacy);
	}

	protected static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}
}
