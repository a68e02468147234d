/*
 * Builds a full-screen login dialog with a header bar over a WebView, then runs a chain of
 * AsyncTasks that turn a stored refresh token, a Facebook token, or an authorization code caught
 * from the WebView redirect into an access token and a user profile. showDialogLogin builds the
 * views and then either starts the refresh-token task without showing anything or shows the dialog
 * and calls initDialogLogin, which picks the start URL from login_model. Every token path ends in
 * request_profile_asynctask, which writes the user fields into GosuSDKConstant and reports to the
 * OnLoginListener. The tasks share the http_result field: each doInBackground writes it and its
 * own onPostExecute reads it back. An invalid-token reply opens DialogLogout, whose success starts
 * a new DialogLogin in the LOGIN_BY_GOSU model.
 */
package com.dalrolia.mobile.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrolia.mobile.sdk.facebook.Utility;

import java.io.InputStream;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one login attempt: showDialogLogin must run first, because initDialogLogin
 * and the page callbacks use the views it creates.
 */
public class DialogLogin {
	public static final String LOGIN_INTERFACE = "LoginInterface";

	Context mContext;
	Dialog dialogLogin;
	OnLoginListener mOnLoginListener = null;
	WebView webviewLogin;
	ProgressBar progbar;
	/**
	 * Decides what btnBack does: 1 dismisses and restarts the login through Gosu.mGosu.login, any
	 * other value reloads the authorize URL; onPageFinished sets it to 2 only on the lost-password
	 * page.
	 */
	private int flat_back_btn;
	private ImageView btnClose;
	private ImageView btnBack;
	private TextView mTitle;
	private ImageView mLogo;
	private int fontsize;
	private String http_result;
	/**
	 * Last URL whose load finished; it is assigned only in onPageFinished and is read by the
	 * refresh and back buttons.
	 */
	private String current_url;
	/**
	 * Shorter side of the display in pixels, so portrait and landscape give the same font size.
	 */
	private int ScreenWight;
	private int sdk;
	private Bitmap ic_login;
	private Bitmap ic_support;
	private Bitmap ic_reg;
	/**
	 * Selects the start URL in initDialogLogin; per the branch comments, 0 and LOGIN_BY_GOSU go to
	 * the service's own pages, 2 to Facebook, 3 to Google, 4 to registration and 5 to avio.
	 */
	private int login_model;

	public interface OnLoginListener {
		/**
		 * Called from request_profile_asynctask with the profile's UserID and UserName, the
		 * payment flag after the provider override, and the access token then stored by
		 * GosuSDKUtils.
		 */
		void onLoginSuccessful(String userId, String userName, int enablePayment,
				String accessToken);

		void onLoginFailed();
	}

	public DialogLogin(Context context, OnLoginListener onLoginListener) {
		this.mContext = context;
		mOnLoginListener = onLoginListener;
		flat_back_btn = 1;
		GosuSDKUtils.swapSize();

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Takes the smaller of the two sides: on a 1080 x 1920 screen in either orientation
		// ScreenWight is 1080.
		ScreenWight = metrics.heightPixels > metrics.widthPixels ? metrics.widthPixels
				: metrics.heightPixels;

		SwitchScreen(ScreenWight);

	}

