package com.bridelin.spa014.web;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServices {

	/**
	 * HTTP GET: the body's stream when the answer is 200, null on any failure.
	 */
	public static InputStream WebServicesRequest(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return connection.getInputStream();
			}
			Log.e("WebServices", url + " " + connection.getResponseCode());
		} catch (IOException e) {
			Log.e("WebServices", url, e);
		}
		return null;
	}

	/**
	 * The stream read whole and parsed; null when the stream is null or the text is no JSON object.
	 */
	public static JSONObject getAll(InputStream is) {
		String s = is == null ? null : getAllString(is);
		if (s == null) {
			return null;
		}
		try {
			return new JSONObject(s);
		} catch (JSONException e) {
			Log.e("WebServices", s, e);
			return null;
		}
	}

	/**
	 * The stream read whole as UTF-8 text, null if reading fails.
	 */
	public static String getAllString(InputStream is) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			char[] buffer = new char[4096];
			for (int n; (n = reader.read(buffer)) != -1;) {
				sb.append(buffer, 0, n);
			}
			reader.close();
		} catch (IOException e) {
			Log.e("WebServices", "read", e);
			return null;
		}
		return sb.toString();
	}
}
