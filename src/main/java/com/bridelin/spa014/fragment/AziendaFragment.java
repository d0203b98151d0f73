/*
 * Shows a company home page: logo, subtitle, HTML text, link buttons and a photo gallery. TaskHome
 * fetches "home.php" under the base url kept in the "news" preferences and writes the fields into
 * "mypref". popola then fills the view from "mypref" alone. Two flags there coordinate them:
 * aggiornaHome decides whether a new view fetches, and waitHome records that saved content has
 * been shown, so it can be shown again offline. The gallery adapter reads the url array, which is
 * parsed from the space-joined "homeUrls".
 */
package com.bridelin.spa014.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bridelin.spa014.R;
import com.bridelin.spa014.Utilities;
import com.bridelin.spa014.Web;
import com.bridelin.spa014.web.WebServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AziendaFragment extends Fragment {
	private LinearLayout contenuto;
	private ProgressBar progressBar;
	private JSONObject linkJson;
	private JSONArray ja;
	private ImageView logoImg;
	private TextView descrizione;
	private TextView sottotitolo;
	private TextView logo;

	private View rootView;

	private SharedPreferences pref;
	private ImageLoader imageLoader;
	private DisplayImageOptions defaultOptions;
	private Gallery gallery;
	private ArrayList<Button> buttons;

	private Activity activity;
	private AsyncTask<Void, Void, Void> task;

    private boolean aggiornaHome;

	private String[] url;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // rootView is kept because popola and buttonLink look up views from it after creation.
        rootView = inflater.inflate(R.layout.activity_azienda_fragment, container, false);
        activity = getActivity();

        logoImg = (ImageView) rootView.findViewById(R.id.logoImg);
        descrizione = (TextView) rootView.findViewById(R.id.descrizione);
        sottotitolo = (TextView) rootView.findViewById(R.id.sottotitolo);
        logo = (TextView) rootView.findViewById(R.id.logo);
        contenuto = (LinearLayout) rootView.findViewById(R.id.contenuto);
        progressBar = (ProgressBar) rootView.findViewById(R.id.spinner);

		// Index 0-3 matches link1..link4, and buttonLink(i) uses the same index into the saved
		// link array.
		buttons = new ArrayList<Button>();
        buttons.add((Button) rootView.findViewById(R.id.link1));
        buttons.add((Button) rootView.findViewById(R.id.link2));
        buttons.add((Button) rootView.findViewById(R.id.link3));
        buttons.add((Button) rootView.findViewById(R.id.link4));

		imageLoader = ImageLoader.getInstance();
        pref = getActivity().getSharedPreferences("mypref", Context.MODE_PRIVATE);


		// IN_SAMPLE_POWER_OF_2 decodes at reduced power-of-two sizes, keeping gallery bitmaps
		// small.
		defaultOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc(true).resetViewBeforeLoading(true).cacheInMemory(true).displayer(new FadeInBitmapDisplayer(0)).build();

        // An empty "homeUrls" splits into [""], an array of length 1, so the gallery still reports
        // one item.
        url = pref.getString("homeUrls", "").split(" ");
        Log.i("url", url.length + " " + pref.getString("homeUrls", ""));

        // aggiornaHome defaults to true, so the first launch fetches. It is cleared before the
        // task starts, so a view created mid-fetch does not start a second fetch. It is set again
        // when the fetch fails or is dropped with its view.
        aggiornaHome = pref.getBoolean("aggiornaHome", true);
        // When no fetch is due or there is no network, saved content is shown only if waitHome
        // says a previous render succeeded; otherwise the layout stays as inflated.
        if (aggiornaHome && Utilities.networkStatus(activity)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("aggiornaHome", false);
            editor.apply();
            task = new TaskHome().execute();
		} else if (pref.getBoolean("waitHome", false)) {
			popola();
        }
        return rootView;
	}

	/**
	 * The spinner shows from start to finish or failure of a load; a cancel leaves it as it is.
	 */
	public void display(ImageView img, String url, final ProgressBar spinner) {

		 imageLoader.displayImage(url, img, defaultOptions, new ImageLoadingListener() {
		
		 public void onLoadingStarted(String imageUri, View view) {
             spinner.setVisibility(View.VISIBLE);
		 }
		
		 public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
             spinner.setVisibility(View.GONE);
		 }
		
		 public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
             spinner.setVisibility(View.GONE);
		 }
		
		 public void onLoadingCancelled(String imageUri, View view) {
		
		 }
		
		 });
	}

	private void popola() {
		// "link" holds a JSON array of objects with "Url" and "Nome" keys, as saved by TaskHome.
		if (!pref.getString("link", "").equals("")) {
			try {
                ja = new JSONArray(pref.getString("link", ""));
				// Only entries 0 and 1 are used. An array shorter than two throws, and the catch
				// lets the rest of popola still run.
				for (int j = 0; j < 2; j++) {
					buttonLink(j);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			for (int j = 0; j < 4; j++) {
				buttons.get(j).setVisibility(View.GONE);
			}
		}
		// The logo loads without a listener, so no spinner is tied to it.
		imageLoader.displayImage(pref.getString("logoImg", ""), logoImg, defaultOptions);
		descrizione.setText(Html.fromHtml(pref.getString("contenuto", "")));
		logo.setText(pref.getString("logo", ""));
		sottotitolo.setText(pref.getString("sottotitolo", ""));
        // url is read again because TaskHome may have just replaced "homeUrls", and the adapter
        // reads this field.
        url = pref.getString("homeUrls", "").split(" ");
        gallery = (Gallery) rootView.findViewById(R.id.gallery);
		Display display = activity.getWindowManager().getDefaultDisplay();
		// For example, a width of 1080 gives a height of 1080*396/640 = 668 after integer
		// division.
		int width = display.getWidth();
		// keep the gallery at a 640x396 aspect ratio
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width * 396 / 640);
		gallery.setLayoutParams(params);
		gallery.setAdapter(new ImageAdapter(getActivity()));
		contenuto.setVisibility(View.VISIBLE);
		if (progressBar.getVisibility() == View.VISIBLE) {
			progressBar.setVisibility(View.GONE);
		}
		// Setting waitHome marks the saved content as shown once, which lets an offline view
		// created later call popola.
		if (!pref.getBoolean("waitHome", false)) {
			pref.edit().putBoolean("waitHome", true).commit();
		}

	}

	/**
	 * Makes one gallery cell per entry of the fragment's url field, read each time it is called.
	 */
	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;

			TypedArray attr = mContext.obtainStyledAttributes(R.styleable.Gallery);
			mGalleryItemBackground = attr.getResourceId(R.styleable.Gallery_android_galleryItemBackground, 0);
			attr.recycle();
			// Assigns the same singleton the fragment already holds.
			imageLoader = ImageLoader.getInstance();

		}

		public int getCount() {
			return url.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// An image load starts only when a new cell is inflated here; a recycled cell is
			// returned as is.
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.image, parent, false);

				ImageView img = (ImageView) convertView.findViewById(R.id.img);

				ProgressBar spinner = (ProgressBar) convertView.findViewById(R.id.spinner);

				if (url.length >= 1) {
					Log.i("url", url[position]);
					display(img, url[position], spinner);
				}
			}
			return convertView;

		}
	}

	/**
	 * Runs in three steps: clearing waitHome, fetching and parsing on a background thread, then
	 * saving and rendering on the UI thread.
	 */
	public class TaskHome extends AsyncTask<Void, Void, Void> {
		JSONObject jo, jo2;
        InputStream is;

		@Override
		protected void onPreExecute() {
			// Clearing waitHome stops a view created during the fetch, which sees aggiornaHome
			// false, from showing the older saved content.
			pref.edit().putBoolean("waitHome", false).commit();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// The request url is the "urlgenerico" base with "home.php" appended; an unset base
			// leaves just "home.php".
			SharedPreferences urlServizio = activity
					.getSharedPreferences("news", Context.MODE_PRIVATE);
            is = WebServices.WebServicesRequest(urlServizio.getString(
					"urlgenerico", "") + "home.php");
			if (is != null)
				Log.i("home", is.toString());
			// A null jo is handled as no answer in onPostExecute.
			jo = WebServices.getAll(is);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Any missing key throws before commit, so no new value is saved and popola is not
			// called: it is handled as no answer.
			SharedPreferences.Editor editor = pref.edit();
			if (jo != null) {
				try {
					editor.putString("sottotitolo", jo.getString("Sottotitolo"));
					editor.putString("logoImg", jo.getString("LogoImg"));
					editor.putString("logo", jo.getString("Logo"));
					editor.putString("contenuto", jo.getString("Contenuto"));
					// This local ja shadows the fragment's ja field, which popola fills from
					// "link".
					JSONArray ja = jo.getJSONArray("Foto");
					int x = ja.length();
                    String urls="";

					// join the non-empty photo urls with spaces
					if (x > 0) {
						// For example, ["a","","b"] gives "a b". A leading empty entry is replaced
						// by the next one, so ["","c"] gives "c", and all-empty entries give "".
						urls = ja.getString(0);
						Log.i("fotoHOME0", ja.getString(0));
						for (int i = 1; i < x; i++)
							if (!urls.equals("")) {
								if (!ja.getString(i).equals("")) {
									urls = urls + " " + ja.getString(i);
									Log.i("fotoHOME" + i, ja.getString(i));
								}
							} else {
								Log.i("fotoHOME" + i, ja.getString(i));
								urls = ja.getString(i);
							}
					}
					editor.putString("homeUrls", urls);
					// Without a "Link" key the buttons are hidden now, and the previously saved
					// "link" value is kept, which popola below reads.
					if (jo.has("Link")) {
						// toString(0) with newlines removed stores the array on a single line.
						editor.putString("link",
								jo.getJSONArray("Link").toString(0)
										.replace("\n", ""));
					} else {
						for (int j = 0; j < 4; j++) {
							buttons.get(j).setVisibility(View.GONE);
						}
					}
					// commit writes synchronously, so popola on the next line reads the new
					// values.
					editor.commit();
					Log.i("log", pref.getString("logoImg", "") + "prova");
					popola();
				} catch (JSONException e) {

					e.printStackTrace();
					fetchFailed();
				}

			} else {
				fetchFailed();
			}
		}

	}

	/**
	 * No answer, or one missing a required key: with aggiornaHome set again, the next
	 * onCreateView tries the fetch again; meanwhile the spinner goes and a toast says so.
	 */
	private void fetchFailed() {
		pref.edit().putBoolean("aggiornaHome", true).commit();
		progressBar.setVisibility(View.GONE);
		Toast.makeText(activity, "Controllare la connessione!", Toast.LENGTH_SHORT).show();
	}

	/**
	 * A fetch still running when the view goes is dropped with it (its popola would run on a
	 * detached fragment), and the next view fetches again.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// cancel(false) does not interrupt the running request, but a cancelled AsyncTask calls
		// onCancelled instead of onPostExecute, so popola is skipped.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(false);
			pref.edit().putBoolean("aggiornaHome", true).commit();
		}
	}

	// METODI LINK
	private void buttonLink(final int i) throws JSONException {
        // An entry with an empty Url or Nome hides its button; for buttons 0 and 1 it also hides
        // the blank1 spacer.
        if (ja.getJSONObject(i).getString("Url").equals("") || ja.getJSONObject(i).getString("Nome").equals("")) {
            buttons.get(i).setVisibility(View.GONE);
            if ((i == 0 ||i == 1 ) && rootView.findViewById(R.id.blank1).getVisibility() != View.GONE)
            {
                rootView.findViewById(R.id.blank1).setVisibility(View.GONE);
            }
        } else {
            linkJson = ja.getJSONObject(i);
            buttons.get(i).setText(linkJson.getString("Nome"));
            buttons.get(i).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    try {
                        goToUrl(ja.getJSONObject(i).getString("Url"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The spacer comes back only once both of the first two buttons are set, so
            // buttonLink(0) must run before buttonLink(1).
            if(i == 1)
            if(buttons.get(i-1).getVisibility() == View.VISIBLE)
            if(rootView.findViewById(R.id.blank1).getVisibility() == View.GONE)
            {
                rootView.findViewById(R.id.blank1).setVisibility(View.VISIBLE);
                }

        }
    }



	private void goToUrl(String url) {
        Intent intent = new Intent(getActivity().getApplicationContext(),
                Web.class);
		if (url.charAt(0) == 'h') {
			intent.putExtra("url", url);
		} else {
			intent.putExtra("url", "http://" + url);
		}
        startActivity(intent);
	}

	/**
	 * Reports a package as installed when the package manager returns a launch intent for it.
	 */
	protected boolean isAppInstalled(String packageName) {
		PackageManager pm = activity.getPackageManager();
		boolean installed = false;
		Intent mIntent = pm.getLaunchIntentForPackage(packageName);

		if (mIntent != null) {
			installed = true;
		} else {
			installed = false;
		}

		return installed;
	}

}
