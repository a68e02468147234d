/*
 * Shows a full-screen dialog that hosts a WebView running a web payment flow, optionally for one
 * order id, and reports the outcome to an OnPaymentListener. The constructors store the context,
 * listener and order id, then pick a font size from the shorter screen side. showDialogPayment
 * builds the header and web area, wires the clicks and the hardware back key, shows the dialog,
 * and only then calls initDialogPayment, which relies on the views it created. The WebViewClient
 * catches the result page to fire the listener and close the dialog. It also records each finished
 * URL, and that URL drives the back button.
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
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.io.InputStream;

public class DialogPayment {
	public static final String PAYMENT_INTERFACE = "PaymentInterface";
	Context mContext;
	OnPaymentListener mOnPaymentListener = null;
	WebView webviewPayment;
	Dialog dialogPayment;
	/**
	 * Written only in onPageFinished; the refresh and back click handlers read it to decide what
	 * to load.
	 */
	private String current_url;
	String http_result;
	String report_param;
	ProgressBar progbar;
	/**
	 * Shorter side of the display in pixels, so the value is the same in portrait and landscape.
	 */
	private int ScreenWight;
	/**
	 * Passed to setTextSize, whose one-argument form takes sp units; the title uses two less.
	 */
	private int fontsize;
	private int sdk;
	private Bitmap ic_payment;
	/**
	 * An empty string means no order, and initDialogPayment then uses the one-argument parameter
	 * builder.
	 */
	private String mOrderid;
	private TextView mTitle;
	private ImageView btnBack;
	private ImageView mLogo;
	/**
	 * For a 1080x1920 display the shorter side is 1080, which SwitchScreen maps to font size 20.
	 * GosuSDKUtils.swapSize runs before the metrics are read.
	 */
	public DialogPayment(Context context, String orderid, OnPaymentListener onPaymentListener) {
		mContext = context;
		mOnPaymentListener = onPaymentListener;
		mOrderid = orderid;
		GosuSDKUtils.swapSize();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		ScreenWight = ((metrics.heightPixels > metrics.widthPixels)
				? metrics.widthPixels : metrics.heightPixels);
		SwitchScreen(ScreenWight);
	}
	
	/**
	 * Same setup as the order constructor, with the order id set to empty.
	 */
	public DialogPayment(Context context, OnPaymentListener onPaymentListener) {
		mContext = context;
		mOnPaymentListener = onPaymentListener;
		mOrderid = "";
		GosuSDKUtils.swapSize();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		ScreenWight = ((metrics.heightPixels > metrics.widthPixels)
				? metrics.widthPixels : metrics.heightPixels);
		SwitchScreen(ScreenWight);
	}
	
	/**
	 * The two payment callbacks fire from this class's WebViewClient. The link-account callbacks
	 * are reached only through the listener handed to DialogLinkAccount.
	 */
	public interface OnPaymentListener {
		public void onPaymentSuccessful(String message);
		public void onPaymentFailed(String message, int statuscode);
		public void onLinkAccountSuccessful(String access_token, String user_name, String message);
		public void onLinkAccountFailed(String access_token, String user_name, String message);
	}
	
	/**
	 * Maps the shorter screen side to a font size: up to 320 gives 12, up to 480 gives 14, and
	 * anything larger gives 20. For example, 480 gives 14 and 600 gives 20. Zero or negative input
	 * falls into the first branch and gives 12.
	 */
	public void SwitchScreen(int screenwight)
	{
		if (screenwight <= 240) {
			fontsize = 12;
		}
		else if (screenwight <= 320) {
			fontsize = 12;
		}
		else if (screenwight <= 480) {
			fontsize = 14;
		}
		else if (screenwight <= 720) {
			fontsize = 20;
		}
		else if (screenwight <= 1200) {
			fontsize = 20;
		}
		else if (screenwight > 1200) {
			fontsize = 20;
		}
	}
	
	@SuppressLint("NewApi")
	public void showDialogPayment() {
		 // Stored so the background calls below can pick the API-appropriate setter.
		 sdk = android.os.Build.VERSION.SDK_INT;
		 Bitmap ic_close = null, ic_refresh = null, ic_back = null ;
         // Images are loaded as classpath resources that sit beside this class, not from Android
         // resource ids.
         InputStream in_ic_payment = getClass().getResourceAsStream("ic_payment.png");
         ic_payment = GosuSDKUtils.decodeStream(in_ic_payment);
         InputStream in_img_close = getClass().getResourceAsStream("btn_close_normal.png");
         ic_close = GosuSDKUtils.decodeStream(in_img_close);
         InputStream  in_img_refresh = getClass().getResourceAsStream("btn_refresh_normal.png");
         ic_refresh = GosuSDKUtils.decodeStream(in_img_refresh);
         InputStream in_img_back = getClass().getResourceAsStream("btn_back_normal.png");
         ic_back = GosuSDKUtils.decodeStream(in_img_back);
         // The full-screen theme plus FEATURE_NO_TITLE leaves the whole screen to the custom
         // header and the WebView.
         dialogPayment = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
         dialogPayment.requestWindowFeature(Window.FEATURE_NO_TITLE);
         LinearLayout contentview = new LinearLayout(mContext);
         contentview.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
         contentview.setOrientation(LinearLayout.VERTICAL);
         contentview.setBackgroundColor(Color.parseColor("#f2f2f2"));
         //set Style for header
         RelativeLayout relative1 = new RelativeLayout(mContext);
         // The header is one fifteenth of GosuSDKConstant.sizeHeight tall. If that value is 1920,
         // the header is 128 px and the logo below is 128*3/4 = 96 px square, using integer
         // division.
         relative1.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, GosuSDKConstant.sizeHeight/15)); //dimension
         relative1.setBackgroundColor(Color.WHITE); //color
         relative1.setGravity(Gravity.CENTER_VERTICAL);
         
         LinearLayout mHeader = new LinearLayout(mContext);
         RelativeLayout.LayoutParams header_param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, GosuSDKConstant.sizeHeight/15);
         header_param.setMargins(0, 0 , 0, 0); 
         header_param.addRule(RelativeLayout.CENTER_IN_PARENT);
         mHeader.setLayoutParams(header_param);
         mHeader.setOrientation(LinearLayout.HORIZONTAL);
         mHeader.setBackgroundColor(Color.WHITE);
         mHeader.setGravity(Gravity.CENTER);
         
         //title for header
         mTitle = new TextView(mContext);
         LinearLayout.LayoutParams linear_param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
         mTitle.setLayoutParams(linear_param);
         // The margin is set after setLayoutParams but on the same object, so it still applies.
         // The same params also go to mImageLayout, so both get a 20 px right margin.
         linear_param.setMargins(0, 0 , 20, 0); 
         mTitle.setGravity(Gravity.CENTER);
         mTitle.setSingleLine();
         mTitle.setTextColor(Color.BLACK);
         mTitle.setTextSize(fontsize-2);
         mTitle.setTypeface(null, Typeface.BOLD);
         mTitle.setText("Nạp thẻ");
         
         LinearLayout mImageLayout = new LinearLayout(mContext);
         mImageLayout.setGravity(Gravity.CENTER);
         mImageLayout.setLayoutParams(linear_param);
         mLogo = new ImageView(mContext);mLogo.setLayoutParams(
        		 new ViewGroup.LayoutParams(GosuSDKConstant.sizeHeight/15*3/4, 
        				 GosuSDKConstant.sizeHeight/15*3/4));
         // View.setBackground exists only from API 16 (JELLY_BEAN); older devices use
         // setBackgroundDrawable.
         if(sdk < Build.VERSION_CODES.JELLY_BEAN){ mLogo.setBackgroundDrawable(
        		 GosuSDKUtils.toDrawable(mContext, ic_payment));}
			else{		 mLogo.setBackground(
					 GosuSDKUtils.toDrawable(mContext, ic_payment));}
         mImageLayout.addView(mLogo);
         mHeader.addView(mImageLayout);
         
         mHeader.addView(mTitle);
         
         

         ImageView btnClose = new ImageView(mContext);
         LayoutParams  closeparam = new LayoutParams
        		 (GosuSDKConstant.sizeHeight/15, GosuSDKConstant.sizeHeight/15);
         closeparam.addRule(RelativeLayout.CENTER_VERTICAL);
         closeparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         closeparam.setMargins(0, 0, 30, 0);
         btnClose.setLayoutParams(closeparam);
         btnClose.setImageDrawable(GosuSDKUtils.toDrawable(mContext, ic_close));
		 ImageView btnRefresh = new ImageView(mContext);
         LayoutParams refreshparam = new LayoutParams 
        		 (GosuSDKConstant.sizeHeight/20, GosuSDKConstant.sizeHeight/20);
         refreshparam.addRule(RelativeLayout.CENTER_VERTICAL);
         refreshparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
         refreshparam.setMargins(GosuSDKConstant.sizeHeight/12, 0, 0, 0);
         btnRefresh.setLayoutParams(refreshparam);
         if(sdk < Build.VERSION_CODES.JELLY_BEAN){ btnRefresh.setBackgroundDrawable(
        		 GosuSDKUtils.toDrawable(mContext, ic_refresh));}
			else{		 btnRefresh.setBackground(
     GosuSDKUtils.toDrawable(mContext, ic_refresh));}
         btnBack = new ImageView(mContext);
         LayoutParams backparam = new LayoutParams 
        		 (GosuSDKConstant.sizeHeight/10, GosuSDKConstant.sizeHeight/10);
        
         backparam.addRule(RelativeLayout.CENTER_VERTICAL);
         backparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
         backparam.setMargins(30, 0, 0, 0);
         btnBack.setLayoutParams(backparam);
         btnBack.setImageDrawable(GosuSDKUtils.toDrawable(mContext, ic_back)); 
         // The back button starts hidden; onPageFinished shows it on every page except the payment
         // start page.
         btnBack.setVisibility(View.INVISIBLE);
        
         RelativeLayout relative2 = new RelativeLayout(mContext);
         relative2.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)); //dimension
         
         relative2.setBackgroundColor(Color.parseColor("#452a69")); //color
         relative2.setGravity(Gravity.CENTER_VERTICAL);     

         webviewPayment = new WebView(mContext);
         webviewPayment.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
         progbar = new ProgressBar(mContext);
         LayoutParams progb = new LayoutParams 
        		 (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
         progb.addRule(RelativeLayout.CENTER_IN_PARENT);
         progbar.setLayoutParams(progb);
         // The spinner stays hidden until a page starts loading and is hidden again when it
         // finishes.
         progbar.setVisibility(View.GONE);
         
         // Children of the vertical contentview stack in order: header first, then the web area
         // filling the rest.
         contentview.addView(relative1);
         relative1.addView(mHeader);
         relative1.addView(btnClose); 
         relative1.addView(btnBack);
         contentview.addView(relative2);
         relative2.addView(webviewPayment);
         relative2.addView(progbar);
         dialogPayment.setContentView(contentview);
         // Closing dismisses the dialog without calling any listener method.
         btnClose.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				dialogPayment.dismiss();
 			}
 		});
         btnRefresh.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				 webviewPayment.loadUrl(current_url);
 			}
 		});
         // On the Prepay page, back rebuilds the payment start URL with the two-argument parameter
         // builder, even when the order id is empty. On the Recharge page it loads Prepay. On any
         // other page it does nothing.
         btnBack.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 					if(current_url.startsWith("https://id.accounts.example/Payment/Prepay")){
 					String params = GosuSDKUtils.getPaymentparam(mContext, mOrderid);
 					String url_canPayment = "https://id.accounts.example/auth/payment?"+params;
 					webviewPayment.loadUrl(url_canPayment);
 				}else if(current_url.startsWith("https://id.accounts.example/Payment/Recharge")){
 					webviewPayment.loadUrl("https://id.accounts.example/Payment/Prepay");
 				}
 				
 			}
 		});
         // On ACTION_UP of the back key, the listener consumes the event and moves back in WebView
         // history when there is one. Otherwise it returns false, so the dialog's default back
         // handling runs and can close it.
         dialogPayment.setOnKeyListener(new Dialog.OnKeyListener() {

 			@Override
 			public boolean onKey(DialogInterface dialog, int keyCode,
 					KeyEvent event) {
 				if ((keyCode ==  KeyEvent.KEYCODE_BACK))
 		        {
 		  			if (event.getAction() == KeyEvent.ACTION_UP)
 		  				if(webviewPayment.canGoBack() == true)
 		  				{
 		  					webviewPayment.goBack();
 		  					return true;
 		  				}
 		        }
 				return false;
 			}
 		});
         
         // The dialog is shown before the first page is requested, so the spinner and WebView are
         // already on screen when loading starts.
         dialogPayment.show();
         initDialogPayment();
         // For guest sessions a DialogSyncAccount is shown on top of the payment dialog. The
         // choices open DialogLinkAccount with link types 2 and 4 and pass the payment listener
         // through; click_Gosu does nothing.
         if(GosuSDKConstant.isGuest){
        	 new DialogSyncAccount(mContext, new DialogSyncAccount.ProcessDialogSync() {
    			
    			@Override
    			public void click_Gosu() {
    			}
    			
    			@Override
    			public void click_Facebook() {
    				new DialogLinkAccount(mContext, mOnPaymentListener, false).showDialogLink(2);
    			}
    			
    			@Override
    			public void click_Avio() {
    				new DialogLinkAccount(mContext, mOnPaymentListener, false).showDialogLink(4);
    			}
    		}).show();
         }
	}
	
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	public void initDialogPayment() {
		// The payment pages are run with JavaScript enabled.
		webviewPayment.getSettings().setJavaScriptEnabled(true);
		webviewPayment.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The result host is caught when its page starts loading, before any content
				// renders. The response query parameter decides the outcome: "response=1" calls
				// onPaymentSuccessful, while "response=5" calls onPaymentFailed with status 5.
				if(url.startsWith("http://paysdk.example/")) {
					          // parse url to handle
					Uri uri = Uri.parse(url);
					int responce_code = Integer.parseInt(uri.getQueryParameter("response"));
					if(responce_code == 1){
						mOnPaymentListener.onPaymentSuccessful("Payment Success");
					}else{
						mOnPaymentListener.onPaymentFailed("Payment failed",responce_code);
					}

					// The dialog closes after either callback, and the spinner is never shown for
					// the result page.
					dialogPayment.dismiss();
				}else{
					super.onPageStarted(view, url, favicon);
					progbar.setVisibility(View.VISIBLE);
				}
				
			}		

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				 // Returns the default, so the WebView itself follows every link, including the
				 // result host that onPageStarted watches.
				 return super.shouldOverrideUrlLoading(view, url);
			}
			
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The recorded URL feeds refresh and back. The back button is hidden on the
				// payment start page because the back handler has no earlier step from there.
				current_url = url;
				if(current_url.startsWith("https://id.accounts.example/auth/payment?")) {
					btnBack.setVisibility(View.INVISIBLE);
		         	   } else {
		         		   btnBack.setVisibility(View.VISIBLE);
		         	   }
				progbar.setVisibility(View.GONE);
			}
		});
		String params;
		// A non-empty order id selects the builder overload that includes it; otherwise only the
		// context is used.
		if(mOrderid.length() > 0){
		params = GosuSDKUtils.getPaymentparam(mContext, mOrderid);
		} else {
			params = GosuSDKUtils.getPaymentparam(mContext);
		}

		// The payment start URL is the fixed payment path followed by the query string built
		// above.
		String url_canPayment = "https://id.accounts.example/auth/payment?"+params;
		
		webviewPayment.loadUrl(url_canPayment);
	}
}
