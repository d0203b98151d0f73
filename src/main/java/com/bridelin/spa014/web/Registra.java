/*
 * Posts two forms as UTF-8 form-urlencoded bodies. campi encodes the shared fields, and invia
 * sends them to a page under the base url stored as urlgenerico in the news preferences, throwing
 * on any answer but 200. The contact form logs failures and returns normally; the reservation form
 * lets them reach its caller and records a success in the mypref preferences.
 */
package com.bridelin.spa014.web;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the contact form and the reservation form to the backend as form-urlencoded POSTs.
 */
public class Registra {

	public static void form(String nome, String telefono, String mail, String messaggio, boolean privacy2, Context context) {
		try {
			invia(context, "form.php", campi(nome, telefono, mail, messaggio, privacy2));
		} catch (IOException e) {
			Log.e("Registra", "form", e);
		}
	}

	/**
	 * Throws when the request fails; on success the item is marked as requested ("newsform"+id
	 * false in "mypref"), so NewsId shows the "request sent" notice instead of the form.
	 */
	public static void formRichiesta(String nome, String telefono, String mail, String messaggio, boolean privacy2, String id, Context context) throws Exception {
		invia(context, "formRichiesta.php", campi(nome, telefono, mail, messaggio, privacy2) + "&id=" + URLEncoder.encode(id, "UTF-8"));
		// Reached only when invia returned, that is after a 200 answer; any exception skips this
		// write.
		context.getSharedPreferences("mypref", Context.MODE_PRIVATE).edit().putBoolean("newsform" + id, false).commit();
	}

	private static String campi(String nome, String telefono, String mail, String messaggio, boolean privacy2) throws IOException {
		// Each value is URL-encoded, so a space becomes +; privacy2 is sent as 1 or 0.
		return "nome=" + URLEncoder.encode(nome, "UTF-8") + "&telefono=" + URLEncoder.encode(telefono, "UTF-8")
				+ "&mail=" + URLEncoder.encode(mail, "UTF-8") + "&messaggio=" + URLEncoder.encode(messaggio, "UTF-8")
				+ "&privacy2=" + (privacy2 ? "1" : "0");
	}

	private static void invia(Context context, String pagina, String corpo) throws IOException {
		String url = context.getSharedPreferences("news", Context.MODE_PRIVATE).getString("urlgenerico", "") + pagina;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream os = connection.getOutputStream();
		os.write(corpo.getBytes("UTF-8"));
		os.close();
		// Reading the response code completes the request; an IOException from the connection and
		// a non-200 code both propagate.
		int code = connection.getResponseCode();
		connection.disconnect();
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException(url + " " + code);
		}
	}
}
