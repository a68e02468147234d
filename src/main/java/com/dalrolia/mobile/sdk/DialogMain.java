/*
 * Builds a login chooser dialog entirely in code. The top holds a header with the game's icon and
 * name. Below it, a scroll view contains a play-now button, a labelled row of four image buttons
 * for external sign-in, a separator image, and login and register buttons. The constructor sets
 * pixel sizes from the shorter screen side through SwitchScreen, then createDialog reads those
 * sizes and decodes images bundled as class resources, so SwitchScreen must run first. Every click
 * goes to one method of the caller's ProcessDialogMain and then dismisses the dialog. Releasing
 * the back key is consumed, so the user has to choose an option.
 */
package com.dalrolia.mobile.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;

public class DialogMain extends Dialog implements android.view.View.OnClickListener {
	Activity activity;
	Context context;
	LinearLayout mDialog;

	/**
	 * Holds the shorter display side in pixels, so portrait and landscape choose the same size
	 * set.
	 */
	int ScreenWight;
	Bitmap combo_box, textbox, bg_main_full, btn_duo, btn_gosu, btn_facebook, btn_google_plus, img_open_id, bg_main,
			btn_play, btn_login, btn_reg;
	/**
	 * These are pixel sizes written by SwitchScreen. They stay zero if createDialog runs before
	 * it.
	 */
	int popup_wight, footer_height, header_height, button_height, padding, shadow_height, fontsize;
	/**
	 * Horizontal inset for most rows of the panel. It is zero for the two smallest size sets, so
	 * those rows run edge to edge.
	 */
	int xhdpi_padding;
	Button btnPlaynow, btnLogin, btnRegis;
	ImageView btnDuo, btnGosu, btnFacebook, btnGooglePlus;
	/**
	 * Receives every click. It is assigned after createDialog but before show, so no click can
	 * arrive while it is null.
	 */
	ProcessDialogMain mProcessDialogMain;

	/**
	 * One method per button. The dialog does no work of its own and only dismisses itself after
	 * the chosen method returns.
	 */
	public abstract static class ProcessDialogMain {
		public abstract void click_Playnow();

		public abstract void click_Registry();

		public abstract void click_Login_Avio();

		public abstract void click_Login_Duo();

		public abstract void click_Login_Gosu();

		public abstract void click_Login_Facebook();

		public abstract void click_Login_Google();
	}

