/*
 * Shows a business's contact details and a contact form, using values cached in the "mypref"
 * preferences. onCreateView binds the views and then picks one of two paths. If the
 * aggiornaContatti flag is set (true by default) and the network is up, it starts TaskContatti,
 * which downloads contatti.php and writes the JSON fields into preferences. Otherwise, if
 * waitContatti says an earlier fetch completed, it calls popola at once. popola reads those
 * preferences back to fill the views and wire click handlers. onDestroyView and fetchFailed set
 * aggiornaContatti back to true so a dropped or failed download is retried by the next view.
 */
package com.bridelin.spa014.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bridelin.spa014.R;
import com.bridelin.spa014.Utilities;
import com.bridelin.spa014.Web;
import com.bridelin.spa014.web.Registra;
import com.bridelin.spa014.web.WebServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ContattiFragment extends Fragment {

    private ProgressBar progressBar;
    private LinearLayout contenuto;
    /**
     * Text and icon views are paired per entry, such as telefono with telImg or sito with webImg;
     * popola shows or hides each pair together.
     */
    private TextView indirizzo,telefono,telefono2,orari,sito,mail,fb,twitter,credits,checkBoxText1,checkBoxText2,ragione,logo,sottotitolo;
    private ImageView mailImg,telImg,telImg2,pinImg,fbImg,twImg,webImg,logoImg;
    private EditText nomeContatto,numeroContatto,mailContatto,testoMessaggio;
    private Button invia;
    private CheckBox privacy,privacy2;

    /**
     * Holds both the cached contact fields and the two flags, aggiornaContatti and waitContatti,
     * that decide whether a view fetches, reuses the cache or does neither.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Kept in a field so the background tasks, dialogs and toasts can reach the activity without
     * calling getActivity again.
     */
    private Activity activity;
    /**
     * The running TaskContatti, kept so onDestroyView can check its status and cancel it; it stays
     * null when the view reuses the cache.
     */
    private AsyncTask<Void,Void,Void> task;




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.activity_contatti_fragment, container,false);

        sharedPreferences = getActivity().getSharedPreferences("mypref", Context.MODE_PRIVATE);
        activity = getActivity();
        ////SPA
        logoImg = (ImageView)rootView.findViewById(R.id.logoImg);
        sottotitolo = (TextView)rootView.findViewById(R.id.sottotitolo);
        logo = (TextView)rootView.findViewById(R.id.logo);
        ////FOOTER
        fb = (TextView) rootView.findViewById(R.id.facebookPage);
        twitter = (TextView) rootView.findViewById(R.id.twitterPage);
        privacy = (CheckBox)rootView.findViewById(R.id.privacy);
        privacy2 = (CheckBox)rootView.findViewById(R.id.privacy2);
        checkBoxText1 = (TextView)rootView.findViewById(R.id.privacy_text);
        checkBoxText2 = (TextView)rootView.findViewById(R.id.privacy_text2);
        credits = (TextView)rootView.findViewById(R.id.credits);
        //////LOGO SPA
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .displayer(new FadeInBitmapDisplayer(750))
                .build();
        // The logo is decoded with an integer sample size and RGB_565 pixels, which use half the
        // memory of ARGB_8888. It is cached in memory and on disk, then faded in over 750 ms.
        ImageLoader.getInstance().displayImage(sharedPreferences.getString("logoImg",""),logoImg,options);
        sottotitolo.setText(sharedPreferences.getString("sottotitolo",""));
        logo.setText(sharedPreferences.getString("logo",""));


        progressBar = (ProgressBar)rootView.findViewById(R.id.spinner);
         contenuto = (LinearLayout)rootView.findViewById(R.id.contenuto);
         indirizzo = (TextView)rootView.findViewById(R.id.indirizzo);
         telefono = (TextView)rootView.findViewById(R.id.numeroTelefono);
         telefono2 = (TextView)rootView.findViewById(R.id.numeroTelefono2);
         orari = (TextView)rootView.findViewById(R.id.orari);
         sito = (TextView)rootView.findViewById(R.id.indirizzoSito);
         mail = (TextView)rootView.findViewById(R.id.indirizzoMail);

         telImg = (ImageView)rootView.findViewById(R.id.telefono);
         telImg2 = (ImageView)rootView.findViewById(R.id.telefono2);
         pinImg = (ImageView)rootView.findViewById(R.id.pin);
         mailImg = (ImageView)rootView.findViewById(R.id.mail);
         webImg = (ImageView)rootView.findViewById(R.id.sito);
         fbImg = (ImageView)rootView.findViewById(R.id.fb);
         twImg = (ImageView)rootView.findViewById(R.id.tw);

