/*
 * Boots the app under Robolectric with AsyncTasks run inline and builds the MainActivity that
 * Splash started. For each of the three tabs it selects the tab, lets the main looper run, and
 * prints the tab title followed by the texts its page shows.
 */
package com.bridelin.spa014;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app from Splash under Robolectric, its host here, against the backend that
 * http.proxyHost/http.proxyPort point at (see README), and prints what each page shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void run() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		for (int page = 0; page < 3; page++) {
			main.getActionBar().setSelectedNavigationItem(page);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("== " + main.getActionBar().getTabAt(page).getText());
			// FragmentPagerAdapter tags each page's fragment as android:switcher:<pager
			// id>:<position>, which is how the shown page is found.
			print(main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView());
		}
	}

	/** Prints the text of every shown view below this one, list rows included. */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// EditText content is skipped, as are empty texts.
		if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
			ListView list = (ListView) view;
			// Rows come from the adapter, each built with no view to reuse, so every row prints
			// rather than only those attached as children.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				print(list.getAdapter().getView(i, null, list));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
