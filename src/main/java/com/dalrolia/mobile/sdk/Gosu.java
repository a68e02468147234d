/*
 * Entry object a game builds with its Activity: the constructor loads the publisher's ids from the
 * manifest, creates the shared Facebook client and starts OtherService, and later calls reuse that
 * Activity and service. login shows a chooser whose buttons open DialogLogin in a given mode or
 * run the guest sign-in, which posts the device id, stores the returned token and then requests
 * the profile. The payment methods show a card dialog. Its OK hands the order id and the typed
 * card to OtherService, and its Cancel reports a failure with code -1 to the listener.
 */
package com.dalrolia.mobile.sdk;

import android.app.Activity;
import android.os.AsyncTask;

import com.dalrolia.mobile.sdk.DialogLogin.OnLoginListener;
import com.dalrolia.mobile.sdk.DialogPayment.OnPaymentListener;
import com.dalrolia.mobile.sdk.DialogPaymentOauth.OnPaymentOauthListener;
import com.dalrolia.mobile.sdk.facebook.Facebook;
import com.dalrolia.mobile.sdk.facebook.Utility;

import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start of the SDK: the game creates it with its Activity, then calls it for sign-in and card
 * payments.
 */
public class Gosu {
	/**
	 * Set by each constructor call, so it holds the most recently created instance.
	 */
	public static Gosu mGosu;
	/**
	 * Message passed with code -1 when the user presses Cancel in a card dialog.
	 */
	private static final String CANCELED = "Khách hàng từ chối giao dịch";
	private Activity mActivity;
	private OtherService mService;

	public Gosu(Activity activity) {
		mActivity = activity;
		mGosu = this;
		// Must run before the next line, which reads GosuSDKConstant.faceapp_id that this call
		// fills in.
		GosuSDKUtils.loadPublisherInfor(activity);
		Utility.mFacebook = new Facebook(GosuSDKConstant.faceapp_id);
		mService = new OtherService(activity);
		mService.mWork360init();
	}

	/** Shows the login chooser; each button starts its flow for the listener. */
	public void login(final OnLoginListener l) {
		new DialogMain(mActivity, new DialogMain.ProcessDialogMain() {
			public void click_Playnow() {
				SetPlaynow(l);
			}

			public void click_Registry() {
				// Each button builds a fresh DialogLogin for the same listener and passes a mode
				// number; of these, only LOGIN_BY_GOSU (1) is named.
				new DialogLogin(mActivity, l).showDialogLogin(4);
			}

			public void click_Login_Avio() {
				new DialogLogin(mActivity, l).showDialogLogin(5);
			}

			public void click_Login_Duo() {
				new DialogLogin(mActivity, l).showDialogLogin(0);
			}

			public void click_Login_Gosu() {
				new DialogLogin(mActivity, l).showDialogLogin(GosuSDKConstant.LOGIN_BY_GOSU);
			}

			public void click_Login_Facebook() {
				new DialogLogin(mActivity, l).showDialogLogin(2);
			}

			public void click_Login_Google() {
				new DialogLogin(mActivity, l).showDialogLogin(3);
			}
		}).show();
	}

	/** Signs the device's guest account in. */
	public void SetPlaynow(OnLoginListener l) {
		new playnow_asynctask().execute(l);
	}

	private class playnow_asynctask extends AsyncTask<OnLoginListener, Void, OnLoginListener> {
		private String http_result;

		@Override
		protected OnLoginListener doInBackground(OnLoginListener... params) {
			// Runs on the background thread; ServiceHelper.post returns "" on any failure instead
			// of throwing.
			http_result = ServiceHelper.post("https://id.login-service.example/auth/playnow?",
					Arrays.<NameValuePair> asList(
							new BasicNameValuePair("client_id", GosuSDKConstant.client_id),
							new BasicNameValuePair("device_id", GosuSDKUtils.getDeviceId(mActivity))));
			// The listener is passed through as the result so onPostExecute, on the UI thread, can
			// report to it.
			return params[0];
		}

		@Override
		protected void onPostExecute(OnLoginListener result) {
			try {
				// An empty or non-JSON answer, or one without access_token, throws JSONException
				// and ends in onLoginFailed, leaving the saved token and the guest flags
				// untouched.
				GosuSDKUtils.saveAccessToken(mActivity,
						new JSONObject(http_result).getString("access_token"));
				// The guest's user name is the device id itself.
				GosuSDKUtils.saveUserName(mActivity, GosuSDKUtils.getDeviceId(mActivity));
				GosuSDKConstant.isGuest = true;
				GosuSDKConstant.flagplaynow = true;
				// The profile request starts only after the token is saved, because the profile
				// parameters read it from preferences.
				new DialogLogin(mActivity, result).new request_profile_asynctask().execute(result);
			} catch (JSONException e) {
				result.onLoginFailed();
				e.printStackTrace();
			}
		}
	}

	/** Card payment through App360's mWork, for a game's order. */
	public void PaymentMwork(String orderid, OnPaymentListener l) {
		showDialogMwork(orderid, l, null);
	}

	public void PaymentMwork(String orderid, OnPaymentOauthListener l) {
		showDialogMwork(orderid, null, l);
	}

	private void showDialogMwork(final String orderid, final OnPaymentListener l,
			final OnPaymentOauthListener lOauth) {
		// A one-element array lets the callback, built inside the dialog's own constructor call,
		// read the dialog's card fields once the dialog exists.
		final DialogPaymentMwork[] dialog = new DialogPaymentMwork[1];
		dialog[0] = new DialogPaymentMwork(mActivity, true, new DialogPaymentMwork.ProcessDialogPayment() {
			public void click_Ok() {
				// The order id is stored on the shared service before the card request, so a later
				// payment overwrites it.
				mService.orderid = orderid;
				// Exactly one listener is non-null, because each PaymentMwork overload passes null
				// for the other kind.
				if (l != null) {
					mService.mWorkCard(dialog[0].mCardCode, dialog[0].mIDCard, dialog[0].mCardType, l);
				} else {
					mService.mWorkCard(dialog[0].mCardCode, dialog[0].mIDCard, dialog[0].mCardType, lOauth);
				}
			}

			public void click_Cancel() {
				if (l != null) {
					l.onPaymentFailed(CANCELED, -1);
				} else {
					lOauth.onPaymentFailed(CANCELED, -1);
				}
			}
		});
		dialog[0].show();
	}

	/** Card payment through Appota, for a game's order. */
	public void PaymentAppota(final String orderid, final OnPaymentListener l) {
		final DialogAppotaPayment[] dialog = new DialogAppotaPayment[1];
		dialog[0] = new DialogAppotaPayment(mActivity, new DialogAppotaPayment.ProcessDialogPaymentApptota() {
			public void click_Ok() {
				mService.orderid = orderid;
				mService.AppotaPayment(dialog[0].mCardType, dialog[0].mCardCode, dialog[0].mIDCard, l);
			}

			public void click_Cancel() {
				l.onPaymentFailed(CANCELED, -1);
			}
		});
		dialog[0].show();
	}
}