	public DialogMain(Context context, ProcessDialogMain processDialogMain) {
		super(context, android.R.style.Theme_Black_NoTitleBar);
		this.context = context;
		// The context must be an Activity; any other Context throws ClassCastException here.
		activity = (Activity) context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// For example, a 1080x1920 display gives 1080, which SwitchScreen puts in its <=1200 set.
		ScreenWight = (metrics.heightPixels > metrics.widthPixels) ? metrics.widthPixels : metrics.heightPixels;
		SwitchScreen(ScreenWight);
		// setContentView needs mDialog, which createDialog creates, so these two calls cannot be
		// swapped.
		createDialog();
		setContentView(mDialog);
		mProcessDialogMain = processDialogMain;
		btnPlaynow.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		btnRegis.setOnClickListener(this);
		btnDuo.setOnClickListener(this);
		btnGosu.setOnClickListener(this);
		btnFacebook.setOnClickListener(this);
		btnGooglePlus.setOnClickListener(this);
		// disable button back
		this.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the release is consumed; the press passes through, but Dialog cancels on
				// back only at release, so back never closes this dialog.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Thresholds are checked in ascending order, and each branch sets all eight fields and
	 * returns. For example, 600 skips the first three tests and lands in the <=720 set, giving
	 * popup_wight 750 and header_height 105. The last test covers every value above 1200, so every
	 * int, including zero or a negative, sets the fields. The last two sets are identical, so
	 * every width above 720 gets the same layout.
	 */
	public void SwitchScreen(int screenwight) {
		if (screenwight <= 240) {
			// QVGA Screen
			popup_wight = 250;
			footer_height = 50;
			header_height = 35;
			button_height = 20;
			padding = 10;
			shadow_height = 15;
			fontsize = 12;
			xhdpi_padding = 0;
			return;
		} else if (screenwight <= 320) {
			// HVGA Screen
			popup_wight = 375;
			footer_height = 75;
			header_height = 52;
			button_height = 30;
			padding = 15;
			shadow_height = 22;
			fontsize = 12;
			xhdpi_padding = 0;
			return;
		} else if (screenwight <= 480) {
			// WVGA Screen
			popup_wight = 500;
			footer_height = 100;
			header_height = 70;
			button_height = 40;
			padding = 20;
			shadow_height = 30;
			fontsize = 14;
			xhdpi_padding = 20;
			return;
		} else if (screenwight <= 720) {
			// XHDPI Screen
			popup_wight = 750;
			footer_height = 150;
			header_height = 105;
			button_height = 60;
			padding = 30;
			shadow_height = 45;
			fontsize = 20;
			xhdpi_padding = 30;
			return;
		} else if (screenwight <= 1200) {
			// XXHDPI Screen
			popup_wight = 1000;
			footer_height = 200;
			header_height = 140;
			button_height = 80;
			padding = 40;
			shadow_height = 60;
			fontsize = 20;
			xhdpi_padding = 40;
			return;
		} else if (screenwight > 1200) {
			// XHXDPI Screen
			popup_wight = 1000;
			footer_height = 200;
			header_height = 140;
			button_height = 80;
			padding = 40;
			shadow_height = 60;
			fontsize = 20;
			xhdpi_padding = 40;
			return;
		}
	}

	@SuppressLint("NewApi")
	public void createDialog() {
		// The SDK level picks setBackgroundDrawable below API 16 and setBackground from API 16 on.
		// The lint suppression is there because each newer call sits behind this check.
		final int sdk = Build.VERSION.SDK_INT;
		mDialog = new LinearLayout(context);
		mDialog.setOrientation(LinearLayout.VERTICAL);
		mDialog.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout.LayoutParams dialog_param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mDialog.setLayoutParams(dialog_param);
		/** Full Image Background **/
		InputStream in_bg_main_full = getClass().getResourceAsStream("bg.png");
		bg_main_full = GosuSDKUtils.decodeStream(in_bg_main_full);
		if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
			mDialog.setBackgroundDrawable(toDrawable(bg_main_full));
		} else {
			mDialog.setBackground(toDrawable(bg_main_full));
		}
		/********* CREATE HEADER ********/
		LinearLayout mHeader = new LinearLayout(context);
		LinearLayout.LayoutParams headerparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				header_height);
		// A 10-pixel gap separates the header from the scroll view below it.
		headerparam.setMargins(0, 0, 0, 10);
		mHeader.setLayoutParams(headerparam);
		mHeader.setOrientation(LinearLayout.HORIZONTAL);
		mHeader.setBackgroundColor(Color.WHITE);
		mHeader.setGravity(Gravity.CENTER);

		TextView mTitle = new TextView(context);
		LinearLayout.LayoutParams textparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mTitle.setLayoutParams(textparam);
		// The margin is set after the params are attached, but it still applies because it is the
		// same object. That object is also given to mImageLayout, so the icon and the title both
		// get a 20-pixel right margin.
		textparam.setMargins(0, 0, 20, 0);
		mTitle.setGravity(Gravity.CENTER);
		mTitle.setSingleLine();
		mTitle.setTextColor(Color.BLACK);
		mTitle.setTextSize(fontsize - 2);
		mTitle.setTypeface(null, Typeface.BOLD);
		mTitle.setText(GosuSDKUtils.getGameName(context));

