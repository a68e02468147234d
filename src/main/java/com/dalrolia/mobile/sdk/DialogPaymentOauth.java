/*
 * Runs an in-app payment flow and an account-recharge flow, each inside a full-screen dialog that
 * hosts a WebView. For payment, PaymentOAuth posts an init request off the UI thread and turns the
 * reply into a checkout URL. It then opens a dialog whose WebView watches for a callback URL;
 * reaching that URL starts an order query and then a mobile-recharge post, each started from the
 * previous task's onPostExecute, and the outcome goes to the listener. For recharge, a dialog
 * loads a prepay page for the configured username and reports success once the callback URL starts
 * loading. The tasks share mPaymentOauthParams and http_result, so each request's parameters must
 * be set before its task starts, and each reply is read only in the matching onPostExecute.
 */
package com.dalrolia.mobile.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each show method replaces dialogPayment, webviewPayment and progbar, and the click, key and
 * WebViewClient callbacks read these fields when they fire, so they always act on the dialog built
 * most recently.
 */
@SuppressLint("SetJavaScriptEnabled")
public class DialogPaymentOauth {

	/**
	 * Order values copied by PaymentOAuth and read later by the callback handler and
	 * mobilerecharge_asynctask, so they always hold the values from the most recent PaymentOAuth
	 * call.
	 */
	private String mServiceid;
	private String mServicekey;
	private String mOrderId;
	private String mOrderInfor;
	private String mAmount;
	/**
	 * Set once by SwitchScreen from the constructor; both dialog titles use fontsize - 2.
	 */
	private int fontsize;
	/**
	 * Parameters for whichever POST runs next: PaymentOAuth fills it with init parameters, and the
	 * payment WebView's callback handler replaces it with query-order parameters before starting
	 * queryorder_asynctask.
	 */
	private List<NameValuePair> mPaymentOauthParams;
	/**
	 * Filled in payment_asynctask.onPostExecute just before showDialogPayment, then loaded by
	 * initDialogPayment.
	 */
	private String confirm_url;
	/**
	 * Last page the payment WebViewClient finished loading; the recharge refresh button reloads
	 * it, and the recharge client never writes it.
	 */
	private String current_url;
	/**
	 * Built by initDialogRecharge; the recharge back button reloads it to return to the start
	 * page.
	 */
	private String recharge_url;
	/**
	 * Created only by showDialogRecharge, and its visibility is switched only by the recharge
	 * WebViewClient.
	 */
	private ImageView btnBack;

	private ProgressBar progbar;
	/**
	 * Shorter side of the display in pixels, whatever the orientation; for example, 1920x1080 and
	 * 1080x1920 both give 1080.
	 */
	private int ScreenWight;

	private Context mContext;
	private Dialog dialogPayment;
	private WebView webviewPayment;
	/**
	 * Raw reply of the latest POST, written on a background thread in doInBackground and parsed on
	 * the UI thread in onPostExecute; each task in the chain starts only from the previous task's
	 * onPostExecute, so the replies within one flow do not overlap.
	 */
	private String http_result;

	public static final String PAYMENT_INTERFACE = "PaymentOauthInterface";

	/**
	 * Outcome callbacks. onPaymentFailed receives init's non-positive Code, -1 when the payment
	 * dialog is closed, 0 when a reply cannot be parsed or a query fails, the query's
	 * response_code, or the parseStatus result.
	 */
	public interface OnPaymentOauthListener {
		public void onPaymentSuccessful(String description);

		public void onPaymentFailed(String message, int response_code);

		public void onLinkAccountSuccessful(String message, String status, String expiretime);

		public void onLinkAccountFailed(String message, String status, String alert);
	}
	private Bitmap ic_payment;

	private OnPaymentOauthListener mOnPaymentListener = null;

	/**
	 * Stores the context and listener, then fixes the font size from the screen's shorter side.
	 * The dialogs are built later and not here.
	 */
	public DialogPaymentOauth(Context context,
			OnPaymentOauthListener onPaymentListener) {
		mContext = context;
		mOnPaymentListener = onPaymentListener;
		GosuSDKUtils.swapSize();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		ScreenWight = metrics.heightPixels > metrics.widthPixels ? metrics.widthPixels
				: metrics.heightPixels;
		SwitchScreen(ScreenWight);
	}

