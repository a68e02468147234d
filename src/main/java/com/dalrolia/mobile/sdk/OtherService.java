/*
 * Runs the SDK's side services around one Context: background SOAP reports for installs, app opens
 * and push-notification opt-in, Google Analytics app views, Facebook login, request and logout,
 * and two scratch-card payment flows. The profile report either sends an analytics view or starts
 * notification registration, which also ends by sending the view. One card flow submits the card
 * through App360SDK, then polls an order-status endpoint every 5 seconds on new tasks until a
 * final status arrives. The other posts the card to an external card API, then confirms the amount
 * with the game server. Fields such as transid, orderid, amount and the card fields carry one
 * payment's values from the submitting call to the tasks it starts.
 */
package com.dalrolia.mobile.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalrolia.mobile.sdk.DialogLogin.OnLoginListener;
import com.dalrolia.mobile.sdk.DialogPayment.OnPaymentListener;
import com.dalrolia.mobile.sdk.DialogPaymentOauth.OnPaymentOauthListener;
import com.dalrolia.mobile.sdk.facebook.AsyncFacebookRunner;
import com.dalrolia.mobile.sdk.facebook.BaseDialogListener;
import com.dalrolia.mobile.sdk.facebook.BaseRequestListener;
import com.dalrolia.mobile.sdk.facebook.DialogError;
import com.dalrolia.mobile.sdk.facebook.Facebook.DialogListener;
import com.dalrolia.mobile.sdk.facebook.FacebookError;
import com.dalrolia.mobile.sdk.facebook.SessionEvents;
import com.dalrolia.mobile.sdk.facebook.SessionEvents.AuthListener;
import com.dalrolia.mobile.sdk.facebook.SessionEvents.LogoutListener;
import com.dalrolia.mobile.sdk.facebook.SessionStore;
import com.dalrolia.mobile.sdk.facebook.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import vn.mog.app360.sdk.App360SDK;
import vn.mog.app360.sdk.InitListener;
import vn.mog.app360.sdk.payment.CardRequest;
import vn.mog.app360.sdk.payment.data.CardTransaction;
import vn.mog.app360.sdk.payment.data.CardTransaction.CardVendor;
import vn.mog.app360.sdk.payment.interfaces.CardRequestListener;
import vn.mog.app360.sdk.scopedid.ScopedUser;
import vn.mog.app360.sdk.scopedid.SessionManager;
import vn.mog.app360.sdk.scopedid.SessionManager.SessionCallback;
import vn.mog.app360.sdk.scopedid.SessionService.Session;

public class OtherService {
	/**
	 * Passed as the permission list to authorize in FacebookLogin.
	 */
	String[] permissions = { "user_friends,manage_pages,email" };
	private Context mContext;
	/**
	 * Created only when no sender id has been saved yet, inside RegisterAsyncTask.
	 */
	private GoogleCloudMessaging gcm;
	// for facebook sdk
	private Handler mHandler;
	/**
	 * Tag for the session logs written in mWork360init.
	 */
	private static final String TAG = "PaymentActivity";
	private DialogMain mDialogMain;
	/**
	 * Request code handed to authorize, so the Activity's result for this login can be told apart.
	 */
	static final int AUTHORIZE_ACTIVITY_RESULT_CODE = 0;

	/**
	 * Each new instance adds another pair of listeners to SessionEvents; both listener classes
	 * here have empty bodies.
	 */
	public OtherService(Context sContext) {
		mContext = sContext;
		// Bound to the constructing thread, so LogoutRequestListener's posted work runs there. On
		// Android this needs a thread with a Looper, such as the UI thread.
		mHandler = new Handler();
		SessionEvents.addAuthListener(new FbAPIsAuthListener());
		SessionEvents.addLogoutListener(new FbAPIsLogoutListener());
	}