		LinearLayout mImageLayout = new LinearLayout(context);
		mImageLayout.setGravity(Gravity.CENTER);
		mImageLayout.setLayoutParams(textparam);
		ImageView mLogo = new ImageView(context);
		mLogo.setLayoutParams(
				new ViewGroup.LayoutParams(header_height * 2 / 3, header_height * 2 / 3));
		if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
			mLogo.setBackgroundDrawable(GosuSDKUtils.getGameIconDrawable(context));
		} else {
			mLogo.setBackground(GosuSDKUtils.getGameIconDrawable(context));
		}
		mImageLayout.addView(mLogo);
		mHeader.addView(mImageLayout);
		mHeader.addView(mTitle);
		/*********************************/

		LinearLayout.LayoutParams edt_param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				header_height);
		edt_param.setMargins(xhdpi_padding, 0, xhdpi_padding, 10);

		/****** CreateScrollView *****/
		ScrollView mScrollView = new ScrollView(context);
		LinearLayout.LayoutParams scrollviewparam = new LinearLayout.LayoutParams(
				popup_wight + 40, ViewGroup.LayoutParams.MATCH_PARENT);
		scrollviewparam.setMargins(20, 0, 0, 0);
		mScrollView.setLayoutParams(scrollviewparam);
		InputStream in_bg_main = getClass().getResourceAsStream("bgbottom.png");
		bg_main = GosuSDKUtils.decodeStream(in_bg_main);
		mScrollView.setVerticalScrollBarEnabled(false);
		/****** CreateFooter ******/
		LinearLayout mFooter = new LinearLayout(context);
		LinearLayout.LayoutParams footerparam = new LinearLayout.LayoutParams(popup_wight,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mFooter.setLayoutParams(footerparam);
		mFooter.setOrientation(LinearLayout.VERTICAL);
		mFooter.setPadding(0, 10, 0, 10);
		if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
			mFooter.setBackgroundDrawable(toDrawable(bg_main));
		} else {
			mFooter.setBackground(toDrawable(bg_main));
		}

		LinearLayout.LayoutParams btn_login_param = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, header_height);
		btn_login_param.weight = 1.0f;

		LinearLayout.LayoutParams btn_cancel_param = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, header_height);
		btn_cancel_param.weight = 1.0f;

		/** Playnow Button **/
		btnPlaynow = new Button(context);
		LinearLayout.LayoutParams playnow_param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				header_height);
		// Play-now is the only button with a 10-pixel gap above it as well as below.
		playnow_param.setMargins(xhdpi_padding, 10, xhdpi_padding, 10);
		btnPlaynow.setLayoutParams(playnow_param);
		/** Open Id Button **/
		InputStream in_btn_duo = getClass().getResourceAsStream("duo.png");
		btn_duo = GosuSDKUtils.decodeStream(in_btn_duo);
		InputStream in_btn_gosu = getClass().getResourceAsStream("gosu.png");
		btn_gosu = GosuSDKUtils.decodeStream(in_btn_gosu);
		InputStream in_btn_facebok = getClass().getResourceAsStream("facebook.png");
		btn_facebook = GosuSDKUtils.decodeStream(in_btn_facebok);
		InputStream in_btn_google_plus = getClass().getResourceAsStream("g.png");
		btn_google_plus = GosuSDKUtils.decodeStream(in_btn_google_plus);
		InputStream in_image_open_id = getClass().getResourceAsStream("openidimage.png");
		img_open_id = GosuSDKUtils.decodeStream(in_image_open_id);
		/** BackgroundImage for btnPlaynow **/
		InputStream in_btn_play = getClass().getResourceAsStream("btn_play.png");
		btn_play = GosuSDKUtils.decodeStream(in_btn_play);
		/***/
		InputStream in_btn_login = getClass().getResourceAsStream("btn_login.png");
		btn_login = GosuSDKUtils.decodeStream(in_btn_login);
		/***/
		InputStream in_btn_reg = getClass().getResourceAsStream("btn_reg.png");
		btn_reg = GosuSDKUtils.decodeStream(in_btn_reg);

		LinearLayout mOpenId = new LinearLayout(context);
		LinearLayout.LayoutParams openidparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				header_height);
		openidparam.setMargins(xhdpi_padding, 0, xhdpi_padding, 0);
		mOpenId.setLayoutParams(openidparam);
		mOpenId.setOrientation(LinearLayout.HORIZONTAL);

		// All four image buttons share these params. Each starts header_height wide, and weight 1
		// gives each an equal share of the row's leftover width, so the four always match.
		LinearLayout.LayoutParams btn_openid_param = new LinearLayout.LayoutParams(header_height, header_height);
		btn_openid_param.weight = 1.f;

		LinearLayout.LayoutParams titleopenidparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				header_height / 2);
		titleopenidparam.setMargins(xhdpi_padding, 0, xhdpi_padding, 0);
		TextView mTitleOpenId = new TextView(context);
		mTitleOpenId.setText("Đăng nhập với:");
		mTitleOpenId.setTextColor(Color.BLACK);
		mTitleOpenId.setTypeface(null, Typeface.BOLD);
		mTitleOpenId.setLayoutParams(titleopenidparam);

		btnDuo = new ImageView(context);
		btnDuo.setLayoutParams(btn_openid_param);
		btnGosu = new ImageView(context);
		btnGosu.setLayoutParams(btn_openid_param);
		btnFacebook = new ImageView(context);
		btnFacebook.setLayoutParams(btn_openid_param);
		btnGooglePlus = new ImageView(context);
		btnGooglePlus.setLayoutParams(btn_openid_param);

		/** Separate **/
		LinearLayout mOpenIdImage = new LinearLayout(context);
		LinearLayout.LayoutParams openidimageparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				header_height);
		// The separator is inset twice as far as the other rows, so it looks narrower than the
		// buttons.
		openidimageparam.setMargins(xhdpi_padding * 2, 0, xhdpi_padding * 2, 0);
		mOpenIdImage.setLayoutParams(openidimageparam);
		if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
			mOpenIdImage.setBackgroundDrawable(toDrawable(img_open_id));
		} else {
			mOpenIdImage.setBackground(toDrawable(img_open_id));
		}

		btnLogin = new Button(context);
		btnLogin.setLayoutParams(edt_param);

		btnRegis = new Button(context);
		btnRegis.setLayoutParams(edt_param);

		// The three text buttons take their images as backgrounds, which stretch to the button
		// bounds. The four image buttons instead get image content, set just below.
		if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
			btnPlaynow.setBackgroundDrawable(toDrawable(btn_play));
			btnLogin.setBackgroundDrawable(toDrawable(btn_login));
			btnRegis.setBackgroundDrawable(toDrawable(btn_reg));
		} else {
			btnPlaynow.setBackground(toDrawable(btn_play));
			btnLogin.setBackground(toDrawable(btn_login));
			btnRegis.setBackground(toDrawable(btn_reg));
		}
		btnDuo.setImageDrawable(toDrawable(btn_duo));
		btnGosu.setImageDrawable(toDrawable(btn_gosu));
		btnFacebook.setImageDrawable(toDrawable(btn_facebook));
		btnGooglePlus.setImageDrawable(toDrawable(btn_google_plus));

		// The order of addView calls sets left-to-right order in the row and top-to-bottom order
		// in the footer.
		mOpenId.addView(btnDuo);
		mOpenId.addView(btnGosu);
		mOpenId.addView(btnFacebook);
		mOpenId.addView(btnGooglePlus);

		mFooter.addView(btnPlaynow);
		mFooter.addView(mTitleOpenId);
		mFooter.addView(mOpenId);
		mFooter.addView(mOpenIdImage);
		mFooter.addView(btnLogin);
		mFooter.addView(btnRegis);

		// Scaling to 0.95 only changes drawing around each view's center. Layout sizes stay as
		// measured, so every row keeps its full slot with a small visual border.
		mOpenId.setScaleX(0.95f);
		mOpenId.setScaleY(0.95f);
		mTitleOpenId.setScaleX(0.95f);
		mTitleOpenId.setScaleY(0.95f);
		mOpenIdImage.setScaleX(0.95f);
		mOpenIdImage.setScaleY(0.95f);
		btnPlaynow.setScaleX(0.95f);
		btnPlaynow.setScaleY(0.95f);
		btnLogin.setScaleX(0.95f);
		btnLogin.setScaleY(0.95f);
		btnRegis.setScaleX(0.95f);
		btnRegis.setScaleY(0.95f);
		/** Create Dialog Layout. **/
		mDialog.addView(mHeader);
		mScrollView.addView(mFooter);
		mDialog.addView(mScrollView);
	}

	public Drawable toDrawable(Bitmap bitmap) {
		// Passing the resources lets BitmapDrawable apply the display density to the bitmap.
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	@Override
	public void onClick(View v) {
		// Each branch runs the callback before dismissing. The final else catches btnGooglePlus,
		// the only registered view with no explicit branch, because the constructor registers this
		// listener on exactly seven views.
		if (v == btnPlaynow) {
			mProcessDialogMain.click_Playnow();
			dismiss();
		} else if (v == btnLogin) {
			mProcessDialogMain.click_Login_Avio();
			dismiss();
		} else if (v == btnRegis) {
			mProcessDialogMain.click_Registry();
			dismiss();
		} else if (v == btnDuo) {
			mProcessDialogMain.click_Login_Duo();
			dismiss();
		} else if (v == btnGosu) {
			mProcessDialogMain.click_Login_Gosu();
			dismiss();
		} else if (v == btnFacebook) {
			mProcessDialogMain.click_Login_Facebook();
			dismiss();
		} else {
			mProcessDialogMain.click_Login_Google();
			dismiss();
		}
	}
}