	/**
	 * Once a dialog exists, this reshows it and installs the payment WebViewClient, which loads
	 * confirm_url rather than the recharge page.
	 */
	public void RechargeOauth() {
		// with no payment dialog built yet, the recharge page is opened
		if (dialogPayment == null) {
			showDialogRecharge();
			return;
		}
		dialogPayment.show();
		initDialogPayment(mOnPaymentListener);
	}

	/**
	 * Builds the init parameters from the raw arguments and stores the order values for the later
	 * recharge post. It then starts payment_asynctask, which opens the payment dialog only if init
	 * succeeds.
	 */
	public void PaymentOAuth(String serviceid, String servicekey,
			String orderid, String orderinfor, int amount) {
		// create paymentoauth parameters
		mPaymentOauthParams = GosuSDKUtils.getpaymentoathparam(mContext, serviceid,
				servicekey, orderid, orderinfor, amount);
		mServiceid = serviceid;
		mServicekey = servicekey;
		mOrderId = orderid;
		// Only this decoded copy reaches the mobile-recharge parameters, while the init parameters
		// got the raw string; URLDecoder.decode(String) uses the platform default charset.
		mOrderInfor = URLDecoder.decode(orderinfor);
		// Amount kept as its decimal string, e.g. 50000 becomes "50000", for the recharge
		// parameter builder.
		mAmount = ""+amount;
		// init the payment, then show the checkout page
		new payment_asynctask().execute(mOnPaymentListener);
	}

