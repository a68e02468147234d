/*
 * Builds an account-linking dialog entirely in code and routes its button clicks to a
 * caller-supplied ProcessDialogSync. The constructor first picks size constants from the screen's
 * shorter side through SwitchScreen, then calls createDialog, which reads those constants to lay
 * out a header with title and close icon, a description, and a footer holding the AVIO and
 * Facebook buttons over bitmaps loaded from classpath resources. That order matters: createDialog
 * needs the sizes, and the click listeners can only be attached once createDialog has created the
 * buttons. The back key is consumed, so the dialog closes only through onClick.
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
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

public class DialogSyncAccount extends Dialog implements
View.OnClickListener{

	int popup_wight;
	int footer_height, header_height, button_height,padding,shadow_height,fontsize;
	int xhdpi_padding;

	Context context;
	Activity activity;

	LinearLayout mDialog;

	ImageView mClose;
	Button btnAvio, btnGosu, btnFacebook;
	Bitmap bg_main, btn_bg, ic_btn_close;

	/**
	 * Holds the most recently constructed dialog; each new construction overwrites it.
	 */
	public static DialogSyncAccount instance;

	/**
	 * Callback contract implemented by the caller; onClick invokes one method per button.
	 */
	public abstract static class ProcessDialogSync {
		public abstract void click_Avio();
		public abstract void click_Gosu();
		public abstract void click_Facebook();
	}

	ProcessDialogSync mProcessDialogSync;

	public DialogSyncAccount(Context mcontext, ProcessDialogSync processDialogSync) {
		super(mcontext);
		context= mcontext;
		instance = this;
		// The context must be an Activity, otherwise this cast throws ClassCastException.
		activity = (Activity) mcontext;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Uses the shorter side so rotation does not change the size bucket; for example, a
		// 1080x1920 screen gives 1080, which selects the 1000-pixel popup width.
		this.ScreenWight = (dm.heightPixels > dm.widthPixels) ? dm.widthPixels
				: dm.heightPixels;
		SwitchScreen(ScreenWight);
		
		createDialog();
		setContentView(mDialog);
		this.mProcessDialogSync= processDialogSync;
		
		btnAvio.setOnClickListener(this);
		btnGosu.setOnClickListener(this);
		btnFacebook.setOnClickListener(this);
		mClose.setOnClickListener(this);
		// Swallow the back key so the dialog cannot be dismissed with it
		setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Returning true on release consumes the back key. Key presses and all other
					// keys return false and keep their normal handling.
					if (event.getAction() == KeyEvent.ACTION_UP) {
						return true;
					}
				}
				return false;
			}
		});

	}

	int ScreenWight;

	/**
	 * Maps the screen width to pixel sizes in fixed buckets (≤240, ≤320, ≤480, ≤720, ≤1200,
	 * >1200), so every int input sets all fields. For example, 720 gives popup width 750, header
	 * 105, font 20 and xhdpi_padding 30. Anything above 720 gets the same values.
	 */
	public void SwitchScreen(int screenwight) {
		if (screenwight <= 240) {
			popup_wight = 250;
			footer_height = 50;
			header_height = 35;
			button_height = 20;
			padding = 10;
			shadow_height = 15;
			fontsize = 12;
			
			xhdpi_padding = 0;
		}
		else if (screenwight <= 320) {
			popup_wight = 375;
			footer_height = 75;
			header_height = 52;
			button_height = 30;
			padding = 15;
			shadow_height = 22;
			fontsize = 12;
			xhdpi_padding = 0;
		} else if (screenwight <= 480) {
			popup_wight = 500;
			footer_height = 100;
			header_height = 70;
			button_height = 40;
			padding = 20;
			shadow_height = 30;
			fontsize=14;
			xhdpi_padding = 20;
		} else if (screenwight <= 720) {
			popup_wight = 750;
			footer_height = 150;
			header_height = 105;
			button_height = 60;
			padding = 30;
			shadow_height = 45;
			fontsize = 20;
			xhdpi_padding = 30;

		} else if (screenwight <= 1200) {
			popup_wight = 1000;
			footer_height = 200;
			header_height = 140;
			button_height = 80;
			padding = 40;
			fontsize = 20;
			shadow_height = 60;
			xhdpi_padding = 40;
		} else if (screenwight > 1200) {
			popup_wight = 1000;
			footer_height = 200;
			header_height = 140;
			button_height = 80;
			padding = 40;
			fontsize = 20;
			shadow_height = 60;
			xhdpi_padding = 40;
		}

	}

	/**
	 * setBackground is API 16 and is reached only after the runtime SDK check below, so the lint
	 * warning is suppressed.
	 */
	@SuppressLint("NewApi")
	public void createDialog() {

		final int sdk = android.os.Build.VERSION.SDK_INT;

		mDialog = new LinearLayout(context);

		mDialog.setOrientation(LinearLayout.VERTICAL);
		mDialog.setGravity(Gravity.CENTER_HORIZONTAL);

		LinearLayout.LayoutParams dialog_param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		mDialog.setLayoutParams(dialog_param);
		mDialog.setBackgroundColor(Color.WHITE);

		// Header
		LinearLayout mHeader = new LinearLayout(context);
		LinearLayout.LayoutParams headerparam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, header_height);
		headerparam.setMargins(0, 0, 0, xhdpi_padding / 2);

		mHeader.setLayoutParams(headerparam);
		mHeader.setOrientation(LinearLayout.HORIZONTAL);
		mHeader.setBackgroundColor(Color.WHITE);
		mHeader.setGravity(Gravity.CENTER);

		// Title
		TextView mTitle = new TextView(context);
		LinearLayout.LayoutParams textparam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textparam.weight = 1;
		mTitle.setLayoutParams(textparam);
		// The margin still applies after setLayoutParams because the view keeps this same params
		// object. With header_height 105, the left margin is 70, which matches the close icon's
		// width.
		textparam.setMargins((header_height * 2 / 3), 0, 20, 0);
		mTitle.setGravity(Gravity.CENTER);
		mTitle.setSingleLine();
		mTitle.setTextColor(Color.BLACK);
		mTitle.setTextSize(fontsize-2);
		mTitle.setTypeface(null, Typeface.BOLD);
		mTitle.setText("Liên kết tài khoản");

		LinearLayout mImageLayout = new LinearLayout(context);
		mImageLayout.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams iconparam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textparam.weight = 8;
		iconparam.setMargins(0, 0, 10, 5);

		mImageLayout.setLayoutParams(iconparam);

		// close
		mClose = new ImageView(context);
		// The close icon is two thirds of the header height in each dimension, for example 70x70
		// when header_height is 105.
		mClose.setLayoutParams(new ViewGroup.LayoutParams((header_height * 2 / 3),
				(header_height * 2 / 3)));

		// A relative resource name resolves against this class's package on the classpath, not
		// against Android res folders.
		InputStream in_btn_close = getClass().getResourceAsStream(
				"close_nofocus.png");
		ic_btn_close = GosuSDKUtils.decodeStream(in_btn_close);

		if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			mClose.setBackgroundDrawable(GosuSDKUtils.toDrawable(context,ic_btn_close));
		} else {
			mClose.setBackground( GosuSDKUtils.toDrawable(context,ic_btn_close));
		}
		mHeader.addView(mTitle);

		mImageLayout.addView(mClose);

		mHeader.addView(mImageLayout);

		// Content
		TextView mTitleSync= new TextView(context);
		mTitleSync.setText("Liên kết tài khoản");
		LinearLayout.LayoutParams textparamtitle = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textparamtitle.setMargins(0, 0, 0, xhdpi_padding*2);
		mTitleSync.setLayoutParams(textparamtitle);
		mTitleSync.setGravity(Gravity.CENTER);
		mTitleSync.setSingleLine();
		mTitleSync.setTextColor(Color.BLACK);
		mTitleSync.setTextSize(fontsize);
		mTitleSync.setTypeface(null, Typeface.BOLD);
		
		TextView mDesciption = new TextView(context);
		mDesciption.setText("Hãy liên kết tài khoản hiện tại với AIVO/Facebook để nhận được sự hỗ trợ tốt nhất! Thêm bạn - thêm quà - lại thêm vui!");
		LinearLayout.LayoutParams textparamdes = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textparamdes.setMargins(0, 0, 0, xhdpi_padding);
		mDesciption.setLayoutParams(textparamdes);
		mDesciption.setGravity(Gravity.CENTER);
		// Fixed to four lines, so the description's height stays the same whatever the text
		// length.
		mDesciption.setLines(4);
		mDesciption.setTextColor(Color.parseColor("#000000"));
		mDesciption.setTextSize(fontsize-4);
		
		LinearLayout Content_Footer = new LinearLayout(context);
		
		Content_Footer.setLayoutParams(new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		Content_Footer.setOrientation(LinearLayout.VERTICAL);
		Content_Footer.setGravity(Gravity.CENTER_HORIZONTAL);
		
		InputStream in_bgbottom = getClass().getResourceAsStream("bgbottom.png");
		bg_main = GosuSDKUtils.decodeStream(in_bgbottom);
		
		if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			Content_Footer.setBackgroundDrawable(toDrawable(bg_main));
		} else {
			Content_Footer.setBackground(toDrawable(bg_main));
		}


		// mContent
		LinearLayout mContent = new LinearLayout(context);
		mContent.setLayoutParams(new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		mContent.setOrientation(LinearLayout.VERTICAL);

		// One params object is shared by all three buttons: header_height tall, with xhdpi_padding
		// on the sides and bottom. At the 720 bucket that is 105 px plus a 30 px margin.
		LinearLayout.LayoutParams edt_param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, header_height);
		edt_param.setMargins(xhdpi_padding, 0, xhdpi_padding ,xhdpi_padding);

		mContent.addView(mDesciption);
		

		// Footer
		LinearLayout mFooter = new LinearLayout(context);
		// The footer has a fixed size of popup_wight by twice footer_height. At the 720 bucket
		// that is 750x300, enough for two 105 px buttons with 30 px bottom margins (270 px).
		mFooter.setLayoutParams(new ViewGroup.LayoutParams(popup_wight,
				footer_height*2));
		mFooter.setOrientation(LinearLayout.VERTICAL);
		
		InputStream in_btn_bg = getClass().getResourceAsStream("btn_bg.png");
		btn_bg = GosuSDKUtils.decodeStream(in_btn_bg);

		//Button
		btnAvio  = new Button(context);
		btnAvio.setLayoutParams(edt_param);
		btnAvio.setText("AVIO");
		btnAvio.setTextColor(Color.parseColor("#FFFFFF"));
		btnAvio.setTypeface(null, Typeface.BOLD);
		
		// Button
		btnGosu = new Button(context);
		btnGosu.setLayoutParams(edt_param);
		btnGosu.setText("Gosu");
		btnGosu.setTextColor(Color.parseColor("#FFFFFF"));
		btnGosu.setTypeface(null, Typeface.BOLD);
		
		// Button
		btnFacebook = new Button(context);
		btnFacebook.setLayoutParams(edt_param);
		btnFacebook.setText("Facebook");
		btnFacebook.setTextColor(Color.parseColor("#FFFFFF"));
		btnFacebook.setTypeface(null, Typeface.BOLD);

		
		// Each button gets its own BitmapDrawable over the shared bitmap, because toDrawable
		// builds a new wrapper on each call.
		if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			btnAvio.setBackgroundDrawable(toDrawable(btn_bg));
			btnGosu.setBackgroundDrawable(toDrawable(btn_bg));
			btnFacebook.setBackgroundDrawable(toDrawable(btn_bg));
		} else {
			btnAvio.setBackground(toDrawable(btn_bg));
			btnGosu.setBackground(toDrawable(btn_bg));
			btnFacebook.setBackground(toDrawable(btn_bg));
		}
		mFooter.addView(btnAvio);
		mFooter.addView(btnFacebook);
		// Final tree: the header, then Content_Footer, which stacks the description container
		// above the button footer on the bgbottom background.
		mDialog.addView(mHeader);
		Content_Footer.addView(mContent);
		Content_Footer.addView(mFooter);
		mDialog.addView(Content_Footer);
		
	}
	

	/**
	 * Passing the context's Resources lets the drawable scale the bitmap for the screen density.
	 */
	public Drawable toDrawable(Bitmap bitmap){
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the stored fields. AVIO and Facebook leave the
		// dialog open; Gosu and the close icon dismiss it.
		if (v==btnAvio) {
			mProcessDialogSync.click_Avio();
		} else if (v==btnGosu) {
			mProcessDialogSync.click_Gosu();
			this.dismiss();
		}
		else if (v==btnFacebook) {
			mProcessDialogSync.click_Facebook();
		}else if (v == mClose) {
			this.dismiss();
		}
	}



}