	/**
	 * Sends an ACTION_SEND intent limited to the Facebook app's package, with the image Uri as the
	 * stream and the protocol version and app id as extras. The answer reaches the Activity's
	 * onActivityResult under request code 1, and the intent can only start if that package is
	 * installed.
	 */
	public void FacebookPostStt(String imagepath, Activity myactivity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage("com.facebook.katana");
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagepath));

		intent.putExtra(EXTRA_PROTOCOL_VERSION, PROTOCOL_VERSION);
		intent.putExtra(EXTRA_APP_ID, GosuSDKConstant.faceapp_id);
		myactivity.startActivityForResult(intent, SHARE_TO_MESSENGER_REQUEST_CODE);
	}

	private static final String EXTRA_PROTOCOL_VERSION = "com.facebook.orca.extra.PROTOCOL_VERSION";
	private static final int PROTOCOL_VERSION = 20150314;
	private static final String EXTRA_APP_ID = "com.facebook.katana.extra.APPLICATION_ID";
	private static final int SHARE_TO_MESSENGER_REQUEST_CODE = 1;

	/**
	 * Registers for push messages when needed, then reports the opt-in to the web service. Its
	 * result is handled on the UI thread in onPostExecute.
	 */
	private class RegisterAsyncTask extends AsyncTask<OnLoginListener, OnLoginListener, OnLoginListener> {
		private String ws_result; // this task's own answer, apart from other tasks running at once

		@Override
		protected OnLoginListener doInBackground(OnLoginListener... params) {
			GosuSDKConstant.sender_id = GosuSDKUtils.getSenderID(mContext);
			try {
				// A saved id is reused, so GCM registration runs only while none is stored, either
				// null or empty.
				if (GosuSDKConstant.sender_id == null || GosuSDKConstant.sender_id.length() <= 0) {
					gcm = GoogleCloudMessaging.getInstance(mContext);
					GosuSDKConstant.sender_id = gcm.register(GosuSDKConstant.gcm_register_id);
					GosuSDKUtils.saveSenderID(mContext, GosuSDKConstant.sender_id);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			String param = GosuSDKUtils.getNotifparam(mContext);
			ws_result = ServiceHelper.SoapAction("http://sdkws.service.example/gWS.asmx",
					"http://sdkws.service.example/gWS.asmx/GamerAllowNotification", param);
			return null;
		}

		@Override
		protected void onPostExecute(OnLoginListener result) {
			// The notification flag is saved only when the service answers 1 and a sender id
			// exists. The analytics view is sent in every case.
			String ws_status = GosuSDKUtils.getSoapStatus(ws_result, "GamerAllowNotificationResult");
			int status = Integer.parseInt(ws_status);
			if (status == 1 && GosuSDKConstant.sender_id.length() > 0) {
				GosuSDKUtils.saveFlagNotif(mContext, true);
			}
			GoogleTracker();
			super.onPostExecute(result);
		}

	}

	/**
	 * Reports the installation once per call. A status of 1 stores the installed flag, and other
	 * values leave it unchanged.
	 */
	private class ReportInstaller extends AsyncTask<DialogLogin, DialogLogin, DialogLogin> {
		private String ws_result; // this task's own answer, apart from other tasks running at once

		@Override
		protected DialogLogin doInBackground(DialogLogin... params) {
			String param = GosuSDKUtils.getInstallUserparam(mContext);
			ws_result = ServiceHelper.SoapAction("http://sdkws.service.example/gWS.asmx",
					"http://sdkws.service.example/gWS.asmx/InstallationUser", param);
			return null;
		}

		@Override
		protected void onPostExecute(DialogLogin result) {
			String ws_status = GosuSDKUtils.getSoapStatus(ws_result, "InstallationUserResult");
			int status = Integer.parseInt(ws_status);
			if (status == 1) {
				GosuSDKUtils.saveFlagInstalled(mContext, true);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Sends the app-open report. Its completion decides between an analytics view and notification
	 * registration.
	 */
	private class send_profile_report extends
			AsyncTask<OnLoginListener, OnLoginListener, OnLoginListener> {
		private String ws_result; // this task's own answer, apart from other tasks running at once

		@Override
		protected OnLoginListener doInBackground(OnLoginListener... params) {
			ws_result = ServiceHelper.SoapAction("http://sdkws.service.example/gWS.asmx",
					"http://sdkws.service.example/gWS.asmx/AppOpenInfoReport",
					GosuSDKUtils.getInforparam(mContext));
			return null;
		}

		@Override
		protected void onPostExecute(OnLoginListener result) {
			String ws_status = GosuSDKUtils.getSoapStatus(ws_result, "AppOpenInfoReportResult");
			int status = Integer.parseInt(ws_status);
			// The branch depends only on the saved notification flag. With the flag set, only the
			// analytics view is sent. Without it, registration runs and its own onPostExecute
			// sends the view, so either path ends in one view.
			if (GosuSDKUtils.getFlagNotif(mContext)) {
				GoogleTracker();
			} else {
				RegisNotification();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Each entry point builds a new task, since an AsyncTask instance can be executed only once.
	 */
	public void RegisNotification() {
		new RegisterAsyncTask().execute();
	}

	public void ReportProfile() {
		new send_profile_report().execute();
	}

	public void ReportInstall() {
		new ReportInstaller().execute();
	}

	/**
	 * Reads the tracker for the configured id and sets the game name on it, so it applies to this
	 * and later hits. It then sends an app view with custom dimension 1 set to "Premium".
	 */
	private class GoogleTrackerAnalytics extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(mContext);
			Tracker tracker = googleAnalytics.getTracker(GosuSDKConstant.google_analytics_id);
			tracker.set("&cd", GosuSDKUtils.getGameName(mContext));
			tracker.send(MapBuilder.createAppView().set(Fields.customDimension(1), "Premium").build());
			return null;
		}

	}

	public void GoogleTracker() {
		new GoogleTrackerAnalytics().execute();
	}

	public void CheckFacebookAppInstalled() {
	}

	/**
	 * Casts mContext to Activity, so login needs an instance built with an Activity. The outcome
	 * arrives through LoginDialogListener.
	 */
	public void FacebookLogin(OnLoginFBListener listener) {
		Utility.mFacebook.authorize((Activity) mContext, permissions, AUTHORIZE_ACTIVITY_RESULT_CODE, new LoginDialogListener(
				listener));

	}

	public interface OnLoginFBListener {
		void onLoginSuccessful(String FBAccessToken);

		void onLoginFailed();
	}

	/**
	 * Only onComplete calls back the caller's listener. Facebook errors, dialog errors and cancel
	 * are passed to SessionEvents alone.
	 */
	public class LoginDialogListener implements DialogListener {

		OnLoginFBListener mListener;

		public LoginDialogListener(OnLoginFBListener listener) {
			mListener = listener;
		}

		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();
			// The token is read after SessionEvents has been told of the successful login.
			mListener.onLoginSuccessful(Utility.mFacebook.getAccessToken());
		}

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
		}
	}



	/**
	 * Opens the "apprequests" dialog with a fixed message. Completion is shown by
	 * AppRequestsListener.
	 */
	public void FacebookShareLink() {
		Bundle params = new Bundle();
		params.putString("message", "Join the world with game");
		Utility.mFacebook.dialog(mContext, "apprequests", params, new AppRequestsListener());

	}

	/**
	 * Overrides only onComplete and shows a short toast; other callbacks use BaseDialogListener's
	 * handling.
	 */
	public class AppRequestsListener extends BaseDialogListener {

		public void onComplete(Bundle values) {
			Toast toast = Toast.makeText(mContext, "App request sent", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Announces the logout to SessionEvents first, then runs the logout through
	 * AsyncFacebookRunner. LogoutRequestListener completes it.
	 */
	public void logoutFacebook() {
		SessionEvents.onLogoutBegin();
		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(Utility.mFacebook);
		asyncRunner.logout(mContext, new LogoutRequestListener());
	}

	public class FbAPIsAuthListener implements AuthListener {

		public void onAuthSucceed() {

		}

		public void onAuthFail(String error) {

		}
	}

	private class LogoutRequestListener extends BaseRequestListener {
		/**
		 * Posts to mHandler so the logout-finish event and the clearing of the stored session run
		 * on the thread that built this object.
		 */
		public void onComplete(String response, final Object state) {

			mHandler.post(new Runnable() {
				public void run() {
					SessionEvents.onLogoutFinish();
					SessionStore.clear(mContext);
				}
			});
		}
	}

	public class FbAPIsLogoutListener implements LogoutListener {

		@Override
		public void onLogoutBegin() {

		}

		@Override
		public void onLogoutFinish() {

		}
	}

	/**
	 * Written by the card success callback and read by each polling task when it runs, so every
	 * poll queries the transaction stored at that moment.
	 */
	public String transid;

	/**
	 * Card types 0, 1 and 2 select a vendor constant, and any other value leaves the vendor null.
	 * orderid must be set beforehand because the payload is built from it. A success schedules
	 * polling and a failure reports -1 at once.
	 */
	void mWorkCard(String cardcode, String cardserial, int cardtype,
			final OnPaymentOauthListener listener) {
		CardVendor cardvendor = null;
		switch (cardtype) {
			case 0:
				cardvendor = CardVendor.MOBIFONE;
				break;
			case 1:
				cardvendor = CardVendor.VIETTEL;
				break;
			case 2:
				cardvendor = CardVendor.VINAPHONE;
				break;
		}
		CardRequest cardRequest = new CardRequest.Builder().setCardCode(cardcode)
				.setCardSerial(cardserial).setCardVendor(cardvendor)
				.setPayload(GosuSDKUtils.setpayload(orderid))
				.setListener(new CardRequestListener() {
					@Override
					public void onSuccess(CardTransaction arg0) {
						Log.e("card success", "" + arg0);
						transid = arg0.getTransactionId();
						// wait before polling the order status
						Thread pause = new Thread() {
							public void run() {
								try {
									sleep(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								} finally {
									(new checkmWorkAsyntaskOath()).execute(listener);
								}
							}
						};
						pause.start();
					}

					@Override
					public void onFailure(Throwable arg0) {
						Log.e("card false", "" + arg0);
						listener.onPaymentFailed("Payment failed", -1);
					}

				}).build();
		cardRequest.execute();
	}

	/**
	 * Same flow as the overload above, but for OnPaymentListener, polling through
	 * checkmWorkAsyntask.
	 */
	void mWorkCard(String cardcode, String cardserial, int cardtype, final OnPaymentListener listener) {
		CardVendor cardvendor = null;
		switch (cardtype) {
			case 0:
				cardvendor = CardVendor.MOBIFONE;
				break;
			case 1:
				cardvendor = CardVendor.VIETTEL;
				break;
			case 2:
				cardvendor = CardVendor.VINAPHONE;
				break;
		}
		CardRequest cardRequest = new CardRequest.Builder().setCardCode(cardcode)
				.setCardSerial(cardserial).setCardVendor(cardvendor)
				.setPayload(GosuSDKUtils.setpayload(orderid))
				.setListener(new CardRequestListener() {
					@Override
					public void onSuccess(CardTransaction arg0) {
						Log.e("card success", "" + arg0);
						transid = arg0.getTransactionId();
						// wait before polling the order status
						Thread pause = new Thread() {
							public void run() {
								try {
									sleep(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								} finally {
									(new checkmWorkAsyntask()).execute(listener);
								}
							}
						};
						pause.start();
					}

					@Override
					public void onFailure(Throwable arg0) {
						Log.e("card false", "" + arg0);
						listener.onPaymentFailed("Payment failed", -1);
					}

				}).build();
		cardRequest.execute();
	}

	/**
	 * Queries the order status for transid, and the UI-thread result decides between success,
	 * failure or a later retry.
	 */
	private class checkmWorkAsyntaskOath extends
			AsyncTask<OnPaymentOauthListener, OnPaymentOauthListener, OnPaymentOauthListener> {
		private String ws_result; // this task's own answer, apart from other tasks running at once

		@Override
		protected OnPaymentOauthListener doInBackground(OnPaymentOauthListener... params) {
			ws_result = ServiceHelper.post("https://id.service.example/Payment/MworkQueryOrder?",
					GosuSDKUtils.getparammworkcheckcallback(mContext, transid));
			// The listener is returned so onPostExecute receives it, so execute must be given the
			// listener as its first argument.
			return params[0];
		}

		@Override
		protected void onPostExecute(final OnPaymentOauthListener result) {
			// ws_result is read as a number, 0 where it is none. 1 reports success and -4 reports
			// failure. Any other value schedules another query 5 seconds later, so polling
			// continues until the server answers 1 or -4.
			int status = GosuSDKUtils.parseStatus(ws_result);
			if (status == 1) {
				result.onPaymentSuccessful("Payment successed");
			} else if (status == -4) {
				result.onPaymentFailed("Payment failed", status);
			} else {
				// Each retry needs a new task instance because an AsyncTask runs only once.
				Thread pause = new Thread() {
					public void run() {
						try {
							sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} finally {
							(new checkmWorkAsyntaskOath()).execute(result);
						}
					}
				};
				pause.start();
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Mirrors the OAuth polling task. For example, a status of 0 retries after 5 seconds, 1
	 * reports success, and -4 calls onPaymentFailed with -4.
	 */
	private class checkmWorkAsyntask extends AsyncTask<OnPaymentListener, OnPaymentListener, OnPaymentListener> {
		private String ws_result; // this task's own answer, apart from other tasks running at once

		@Override
		protected OnPaymentListener doInBackground(OnPaymentListener... params) {
			ws_result = ServiceHelper.post("https://id.service.example/Payment/MworkQueryOrder?",
					GosuSDKUtils.getparammworkcheckcallback(mContext, transid));
			return params[0];
		}

		@Override
		protected void onPostExecute(final OnPaymentListener result) {
			int status = GosuSDKUtils.parseStatus(ws_result);
			if (status == 1) {
				result.onPaymentSuccessful("Payment successed");
			} else if (status == -4) {
				result.onPaymentFailed("Payment failed", status);
			} else {
				Thread pause = new Thread() {
					public void run() {
						try {
							sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} finally {
							(new checkmWorkAsyntask()).execute(result);
						}
					}
				};
				pause.start();
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Initializes App360SDK with the configured id and secret. After success, a session is
	 * created, with a null first argument, only when none is current, and the new session and user
	 * are logged.
	 */
	void mWork360init() {
		App360SDK.initialize(GosuSDKConstant.application_id,
				GosuSDKConstant.application_secret_key, mContext, new InitListener() {
					@Override
					public void onSuccess() {
						Session session = SessionManager.getCurrentSession();
						// In this branch the session read just above is null, so that is what the
						// first log shows.
						if (SessionManager.getCurrentSession() == null) {
							Log.d("thanh cong", "Current session: " + session);
							SessionManager.createSession(null, new SessionCallback() {
								@Override
								public void onSuccess() {
									Session session = SessionManager.getCurrentSession();
									Log.d(TAG, "Current session: " + session);

									ScopedUser currentUser = ScopedUser.getCurrentUser();
									Log.d(TAG, "Current user: " + currentUser);
								}

								@Override
								public void onFailure(Exception arg0) {
									arg0.printStackTrace();
								}

							});
						}
					}

					@Override
					public void onFailure(Exception e) {

					}
				});
	}

	/**
	 * These card fields are set by AppotaPayment and read later on background threads by both
	 * Appota tasks.
	 */
	private String AppotaCardVendor;
	private String Appota_CardCode;
	private String Appota_CardSerial;
	/**
	 * Taken from the card API's "data" object and sent with the recharge confirmation.
	 */
	public String amount;
	/**
	 * Set by the caller before a payment, and used in both the card payload and the recharge
	 * confirmation.
	 */
	public String orderid;

	/**
	 * Vendor values 0 to 2 pick the vendor name. Any other value leaves AppotaCardVendor as the
	 * previous call set it, or null if none did. The code and serial are stored before the task
	 * starts.
	 */
	void AppotaPayment(int vendor, String cardcode, String cardserial, final OnPaymentListener listener) {
		switch (vendor) {
			case 0:
				AppotaCardVendor = "MobiFone";
				break;
			case 1:
				AppotaCardVendor = "Viettel";
				break;
			case 2:
				AppotaCardVendor = "VinaPhone";
				break;
		}
		Appota_CardCode = cardcode;
		Appota_CardSerial = cardserial;
		(new AppotaPaymentAsynctask()).execute(listener);
	}

	/**
	 * Submits the card to the external card API. A successful answer leads to the server
	 * confirmation, and any other answer reports -99.
	 */
	private class AppotaPaymentAsynctask extends AsyncTask<OnPaymentListener, OnPaymentListener, OnPaymentListener> {
		private String ws_result; // this task's own answer, apart from other tasks running at once

		@Override
		protected OnPaymentListener doInBackground(OnPaymentListener... params) {
			ws_result = ServiceHelper.post("https://api.appota.com/payment/inapp_card?api_key=YOUR_APPOTA_API_KEY&lang=vi",
					GosuSDKUtils.getparamAppotapayment(mContext, Appota_CardCode, Appota_CardSerial,
							AppotaCardVendor));
			return params[0];
		}

		@Override
		protected void onPostExecute(final OnPaymentListener result) {
			try {
				// Malformed JSON or a missing "error_code", "data" or "amount" raises
				// JSONException, which is reported as -99 like a nonzero error code.
				JSONObject json_result = new JSONObject(ws_result);
				// getString also returns "0" when the value is the number 0, so both forms count
				// as success.
				if (json_result.getString("error_code").equals("0")) {
					JSONObject json_data = json_result.getJSONObject("data");
					amount = json_data.getString("amount");
					(new AppotaPaymentCheckAsynctask()).execute(result);
				} else {
					result.onPaymentFailed("Payment failed!", -99);
				}


			} catch (JSONException e) {
				result.onPaymentFailed("Payment failed!", -99);
				e.printStackTrace();
			}


			super.onPostExecute(result);
		}

	}
	/**
	 * Makes one confirmation call with the card details, amount and orderid, without retries,
	 * unlike the polling tasks.
	 */
	private class AppotaPaymentCheckAsynctask extends AsyncTask<OnPaymentListener, OnPaymentListener, OnPaymentListener> {
		private String ws_result; // this task's own answer, apart from other tasks running at once

		@Override
		protected OnPaymentListener doInBackground(OnPaymentListener... params) {
			ws_result = ServiceHelper.post("https://id.service.example/Payment/Appota?",
					GosuSDKUtils.getparamAppotapaymentrecharge(mContext, Appota_CardCode,
							Appota_CardSerial, amount, orderid));
			return params[0];
		}

		@Override
		protected void onPostExecute(final OnPaymentListener result) {
			// 1 from the recharge call means success; any other answer fails with -10.
			int status = GosuSDKUtils.parseStatus(ws_result);
			if (status == 1) {
				result.onPaymentSuccessful("Payment success");
			} else {
				result.onPaymentFailed("Payment failed", -10);
			}
			super.onPostExecute(result);
		}

	}
}