	/**
	 * Maps the screen width to a text size in steps: 200 gives 12, 480 gives 14, and 1080 falls
	 * into the <= 1200 branch and gives 20. Every width above 480 gives 20.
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

	/**
	 * The listener goes through execute and is returned from doInBackground, so onPostExecute on
	 * the UI thread receives it as result.
	 */
	private class payment_asynctask extends
			AsyncTask<OnPaymentOauthListener, OnPaymentOauthListener, OnPaymentOauthListener> {

		@Override
		protected OnPaymentOauthListener doInBackground(OnPaymentOauthListener... params) {
			// Runs on the background thread and only stores the reply; all parsing and UI work
			// waits for onPostExecute.
			http_result = ServiceHelper.post("https://account.sdkpay.example/"
					+ "paygate/init?", mPaymentOauthParams);
			return params[0];
		}

		@Override
		protected void onPostExecute(OnPaymentOauthListener result) {
			try {
				JSONObject PaymentJson = new JSONObject(http_result);
				int code = PaymentJson.getInt("Code");
				// Any positive Code counts as success; Data is a string that GosuSDKUtils turns
				// into the checkout query string.
				if (code > 0) {
					String data = PaymentJson.getString("Data");
					confirm_url = "https://account.sdkpay.example/"
							+ "Paygate/Checkoutmobile?"
							+ GosuSDKUtils.getCheckOutMobileparam(mContext, data);
					showDialogPayment(result);
				} else {
					// Code is zero or negative here and is passed through unchanged as
					// response_code.
					result.onPaymentFailed("Payment Init Failed", code);
				}
			} catch (JSONException e) {
				// A reply that is not JSON, or that lacks Code or Data, is reported with code 0
				// and no dialog is shown.
				result.onPaymentFailed("Payment Init Failed", 0);

				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Builds the payment dialog: a white header holding the logo, title and close button above a
	 * body that stacks the WebView under a centred progress bar. It then shows the dialog and
	 * hands off to initDialogPayment, which needs webviewPayment and progbar to exist.
	 */
	public void showDialogPayment(final OnPaymentOauthListener listener) {
		int sdk = android.os.Build.VERSION.SDK_INT;
		// getResourceAsStream resolves the name relative to this class's package on the classpath,
		// not from Android resources.
		InputStream in_img_close = getClass().getResourceAsStream("btn_close_normal.png");
		Bitmap ic_close = GosuSDKUtils.decodeStream(in_img_close);

		dialogPayment = new Dialog(mContext,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialogPayment.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Create Content layout
		LinearLayout contentview = new LinearLayout(mContext);
		contentview.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		contentview.setOrientation(LinearLayout.VERTICAL);
		contentview.setBackgroundColor(Color.parseColor("#f2f2f2"));

		// Header view
		RelativeLayout relative1 = new RelativeLayout(mContext);
		// Header height is a fifteenth of GosuSDKConstant.sizeHeight with integer division, e.g.
		// 1920 gives 128 px.
		relative1.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				GosuSDKConstant.sizeHeight / 15));
		relative1.setBackgroundColor(Color.WHITE);
		relative1.setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout mHeader = new LinearLayout(mContext);
		RelativeLayout.LayoutParams headerparam =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				GosuSDKConstant.sizeHeight / 15);
		headerparam.setMargins(0, 0, 0, 0);
		headerparam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mHeader.setLayoutParams(headerparam);
		mHeader.setOrientation(LinearLayout.HORIZONTAL);
		mHeader.setBackgroundColor(Color.WHITE);
		mHeader.setGravity(Gravity.CENTER);

		// Title
		TextView mTitle = new TextView(mContext);
		LinearLayout.LayoutParams textparam =new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mTitle.setLayoutParams(textparam);
		// The margins are set after setLayoutParams, but on the same object, so they still apply;
		// mImageLayout reuses textparam, so it gets the same 20 px right margin.
		textparam.setMargins(0, 0, 20, 0);
		mTitle.setGravity(Gravity.CENTER);
		mTitle.setSingleLine();
		mTitle.setTextColor(Color.BLACK);
		mTitle.setTextSize(fontsize - 2);
		mTitle.setTypeface(null, Typeface.BOLD);
		mTitle.setText("Nạp thẻ");

		LinearLayout mImageLayout = new LinearLayout(mContext);
		mImageLayout.setGravity(Gravity.CENTER);
		mImageLayout.setLayoutParams(textparam);

		ImageView mLogo = new ImageView(mContext);
		// The logo is three quarters of the header height, e.g. 128 * 3 / 4 = 96 px for a
		// sizeHeight of 1920.
		mLogo.setLayoutParams(new LayoutParams(
				(GosuSDKConstant.sizeHeight / 15) * 3 / 4,
				(GosuSDKConstant.sizeHeight / 15) * 3 / 4));
		InputStream in_ic_payment = getClass().getResourceAsStream("ic_payment.png");
		ic_payment = GosuSDKUtils.decodeStream(in_ic_payment);
		// View.setBackground exists only from API 16 (JELLY_BEAN), so older devices use the
		// earlier setBackgroundDrawable.
		if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			mLogo.setBackgroundDrawable(GosuSDKUtils.toDrawable(mContext, ic_payment));
		} else {
			mLogo.setBackground(GosuSDKUtils.toDrawable(mContext, ic_payment));
		}
		mImageLayout.addView(mLogo);
		mHeader.addView(mImageLayout);
		mHeader.addView(mTitle);

		// Close button
		ImageView btnClose = new ImageView(mContext);
		RelativeLayout.LayoutParams closeparam = new RelativeLayout.LayoutParams(
				GosuSDKConstant.sizeHeight / 15, GosuSDKConstant.sizeHeight / 15);
		closeparam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		closeparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		closeparam.setMargins(0, 0, 30, 0);
		btnClose.setLayoutParams(closeparam);
		btnClose.setImageDrawable(GosuSDKUtils.toDrawable(mContext, ic_close));

		// Body view
		RelativeLayout relative2 = new RelativeLayout(mContext);
		relative2.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		relative2.setBackgroundColor(Color.parseColor("#452a69"));
		relative2.setGravity(Gravity.CENTER_VERTICAL);

		// Webview view
		webviewPayment = new WebView(mContext);
		webviewPayment.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// Progress bar
		progbar = new ProgressBar(mContext);
		RelativeLayout.LayoutParams progrparam =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		progrparam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		progbar.setLayoutParams(progrparam);
		progbar.setVisibility(View.GONE);

		// Add View to Dailog
		relative1.addView(mHeader);
		relative1.addView(btnClose);

		contentview.addView(relative1);
		contentview.addView(relative2);

		// Children of a RelativeLayout draw in the order added, so adding progbar after the
		// WebView keeps the spinner on top of the page.
		relative2.addView(webviewPayment);
		relative2.addView(progbar);

		dialogPayment.setContentView(contentview);

		// set button listener
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Reports to the mOnPaymentListener field rather than the listener parameter, with
			    // code -1, then closes the dialog.
			    mOnPaymentListener.onPaymentFailed("Khách hàng từ chối giao dịch", -1);
				dialogPayment.dismiss();
			}
		});

		dialogPayment.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Only a back key release with WebView history is consumed, and it steps the page
				// back; the press event and the case with no history fall through.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP){
						if (webviewPayment.canGoBack()){
							webviewPayment.goBack();
							return true;
						}
					}
				}
				// Returning false leaves the key to the dialog's default handling, which closes it
				// on back without calling any listener.
				return false;
			}
		});
		// Shown before initDialogPayment attaches the client and loads confirm_url.
		dialogPayment.show();
		initDialogPayment(listener);

	}

	
	/**
	 * Builds the recharge dialog on the same layout as the payment one, adding a refresh button
	 * and a back button on the left of the header. It then shows the dialog and starts the
	 * recharge page through initDialogRecharge.
	 */
	public void showDialogRecharge() {
		int sdk = android.os.Build.VERSION.SDK_INT;
		InputStream in_ic_payment = getClass().getResourceAsStream("ic_payment.png");
		ic_payment = GosuSDKUtils.decodeStream(in_ic_payment);
		InputStream in_img_close = getClass().getResourceAsStream("btn_close_normal.png");
		Bitmap ic_close = GosuSDKUtils.decodeStream(in_img_close);
		InputStream in_img_refresh = getClass().getResourceAsStream("btn_refresh_normal.png");
		Bitmap ic_refresh = GosuSDKUtils.decodeStream(in_img_refresh);
		InputStream in_img_back = getClass().getResourceAsStream("btn_back_normal.png");
		Bitmap ic_back = GosuSDKUtils.decodeStream(in_img_back);

		dialogPayment = new Dialog(mContext,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialogPayment.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Create Content layout
		LinearLayout contentview = new LinearLayout(mContext);
		contentview.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		contentview.setOrientation(LinearLayout.VERTICAL);
		contentview.setBackgroundColor(Color.parseColor("#f2f2f2"));

		// Header view
		RelativeLayout relative1 = new RelativeLayout(mContext);
		relative1.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				GosuSDKConstant.sizeHeight / 15));
		relative1.setBackgroundColor(Color.WHITE);
		relative1.setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout mHeader = new LinearLayout(mContext);
		RelativeLayout.LayoutParams headerparam =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				GosuSDKConstant.sizeHeight / 15);
		headerparam.setMargins(0, 0, 0, 0);
		headerparam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mHeader.setLayoutParams(headerparam);
		mHeader.setOrientation(LinearLayout.HORIZONTAL);
		mHeader.setBackgroundColor(Color.WHITE);
		mHeader.setGravity(Gravity.CENTER);

		// Title
		TextView mTitle = new TextView(mContext);
		LinearLayout.LayoutParams textparam =new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mTitle.setLayoutParams(textparam);
		textparam.setMargins(0, 0, 20, 0);
		mTitle.setGravity(Gravity.CENTER);
		mTitle.setSingleLine();
		mTitle.setTextColor(Color.BLACK);
		mTitle.setTextSize(fontsize - 2);
		mTitle.setTypeface(null, Typeface.BOLD);
		mTitle.setText("Nạp thẻ");

		LinearLayout mImageLayout = new LinearLayout(mContext);
		mImageLayout.setGravity(Gravity.CENTER);
		mImageLayout.setLayoutParams(textparam);

		ImageView mLogo = new ImageView(mContext);
		mLogo.setLayoutParams(new LayoutParams(
				(GosuSDKConstant.sizeHeight / 15) * 3 / 4,
				(GosuSDKConstant.sizeHeight / 15) * 3 / 4));
		if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			mLogo.setBackgroundDrawable(GosuSDKUtils.toDrawable(mContext, ic_payment));
		} else {
			mLogo.setBackground(GosuSDKUtils.toDrawable(mContext, ic_payment));
		}
		mImageLayout.addView(mLogo);
		mHeader.addView(mImageLayout);
		mHeader.addView(mTitle);

		// Close button
		ImageView btnClose = new ImageView(mContext);
		RelativeLayout.LayoutParams closeparam = new RelativeLayout.LayoutParams(
				GosuSDKConstant.sizeHeight / 15, GosuSDKConstant.sizeHeight / 15);
		closeparam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		closeparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		closeparam.setMargins(0, 0, 30, 0);
		btnClose.setLayoutParams(closeparam);
		btnClose.setImageDrawable(GosuSDKUtils.toDrawable(mContext, ic_close));
		
		// Refresh button
		ImageView btnRefresh = new ImageView(mContext);
		RelativeLayout.LayoutParams refreshparam = new RelativeLayout.LayoutParams(
				GosuSDKConstant.sizeHeight / 20, GosuSDKConstant.sizeHeight / 20);
		refreshparam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		refreshparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		refreshparam.setMargins(GosuSDKConstant.sizeHeight / 12, 0, 0, 0);
		btnRefresh.setLayoutParams(refreshparam);
		if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			btnRefresh.setBackgroundDrawable(GosuSDKUtils.toDrawable(mContext, ic_refresh));
		} else {
			btnRefresh.setBackground(GosuSDKUtils.toDrawable(mContext, ic_refresh));
		}

		// Back button
		btnBack = new ImageView(mContext);
		RelativeLayout.LayoutParams backparam = new RelativeLayout.LayoutParams(
				GosuSDKConstant.sizeHeight / 10, GosuSDKConstant.sizeHeight / 10);
		backparam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		backparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		backparam.setMargins(30, 0, 0, 0);
		btnBack.setLayoutParams(backparam);
		btnBack.setImageDrawable(GosuSDKUtils.toDrawable(mContext, ic_back));
		// Starts hidden; the recharge client's onPageFinished shows it on any page other than the
		// prepay start page.
		btnBack.setVisibility(View.INVISIBLE);

		// Body view
		RelativeLayout relative2 = new RelativeLayout(mContext);
		relative2.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		relative2.setBackgroundColor(Color.parseColor("#452a69"));
		relative2.setGravity(Gravity.CENTER_VERTICAL);

		// Webview view
		webviewPayment = new WebView(mContext);
		webviewPayment.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// Progress bar
		progbar = new ProgressBar(mContext);
		RelativeLayout.LayoutParams progrparam =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		progrparam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		progbar.setLayoutParams(progrparam);
		progbar.setVisibility(View.GONE);

		// Add View to Dailog
		relative1.addView(mHeader);
		relative1.addView(btnClose);
		relative1.addView(btnRefresh);
		relative1.addView(btnBack);

		contentview.addView(relative1);
		contentview.addView(relative2);

		relative2.addView(webviewPayment);
		relative2.addView(progbar);
		

		dialogPayment.setContentView(contentview);

		// set button listener
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the payment close button, this one closes without calling the listener.
				dialogPayment.dismiss();
			}
		});
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads the URL last recorded by the payment WebViewClient's onPageFinished.
				webviewPayment.loadUrl(current_url);
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webviewPayment.loadUrl(recharge_url);
			}
		});

		dialogPayment.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP){
						if (webviewPayment.canGoBack()){
							webviewPayment.goBack();
							return true;
						}
					}
				}
				return false;
			}
		});
		dialogPayment.show();
		initDialogRecharge(mOnPaymentListener);

	}
	/**
	 * Posts the query-order parameters that the callback handler placed in mPaymentOauthParams
	 * just before starting this task.
	 */
	private class queryorder_asynctask extends
			AsyncTask<OnPaymentOauthListener, OnPaymentOauthListener, OnPaymentOauthListener> {

		@Override
		protected OnPaymentOauthListener doInBackground(OnPaymentOauthListener... params) {
			http_result = ServiceHelper.post("https://account.sdkpay.example/"
					+ "paygate/queryorder?", mPaymentOauthParams);
			return params[0];
		}

		@Override
		protected void onPostExecute(final OnPaymentOauthListener result) {
			try {
				JSONObject QueryOrderJson = new JSONObject(http_result);
				int Code = QueryOrderJson.getInt("Code");
				// This task needs Code to equal exactly 1, while init accepts any positive Code.
				if (Code == 1) {
					JSONObject DataJson = QueryOrderJson.getJSONObject("Data");
					int res_code = DataJson.getInt("response_code");
					// onPostExecute runs on the UI thread, so the next AsyncTask can be started
					// here; a positive response_code leads to the recharge post.
					if (res_code > 0){
						new mobilerecharge_asynctask().execute(result);
					} else {
						result.onPaymentFailed(DataJson.getString("message"), res_code);
					}
				} else {
					// Any other Code, and missing Data fields (caught below), give code 0.
					result.onPaymentFailed("Query Order Failed", 0);
				}
			} catch (JSONException e) {
				result.onPaymentFailed("Query Order Failed", 0);

				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Posts the order fields stored by PaymentOAuth; it is the last step of the payment chain.
	 */
	private class mobilerecharge_asynctask extends
			AsyncTask<OnPaymentOauthListener, OnPaymentOauthListener, OnPaymentOauthListener> {

		@Override
		protected OnPaymentOauthListener doInBackground(OnPaymentOauthListener... params) {
			http_result = ServiceHelper.post("https://account.sdkpay.example/"
					+ "payment/MobileRecharge?", GosuSDKUtils.getmobilerechargeparam(mContext,
					mOrderId,
					mServiceid,
					mServicekey,
					mOrderInfor,
					mAmount));
			return params[0];
		}

		@Override
		protected void onPostExecute(final OnPaymentOauthListener result) {
			 // Only a parsed status of 1 is success; every other value, including what parseStatus
			 // returns for a bad reply, goes to onPaymentFailed unchanged.
			 int code = GosuSDKUtils.parseStatus(http_result);
			 if (code == 1){
			 result.onPaymentSuccessful("Payment Success");
			 } else {
			 result.onPaymentFailed("Payment Failed", code);
			 }
			super.onPostExecute(result);
		}
	}
	
	


	/**
	 * Enables JavaScript and installs a client that watches every page start for the callback
	 * prefix, then loads confirm_url.
	 */
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	public void initDialogPayment(final OnPaymentOauthListener listener) {
		webviewPayment.getSettings().setJavaScriptEnabled(true);
		webviewPayment.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The check runs in onPageStarted, so the callback page is intercepted as soon as
				// it starts loading, and the progress bar is not shown for it.
				if (url.startsWith("http://sdk-callback.example/")) {
					Uri uri = Uri.parse(url);
					String orderid = uri.getQueryParameter("order_id");
					// Must be reassigned before execute, because queryorder_asynctask reads the
					// field in doInBackground.
					mPaymentOauthParams = GosuSDKUtils.getqueryorderparam(mContext,
							mServiceid,
							mServicekey,
							orderid);
					new queryorder_asynctask().execute(listener);
					// Closed right after the query starts; the result reaches the listener later
					// from the task chain.
					dialogPayment.dismiss();
				} else {
					super.onPageStarted(view, url, favicon);
					progbar.setVisibility(View.VISIBLE);
				}
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Recorded for the recharge refresh button; the recharge client does not update
				// it.
				current_url = url;
				progbar.setVisibility(View.GONE);
			}
		});
		webviewPayment.loadUrl(confirm_url);
	}
	
	/**
	 * Enables JavaScript and installs a client that reports success when the callback URL starts
	 * loading and switches the back button with each finished page; it then loads the prepay page.
	 */
	public void initDialogRecharge(final OnPaymentOauthListener listener) {
		webviewPayment.getSettings().setJavaScriptEnabled(true);
		webviewPayment.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (url.startsWith("http://sdk-callback.example/")) {
					// Reaching the callback prefix alone counts as success; no order query or
					// status check follows in this flow.
					listener.onPaymentSuccessful("Recharge Success");
					dialogPayment.dismiss();
				} else {
					super.onPageStarted(view, url, favicon);
					progbar.setVisibility(View.VISIBLE);
				}
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The back button is hidden only on the prepay start page, the one recharge_url
				// points to.
				if (url.startsWith("https://account.sdkpay.example/"
						+ "Payment/Prepay?")) {
					btnBack.setVisibility(View.INVISIBLE);
				} else {
					btnBack.setVisibility(View.VISIBLE);
				}
				progbar.setVisibility(View.GONE);
			}
		});
		recharge_url = "https://account.sdkpay.example/"
				+ "Payment/Prepay?username="
				+ GosuSDKConstant.username
				+ "&returnURL="
				+ "http://sdk-callback.example/";
		webviewPayment.loadUrl(recharge_url);
	}
}