////FORM
        invia = (Button)rootView.findViewById(R.id.invia);
        nomeContatto = (EditText)rootView.findViewById(R.id.nomeContatto);
         numeroContatto = (EditText)rootView.findViewById(R.id.numeroContatto);
         mailContatto = (EditText)rootView.findViewById(R.id.indirizzoMailContatti);
         testoMessaggio = (EditText)rootView.findViewById(R.id.testoMessaggio);

        // While a finger is on the message box, the parent is told not to intercept touches, so
        // the box can scroll its own text inside a scrolling parent. Returning false leaves normal
        // text handling to the EditText.
        testoMessaggio.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.testoMessaggio) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // The mask strips the pointer index bits so the switch compares only the
                    // action code.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            // Movimento completo, disabilita blocco
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });

            // A view created while a fetch is running finds both flags false, because onPreExecute
            // clears waitContatti. It then does neither branch and leaves the fields unfilled. The
            // same happens when the device is offline before any fetch has completed.
            if (sharedPreferences.getBoolean("aggiornaContatti",true) && Utilities.networkStatus(activity)){
                // Written with commit() so the flag is on disk before the task starts. A view
                // created mid-fetch then does not launch a second request; onDestroyView sets it
                // again when it drops the fetch.
                sharedPreferences.edit().putBoolean("aggiornaContatti",false).commit();
                task = new TaskContatti().execute();

            }else if (sharedPreferences.getBoolean("waitContatti",false)){
               // Uses the values written by an earlier successful TaskContatti, so no network is
               // needed here.
               popola() ;
            }
        return rootView;
    }

    /**
     * Fills the contact views from preferences. Each entry with a non-empty stored value gets its
     * text and click handlers; an empty entry has its text and icon hidden. Handlers read
     * preferences again at click time rather than capturing the values. This runs at most once per
     * inflated view: either directly from onCreateView or from TaskContatti.onPostExecute.
     */
    private void popola() {
        if (!sharedPreferences.getString("indirizzo","").equals("")) {
            indirizzo.setText(sharedPreferences.getString("indirizzo", ""));
            indirizzo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The map link is checked when tapped, so an address without a link shows but
                    // does nothing on tap.
                    if (!sharedPreferences.getString("linkMap","").equals("")) {
                        goToUrl(sharedPreferences.getString("linkMap", ""));
                    }
                }
            });
            pinImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!sharedPreferences.getString("linkMap","").equals("")) {
                        goToUrl(sharedPreferences.getString("linkMap", ""));
                    }
                }
            });
        }else {
            indirizzo.setVisibility(View.GONE);
            pinImg.setVisibility(View.GONE);
        }
        if (!sharedPreferences.getString("telefono","").equals("")){
            // For example, nomeTelefono "Reception" and telefono "0123" display as "Reception
            // 0123". With no nomeTelefono stored, the number is shown after two spaces.
            telefono.setText(sharedPreferences.getString("nomeTelefono","")+"  "+sharedPreferences.getString("telefono",""));
            telImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    Uri number = Uri.parse("tel:".concat(sharedPreferences.getString("telefono","")));
                    Intent dial = new Intent(Intent.ACTION_DIAL, number);
                    startActivity(dial);
                }
            });
        }else{
            telefono.setVisibility(View.GONE);
            telImg.setVisibility(View.GONE);
        }
        if(!sharedPreferences.getString("telefono2","").equals("")) {
            telefono2.setText(sharedPreferences.getString("nomeTelefono2","")+"  "+sharedPreferences.getString("telefono2",""));
            telImg2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri number = Uri.parse("tel:".concat(sharedPreferences.getString("telefono2","")));
                    Intent dial = new Intent(Intent.ACTION_DIAL, number);
                    startActivity(dial);
                }
            });
        }else {
            telefono2.setVisibility(View.GONE);
            telImg2.setVisibility(View.GONE);
        }
        if(!sharedPreferences.getString("mail","").equals("")) {
            mail.setText(sharedPreferences.getString("mail", ""));
            mailImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The mailto address is taken from the displayed text, which was set from the
                    // stored mail value above. The chooser lets the user pick among apps that
                    // handle the address.
                    Intent shareIntent = new Intent(Intent.ACTION_SENDTO,Uri.parse("mailto:"+mail.getText()));
                    try {
                        startActivity(Intent.createChooser(shareIntent, "Send mail..."));
                        Log.i("Finished sending email...", "");

                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }else {
            mail.setVisibility(View.GONE);
            mailImg.setVisibility(View.GONE);
        }
        if(!sharedPreferences.getString("sito","").equals("")) {
            sito.setText(sharedPreferences.getString("sito", ""));
            sito.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToUrl(sharedPreferences.getString("sito", ""));
                }
            });
            webImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToUrl(sharedPreferences.getString("sito", ""));
                }
            });
        }else {
            sito.setVisibility(View.GONE);
            webImg.setVisibility(View.GONE);
        }

        if(!sharedPreferences.getString("facebook","").equals("")) {
            fb.setText(sharedPreferences.getString("facebook", ""));
            fb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToUrl(sharedPreferences.getString("facebook", ""));
                }
            });
            fbImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToUrl(sharedPreferences.getString("facebook", ""));
                }
            });
        }else {
            fb.setVisibility(View.GONE);
            fbImg.setVisibility(View.GONE);
        }
        if(!sharedPreferences.getString("twitter","").equals("")) {
            twitter.setText(sharedPreferences.getString("twitter", ""));
            twitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToUrl(sharedPreferences.getString("twitter", ""));
                }
            });
            twImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToUrl(sharedPreferences.getString("twitter", ""));
                }
            });
        }else {
            twitter.setVisibility(View.GONE);
            twImg.setVisibility(View.GONE);
        }

        // The stored hours are parsed as HTML after a bold heading, so plain newlines in them
        // collapse and line breaks must be sent as <br>.
        orari.setText(Html.fromHtml("<b>Orari di Apertura</b><br>"+sharedPreferences.getString("orari","")) );

        // The platform's dark checkbox drawable is looked up by name at run time because it is not
        // exposed as a public resource constant. It is applied when the two app colors differ.
        if (getResources().getColor(R.color.background)!=getResources().getColor(R.color.categoriatesto)){
            int id = Resources.getSystem().
                    getIdentifier("btn_check_holo_dark", "drawable", "android");
            privacy.setButtonDrawable(id);
            privacy2.setButtonDrawable(id);
            Log.i("check","check");
        }

        checkBoxText1.setText(Html.fromHtml("<u>"+sharedPreferences.getString("privacy","")+"</u>"));
        // When no privacy2 key is stored, the second checkbox repeats the first privacy text.
        checkBoxText2.setText(Html.fromHtml("<u>"+sharedPreferences.getString("privacy2",sharedPreferences.getString("privacy",""))+"</u>"));
        // Converts 10dp to pixels, rounding by adding 0.5. Density 1.5 gives (int)(15 + 0.5) = 15
        // px; density 2.0 gives 20 px. The result is added to the current left padding, which
        // relies on popola running once per view.
        final float scale = getResources().getDisplayMetrics().density;
        privacy.setPadding(privacy.getPaddingLeft() + (int)(10.0f * scale + 0.5f), privacy.getPaddingTop(), privacy.getPaddingRight(), privacy.getPaddingBottom());
        privacy2.setPadding(privacy2.getPaddingLeft() + (int)(10.0f * scale + 0.5f), privacy2.getPaddingTop(), privacy2.getPaddingRight(), privacy2.getPaddingBottom());

        checkBoxText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!sharedPreferences.getString("privacyLink","").equals("")) {
                    goToUrl(sharedPreferences.getString("privacyLink", ""));
                }
            }
        });
        checkBoxText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!sharedPreferences.getString("privacyLink2","").equals("")) {
                    goToUrl(sharedPreferences.getString("privacyLink2", ""));
                }
            }
        });

        // Setting the movement method first makes the TextView hold its text as a Spannable, which
        // the cast on the next line depends on. It also makes ClickableSpan taps reach onClick.
        credits.setMovementMethod(LinkMovementMethod.getInstance());
        Spannable myTextSpannable = (Spannable) credits.getText();
        ClickableSpan myClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                goToUrl("http://www.vendor.example");
            }
        };
        // The span covers the whole credits text, so a tap anywhere on it opens the fixed address
        // through goToUrl.
        myTextSpannable.setSpan(myClickableSpan, 0,credits.getText().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // The form is checked in order: all four fields filled, then the first privacy box ticked,
        // then it is sent in the background. The second box is optional and is passed to
        // Registra.form as a boolean.
        invia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("form",nomeContatto.getText()+"aa"+numeroContatto.getText()+mailContatto.getText()+testoMessaggio.getText());
                // Fields are compared without trimming, so a field holding only spaces counts as
                // filled.
                if (!nomeContatto.getText().toString().equals("")&&!numeroContatto.getText().toString().equals("")&&!mailContatto.getText().toString().equals("")&&!testoMessaggio.getText().toString().equals(""))
                {
                    if (!privacy.isChecked()){
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Avviso");
                        builder.setMessage("Attenzione!\nAccettare i termini di privacy.");
                        builder.setCancelable(false);
                        builder.setPositiveButton(
                                "Chiudi",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.show();
                    }else {
                        // A new task is created per tap. The network field carries the offline
                        // result from doInBackground to onPostExecute, which runs on the UI thread
                        // afterwards.
                        new AsyncTask<Object, Object, Object>(){
                            private boolean network =true;
                            @Override
                            protected Object doInBackground(Object... objects) {
                                if(Utilities.networkStatus(activity)) {
                                    Registra.form(nomeContatto.getText().toString(),numeroContatto.getText().toString(),mailContatto.getText().toString(),testoMessaggio.getText().toString(),privacy2.isChecked(),activity);
                                }else {
                                    network = false;
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Object o) {
                                if (!network) {
                                    Toast.makeText(activity, "Controllare la connessione!", Toast.LENGTH_SHORT).show();
                                }else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle("Inviato");
                                    builder.setMessage("Form inviato correttamente, l'azienda la contatterà al più presto.");
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(
                                            "Chiudi",
                                            new DialogInterface.OnClickListener() {
                                                // The form is cleared only when the user closes the
                                                // confirmation, so the entered values stay visible
                                                // behind the dialog.
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    nomeContatto.setText("");
                                                     numeroContatto.setText("");
                                                     mailContatto.setText("");
                                                     testoMessaggio.setText("");
                                                    privacy.setChecked(false);
                                                    privacy2.setChecked(false);
                                                }
                                            });
                                    builder.show();

                                }
                            }
                        }.execute();


                    }

                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Avviso");
                    builder.setMessage("Attenzione!\nCampi non compilati correttamente.");
                    builder.setCancelable(false);
                    builder.setPositiveButton(
                            "Chiudi",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }



            }
        });
        // Showing the content and hiding the spinner happens here, after every view is filled, so
        // partial data is never shown.
        contenuto.setVisibility(View.VISIBLE);
        if (progressBar.getVisibility()==View.VISIBLE){
            progressBar.setVisibility(View.GONE);
        }

        // Tells later views that a complete cache exists, so onCreateView can call popola without
        // fetching.
        sharedPreferences.edit().putBoolean("waitContatti",true).commit();
    }
    /**
     * A fetch still running when the view goes is dropped with it (its popola would run on a
     * detached fragment), and the next view fetches again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With cancel(false), doInBackground is allowed to finish, but AsyncTask then calls
        // onCancelled instead of onPostExecute. Neither the preferences nor the views are touched
        // by the dropped fetch.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(false);
            sharedPreferences.edit().putBoolean("aggiornaContatti",true).commit();
        }
    }

    private void goToUrl (String url) {
        // The application context is enough to build the explicit intent; startActivity runs on
        // the fragment.
        Intent intent = new Intent(getActivity().getApplicationContext(),Web.class);
        if (url.charAt(0)=='h') {
            intent.putExtra("url",url);
        }else {
            intent.putExtra("url","http://"+url);
        }
        startActivity(intent);

    }










    /**
     * An inner class, so it writes straight into the fragment's preferences and calls popola and
     * fetchFailed on the same instance.
     */
    public class TaskContatti extends AsyncTask<Void,Void,Void>{
        private JSONObject jo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing waitContatti before the download stops another view, created during the
            // fetch, from showing a cache that is about to be replaced.
            sharedPreferences.edit().putBoolean("waitContatti",false).commit();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.i("home","taskcontatti");
            // The endpoint is the urlgenerico value from the separate "news" preferences followed
            // by "contatti.php".
            InputStream is = WebServices.WebServicesRequest(activity.getSharedPreferences("news", Context.MODE_PRIVATE).getString("urlgenerico","")+"contatti.php");

            // A null result is treated as no answer and goes to fetchFailed in onPostExecute.
            jo = WebServices.getAll(is);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (jo!=null){
                try {
                    editor.putString("ragioneSociale",jo.getString("RagioneSociale"));
                    // City and postcode are appended only after a non-empty street. For example,
                    // "Via Roma 1", "Milano" and "20100" give "Via Roma 1,Milano,20100". An empty
                    // street stores "", which makes popola hide the address row.
                    String indirizzo="";
                    if (!jo.getString("Indirizzo").equals("")){
                        indirizzo = jo.getString("Indirizzo");
                        if (!jo.getString("Citta").equals("")){
                            indirizzo+=","+jo.getString("Citta");
                        }
                        if (!jo.getString("Cap").equals("")){
                            indirizzo+=","+jo.getString("Cap");
                        }
                              }
                    editor.putString("indirizzo",indirizzo);
                    // The map link is stored under both "map" and "linkMap"; popola reads
                    // "linkMap".
                    editor.putString("map",jo.getString("Linkmap"));
                    editor.putString("mail",jo.getString("Mail"));
                    editor.putString("linkMap",jo.getString("Linkmap"));
                    editor.putString("telefono",jo.getString("Telefono"));
                    if (jo.has("NomeTelefono")) {
                        editor.putString("nomeTelefono",jo.getString("NomeTelefono"));
                    }
                    if (jo.has("NomeTelefono2")) {
                        editor.putString("nomeTelefono2",jo.getString("NomeTelefono2"));
                    }
                    if (jo.has("Telefono2")) {
                        editor.putString("telefono2",jo.getString("Telefono2"));
                    }
                    editor.putString("orari",jo.getString("Orari"));
                    editor.putString("sito",jo.getString("Sito"));
                    editor.putString("facebook",jo.getString("Facebook"));
                    editor.putString("twitter",jo.getString("Twitter"));
                    editor.putString("privacy",jo.getString("Privacy"));
                    editor.putString("privacy2",jo.getString("Privacy2"));
                    editor.putString("privacyLink",jo.getString("PrivacyLink"));
                    editor.putString("privacyLink2",jo.getString("PrivacyLink2"));
                    // Every key above except NomeTelefono, NomeTelefono2 and Telefono2 is
                    // required. A missing one makes getString throw JSONException, which skips
                    // this commit and popola, so none of the edits above are saved, and is
                    // handled as no answer. When an optional key is absent, the value stored
                    // earlier is kept.
                    editor.commit();

                    Log.i("home",jo.toString());
                    // Runs after commit has written the values, so popola reads the new ones back.
                    popola();
                } catch (JSONException e) {
                    e.printStackTrace();
                    fetchFailed();
                }

            }else{
                fetchFailed();
            }
        }
    }

    /**
     * No answer, or one missing a required key: aggiornaContatti is set back to true, so the next
     * onCreateView retries the fetch; meanwhile the spinner goes and a toast says so.
     */
    private void fetchFailed() {
        // commit writes the flag synchronously, so a view created right after this sees it and
        // retries. contenuto is left as it was.
        sharedPreferences.edit().putBoolean("aggiornaContatti",true).commit();
        progressBar.setVisibility(View.GONE);
        Toast.makeText(activity, "Controllare la connessione!", Toast.LENGTH_SHORT).show();
    }

}
