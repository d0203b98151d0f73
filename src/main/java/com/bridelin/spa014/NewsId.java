/*
 * Shows one news item chosen by the "id" intent extra: its image, title, HTML body, attachment
 * rows, mail and share buttons, and a contact-request form limited by a counter. onCreate looks
 * for the item's JSON in the "mypref" preferences under "news"+id. If it is there, popola renders
 * it at once; if not, TaskNews downloads it, caches it under that key and then calls popola.
 * popola stores the parsed object in the jo field, which the click listeners, invia and the
 * post-send counter update all read and change. After a successful send, invia raises "contatore"
 * in jo and writes the JSON back to the cache, so the new count is still there on the next open.
 */
package com.bridelin.spa014;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bridelin.spa014.web.Registra;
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

public class NewsId extends Activity{
	private Activity activity;
	private ProgressBar spinner;
	private ProgressDialog dialog;
	private String tipo;
	private String id;
	private TextView richiestaInviata;
	private ImageLoader imageLoader;
	private ImageView imageView;
	private LinearLayout form;
	private LinearLayout form2;
	private LinearLayout img;
	private LinearLayout mail;
	private LinearLayout sms;
	private LinearLayout video;
	private LinearLayout link;
	private LinearLayout cont;

	private CheckBox checkBox1;
	private CheckBox checkBox2;
	private EditText nomeEdit;
	private EditText telefonoEdit;
	private EditText mailEdit;
	private EditText messaggioEdit;
	private TextView titolo;
	private TextView categoria;
	private TextView contenuto;
	private TextView checkBoxText1;
	private TextView checkBoxText2;
	private TextView fraseForm;
	private TextView disponibilita;
	private ActionBar actionBar;
	private SharedPreferences sharedPreferences;
	/**
	 * Set by popola from the "immagine" key and read by gallery; it is null until popola has run.
	 */
	private String immagineUrl;
	/**
	 * The parsed news object. Only popola assigns it, and invia's success path changes its
	 * "contatore" value in place.
	 */
	private JSONObject jo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_news_id);
		tipo=getIntent().getStringExtra("tipo");
		imageView=(ImageView)findViewById(R.id.imm);
		titolo=(TextView)findViewById(R.id.categoria);
		richiestaInviata=(TextView)findViewById(R.id.compilato);
		contenuto=(TextView)findViewById(R.id.contenuto);
		spinner=(ProgressBar)findViewById(R.id.spinner);
		link=(LinearLayout)findViewById(R.id.allegatoLink);
		img=(LinearLayout)findViewById(R.id.allegatoImg);
		video=(LinearLayout)findViewById(R.id.allegatoVideo);
		mail=(LinearLayout)findViewById(R.id.cond_mail);
		sms=(LinearLayout)findViewById(R.id.cond_sms);
		cont=(LinearLayout)findViewById(R.id.cont);
		form=(LinearLayout)findViewById(R.id.form);
		form2=(LinearLayout)findViewById(R.id.form2);
		imageLoader = ImageLoader.getInstance();
		id=getIntent().getStringExtra("id");
		actionBar=getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		// Hides the system home icon so only the custom action bar layout shows, while
		// setDisplayHomeAsUpEnabled still sends taps to onOptionsItemSelected as
		// android.R.id.home.
		findViewById(android.R.id.home).setVisibility(View.GONE);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_style);
		categoria=(TextView)findViewById(R.id.tab);
		sharedPreferences=getSharedPreferences("mypref", MODE_PRIVATE);
		// An empty default marks a missing cache entry. Nothing in this class refreshes a stored
		// item, so the network is used only when the key is absent or holds an empty string.
		String item=sharedPreferences.getString("news"+id,"");
		activity=this;
		if(item.equals(""))
			new TaskNews().execute(); 
		else
			popola(item);
		
		
	}
	

	/**
	 * Binds the JSON text to the views. The code reads keys such as immagine, Titolo, Contenuto,
	 * the three *Allegato keys, contatore and contatoremax. A missing key throws JSONException,
	 * which ends the binding at that step and leaves any later views as the layout defines them.
	 */
	private void popola(String elemento) {
		try {
			Log.i("vetrina", "http://viaggi.example/json/news.php?id="+id);
			jo=new JSONObject(elemento);
			display(imageView, (String)jo.get("immagine"), null);
			categoria.setText("News");
			titolo.setText((String)jo.get("Titolo"));
			contenuto.setText(Html.fromHtml((String)jo.get("Contenuto")));
			spinner.setVisibility(View.GONE);
			immagineUrl=(String)jo.get("immagine");
			// An empty attachment value hides its row. Otherwise a tap opens the value in the Web
			// activity. The listeners read jo when tapped, not when bound, so they see any later
			// changes to it.
			if(jo.getString("LinkAllegato").equals(""))
				link.setVisibility(View.GONE);
			else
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
			if(jo.getString("VideoAllegato").equals(""))
				video.setVisibility(View.GONE);
			else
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
			if(jo.getString("ImmagineAllegato").equals(""))
				img.setVisibility(View.GONE);
			else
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
			
			mail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent it = new Intent(Intent.ACTION_SENDTO,Uri.parse("mailto:"));
					// The subject is the upper-cased title, a dash, and the "logo" preference,
					// which is empty if unset.
					it.putExtra(Intent.EXTRA_SUBJECT,titolo.getText().toString().toUpperCase()+"-"+sharedPreferences.getString("logo",""));
					// The title is cut to at most 100 characters. For example, a 150-character
					// title keeps its first 100, while a 40-character title is kept whole. The
					// link to the app comes from the "playstore" preference.
					it.putExtra(Intent.EXTRA_TEXT, "News!\n"+(titolo.getText().toString().toUpperCase()).substring(0,Math.min(titolo.getText().toString().length(), 100))+"\nNew App:"+sharedPreferences.getString("playstore",""));
				    try {
				        startActivity(Intent.createChooser(it, "Send mail..."));
				        Log.i("Finished sending email...", "");
				    } catch (ActivityNotFoundException ex) {
				        Toast.makeText(NewsId.this,"There is no email client installed.", Toast.LENGTH_SHORT).show();
				    }
				}
			});
			sms.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Unlike the mail button, this uses ACTION_SEND with text/plain, so any app
					// that accepts shared text can receive the same message.
					Intent it = new Intent(Intent.ACTION_SEND);
					it.putExtra(Intent.EXTRA_TEXT,  "News!\n"+(titolo.getText().toString().toUpperCase()).substring(0,Math.min(titolo.getText().toString().length(), 100))+"\nNew App:"+sharedPreferences.getString("playstore",""));
					it.setType("text/plain");
					startActivity(Intent.createChooser(it, "Share with"));
				}
			});
			cont.setVisibility(View.VISIBLE);
			// A counter of "" or "0" hides the whole form. Otherwise the counter is compared with
			// contatoremax. Equal values show the non_disp text, a remaining count of 0 and no
			// input fields. A lower positive count shows "frase" and the places left; for example,
			// contatore 3 and contatoremax 10 show a red 7 followed by /10.
			if(!jo.getString("contatore").equals("") && !jo.getString("contatore").equals("0")){
				if(Integer.parseInt(jo.getString("contatore"))==Integer.parseInt(jo.getString("contatoremax"))){
					form.setVisibility(View.VISIBLE);
					fraseForm=(TextView)findViewById(R.id.fraseform);
					disponibilita=(TextView)findViewById(R.id.disponibilità);
					fraseForm.setText(Html.fromHtml(getResources().getString(R.string.non_disp)));
					
					disponibilita.setText(Html.fromHtml("Disponibilità  ------>  <b><font color=red>"+(Integer.parseInt(jo.getString("contatoremax"))-Integer.parseInt(jo.getString("contatore")))+"</font>/"+jo.getString("contatoremax")+"</b>"));
					form2.setVisibility(View.GONE);
				}
				else if(Integer.parseInt(jo.getString("contatore"))>0){
					form.setVisibility(View.VISIBLE);
					fraseForm=(TextView)findViewById(R.id.fraseform);
					disponibilita=(TextView)findViewById(R.id.disponibilità);
					fraseForm.setText(Html.fromHtml("<b>"+jo.getString("frase")+"</b>"));
					disponibilita.setText(Html.fromHtml("Disponibilità  ------>  <b><font color=red>"+(Integer.parseInt(jo.getString("contatoremax"))-Integer.parseInt(jo.getString("contatore")))+"</font>/"+jo.getString("contatoremax")+"</b>"));
					// The flag defaults to true, so the input fields are wired up unless a false
					// value has been stored for this news id. A stored false shows the "request
					// sent" notice and hides the input fields instead.
					if(sharedPreferences.getBoolean("newsform"+id, true)){
						checkBox1=(CheckBox)findViewById(R.id.privacy);
						checkBoxText1=(TextView)findViewById(R.id.privacy_text);
						checkBox2=(CheckBox)findViewById(R.id.privacy2);
						checkBoxText2=(TextView)findViewById(R.id.privacy_text2);
						nomeEdit=(EditText)findViewById(R.id.nomeContatto);
						telefonoEdit=(EditText)findViewById(R.id.numeroContatto);
						mailEdit=(EditText)findViewById(R.id.indirizzoMailContatti);
						messaggioEdit=(EditText)findViewById(R.id.testoMessaggio);
						fraseForm.setText(Html.fromHtml("<b>"+jo.getString("frase")+"</b>"));
						disponibilita.setText(Html.fromHtml("Disponibilità  ------>  <b><font color=red>"+(Integer.parseInt(jo.getString("contatoremax"))-Integer.parseInt(jo.getString("contatore")))+"</font>/"+jo.getString("contatoremax")+"</b>"));
						// When the background and text colours differ, both checkboxes use the
						// platform's dark holo check drawable, found by name at runtime in the
						// system resources.
						if(getResources().getColor(R.color.background)!=getResources().getColor(R.color.categoriatesto)){
							int resource=Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android");
							checkBox1.setButtonDrawable(resource);
							checkBox2.setButtonDrawable(resource);
							Log.i("check", "check");
						}
						// The privacy labels come from preferences, fall back to string resources,
						// and are underlined. Tapping one opens linkprivacy1 or linkprivacy2 only
						// if jo has that key; otherwise the tap does nothing.
						checkBoxText1.setText(Html.fromHtml("<u>"+sharedPreferences.getString("privacy", getResources().getString(R.string.privacy))+"</u>"));
						checkBoxText2.setText(Html.fromHtml("<u>"+sharedPreferences.getString("privacy2", getResources().getString(R.string.privacy2))+"</u>"));
						checkBoxText1.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								try {
									if(jo.has("linkprivacy1"))
										goToUrl(jo.getString("linkprivacy1"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						checkBoxText2.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								try {
									if(jo.has("linkprivacy2"))
										goToUrl(jo.getString("linkprivacy2"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						// Adds 10dp to each checkbox's left padding, rounded to whole pixels. At
						// density 2.0 this gives (int)(20 + 0.5) = 20 px, and at 1.5 it gives
						// (int)(15.5) = 15 px.
						float scale = getResources().getDisplayMetrics().density;
						checkBox1.setPadding(checkBox1.getPaddingLeft() + (int) ((10.0f * scale) + 0.5f),
								checkBox1.getPaddingTop(),
								checkBox1.getPaddingRight(),
								checkBox1.getPaddingBottom());
						checkBox2.setPadding(checkBox2.getPaddingLeft() + (int) ((10.0f * scale) + 0.5f),
								checkBox2.getPaddingTop(),
								checkBox2.getPaddingRight(),
								checkBox2.getPaddingBottom());
					}
					else if(!sharedPreferences.getBoolean("newsform"+id, true)){
						richiestaInviata.setVisibility(View.VISIBLE);
						form2.setVisibility(View.GONE);
					}
				}
			}
			else{
				form.setVisibility(View.GONE);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Loads the news JSON off the UI thread. The spinner is shown first, and onPostExecute either
	 * caches and renders the result or reports that nothing came back.
	 */
	public class TaskNews extends AsyncTask<Void,Void, Void>
	{
		String elemento;
		JSONObject jo;
		@Override
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
		}
		@Override
		protected Void doInBackground(Void... params) {
			InputStream in = null;
			// The base URL is the "urlgenerico" value in the separate "news" preferences, followed
			// by news.php and the id query.
			String url = getSharedPreferences("news", MODE_PRIVATE).getString("urlgenerico","")+"news.php?id="+id;
			in= WebServices.WebServicesRequest(url);
			// When WebServices returns no stream, elemento stays null, and onPostExecute takes
			// that as the failure case.
			if (in != null) {
				elemento = WebServices.getAllString(in);
			}
			return null;
		}
		
		
		protected void onPostExecute(Void result) {
			// A null body means the request produced no stream. Nothing is cached, popola is
			// skipped, the spinner is hidden and a toast says so.
			if (elemento!= null){
				// The item is cached before rendering, so the next onCreate for this id skips the
				// network. commit writes synchronously on the UI thread.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("news"+id,elemento);
				editor.commit();
				popola(elemento);
			}
			else {
				spinner.setVisibility(View.GONE);
				Toast.makeText(activity, "Controllare la connessione!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	

	/**
	 * Opens the link inside the app's Web activity, passing it as the "url" extra, rather than
	 * sending it to an outside browser.
	 */
	private void goToUrl (String url) {
		Intent intent = new Intent(getApplicationContext(), Web.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}
	public void display(ImageView img, String url, final ProgressBar spinner){
		// RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4. IN_SAMPLE_POWER_OF_2
		// downsamples by factors of 2, the image is cached in memory and on disc, and the fade
		// duration is 0 ms.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
	    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .cacheOnDisc(true)
	    .cacheInMemory(true)
	    .displayer(new FadeInBitmapDisplayer(0))
	    .build();
		
		imageLoader.displayImage(url, img,defaultOptions, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
	}
	/**
	 * Handles the send button. It checks that all four text fields are non-empty and that the
	 * first checkbox is ticked. The second checkbox is optional consent, passed on as a boolean.
	 * The fields and checkboxes are looked up only in popola's open-form branch.
	 */
	public void invia(View v){
		if(nomeEdit.getText().toString().equals("") || telefonoEdit.getText().toString().equals("") || mailEdit.getText().toString().equals("") || messaggioEdit.getText().toString().equals("")){
			Toast.makeText(this, "Compilare correttamente i campi.", Toast.LENGTH_SHORT).show();
		}else if(!checkBox1.isChecked()){
			Toast.makeText(this, "Accettare i termini di privacy.", Toast.LENGTH_SHORT).show();
		}
		else{
			AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
				
				// Reset to true in onPreExecute and cleared if Registra.formRichiesta throws any
				// exception. onPostExecute reads it on the UI thread to pick the success or
				// failure path.
				private boolean isOk;
				@Override
				protected void onPreExecute() {
					isOk=true;
					// A progress dialog with no title or message blocks the screen until
					// onPostExecute dismisses it.
					dialog = ProgressDialog.show(activity, "", "" , true);
				}

				
				@Override
				protected Object doInBackground(Object... params) {
					try {
						Registra.formRichiesta(nomeEdit.getText().toString(),telefonoEdit.getText().toString(),mailEdit.getText().toString(),messaggioEdit.getText().toString(),checkBox2.isChecked(),id,activity);
					} catch (Exception e) {
						isOk=false;
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Object result) {
					if(isOk){dialog.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("Inviato");
					builder.setMessage("Form inviato correttamente, sarà contattato al più presto.");
					builder.setCancelable(false);
						builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								
								
								// Clears the inputs only when the user closes the confirmation, so
								// the form is empty again for another request.
								nomeEdit.setText("");
								telefonoEdit.setText("");
								mailEdit.setText("");
								messaggioEdit.setText("");
								checkBox1.setChecked(false);
								checkBox2.setChecked(false);
								dialog.dismiss();
							}
						});
					builder.show();
					try {
						// The counter is kept as a string, so it is parsed, incremented and turned
						// back into text ("3" becomes "4"). It is then cached, so reopening this
						// news shows the new count without a download.
						jo.put("contatore", Integer.parseInt(jo.getString("contatore"))+1+"");
						
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("news"+id,jo.toString());
						editor.commit();
						// Below the maximum, only the places-left text changes; for example, 4 of
						// 10 shows 6/10. Reaching the maximum switches to the same sold-out view
						// that popola builds, with the non_disp text, 0 remaining and the inputs
						// hidden.
						if(Integer.parseInt(jo.getString("contatore"))<Integer.parseInt(jo.getString("contatoremax"))){
							disponibilita.setText(Html.fromHtml("Disponibilità  ------>  <b><font color=red>"+(Integer.parseInt(jo.getString("contatoremax"))-Integer.parseInt(jo.getString("contatore")))+"</font>/"+jo.getString("contatoremax")+"</b>"));
							
						}
						else if(Integer.parseInt(jo.getString("contatore"))==Integer.parseInt(jo.getString("contatoremax"))){
							form.setVisibility(View.VISIBLE);
							fraseForm=(TextView)findViewById(R.id.fraseform);
							disponibilita=(TextView)findViewById(R.id.disponibilità);
							fraseForm.setText(Html.fromHtml(getResources().getString(R.string.non_disp)));
							
							disponibilita.setText(Html.fromHtml("Disponibilità  ------>  <b><font color=red>"+(Integer.parseInt(jo.getString("contatoremax"))-Integer.parseInt(jo.getString("contatore")))+"</font>/"+jo.getString("contatoremax")+"</b>"));
							form2.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					}
					else
						Toast.makeText(activity, "Impossibile inviare la richiesta, controlla la connessione!", Toast.LENGTH_SHORT).show();
						dialog.dismiss();

				}
			}; 
			task.execute();
		
		}
	}
	/**
	 * The Up button in the action bar behaves like Back. Any other item goes to the default
	 * handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    // Respond to the action bar's Up/Home button
	    case android.R.id.home:
	        onBackPressed();
	        break;
	    default:
	    	
	        return super.onOptionsItemSelected(item);
		}
		return true;
	}
	/**
	 * Gives Gallery a hand-built one-element JSON array holding immagineUrl in quotes; for
	 * example, a URL u becomes ["u"]. Before popola has run, the array holds the text null.
	 */
	public void gallery(View v){
		Intent i = new Intent(this, Gallery.class);
		i.putExtra("images", "[\""+immagineUrl+"\"]");
		startActivity(i);
	}
}
