package com.bridelin.spa014;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

	/** Starts the app as Android does, from Splash, and returns the activity it opened. */
	protected Activity launch() {
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		idle();
		return next(splash);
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

	/** Waits for the image loader's threads, then delivers their callbacks. */
	protected static void idleImages() throws InterruptedException {
		Thread.sleep(500);
		idle();
	}

	protected static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}
}
