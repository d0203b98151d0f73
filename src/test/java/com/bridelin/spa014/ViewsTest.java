/*
 * Builds the two galleries, the in-app browser and the image loader's spinner listener under
 * Robolectric and checks them through their views: the page counter text, whether the top bar and
 * spinner are shown, the pager's current item and the WebView's last loaded URL. Every test except
 * webShowsTheUrl calls splash() before it opens its activity. Touches are built by event and fed
 * straight to the views, so pinch and swipe behaviour is tested without real input.
 */
package com.bridelin.spa014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The galleries, the zoomable image, the in-app browser and the loader's spinner listener. */
public class ViewsTest extends AppTest {

	private static final String IMG = "http://backend.example/spa014/img/";
	/**
	 * Gallery takes its pictures as one string extra holding a JSON array, while Gallery2 takes a
	 * string list, so the same three URLs are written in both forms.
	 */
	private static final String IMAGES = "[\"" + IMG + "foto1.png\", \"" + IMG + "foto2.png\", \"" + IMG + "foto3.png\"]";

	/**
	 * The counter reads "page/total" and is 1-based: item 0 of three shows "1/3", position 2 shows
	 * "3/3".
	 */
	private static String counter(Activity gallery) {
		return ((TextView) gallery.findViewById(R.id.pagina)).getText().toString();
	}

	/**
	 * xy holds one x,y pair per pointer, so (100, 200, 300, 200) gives two pointers with ids 0 and
	 * 1 at those points.
	 */
	private static MotionEvent event(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; the arguments after the coordinates are meta
		// state 0, button state 0, x and y precision 1, then device id, edge flags, source and
		// flags, all 0.
		return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void galleryCountsPagesTogglesItsBarAndCloses() {
		splash();
		Gallery gallery = open(Gallery.class, "images", IMAGES);
		View bar = gallery.findViewById(R.id.cont_up);
		// Each page is found by its position as a string tag, so "0" is the first picture.
		View image = gallery.findViewById(R.id.pdf_pager).findViewWithTag("0").findViewById(R.id.img);

		assertEquals("1/3", counter(gallery));
		// After this down/up pair sent as touch events the bar is hidden, and performClick then
		// shows it.
		image.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
		image.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 100, 100));
		assertFalse(shown(bar));
		image.performClick();
		assertTrue(shown(bar));
		gallery.findViewById(R.id.btnClose).performClick();
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void gallery2OpensAtTheGivenPosition() {
		splash();
		Intent intent = new Intent().putStringArrayListExtra("urls", new ArrayList<String>(Arrays.asList(IMG + "foto1.png", IMG + "foto2.png", IMG + "foto3.png")))
				.putExtra("position", 2);
		// setup() drives the activity through create, start, resume and visible, so the pager and
		// counter are set before the asserts.
		Gallery2 gallery = Robolectric.buildActivity(Gallery2.class, intent).setup().get();

		assertEquals("3/3", counter(gallery));
		assertEquals(2, ((CustomViewPager) gallery.findViewById(R.id.pdf_pager)).getCurrentItem());
	}

	@Test
	public void zoomedImageStopsThePagerFromTurning() {
		splash();
		Gallery gallery = open(Gallery.class, "images", IMAGES);
		CustomViewPager pager = (CustomViewPager) gallery.findViewById(R.id.pdf_pager);
		TouchImageView image = (TouchImageView) pager.findViewWithTag("0").findViewById(R.id.img);
		// Before any zoom the pager takes a down event; the asserts after the pinch contrast with
		// this.
		assertTrue(pager.onTouchEvent(event(MotionEvent.ACTION_DOWN, 300, 200)));

		image.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 200));
		// The pointer-down action carries pointer index 1 in its upper bits, marking the second
		// finger at x 300.
		image.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 300, 200));
		// Each move spreads the fingers 50 px further apart: the span grows from 200 to 300, 400,
		// 500 and 600, ending at x -100 and 500.
		for (int spread = 1; spread <= 4; spread++) {
			image.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100 - 50 * spread, 200, 300 + 50 * spread, 200));
		}
		assertFalse(image.isNotZoomed());
		// Once the image is zoomed, the pager neither intercepts a new down nor handles a move, so
		// the swipe toward x 10 leaves it on item 0.
		assertFalse(pager.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 300, 200)));
		assertFalse(pager.onTouchEvent(event(MotionEvent.ACTION_MOVE, 10, 200)));
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void webShowsTheUrl() {
		Web web = open(Web.class, "url", "http://backend.example/spa014/privacy.html");
		// The WebView is the first child of the content frame, and Robolectric's shadow records
		// the URL it was last asked to load.
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);

		assertEquals("http://backend.example/spa014/privacy.html", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void imageDisplayShowsTheSpinnerWhileLoading() throws Exception {
		Activity activity = splash();
		ImageView image = new ImageView(activity);
		ProgressBar spinner = new ProgressBar(activity);
		// Both views start GONE, so seeing the spinner shown proves ImageDisplay switched it on,
		// and seeing the image shown at the end proves it revealed the image once loading
		// finished.
		spinner.setVisibility(View.GONE);
		image.setVisibility(View.GONE);

		ImageLoader.getInstance().displayImage(IMG + "logo.png", image, new ImageDisplay(image, spinner));
		assertTrue(shown(spinner));
		// The load is not finished at once, so the loop waits in 100 ms steps, at most 50, calling
		// idle() between sleeps until the spinner is hidden.
		for (int wait = 0; wait < 50 && shown(spinner); wait++) {
			Thread.sleep(100);
			idle();
		}
		assertFalse(shown(spinner));
		assertTrue(shown(image));
	}
}
