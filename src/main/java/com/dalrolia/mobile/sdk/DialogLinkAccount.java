/*
 * Shows a full-screen dialog with a WebView that runs a web flow to link the device's current
 * account to a Facebook login or a new registration, then finishes the link through chained
 * background HTTP calls. showDialogLink builds the views and then calls initDialogLink, which
 * loads a start URL chosen by the login model. When a page redirects to the SDK return address,
 * the WebViewClient reads the code and linkresult parameters and starts request_token_asynctask,
 * which saves an access token and starts request_profile_asynctask. LinkAccountFacebook instead
 * verifies an existing Facebook token with verify_token_fb before the same profile step. The tasks
 * share http_result and the static GosuSDKConstant state, and every outcome goes to whichever
 * listener isOauth selects.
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

public class DialogLinkAccount {
	public static final String LOGIN_INTERFACE = "LoginInterface";
	
	/**
	 * Last URL whose load finished, which the refresh handler reloads; it stays null until the
	 * first page finishes.
	 */
	private String current_url;
	/**
	 * Set by SwitchScreen from the shorter screen side; the title is drawn at fontsize minus 2.
	 */
	private int fontsize;
	private TextView mTitle;
	private ImageView mLogo;
	Dialog dialogLink;
	WebView webviewLogin;
	ProgressBar progbar;
	/**
	 * Shorter display side in pixels, so it is the same in portrait and landscape.
	 */
	private int ScreenWight;
	Context mContext;
	private int sdk;
	private Bitmap ic_login;
	private Bitmap ic_support;
	private Bitmap ic_reg;
	private ImageView btnClose;
	private ImageView btnBack;
	/**
	 * Picks which listener field receives every callback; each constructor fills only its own
	 * listener, so this flag has to match the constructor used.
	 */
	private boolean isOauth;
	/**
	 * Takes the shorter display side, e.g. 1080 for a 1080x1920 screen, and derives the font size
	 * from it before any view is built.
	 */
	public DialogLinkAccount(Context context, DialogPaymentOauth.OnPaymentOauthListener onpaymentListener, boolean isOauth){
		mContext=context;
		this.isOauth = isOauth;
		this.mOnPaymentOauthListener = onpaymentListener;
		GosuSDKUtils.swapSize();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		ScreenWight = (metrics.heightPixels>metrics.widthPixels) ? (metrics.widthPixels):(metrics.heightPixels); 
		SwitchScreen(ScreenWight);
		
	}
	public DialogLinkAccount(Context context, DialogPayment.OnPaymentListener onpaymentListener, boolean isOauth){
		mContext=context;
		this.isOauth = isOauth;
		this.mOnPaymentListener = onpaymentListener;
		GosuSDKUtils.swapSize();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		ScreenWight = (metrics.heightPixels>metrics.widthPixels) ? (metrics.widthPixels):(metrics.heightPixels);
		SwitchScreen(ScreenWight);
	}
	/**
	 * Both start null and exactly one is assigned, depending on which constructor ran.
	 */
	DialogPayment.OnPaymentListener mOnPaymentListener=null;
	DialogPaymentOauth.OnPaymentOauthListener mOnPaymentOauthListener=null;
	/**
	 * Starts the token check in the background and dismisses the sync dialog at once, while the
	 * task is still running; the task reads the token from Utility.mFacebook, so a Facebook
	 * session must already exist.
	 */
	public void LinkAccountFacebook(){
		new verify_token_fb().execute();
		DialogSyncAccount.instance.dismiss();
	}
	/**
	 * Widths up to 320 give 12, up to 480 give 14, anything wider gives 20; for example, 1080
	 * gives 20, so the title is 18.
	 */
	public void SwitchScreen(int screenwight){
		if(screenwight<=240){
			fontsize=12;
		}
		else if(screenwight<=320){
			fontsize=12;
		}
		else if(screenwight<=480){
			fontsize=14;
		}
		else if(screenwight<=720){
			fontsize=20;
		}
		else if(screenwight<=1200){
			fontsize=20;
		}
		else if(screenwight>1200){
			fontsize=20;
		}
	}
	/**
	 * login_model is stored before anything else because initDialogLink, called at the end, reads
	 * it to choose the start URL.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void showDialogLink(int login_model_code){
		login_model = login_model_code;
		// Recorded so the logo can use setBackgroundDrawable below API 16 and setBackground from
		// API 16 on, both here and in onPageFinished.
		sdk = android.os.Build.VERSION.SDK_INT;
		InputStream in_ic_login= getClass().getResourceAsStream("ic_login.png");
		ic_login = GosuSDKUtils.decodeStream(in_ic_login);
		InputStream in_ic_support= getClass().getResourceAsStream("ic_support.png");
		ic_support = GosuSDKUtils.decodeStream(in_ic_support);
		InputStream in_ic_reg= getClass().getResourceAsStream("ic_reg.png");
		ic_reg = GosuSDKUtils.decodeStream(in_ic_reg);
		//Create the link dialog
		InputStream in_img_close = getClass().getResourceAsStream("btn_close_normal.png");
		Bitmap ic_close = GosuSDKUtils.decodeStream(in_img_close);
		InputStream in_img_refresh = getClass().getResourceAsStream("btn_refresh_normal.png");
		Bitmap ic_refresh = GosuSDKUtils.decodeStream(in_img_refresh);
		InputStream in_img_back = getClass().getResourceAsStream("btn_back_normal.png");
		Bitmap ic_back = GosuSDKUtils.decodeStream(in_img_back);
		dialogLink = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialogLink.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout contentview = new LinearLayout(mContext);
		contentview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		contentview.setOrientation(LinearLayout.VERTICAL);
		contentview.setBackgroundColor(Color.parseColor("#f2f2f2"));
		
		RelativeLayout relative1= new RelativeLayout(mContext);
		// The header strip is one fifteenth of GosuSDKConstant.sizeHeight; for example, 1500 gives
		// 100 px.
		relative1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GosuSDKConstant.sizeHeight/15));
		relative1.setBackgroundColor(Color.WHITE);
		relative1.setGravity(Gravity.CENTER_VERTICAL);
		
		LinearLayout mHeader = new LinearLayout(mContext);
		RelativeLayout.LayoutParams headerparam=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,GosuSDKConstant.sizeHeight/15);
		headerparam.setMargins(0, 0, 0, 0);
		headerparam.addRule(RelativeLayout.CENTER_IN_PARENT);
		mHeader.setLayoutParams(headerparam);
		mHeader.setOrientation(LinearLayout.HORIZONTAL);
		mHeader.setBackgroundColor(Color.WHITE);
		mHeader.setGravity(Gravity.CENTER);
		
		mTitle= new TextView(mContext);
		LinearLayout.LayoutParams textparam=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mTitle.setLayoutParams(textparam);
		// The margins still take effect after setLayoutParams because the same params object is
		// held by the view; mImageLayout reuses textparam, so it gets the 20 px right margin too.
		textparam.setMargins(0,0,20,0);
		mTitle.setGravity(Gravity.CENTER);
		mTitle.setSingleLine();
		mTitle.setTextColor(Color.BLACK);
		mTitle.setTextSize(fontsize-2);
		mTitle.setTypeface(null,Typeface.BOLD);
		mTitle.setText("Liên kết");
		
		LinearLayout mImageLayout = new LinearLayout(mContext);
		mImageLayout.setGravity(Gravity.CENTER);
		mImageLayout.setLayoutParams(textparam);
		
		mLogo=new ImageView(mContext);
		// Integer arithmetic, left to right: with sizeHeight 1500, 1500/15 = 100, times 3 = 300,
		// divided by 4 = 75 px square.
		mLogo.setLayoutParams(new ViewGroup.LayoutParams(GosuSDKConstant.sizeHeight/15*3/4, GosuSDKConstant.sizeHeight/15*3/4));
		if(sdk<android.os.Build.VERSION_CODES.JELLY_BEAN){
			mLogo.setBackgroundDrawable(GosuSDKUtils.toDrawable(mContext,ic_login));
		}else{
			mLogo.setBackground(GosuSDKUtils.toDrawable(mContext,ic_login));
		}
		
		mImageLayout.addView(mLogo);
		mHeader.addView(mImageLayout);
		mHeader.addView(mTitle);
		
		btnClose = new ImageView(mContext);
		RelativeLayout.LayoutParams closeparam=new RelativeLayout.LayoutParams(GosuSDKConstant.sizeHeight/15,GosuSDKConstant.sizeHeight/15);
		closeparam.addRule(RelativeLayout.CENTER_VERTICAL);
		closeparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeparam.setMargins(0, 0, 30, 0);
		btnClose.setLayoutParams(closeparam);
		btnClose.setImageDrawable(GosuSDKUtils.toDrawable(mContext,ic_close));
		
		ImageView btnRefresh = new ImageView(mContext);
		RelativeLayout.LayoutParams refreshparam=new RelativeLayout.LayoutParams(GosuSDKConstant.sizeHeight/10,GosuSDKConstant.sizeHeight/10);
		refreshparam.addRule(RelativeLayout.CENTER_VERTICAL);
		refreshparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		refreshparam.setMargins(GosuSDKConstant.sizeHeight/12, 0, 0, 0);
		btnRefresh.setLayoutParams(refreshparam);
		btnRefresh.setImageDrawable(GosuSDKUtils.toDrawable(mContext, ic_refresh));
		btnBack =new ImageView(mContext);
		RelativeLayout.LayoutParams backparam=new RelativeLayout.LayoutParams(GosuSDKConstant.sizeHeight/10,GosuSDKConstant.sizeHeight/10);
		backparam.addRule(RelativeLayout.CENTER_VERTICAL);
		backparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backparam.setMargins(30, 0, 0, 0);
		btnBack.setLayoutParams(backparam);
		btnBack.setImageDrawable(GosuSDKUtils.toDrawable(mContext, ic_back));
		
		// Fills the space below the header; the WebView fills it and the progress bar sits
		// centered over the WebView, hidden until a page starts loading.
		RelativeLayout relative2= new RelativeLayout(mContext);
		relative2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		relative2.setBackgroundColor(Color.parseColor("#452a69"));
		relative2.setGravity(Gravity.CENTER_VERTICAL);
		
		webviewLogin= new WebView(mContext);
		webviewLogin.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		progbar=new ProgressBar(mContext);
		RelativeLayout.LayoutParams progrparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		progrparam.addRule(RelativeLayout.CENTER_IN_PARENT);
		progbar.setLayoutParams(progrparam);
		progbar.setVisibility(View.GONE);
		
		// The header row holds the centered logo and title, with the close button on the right and
		// the back button on the left.
		contentview.addView(relative1);
		relative1.addView(mHeader);
		relative1.addView(btnClose);
		relative1.addView(btnBack);
		contentview.addView(relative2);
		relative2.addView(webviewLogin);
		relative2.addView(progbar);
		
		dialogLink.setContentView(contentview);
		
		// Close ends the whole flow by dismissing the sync dialog as well as this one.
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogSyncAccount.instance.dismiss();
				dialogLink.dismiss();
			}
		});
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webviewLogin.loadUrl(current_url);
			}
		});
		// Back dismisses only this dialog, leaving DialogSyncAccount open.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogLink.dismiss();
			}
		});
		dialogLink.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                // Swallow the back key so the dialog is only closed via its buttons
                if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                } else {
                    return false;
                }
            }
        });
		dialogLink.show();
		// initDialogLink uses webviewLogin, mTitle, mLogo and progbar, so it must run only after
		// the views above exist.
		initDialogLink();
	}
	/**
	 * 2 starts the Facebook authorization page and 4 the registration page; any other value leaves
	 * the start URL empty.
	 */
	private int login_model;
	/**
	 * Written by a task's doInBackground and parsed in the same task's onPostExecute on the UI
	 * thread.
	 */
	private String http_result;

	/** Tells the listener that the link did not go through, for the account signed in now. */
	private void linkFailed() {
		if (isOauth) {
			mOnPaymentOauthListener.onLinkAccountFailed(GosuSDKConstant.userid, GosuSDKConstant.username, GosuSDKUtils.getAccessToken(mContext));
		} else {
			mOnPaymentListener.onLinkAccountFailed(GosuSDKConstant.userid, GosuSDKConstant.username, GosuSDKUtils.getAccessToken(mContext));
		}
	}
	/**
	 * Posts the Facebook access token and device id for verification, then continues on the UI
	 * thread.
	 */
	private class verify_token_fb extends AsyncTask<Void, Void,Void >{
		@Override
		protected Void doInBackground(Void... params) {
			http_result= ServiceHelper.post("https://id.vendor.example/account/VerifyToken?", GosuSDKUtils.getparamverifytoken(Utility.mFacebook.getAccessToken(), GosuSDKUtils.getDeviceId(mContext)));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			JSONObject result_data;
			try {
				result_data = new JSONObject(http_result);
				// token_type arrives as a string; "1" saves the returned access token and goes on
				// to fetch the profile. Any other value hands over to Gosu.mGosu.SetPlaynow, and a
				// login there is still reported as a failed link with that login's ids; a failed
				// login reports nothing.
				int code=Integer.parseInt(result_data.getString("token_type"));
				if (code==1) {
					GosuSDKUtils.saveAccessToken(mContext, result_data.getString("access_token"));
					new request_profile_asynctask().execute();
				}else {
					Gosu.mGosu.SetPlaynow(new DialogLogin.OnLoginListener() {
						
						@Override
						public void onLoginSuccessful(String UserId, String UserName, int EnablePayment, String accesstoken) {
							if(isOauth){
								mOnPaymentOauthListener.onLinkAccountFailed(UserId, UserName, accesstoken);
							}else{
								mOnPaymentListener.onLinkAccountFailed(UserId, UserName, accesstoken);
							}
							
						}
						@Override
						public void onLoginFailed() {
						}
					});

					
				}
			} catch (JSONException e) {
				linkFailed();
				e.printStackTrace();
			}

			super.onPostExecute(result);
		}
		
	}

	 /**
	  * Exchanges GosuSDKConstant.value_auth_code, which the redirect handler stores before
	  * starting this task, for an access token.
	  */
	 public class request_token_asynctask extends AsyncTask<String,String,String>{
		 
		 @Override
		protected String doInBackground(String... params) {
			 return ServiceHelper.post("https://id.vendor.example/auth/token1?", GosuSDKUtils.getrqtokenparam(mContext,GosuSDKConstant.value_auth_code));
		}
		@Override
		protected void onPostExecute(String result) {
			JSONObject configJSON;
			try {
				configJSON = new JSONObject(result);
				GosuSDKUtils.saveAccessToken(mContext, configJSON.getString("access_token"));
				// The profile request starts only after the new token has been saved.
				new request_profile_asynctask().execute();
			} catch (JSONException e) {
				linkFailed();
				e.printStackTrace();
			 }
			 super.onPostExecute(result);
			}
	 }
		 /**
		  * Fetches the profile for the saved token and replaces the global user id, name and
		  * payment flag. It marks the session as logged in and not a guest, saves the flag and
		  * user name, then reports success with the saved token.
		  */
		 public class request_profile_asynctask extends AsyncTask<Void, Void, Void>{
				
				@Override
				protected Void doInBackground(Void... params) {
					http_result = ServiceHelper.get("https://id.vendor.example/auth/profile?", GosuSDKUtils.getProfileParam(mContext));
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					JSONObject login_json;
					
					try {
						login_json = new JSONObject(http_result);
						GosuSDKConstant.userid = login_json.getString("UserID");
						GosuSDKConstant.username = login_json.getString("UserName");
						GosuSDKConstant.enablepayment = login_json.getInt("EnablePayment");
						GosuSDKConstant.isLogin = true;
						GosuSDKUtils.saveFlagLogin(mContext,GosuSDKConstant.isLogin);
						GosuSDKUtils.saveUserName(mContext,GosuSDKConstant.username);
						GosuSDKConstant.isGuest = false;
						
						if(isOauth){
							mOnPaymentOauthListener.onLinkAccountSuccessful(GosuSDKConstant.userid, GosuSDKConstant.username,GosuSDKUtils.getAccessToken(mContext));
						}else{
							mOnPaymentListener.onLinkAccountSuccessful(GosuSDKConstant.userid, GosuSDKConstant.username,GosuSDKUtils.getAccessToken(mContext));
						}

					}catch (JSONException e1) {
						linkFailed();
						e1.printStackTrace();
					}
					super.onPostExecute(result);
				}
		 }
		/**
		 * Enables JavaScript, installs the client that watches for the SDK return address, builds
		 * the start URL from login_model, clears GosuSDKConstant.isLink and loads the page.
		 */
		@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
		public void initDialogLink() {
			webviewLogin.getSettings().setJavaScriptEnabled(true);
			
			webviewLogin.setWebViewClient(new WebViewClient(){
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon){
					// Redirect back to the SDK: it is not loaded; read the result and finish the link flow
					if(url.startsWith("http://sdkapp.example/")){
						view.stopLoading();
						DialogSyncAccount.instance.dismiss();
						Uri uri=Uri.parse(url);
						GosuSDKConstant.value_auth_code =uri.getQueryParameter("code");
						String linkresult =uri.getQueryParameter("linkresult");
						if(linkresult != null){
							linkresult=linkresult.replace("#_=_", "");
							if(linkresult.equals("1")){
								new request_token_asynctask().execute();
							}
							else{
								Gosu.mGosu.SetPlaynow(new DialogLogin.OnLoginListener() {
									
									@Override
									public void onLoginSuccessful(String UserId, String UserName, int EnablePayment, String accesstoken) {
										if(isOauth){
											mOnPaymentOauthListener.onLinkAccountFailed(UserId, UserName, accesstoken);
										}else{
											mOnPaymentListener.onLinkAccountFailed(UserId, UserName, accesstoken);
										}
										
									}
									@Override
									public void onLoginFailed() {
									}
								});
								
							}
						}else{
							new request_token_asynctask().execute();
						}	
						// The dialog closes after the follow-up work is dispatched, and return
						// skips the progress bar because nothing loads.
						dialogLink.dismiss();
						return;
					}
					// Ordinary pages show the spinner until onPageFinished hides it.
					super.onPageStarted(view, url, favicon);
					progbar.setVisibility(View.VISIBLE);
				}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return super.shouldOverrideUrlLoading(view, url);
				}
				@Override
				@SuppressLint("NewApi")
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// Saved for the refresh handler; the logo and title are then reset to their
					// fixed values.
					current_url=url;
					if(sdk<android.os.Build.VERSION_CODES.JELLY_BEAN){
						mLogo.setBackgroundDrawable(GosuSDKUtils.toDrawable(mContext,ic_login));
					}else{
						mLogo.setBackground(GosuSDKUtils.toDrawable(mContext,ic_login));
					}
					mTitle.setText("Liên kết");
					progbar.setVisibility(View.GONE);
					}
				
			});
			String params = "";
			String url_canLogin = "";
			// The device id goes as both oldaccount and linkaccount, and returnurl is the SDK
			// address that onPageStarted intercepts.
			if(login_model == 2){
				url_canLogin = "https://id.vendor.example/Account/Authorization?partner=facebook&client_id="+GosuSDKConstant.client_id+"&returnurl="+"http://sdkapp.example/"+"&state=gosusdk&oldaccount="+GosuSDKUtils.getDeviceId(mContext)+"&linkaccount="+GosuSDKUtils.getDeviceId(mContext);
			}else if(login_model == 4){
				params=GosuSDKUtils.getLoginparam(mContext);
				// The authorize URL with login parameters is URL-encoded so its own query stays a
				// single returnurl value instead of splitting into top-level parameters.
				url_canLogin = "https://id.vendor.example/Account/Register?client_id="+GosuSDKConstant.client_id+"&returnurl="+URLEncoder.encode("https://id.vendor.example/auth/authorize?"+params)+"&Username="+"&oldaccount="+GosuSDKUtils.getDeviceId(mContext)+"&linkaccount="+GosuSDKUtils.getDeviceId(mContext)+"&isLink=1";
			}
			
			GosuSDKConstant.isLink = false;
			webviewLogin.loadUrl(url_canLogin);
		}

		
}
