/*
 * Sends the SDK's HTTP calls over HttpURLConnection: post sends a form body, get appends the
 * encoded parameters to the URL, and SoapAction wraps a body in a SOAP 1.1 envelope. All three go
 * through request, which reads the whole answer as UTF-8 text.
 */
package com.dalrolia.mobile.sdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Server calls of the SDK. Each returns the body of the answer as text, "" when the call fails.
 */
public class ServiceHelper {
	private static final String TAG = "ServiceHelper";

	public static String post(String url, List<NameValuePair> params) {
		return request(url, encode(params), "application/x-www-form-urlencoded", null);
	}

	public static String get(String url, List<NameValuePair> params) {
		// No '?' is added, so the caller's URL must already end with '?' or '&'.
		return request(url + encode(params), null, null, null);
	}

	public static String SoapAction(String url, String soapAction, String body) {
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
		return request(url, envelope, "text/xml; charset=utf-8", soapAction);
	}

	private static String encode(List<NameValuePair> params) {
		StringBuilder query = new StringBuilder();
		try {
			for (NameValuePair pair : params) {
				if (query.length() > 0) {
					query.append('&');
				}
				// Names and values are both URL-encoded, and a null value is sent as empty, so a
				// pair with name "name" and value null becomes "name=".
				query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return query.toString();
	}

	private static String request(String url, String body, String contentType, String soapAction) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (soapAction != null) {
				connection.setRequestProperty("SOAPAction", soapAction);
			}
			// Only a request with a body becomes POST; get passes null and stays GET.
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// For status 400 and above the error body is read, so an HTTP error returns the
			// server's text instead of throwing; a null stream gives "".
			InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream()
					: connection.getInputStream();
			if (in == null) {
				return "";
			}
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				result.write(buffer, 0, n);
			}
			in.close();
			return result.toString("UTF-8");
		} catch (Exception e) {
			// Any failure, such as a bad URL, a timeout or a lost connection, is logged and
			// returns "", the same value an empty answer gives.
			android.util.Log.e(TAG, "request failed: " + url, e);
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