	/**
	 * Maps the screen's short side to a text size: up to 320 px gives 12, up to 480 gives 14,
	 * anything larger gives 20; for example 1080 falls into the 1200 band and gives 20, and the
	 * title later uses fontsize - 2, so 18.
	 */
	public void SwitchScreen(int screenwight) {
		if (screenwight <= 240) {
			fontsize = 12;
		} else if (screenwight <= 320) {
			fontsize = 12;
		} else if (screenwight <= 480) {
			fontsize = 14;
		} else if (screenwight <= 720) {
			fontsize = 20;
		} else if (screenwight <= 1200) {
			fontsize = 20;
		} else if (screenwight > 1200) {
			fontsize = 20;
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void showDialogLogin(int login_model_tmp) {
		this.login_model = login_model_tmp;
		sdk = android.os.Build.VERSION.SDK_INT;
		// getResourceAsStream with a relative name resolves against this class's package, so the
		// icons must ship beside DialogLogin in the jar.
		InputStream in_ic_login = getClass().getResourceAsStream("ic_login.png");
		 ic_login = GosuSDKUtils.decodeStream(in_ic_login);
		InputStream in_ic_support = getClass().getResourceAsStream("ic_support.png");
		 ic_support = GosuSDKUtils.decodeStream(in_ic_support);
		InputStream in_ic_reg = getClass().getResourceAsStream("ic_reg.png");
		ic_reg = GosuSDKUtils.decodeStream(in_ic_reg);
		InputStream in_img_close = getClass().getResourceAsStream("btn_close_normal.png");
		Bitmap ic_close = GosuSDKUtils.decodeStream(in_img_close);
		InputStream in_img_refresh = getClass().getResourceAsStream("btn_refresh_normal.png");
		Bitmap ic_refresh = GosuSDKUtils.decodeStream(in_img_refresh);
		InputStream in_img_back = getClass().getResourceAsStream("btn_back_normal.png");
		Bitmap ic_back = GosuSDKUtils.decodeStream(in_img_back);

		// A no-title full-screen theme makes the dialog cover the whole screen; the explicit
		// FEATURE_NO_TITLE request comes before setContentView, which the Window API requires.
		dialogLogin = new Dialog(mContext,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialogLogin.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout contentview = new LinearLayout(mContext);
		contentview.setLayoutParams(new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		contentview.setOrientation(LinearLayout.VERTICAL);
		contentview.setBackgroundColor(Color.parseColor("#f2f2f2"));
		RelativeLayout relative1 = new RelativeLayout(mContext);
		relative1.setLayoutParams(new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				GosuSDKConstant.sizeHeight / 15));
		relative1.setBackgroundColor(Color.WHITE);
		relative1.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout mHeader = new LinearLayout(mContext);
		RelativeLayout.LayoutParams headerparam = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				GosuSDKConstant.sizeHeight / 15);
		headerparam.setMargins(0, 0, 0, 0);
		headerparam.addRule(RelativeLayout.CENTER_IN_PARENT);
		mHeader.setLayoutParams(headerparam);
		mHeader.setOrientation(LinearLayout.HORIZONTAL);
		mHeader.setBackgroundColor(Color.WHITE);
		mHeader.setGravity(Gravity.CENTER);
		mTitle = new TextView(mContext);
		LinearLayout.LayoutParams textparam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mTitle.setLayoutParams(textparam);
		// The margin is set after setLayoutParams but on the same params object, so it still
		// applies; mImageLayout also reuses textparam and gets the same 20 px right margin.
		textparam.setMargins(0, 0, 20, 0);
		mTitle.setGravity(Gravity.CENTER);
		mTitle.setSingleLine();
		mTitle.setTextColor(Color.BLACK);
		mTitle.setTextSize(fontsize - 2);
		mTitle.setTypeface(null, Typeface.BOLD);
		mTitle.setText("Đăng nhập");
		LinearLayout mImageLayout = new LinearLayout(mContext);
		mImageLayout.setGravity(Gravity.CENTER);
		mImageLayout.setLayoutParams(textparam);
		mLogo = new ImageView(mContext);
		mLogo.setLayoutParams(new ViewGroup.LayoutParams(
				(GosuSDKConstant.sizeHeight / 15) * 3 / 4,
				(GosuSDKConstant.sizeHeight / 15) * 3 / 4));
		// View.setBackground exists only from Jelly Bean (API 16), so older devices fall back to
		// setBackgroundDrawable; onPageFinished repeats this check for every icon change.
		if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			mLogo.setBackgroundDrawable(GosuSDKUtils.toDrawable(mContext, ic_login));
		} else {
			mLogo.setBackground(GosuSDKUtils.toDrawable(mContext, ic_login));
		}
		mImageLayout.addView(mLogo);
		mHeader.addView(mImageLayout);
		mHeader.addView(mTitle);

		btnClose = new ImageView(mContext);
		RelativeLayout.LayoutParams closeparam = new RelativeLayout.LayoutParams(
				GosuSDKConstant.sizeHeight / 15, GosuSDKConstant.sizeHeight / 15);
		closeparam.addRule(RelativeLayout.CENTER_VERTICAL);
		closeparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeparam.setMargins(0, 0, 30, 0);
		btnClose.setLayoutParams(closeparam);
		btnClose.setImageDrawable(GosuSDKUtils.toDrawable(mContext,ic_close));
		// Hidden until onPageFinished reaches the lost-password page.
		btnClose.setVisibility(View.INVISIBLE);
		ImageView btnRefresh = new ImageView(mContext);
		RelativeLayout.LayoutParams refreshparam = new RelativeLayout.LayoutParams(
				GosuSDKConstant.sizeHeight / 10, GosuSDKConstant.sizeHeight / 10);
		refreshparam.addRule(RelativeLayout.CENTER_VERTICAL);
		refreshparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		refreshparam.setMargins(GosuSDKConstant.sizeHeight / 12, 0, 0, 0);
		btnRefresh.setLayoutParams(refreshparam);
		btnRefresh.setImageDrawable(GosuSDKUtils.toDrawable(mContext,ic_refresh));
		btnBack = new ImageView(mContext);
		RelativeLayout.LayoutParams backparam = new RelativeLayout.LayoutParams(
				GosuSDKConstant.sizeHeight / 10, GosuSDKConstant.sizeHeight / 10);
		backparam.addRule(RelativeLayout.CENTER_VERTICAL);
		backparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backparam.setMargins(30, 0, 0, 0);
		btnBack.setLayoutParams(backparam);
		btnBack.setImageDrawable(GosuSDKUtils.toDrawable(mContext,ic_back));
		// Shown by onPageFinished on every page except lost-password.
		btnBack.setVisibility(View.INVISIBLE);
		RelativeLayout relative2 = new RelativeLayout(mContext);
		relative2.setLayoutParams(new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		relative2.setBackgroundColor(Color.parseColor("#452a69"));
		relative2.setGravity(Gravity.CENTER_VERTICAL);
		webviewLogin = new WebView(mContext);
		webviewLogin.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		progbar = new ProgressBar(mContext);
		RelativeLayout.LayoutParams progrparam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		progrparam.addRule(RelativeLayout.CENTER_IN_PARENT);
		progbar.setLayoutParams(progrparam);
		// Stays hidden until onPageStarted shows it and onPageFinished hides it again.
		progbar.setVisibility(View.GONE);
		// The header row goes above the WebView area, and progbar is added after webviewLogin so
		// it draws on top of the page.
		contentview.addView(relative1);
		relative1.addView(mHeader);
		relative1.addView(btnClose);
		relative1.addView(btnBack);

		contentview.addView(relative2);
		relative2.addView(webviewLogin);
		relative2.addView(progbar);

		dialogLogin.setContentView(contentview);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismisses this dialog and starts a new login through Gosu.mGosu.login with the
				// same listener, so the caller keeps receiving the result.
				dialogLogin.dismiss();
				Gosu.mGosu.login(mOnLoginListener);
			}
		});
		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webviewLogin.loadUrl(current_url);
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With flag 1 the back button restarts the whole login; otherwise it reloads the
				// authorize URL built from getLoginparam, except when the current page already
				// starts with the Logon URL, where it does nothing.
				if (flat_back_btn == 1) {
					dialogLogin.dismiss();
					Gosu.mGosu.login(mOnLoginListener);
				} else if (current_url
						.startsWith("https://id.login-service.example/Account/Logon") == false) {
					String params = GosuSDKUtils.getLoginparam(mContext);
					String url_canLogin = "https://id.login-service.example/auth/authorize?"
							+ params;
					webviewLogin.loadUrl(url_canLogin);
				}

			}
		});

		// With a stored access token, LOGIN_BY_GOSU always tries a silent refresh; other models
		// refresh only when the stored user name is empty or differs from the device id. For
		// example, a stored name equal to the device id shows the web login instead.
		if (GosuSDKUtils.getAccessToken(mContext).length() > 0) {
			if (login_model == GosuSDKConstant.LOGIN_BY_GOSU) {// 1 : login by gosu
				// send refresh token to get new token and
				// profile account
				new request_newtoken_asynctask().execute(mOnLoginListener);
			} else {
				boolean flat_check_new_token = GosuSDKUtils.getUserName(mContext)
						.length() <= 0
						|| !GosuSDKUtils.getUserName(mContext).equals(
								GosuSDKUtils.getDeviceId(mContext));
				if (flat_check_new_token) {
					new request_newtoken_asynctask().execute(mOnLoginListener);
				} else {
					dialogLogin.show();
					initDialogLogin();
				}

			}
		} else {
			dialogLogin.show();
			initDialogLogin();

		}

		dialogLogin.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Consumes the back key on release so it cannot dismiss the dialog; every other
				// key is passed on.
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						&& (event.getAction() == KeyEvent.ACTION_UP)) {

					return true;
				} else
					return false; // pass on to be processed as normal
			}
		});

	}

	/**
	 * Posts the refresh-token parameters in the background and hands the listener through
	 * unchanged to onPostExecute, which runs on the UI thread. The dialog is never shown on this
	 * path.
	 */
	public class request_newtoken_asynctask extends
			AsyncTask<OnLoginListener, OnLoginListener, OnLoginListener> {
		@Override
		protected OnLoginListener doInBackground(OnLoginListener... params) {
			http_result = ServiceHelper
					.post("https://id.login-service.example/auth/freshtoken?",
							GosuSDKUtils.getrefreshtokenparam(mContext));
			// The first listener is forwarded because onPostExecute gets only the return value.
			return params[0];
		}

		@Override
		protected void onPostExecute(final OnLoginListener result) {
			JSONObject loginJson = null;
			String token_type = null;
			try {
				// Any parse or key failure is only printed: a body that is not JSON leaves
				// loginJson null, and a JSON body without token_type leaves loginJson set but
				// token_type null.
				loginJson = new JSONObject(http_result);
				token_type = loginJson.getString("token_type");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The checks run in this order: token_type "invalid_token" triggers logout and a fresh
			// LOGIN_BY_GOSU login, an unparsable reply reports failure, and any other JSON must
			// carry access_token or getString throws and the listener gets onLoginFailed.
			if ("invalid_token".equals(token_type)) {
				new DialogLogout(mContext, new DialogLogout.OnLogoutListener() {

					@Override
					public void onLogoutSuccessful() {
						new DialogLogin(mContext, mOnLoginListener)
								.showDialogLogin(GosuSDKConstant.LOGIN_BY_GOSU);
					}

					@Override
					public void onLogoutFailed() {

					}
				}).showDialogLogout();

			} else if (loginJson == null) {
				result.onLoginFailed();
			} else {
				try {
					GosuSDKUtils.saveAccessToken(mContext,
							loginJson.getString("access_token"));
					// The new access token is saved before the profile task starts, because that
					// task builds its request from the stored token.
					new request_profile_asynctask().execute(result);
				} catch (JSONException e) {
					result.onLoginFailed();
					e.printStackTrace();
				}
			}

			super.onPostExecute(result);
		}
	}

	
public void LoginFacebook()
{
	// Exchanges the token held by Utility.mFacebook for a service access token, then loads the
	// profile; the result goes to the listener given to the constructor.
	new verify_token_fb().execute();
}
	private class verify_token_fb extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			http_result = ServiceHelper.post(
					"https://id.login-service.example/account/VerifyToken?", GosuSDKUtils.getparamverifytoken(Utility.mFacebook.getAccessToken()));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			JSONObject result_data;
			try {
				// A reply that is not JSON or lacks access_token ends in onLoginFailed, and no
				// profile request is made.
				result_data = new JSONObject(http_result);
				GosuSDKUtils.saveAccessToken(mContext,
						result_data.getString("access_token"));
				new request_profile_asynctask().execute(mOnLoginListener);
			} catch (JSONException e) {
				mOnLoginListener.onLoginFailed();
				e.printStackTrace();
			}

			super.onPostExecute(result);

		}

	}

	/**
	 * Final step of every login path: fetches the profile with the stored access token and turns
	 * the reply into global login state and a listener callback.
	 */
	public class request_profile_asynctask extends
			AsyncTask<OnLoginListener, OnLoginListener, OnLoginListener> {

		@Override
		protected OnLoginListener doInBackground(OnLoginListener... params) {
			http_result = ServiceHelper.get(
					"https://id.login-service.example/auth/profile?",
					GosuSDKUtils.getProfileParam(mContext));
			return params[0];
		}

		@Override
		protected void onPostExecute(final OnLoginListener result) {
			// This is a plain substring test on the raw reply before any parsing, so
			// "invalid_token" or "time_out" anywhere in the text sends the user to logout and a
			// new login.
			if (http_result.contains("invalid_token") == true
					|| http_result.contains("time_out") == true) {
				
				new DialogLogout(mContext, new DialogLogout.OnLogoutListener() {

					@Override
					public void onLogoutSuccessful() {
						new DialogLogin(mContext, mOnLoginListener)
								.showDialogLogin(GosuSDKConstant.LOGIN_BY_GOSU);
					}

					@Override
					public void onLogoutFailed() {

					}
				}).showDialogLogout();
			} else {
				JSONObject loginJson;
				try {
					loginJson = new JSONObject(http_result);
					GosuSDKConstant.userid = loginJson.getString("UserID");
					GosuSDKConstant.username = loginJson.getString("UserName");
					GosuSDKConstant.enablepayment = loginJson
							.getInt("EnablePayment");
					// The login flag and user name are persisted, so the next showDialogLogin can
					// compare the stored name against the device id.
					GosuSDKConstant.isLogin = true;
					GosuSDKUtils.saveFlagLogin(mContext, GosuSDKConstant.isLogin);
					GosuSDKUtils.saveUserName(mContext, GosuSDKConstant.username);
					// Only provider id "1002", compared without case, keeps the server's
					// EnablePayment; any other provider has it forced to 1. For example, a reply
					// with EnablePayment 0 still reports 1 under provider "2000".
					if (!GosuSDKConstant.providerid.equalsIgnoreCase("1002")) {
						GosuSDKConstant.enablepayment = 1;
					}
					result.onLoginSuccessful(GosuSDKConstant.userid,
							GosuSDKConstant.username,
							GosuSDKConstant.enablepayment,
							GosuSDKUtils.getAccessToken(mContext));
				} catch (JSONException e) {
					result.onLoginFailed();
					e.printStackTrace();
				}
			}

			// ReportProfile runs after every outcome, including the logout and parse-failure
			// paths.
			OtherService mService = new OtherService(mContext);
			mService.ReportProfile();

			super.onPostExecute(result);

		}

	}

	/**
	 * Exchanges the authorization code that onPageStarted stored in
	 * GosuSDKConstant.value_auth_code; it is started only after that code is set and the dialog is
	 * dismissed.
	 */
	public class request_token_asynctask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			return ServiceHelper
					.post("https://id.login-service.example/auth/token1?",
							GosuSDKUtils.getrqtokenparam(mContext,
									GosuSDKConstant.value_auth_code));
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject configJSON = new JSONObject(result);
				GosuSDKUtils.saveAccessToken(mContext,
						configJSON.getString("access_token"));
				new request_profile_asynctask().execute(mOnLoginListener);
			} catch (JSONException e) {
				mOnLoginListener.onLoginFailed();
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	public void initDialogLogin() {
		webviewLogin.getSettings().setJavaScriptEnabled(true);
		webviewLogin.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// the redirect back to the SDK carries the authorization code: it is not loaded, and
				// only taken with the state that the login page was given
				if (url.startsWith("http://sdk-callback.example/")) {
					// Stops the WebView before it tries to load the callback host; the code is
					// read straight from the redirect URL.
					view.stopLoading();
					Uri uri = Uri.parse(url);
					// Any state other than the literal "gosusdk", including a missing one, closes
					// the dialog and reports failure before the code is read.
					if (!"gosusdk".equals(uri.getQueryParameter("state"))) {
						dialogLogin.dismiss();
						mOnLoginListener.onLoginFailed();
						return;
					}
					// The code is kept in a static field because request_token_asynctask reads it
					// from there instead of taking a parameter.
					GosuSDKConstant.value_auth_code = uri.getQueryParameter("code");
					dialogLogin.dismiss();
					new request_token_asynctask().execute();
				} else {
					super.onPageStarted(view, url, favicon);
					progbar.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			@SuppressLint("NewApi")
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Each finished page updates current_url and picks one of three header states by
				// URL prefix; the order of the checks matters only in that the final branch
				// catches every other page.
				current_url = url;
				// Lost-password page: support icon and title, back hidden, close shown, and flag
				// 2.
				if (current_url.startsWith("https://id.login-service.example/Account/LostPassword")) {
					btnBack.setVisibility(View.INVISIBLE);
					if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
						mLogo.setBackgroundDrawable(GosuSDKUtils.toDrawable(mContext,ic_support));
					} else {
						mLogo.setBackground(GosuSDKUtils.toDrawable(mContext,ic_support));
					}
					mTitle.setText("Hỗ trợ");
					flat_back_btn = 2;
					btnClose.setVisibility(View.VISIBLE);
				} else if (current_url.startsWith("https://id.login-service.example/Account/Register?")) {
					btnBack.setVisibility(View.VISIBLE);
					if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
						mLogo.setBackgroundDrawable(GosuSDKUtils.toDrawable(
								mContext, ic_reg));
					} else {
						mLogo.setBackground(GosuSDKUtils.toDrawable(mContext,
								ic_reg));
					}
					mTitle.setText("Đăng ký");
					flat_back_btn = 1;
					btnClose.setVisibility(View.INVISIBLE);
				} else {
					btnBack.setVisibility(View.VISIBLE);
					if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
						mLogo.setBackgroundDrawable(GosuSDKUtils.toDrawable(
								mContext, ic_login));
					} else {
						mLogo.setBackground(GosuSDKUtils.toDrawable(mContext,
								ic_login));
					}
					mTitle.setText("Đăng nhập");
					flat_back_btn = 1;
					btnClose.setVisibility(View.INVISIBLE);
				}
				progbar.setVisibility(View.GONE);
			}
		});

		String params = "";
		String url_canLogin = "";
		String tmp_username = "";
		// Pre-fills the user name from the stored name, then from the phone number; otherwise it
		// stays empty.
		if (GosuSDKUtils.getUserName(mContext).length() > 0) {
			tmp_username = GosuSDKUtils.getUserName(mContext);
		} else if (GosuSDKUtils.getPhoneNumber(mContext) != null) {
			tmp_username = GosuSDKUtils.getPhoneNumber(mContext);
		}
		
		if (login_model == 0) {
			// Model 0 goes straight to the service's authorization page with the callback URL, the
			// fixed state that onPageStarted checks, and the device id as oldaccount.
			url_canLogin = "https://id.login-service.example/Account/DuoAuthorization?client_id="
					+ GosuSDKConstant.client_id
					+ "&returnURL="
					+ "http://sdk-callback.example/"
					+ "&state=gosusdk"
					+ "&oldaccount="
					+ GosuSDKUtils.getDeviceId(mContext);
		} else if (login_model == GosuSDKConstant.LOGIN_BY_GOSU) {// 1 : login by gosu
			params = GosuSDKUtils.getLoginparam(mContext);
			// When the stored name is the device id, Username is sent empty so the device id is
			// not pre-filled as a user name; either way oldaccount carries the device id.
			if (!GosuSDKUtils.getUserName(mContext).equals(
					GosuSDKUtils.getDeviceId(mContext))) {
				url_canLogin = "https://id.login-service.example/auth/authorize?" + params
						+ "&Username=" + URLEncoder.encode(tmp_username) + "&oldaccount="
						+ GosuSDKUtils.getDeviceId(mContext) + "&type=gosu";
						
			} else {
				url_canLogin = "https://id.login-service.example/auth/authorize?" + params
						+ "&Username=" + "&oldaccount="
						+ GosuSDKUtils.getDeviceId(mContext) + "&type=gosu";
						
			
			}

		} else if (login_model == 2) {// 2 : login by fb
			url_canLogin = "https://id.login-service.example/Account/Authorization?partner=facebook&client_id="
					+ GosuSDKConstant.client_id
					+ "&returnurl="
					+ "http://sdk-callback.example/"
					+ "&state=gosusdk"
					+ "&oldaccount=" + GosuSDKUtils.getDeviceId(mContext);
		} else if (login_model == 3) {// 3 : login by gg
			url_canLogin = "https://id.login-service.example/Account/Authorization?partner=google&client_id="
					+ GosuSDKConstant.client_id
					+ "&returnurl="
					+ "http://sdk-callback.example/"
					+ "&state=gosusdk"
					+ "&oldaccount=" + GosuSDKUtils.getDeviceId(mContext);
		} else if (login_model == 4) {// 4 : register by gosu
			params = GosuSDKUtils.getLoginparam(mContext);
			// Registration returns to the authorize URL, which is percent-encoded once so that its
			// own query string arrives as a single returnurl value.
			String tmp = "https://id.login-service.example/auth/authorize?" + params;
			tmp = URLEncoder.encode(tmp);
			url_canLogin = "https://id.login-service.example/Account/Register?client_id="
					+ GosuSDKConstant.client_id + "&returnurl=" + tmp
					+ "&Username=" + URLEncoder.encode(tmp_username) + "&oldaccount=" + GosuSDKUtils.getDeviceId(mContext);
		}
		else if (login_model == 5) {// 5 : login by avio

			params = GosuSDKUtils.getLoginparam(mContext);
			// Same user-name rule as the LOGIN_BY_GOSU branch, with type=avio instead of
			// type=gosu.
			if (!GosuSDKUtils.getUserName(mContext).equals(
					GosuSDKUtils.getDeviceId(mContext))) {
				url_canLogin = "https://id.login-service.example/auth/authorize?" + params
						+ "&Username=" + URLEncoder.encode(tmp_username) + "&oldaccount="
						+ GosuSDKUtils.getDeviceId(mContext) + "&type=avio";
			} else {

				url_canLogin = "https://id.login-service.example/auth/authorize?" + params
						+ "&Username=" + "&oldaccount="
						+ GosuSDKUtils.getDeviceId(mContext) + "&type=avio";
			
				}}
		GosuSDKConstant.isLink = false;
		// Loading happens last, after the WebViewClient is set, so the first page's callbacks
		// already update the header and progress bar.
		webviewLogin.loadUrl(url_canLogin);
	}

}
