/*
 * Prepares a GET HttpURLConnection with 45-second connect and read timeouts for
 * Splash.downloadText. openConnection does not send the request yet, so network failures surface
 * later, when the caller reads the stream. Errors here are reported through Splash.XATOLIK_YOZISH.
 */
package com.ixteria.dur_novvot_dokon;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpConnector {
	public static HttpURLConnection createConnection(String strUrl, Context context) {
		HttpURLConnection urlConnection = null;
		URL url = null;
		try {
			url = new URL(strUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(45000);
			urlConnection.setReadTimeout(45000);
			urlConnection.setDoInput(true);
			return urlConnection;
		} catch (MalformedURLException e) {
			Splash.XATOLIK_YOZISH(e,context);
		} catch (IOException e) {
			Splash.XATOLIK_YOZISH(e,context);
		}

		// Reached only after a caught exception; downloadText turns this null into the "no" reply.
		return null;
	}
}
