/*
 * Static helpers the SDK's dialogs and services call. They copy manifest meta-data into
 * GosuSDKConstant, keep the token, user name, device id and flags in one private preferences file,
 * and build the parameters of each server call. Form and GET calls take a NameValuePair list, web
 * pages take a URL-encoded query string, and SOAP calls take an XML element. Most builders read
 * client_id from GosuSDKConstant and the access token from preferences, so loadPublisherInfor and
 * saveAccessToken must run first or empty values are sent.
 */
package com.dalrolia.mobile.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Helpers of the SDK: the publisher's and the game's data, the state kept on the device, and the
 * parameters of each server call.
 */
public class GosuSDKUtils {
	/**
	 * Name of the single preferences file that every getter and saver here shares.
	 */
	private static final String PREFS = "GosuSDK";
	private static final String CALLBACK_URL = "http://sdk-callback.example/";
	private static final String PAYMENT_RETURN_URL = "http://paysdk.example/";
	private static final String SOAP_NAMESPACE = "http://sdkws.service.example/gWS.asmx";

	/** Reads the publisher's ids from the game's manifest meta-data. */
	public static void loadPublisherInfor(Context context) {
		// Stays null when the package lookup fails or the manifest has no meta-data.
		Bundle data = null;
		try {
			data = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (data == null) {
			// An empty bundle makes every id below null instead of throwing, with providerid
			// becoming "".
			data = new Bundle();
		}
		GosuSDKConstant.client_id = meta(data, "client_id");
		GosuSDKConstant.faceapp_id = meta(data, "faceapp_id");
		GosuSDKConstant.google_analytics_id = meta(data, "google_analytics_id");
		GosuSDKConstant.gcm_register_id = meta(data, "gcm_register_id");
		GosuSDKConstant.application_id = meta(data, "application_id");
		GosuSDKConstant.application_secret_key = meta(data, "application_secret_key");
		String providerid = meta(data, "providerid");
		GosuSDKConstant.providerid = providerid == null ? "" : providerid;
	}

	// aapt keeps a numeric meta-data value as a number
	private static String meta(Bundle data, String name) {
		// For example, an integer 1234 stored for client_id comes back as an Integer and is
		// returned as "1234"; a missing name gives null.
		Object value = data.get(name);
		return value == null ? null : String.valueOf(value);
	}

	public static String getGameName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static int getGameIcon(Context context) {
		return context.getApplicationInfo().icon;
	}

	public static Drawable getGameIconDrawable(Context context) {
		return context.getApplicationInfo().loadIcon(context.getPackageManager());
	}

	public static String getGamePackage(Context context) {
		return context.getPackageName();
	}

	/** A stable id of the device; a random one is kept where the device gives none. */
	public static synchronized String getDeviceId(Context context) {
		// ANDROID_ID is used whenever the system gives a non-empty one; otherwise the id saved in
		// preferences is reused.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextUtils.isEmpty(id)) {
			return id;
		}
		id = prefs(context).getString("device_id", "");
		if (id.length() == 0) {
			// A random UUID without its four dashes, which leaves 32 hex digits. It is saved with
			// commit so later calls return the same id, and the method is synchronized so two
			// threads can't each create one.
			id = UUID.randomUUID().toString().replace("-", "");
			prefs(context).edit().putString("device_id", id).commit();
		}
		return id;
	}

