/*
 * Acts as the launch screen: it resets the "news" preferences to hold the backend base URL,
 * configures the shared ImageLoader once, then checks for content updates before opening
 * MainActivity. With a network connection, TaskAggiornamento fetches generico.php off the UI
 * thread and compares the server's update time with the one stored in "mypref". A newer server
 * time wipes the image caches and "mypref" and sets refresh flags. Without a connection, a toast
 * is shown and MainActivity opens after three seconds.
 */
package com.bridelin.spa014;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.bridelin.spa014.web.WebServices;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends Activity {

	private Activity activity;
	private SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// "mypref" holds the stored update time, the per-section refresh flags and the store
		// links, and VetrinaId also caches item JSON in it.
		pref = getSharedPreferences("mypref", Activity.MODE_PRIVATE);

		activity = this;
		this.getActionBar().hide();
		
		// Clearing first and then writing "urlgenerico" leaves that base URL as the only "news"
		// entry, and every request below appends a script name to it.
		getSharedPreferences("news", Activity.MODE_PRIVATE).edit().clear().commit();
		
		
		getSharedPreferences("news", Activity.MODE_PRIVATE).edit().putString("urlgenerico","http://backend.example/spa014/").commit();

		// Get singleton instance of ImageLoader
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The loader is a process-wide singleton, so it is configured only the first time and a
		// relaunched splash keeps the existing setup.
		if (!imageLoader.isInited()) {
			// Create configuration for ImageLoader (all options are optional)
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
					.threadPoolSize(5).threadPriority(Thread.MAX_PRIORITY)
					.memoryCache(new WeakMemoryCache())
					.discCacheFileCount(2000).discCacheSize(50 * 1024 * 1024)
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.build();
			// Initialize ImageLoader with configuration
			imageLoader.init(config);
		}

		// Online path: the task's onPostExecute does the navigation. Offline path: the thread
		// below waits 3000 ms, then opens MainActivity and finishes this screen.
		if (Utilities.networkStatus(this)) {
			TaskAggiornamento taskAggiornamento = new TaskAggiornamento(this);
			taskAggiornamento.execute((Void) null);
		} else {
			Toast.makeText(this, "Impossibile controllare gli aggiornamenti!",Toast.LENGTH_LONG).show();

			Thread myThread = new Thread() {
				@Override
				public void run() {
					try {
						sleep(3000);
						Intent in = new Intent(activity, MainActivity.class);
						startActivity(in);
						finish();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			};

			myThread.start();
		}
	}

	/**
	 * Runs the update check. doInBackground does the request and preference writes off the UI
	 * thread, and onPostExecute always moves on to MainActivity afterwards.
	 */
	public class TaskAggiornamento extends AsyncTask<Void, Void, Void> {

		private JSONObject jo;
		private Context context;
		private Long timeAggiornamentoServer;

		public TaskAggiornamento(Context context) {
			this.context = context;
			this.timeAggiornamentoServer = -1L;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i("aggiorna", "aggiorna " + pref.getLong("TimeAggiornamentoApp", -1));

		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.i("home", "taskaggiornamento");

			// Request URL is the stored base URL plus "generico.php". A null stream is still
			// passed to getAll, and a null result skips every update step.
			InputStream is = WebServices.WebServicesRequest(getSharedPreferences("news", Activity.MODE_PRIVATE).getString("urlgenerico", "") + "generico.php");
			if (is != null)
				Log.i("home", is.toString());
			jo = WebServices.getAll(is);

			if (jo != null) {
				SharedPreferences.Editor p = pref.edit();

				try {
					// "Attivo" other than 1 wipes "mypref" and both image caches. A missing key
					// throws JSONException, which only logs, so navigation still happens.
					if(jo.getInt("Attivo") == 1){
					
					timeAggiornamentoServer = jo.getLong("TimeAggiornamento");
					// The default of -1 makes any non-negative server time count as newer on first
					// run. For example, with 100 stored, a server value of 150 triggers the reset,
					// while 100 does not.
					if (timeAggiornamentoServer > pref.getLong("TimeAggiornamentoApp", -1)) {
						ImageLoader.getInstance().clearDiscCache();
						ImageLoader.getInstance().clearMemoryCache();
						// Clearing drops every "mypref" entry, including the "vetrina"+id item
						// caches, so those screens fetch again. The new time and five refresh
						// flags are then written.
						p.clear();
						p.putLong("TimeAggiornamentoApp", timeAggiornamentoServer);
						p.putBoolean("aggiornaHome", true);
						p.putBoolean("aggiornaContatti", true);
						p.putBoolean("aggiornaNews", true);
						p.putBoolean("aggiornaGallery", true);
						p.putBoolean("aggiornaVetrina", true);
						
						
						// Committing here makes the log line below read back the newly stored
						// time. The store links are added and committed in a second step.
						p.commit();
						Log.i("aggiorna", "aggiorna " + pref.getLong("TimeAggiornamentoApp", -1) + " " + timeAggiornamentoServer);
						p.putString("playstore", jo.getString("PlayStore"));
						p.putString("appstore", jo.getString("AppStore"));
						p.commit();
					}
					}else{
						getSharedPreferences("mypref",Activity.MODE_PRIVATE).edit().clear().commit();
						
						ImageLoader.getInstance().clearDiscCache();
						ImageLoader.getInstance().clearMemoryCache();
						// a Toast must be shown from the UI thread
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getBaseContext(), "Applicazione non più attiva", Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Log.i("home", jo.toString());

			} else {
				Log.i("Splash","json object null");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after doInBackground, whatever its outcome, so a failed fetch
			// or a deactivated app still leads to MainActivity.
			super.onPostExecute(result);
			Log.i("home", "taskaggiornamento");

			Intent in = new Intent(context, MainActivity.class);
			startActivity(in);
			finish();
		}
	}
}
