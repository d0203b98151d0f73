/*
 * Fills the news page's list on a background task, and only when a network is connected. TaskNews
 * shows the spinner, fetches news.php under the base url kept as urlgenerico in the news
 * preferences, and parses the JSON array into ItemVetrina rows off the main thread. It then hides
 * the spinner and hands the rows to NewsListAdapter. A failed request leaves the list empty, but
 * the list still gets an adapter.
 */
package com.bridelin.spa014.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bridelin.spa014.ItemVetrina;
import com.bridelin.spa014.R;
import com.bridelin.spa014.Utilities;
import com.bridelin.spa014.adapter.NewsListAdapter;
import com.bridelin.spa014.web.WebServices;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * News page: the list from news.php; a tap on a row opens NewsId through NewsListAdapter.
 */
public class NewsFragment extends Fragment {
	private ListView lista;
	private ProgressBar progressBar;
	private Activity activity;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_news_fragment, container, false);
		activity = getActivity();
		lista = (ListView) rootView.findViewById(R.id.lista);
		progressBar = (ProgressBar) rootView.findViewById(R.id.spinner);

		if (Utilities.networkStatus(activity)) {
			new TaskNews().execute();
		}
		return rootView;
	}

	public class TaskNews extends AsyncTask<Void, Void, Void> {
		/**
		 * Written only in doInBackground and read in onPostExecute, which AsyncTask runs after it
		 * on the main thread.
		 */
		private ArrayList<ItemVetrina> items = new ArrayList<ItemVetrina>();

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			InputStream is = WebServices.WebServicesRequest(activity.getSharedPreferences("news", Context.MODE_PRIVATE).getString("urlgenerico", "") + "news.php");
			if (is != null) {
				try {
					JSONArray ja = new JSONArray(WebServices.getAllString(is));
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jo = ja.getJSONObject(i);
						// Every key is required and case-sensitive; a missing one throws
						// JSONException, which stops the loop and keeps only the rows parsed
						// before it.
						items.add(new ItemVetrina(jo.getString("id"), jo.getString("Titolo"), jo.getString("Descrizione"), jo.getString("immagine"), jo.getString("Speciale")));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressBar.setVisibility(View.GONE);
			lista.setAdapter(new NewsListAdapter(activity, items));
		}
	}
}