	public static String getPhoneNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm.getLine1Number();
			// An empty or missing number and a missing permission all give null.
			return TextUtils.isEmpty(number) ? null : number;
		} catch (SecurityException e) {
			return null;
		}
	}

	/********* state kept on the device *********/

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static String getAccessToken(Context context) {
		// Returns "" until saveAccessToken runs, and the parameter builders then send that empty
		// token.
		return prefs(context).getString("access_token", "");
	}

	public static void saveAccessToken(Context context, String token) {
		prefs(context).edit().putString("access_token", token).commit();
	}

	public static String getUserName(Context context) {
		return prefs(context).getString("user_name", "");
	}

	public static void saveUserName(Context context, String userName) {
		prefs(context).edit().putString("user_name", userName).commit();
	}

	public static void saveFlagLogin(Context context, boolean isLogin) {
		prefs(context).edit().putBoolean("flag_login", isLogin).commit();
	}

	public static String getSenderID(Context context) {
		return prefs(context).getString("sender_id", "");
	}

	public static void saveSenderID(Context context, String senderId) {
		prefs(context).edit().putString("sender_id", senderId).commit();
	}

	public static boolean getFlagNotif(Context context) {
		return prefs(context).getBoolean("flag_notif", false);
	}

	public static void saveFlagNotif(Context context, boolean flag) {
		prefs(context).edit().putBoolean("flag_notif", flag).commit();
	}

	public static void saveFlagInstalled(Context context, boolean flag) {
		prefs(context).edit().putBoolean("flag_installed", flag).commit();
	}

	/********* sizes *********/

	public static void swapSize() {
		// Takes the height from the system resources; until this runs, sizeHeight is 0 and header
		// bars computed as sizeHeight / 15 are 0 high.
		GosuSDKConstant.sizeHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	public static Drawable toDrawable(Context context, Bitmap bitmap) {
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/** Decodes an image read from next to the classes, then closes its stream. */
	public static Bitmap decodeStream(InputStream in) {
		try {
			// Returns null when the bytes are not an image; the finally closes the stream in that
			// case too, and also when decoding throws.
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/********* request parameters *********/

	private static List<NameValuePair> pairs(String... namesAndValues) {
		// Takes names and values in turn, so an odd count throws ArrayIndexOutOfBoundsException.
		// Null values go in as they are, and ServiceHelper later sends them as empty.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			params.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		return params;
	}

	private static String query(String... namesAndValues) {
		StringBuilder query = new StringBuilder();
		try {
			for (int i = 0; i < namesAndValues.length; i += 2) {
				// Null values become empty. Only values are URL-encoded, so names must already be
				// safe: query("a", "x y", "b", null) gives "a=x+y&b=".
				String value = namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1];
				query.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this is not expected to be
			// reached.
			throw new IllegalStateException(e);
		}
		return query.toString();
	}

	private static String soap(String action, String... namesAndValues) {
		// The element carries the service namespace, and each pair becomes a child element. Values
		// are HTML-escaped and null becomes empty, so soap("A", "k", "1<2") gives <A
		// xmlns="..."><k>1&lt;2</k></A>.
		StringBuilder body = new StringBuilder("<" + action + " xmlns=\"" + SOAP_NAMESPACE + "\">");
		for (int i = 0; i < namesAndValues.length; i += 2) {
			body.append('<').append(namesAndValues[i]).append('>')
					.append(TextUtils.htmlEncode(namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1]))
					.append("</").append(namesAndValues[i]).append('>');
		}
		return body.append("</").append(action).append('>').toString();
	}

	public static String getLoginparam(Context context) {
		return query("client_id", GosuSDKConstant.client_id, "response_type", "code", "redirect_uri",
				CALLBACK_URL, "state", "gosusdk");
	}

	public static String getPaymentparam(Context context) {
		return query("client_id", GosuSDKConstant.client_id, "access_token", getAccessToken(context),
				"returnurl", PAYMENT_RETURN_URL);
	}

	public static String getPaymentparam(Context context, String orderid) {
		// Appends the order to the base query, giving "...&returnurl=<encoded
		// url>&order_id=order-30". The order id is encoded on its own, so the result stays one
		// valid query.
		return getPaymentparam(context) + "&" + query("order_id", orderid);
	}

	public static String getCheckOutMobileparam(Context context, String data) {
		return query("client_id", GosuSDKConstant.client_id, "access_token", getAccessToken(context),
				"data", data, "returnurl", CALLBACK_URL);
	}

	public static List<NameValuePair> getProfileParam(Context context) {
		return pairs("access_token", getAccessToken(context));
	}

	public static List<NameValuePair> getrefreshtokenparam(Context context) {
		return pairs("client_id", GosuSDKConstant.client_id, "access_token", getAccessToken(context));
	}

	public static List<NameValuePair> getrqtokenparam(Context context, String code) {
		return pairs("client_id", GosuSDKConstant.client_id, "grant_type", "authorization_code",
				"code", code, "redirect_uri", CALLBACK_URL);
	}

	public static List<NameValuePair> getparamverifytoken(String fbtoken) {
		return pairs("client_id", GosuSDKConstant.client_id, "fb_token", fbtoken);
	}

	public static List<NameValuePair> getparamverifytoken(String fbtoken, String deviceid) {
		// pairs returns a fresh ArrayList, so adding linkaccount here changes only this request's
		// list.
		List<NameValuePair> params = getparamverifytoken(fbtoken);
		params.add(new BasicNameValuePair("linkaccount", deviceid));
		return params;
	}

	public static List<NameValuePair> getpaymentoathparam(Context context, String serviceid,
			String servicekey, String orderid, String orderinfor, int amount) {
		// The int amount is sent as its decimal text, so 50000 becomes "50000".
		return pairs("client_id", GosuSDKConstant.client_id, "access_token", getAccessToken(context),
				"service_id", serviceid, "service_key", servicekey, "order_id", orderid,
				"order_info", orderinfor, "amount", "" + amount);
	}

	public static List<NameValuePair> getqueryorderparam(Context context, String serviceid,
			String servicekey, String orderid) {
		return pairs("client_id", GosuSDKConstant.client_id, "access_token", getAccessToken(context),
				"service_id", serviceid, "service_key", servicekey, "order_id", orderid);
	}

	public static List<NameValuePair> getmobilerechargeparam(Context context, String orderid,
			String serviceid, String servicekey, String orderinfor, String amount) {
		return pairs("client_id", GosuSDKConstant.client_id, "access_token", getAccessToken(context),
				"order_id", orderid, "service_id", serviceid, "service_key", servicekey,
				"order_info", orderinfor, "amount", amount);
	}

	public static List<NameValuePair> getparammworkcheckcallback(Context context, String transid) {
		return pairs("client_id", GosuSDKConstant.client_id, "trans_id", transid);
	}

	public static List<NameValuePair> getparamAppotapayment(Context context, String cardcode,
			String cardserial, String vendor) {
		// Unlike the other builders, the card check sends no client id or access token.
		return pairs("card_code", cardcode, "card_serial", cardserial, "vendor", vendor);
	}

	public static List<NameValuePair> getparamAppotapaymentrecharge(Context context, String cardcode,
			String cardserial, String amount, String orderid) {
		return pairs("client_id", GosuSDKConstant.client_id, "access_token", getAccessToken(context),
				"card_code", cardcode, "card_serial", cardserial, "amount", amount, "order_id", orderid);
	}

	/** Payload of an App360 card request: the order and the client it is for. */
	public static String setpayload(String orderid) {
		return query("order_id", orderid, "client_id", GosuSDKConstant.client_id);
	}

	public static String getInstallUserparam(Context context) {
		// The three SOAP reports carry the same client, device and package identity and differ
		// only in the action element.
		return soap("InstallationUser", "clientId", GosuSDKConstant.client_id, "deviceId",
				getDeviceId(context), "packageName", getGamePackage(context));
	}

	public static String getInforparam(Context context) {
		return soap("AppOpenInfoReport", "clientId", GosuSDKConstant.client_id, "deviceId",
				getDeviceId(context), "packageName", getGamePackage(context));
	}

	public static String getNotifparam(Context context) {
		// regId is taken from GosuSDKConstant.sender_id, not from preferences, so it must be set
		// in memory before this is built.
		return soap("GamerAllowNotification", "clientId", GosuSDKConstant.client_id, "deviceId",
				getDeviceId(context), "packageName", getGamePackage(context), "regId",
				GosuSDKConstant.sender_id);
	}

	/** The number a server answered as plain text, 0 where the answer is no number. */
	public static int parseStatus(String text) {
		try {
			// parseInt does not trim, so " 1" or "1\n" give 0, just as "" or an error page do;
			// "-4" gives -4.
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The text of the tag in a SOAP answer, "0" where the answer has none. */
	public static String getSoapStatus(String xml, String tag) {
		int start = xml == null ? -1 : xml.indexOf("<" + tag + ">");
		int end = start < 0 ? -1 : xml.indexOf("</" + tag + ">", start);
		// Skips the tag and its two angle brackets. For xml "<r><s> 1 </s></r>" and tag "s", start
		// is 3, the text runs from 6 to 9 and trims to "1". A missing opening or closing tag, or a
		// null xml, gives "0".
		return end < 0 ? "0" : xml.substring(start + tag.length() + 2, end).trim();
	}
}
