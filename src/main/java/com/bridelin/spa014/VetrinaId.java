/*
 * Shows one showcase item chosen by the "id" intent extra. The item's JSON string is first looked
 * up in "mypref" under "vetrina"+id. If it is absent, TaskVetrina downloads it from the stored
 * base URL plus "vetrina.php?id=", caches it under that key and then renders it. popola fills the
 * image, the truncated category, the title and the HTML content, shows a row per non-empty
 * attachment, wires the mail and share buttons, and records the gallery images that gallery()
 * passes on.
 */
package com.bridelin.spa014;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bridelin.spa014.web.WebServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class VetrinaId extends Activity {

	private ImageView imageView;
	private TextView titolo, categoria,contenuto;
	private ProgressBar spinner;
	private ImageLoader imageLoader;
	private String id,images,tipo;
	private ActionBar actionBar;
	private SharedPreferences sharedPreferences;
	
	private LinearLayout cont,link, img, video, mail, sms;
	
	private String immagineUrl;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vetrina_id);
		
		tipo = getIntent().getStringExtra("tipo");
		
		imageView = (ImageView) findViewById(R.id.imm);
		titolo = (TextView) findViewById(R.id.categoria);
		contenuto = (TextView) findViewById(R.id.contenuto);
		spinner = (ProgressBar) findViewById(R.id.spinner);
		link = (LinearLayout) findViewById(R.id.allegatoLink);
		img = (LinearLayout) findViewById(R.id.allegatoImg);
		video = (LinearLayout) findViewById(R.id.allegatoVideo);
		mail = (LinearLayout) findViewById(R.id.cond_mail);
		sms = (LinearLayout) findViewById(R.id.cond_sms);
		cont = (LinearLayout) findViewById(R.id.cont);
		
		imageLoader = ImageLoader.getInstance();
		id = getIntent().getStringExtra("id");
		Log.i("vetrinaid", id+"");
		
		actionBar = getActionBar();

		actionBar.setDisplayShowCustomEnabled(true);

		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_style);
		
		categoria = (TextView) findViewById(R.id.tab);
		
		sharedPreferences = getSharedPreferences("mypref",Activity.MODE_PRIVATE);
		
		// An empty string stands for "not cached yet" and triggers the download. Any stored string
		// is rendered directly without contacting the server.
		String elemento = sharedPreferences.getString("vetrina"+ id, "");
		Log.i("vetrina", elemento);
		if(elemento.equals("")){
			TaskVetrina taskVetrina = new TaskVetrina(); 
			taskVetrina.execute((Void) null);

		}else{
			popola(elemento);
		}
	}

	/**
	 * Attachments of every kind (link, video, image) open in the Web activity with the address
	 * passed as the "url" extra.
	 */
	private void goToUrl(String url) {
		Intent myIntent = new Intent(getApplicationContext(), Web.class);
		myIntent.putExtra("url", url);
		startActivity(myIntent);
	}
	
	/**
	 * Loads url into the view through the shared ImageLoader. Images are downsampled by powers of
	 * two, decoded as RGB_565 and kept in both memory and disk cache. The fade-in lasts 0 ms, so
	 * it appears at once.
	 */
	public void display(ImageView i, String url, final ProgressBar spinner) {
		// set picture with imageloader
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc(true)
				.cacheInMemory(true).displayer(new FadeInBitmapDisplayer(0))
				.build();
		imageLoader.displayImage(url, i, options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}
	
	private void popola(String s) {
		// Hides the spinner that TaskVetrina shows while downloading. It stays hidden when
		// rendering from cache.
		if(spinner.getVisibility() == View.VISIBLE){
			spinner.setVisibility(View.GONE);
		}
		// Any missing key throws JSONException and skips every later step, including making the
		// content container visible.
		try {
			final JSONObject jo = new JSONObject(s);
			Log.i("prova", jo.getString("LinkAllegato").equals("")	+ " +");
			immagineUrl = (String) jo.get("immagine");
			
			display(imageView,(String) jo.get("immagine"), null);
			
			// Category titles over 20 characters are cut. For example, a 25-character title shows
			// its first 20 characters plus "...", 23 in all.
			if(((String) jo.get("TitoloCategoria")).length()>20){
				this.categoria.setText(((String) jo.get("TitoloCategoria")).substring(0,20) + "...");
			}else{
				this.categoria.setText((String) jo.get("TitoloCategoria"));
			}
			
			titolo.setText((String) jo.get("Titolo"));
			contenuto.setText(Html.fromHtml((String) jo.get("Contenuto")));
			
			// Each attachment row is hidden when its field is an empty string. Otherwise a click
			// re-reads the field from the captured JSON and opens it.
			if(jo.getString("LinkAllegato").equals("")){
				link.setVisibility(View.GONE);
				
			}else{
				link.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							goToUrl(jo.getString("LinkAllegato"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
			
			if (jo.getString("VideoAllegato").equals("")) {
				video.setVisibility(View.GONE);
			} else {
				video.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							goToUrl(jo.getString("VideoAllegato"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
			
			if (jo.getString("ImmagineAllegato").equals("")) {
				img.setVisibility(View.GONE);
			} else {
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							goToUrl(jo.getString("ImmagineAllegato"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
			
			mail.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Handle send email button here
					
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				    // Subject is the uppercased title, a hyphen, then the "logo" preference. The
				    // body carries at most the first 100 characters of that title and the
				    // "playstore" link Splash stores.
				    emailIntent.putExtra(Intent.EXTRA_SUBJECT, titolo.getText().toString().toUpperCase() + "-" + sharedPreferences.getString("logo", ""));
				    emailIntent.putExtra(Intent.EXTRA_TEXT, "News!\n"+titolo.getText().toString().toUpperCase().substring(0, Math.min(titolo.getText().toString().length(), 100)) + "\nNew App:" + sharedPreferences.getString("playstore", ""));
				
				    try {
				        // The chooser lets the user pick a mail app. Without one,
				        // ActivityNotFoundException is caught and reported with a toast.
				        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				        Log.i("Finished sending email...", "");
				    } catch (ActivityNotFoundException ex) {
				        Toast.makeText(VetrinaId.this, 
				            "There is no email client installed.", Toast.LENGTH_SHORT).show();
				    }
				}
			});
			
			sms.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_SEND);  
		              // Shares the same text as the mail body as plain text, through any app that
		              // accepts ACTION_SEND.
		              i.putExtra(Intent.EXTRA_TEXT, "News!\n"+titolo.getText().toString().toUpperCase().substring(0, Math.min(titolo.getText().toString().length(), 100)) + "\nNew App:" + sharedPreferences.getString("playstore", ""));  
		              i.setType("text/plain");  
		              startActivity(Intent.createChooser(i, "Share with"));
				}
			});
			
			
			cont.setVisibility(View.VISIBLE);
			
			// Reset on every render, so images is non-null only when the current item has a
			// non-empty "galleria" array, kept as its JSON text.
			images = null;
			
			if(jo.has("galleria") && jo.getJSONArray("galleria").length() > 0 ){
				images =  jo.getJSONArray("galleria").toString();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void gallery(View v){
		Intent galleria = new Intent(this, Gallery.class);
		// Without a gallery, the main image alone is sent as a one-element JSON array. For
		// example, immagineUrl "a.jpg" gives ["a.jpg"].
		galleria.putExtra("images", images != null ? images : "[\"" +immagineUrl+ "\"]");
		
		startActivity(galleria);
	}
	
	/**
	 * Downloads the item's JSON off the UI thread and leaves elemento null when no stream comes
	 * back. onPostExecute then either caches and renders it or reports a connection problem.
	 */
	public class TaskVetrina extends AsyncTask<Void, Void, Void> {
    	JSONObject jo;
        String elemento;
    	
    	  @Override
    	  protected void onPreExecute() {
    	    spinner.setVisibility(View.VISIBLE);
    	  }
    	  
          @Override
          protected Void doInBackground(Void... params) {
             
        	  
        	String urlstring = getSharedPreferences("news", Activity.MODE_PRIVATE).getString("urlgenerico", "") + "vetrina.php?id="+id;
        	  
        	InputStream is = WebServices.WebServicesRequest(urlstring);
            
            if(is!=null){
            	 elemento = WebServices.getAllString(is);
            }
            
              return null;
          }
          
          @Override
    	  protected void onPostExecute(Void result) {
    		if(elemento!=null){
    			
    			SharedPreferences.Editor editor = sharedPreferences.edit();
    			
		    	// Storing the key and its string value in the shared preferences
	        	editor.putString("vetrina"+id, elemento);
	        	// Committed before rendering, so reopening this item reads it from "mypref" until
	        	// Splash clears that store.
	        	editor.commit();
    			
    			popola(elemento);
    		}else{
    			// Nothing is cached on failure, so the next visit tries the download again.
    			spinner.setVisibility(View.GONE);
    			Toast.makeText(VetrinaId.this, "Controllare la connessione!", Toast.LENGTH_SHORT).show();
    		}
    	  }
    }

}
