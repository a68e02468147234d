/*
 * Builds a full-screen dialog in code for entering a prepaid phone card. It has a green header, a
 * scrollable body with a carrier spinner plus code and serial fields, and a footer with Purchase
 * and Cancel buttons. The constructor measures the shorter screen side and SwitchScreen picks
 * pixel sizes from it; createDialog then builds the view tree from those sizes, so the two must
 * run in that order. onClick handles both buttons: it validates the fields, copies them into the
 * public result fields, and only then calls the caller's ProcessDialogPayment callback and
 * dismisses.
 */
package com.dalrolia.mobile.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DialogPaymentMwork extends Dialog implements OnClickListener {
	/**
	 * Callback supplied by the caller. onClick invokes one of its two methods per accepted click,
	 * each time just before dismissing the dialog.
	 */
	public abstract static class ProcessDialogPayment {
		/**
		 * Called only after both fields are non-empty and mIDCard, mCardCode and mCardType have
		 * been filled, so an implementation can read those fields from the dialog here.
		 */
		public abstract void click_Ok();

		public abstract void click_Cancel();

	}

	Context context;
	Activity activity;
	Button btnOk, btnCancel;
	public EditText IDCard, CardCode;
	LinearLayout mDialog;
	/**
	 * Shorter of the display's width and height in pixels, so it is the portrait width whatever
	 * the current orientation; every size chosen in SwitchScreen depends on it.
	 */
	int ScreenWight;
	/**
	 * Spinner position captured on a valid OK: 0 Mobifone, 1 Viettel, 2 Vinaphone, matching the
	 * order the entries are added to TypeCardArray.
	 */
	public int mCardType;
	/**
	 * Raw text of the serial and code fields, copied only when OK passes validation; they stay
	 * null until then.
	 */
	public String mIDCard, mCardCode;
	Bitmap bg_main_full, bg_main, combo_box, textbox;
	List<String> TypeCardArray;
	Bitmap btn_payment_focus, btn_payment_normal, btn_cancel_focus,
			btn_cancel_normal, ic_payment;

	/**
	 * Pixel sizes set by SwitchScreen, except fontsize, which setTextSize reads as sp; all are
	 * zero until SwitchScreen runs.
	 */
	int footer_height, popup_wight, header_height, button_height, padding,
			shadow_height, xhdpi_padding, fontsize;

	ProcessDialogPayment mProcessDialogPayment;
	Spinner CardType;
	boolean telco_or_vcoin = false;

	public DialogPaymentMwork(Context context, boolean telco_or_vcoin,
			ProcessDialogPayment processDialogPayment) {
		// The platform fullscreen no-title theme makes the window fill the display instead of
		// floating as a small dialog.
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.context = context;
		this.telco_or_vcoin = telco_or_vcoin;
		// The cast requires the dialog to be created with an Activity context; any other Context
		// throws ClassCastException here.
		activity = (Activity) context;

		// Must come before setContentView below, since Android rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final DisplayMetrics dm = context.getResources().getDisplayMetrics();
		ScreenWight = dm.heightPixels > dm.widthPixels ? dm.widthPixels
				: dm.heightPixels;

		// Sizes must be chosen before createDialog, which reads them; otherwise every view would
		// be built with zero heights and margins.
		SwitchScreen(ScreenWight);

		createDialog();
		setContentView(mDialog);

		mProcessDialogPayment = processDialogPayment;

		// Listeners are attached after createDialog because btnOk and btnCancel are created there
		// and are null before it.
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

	}

	/* Thiết kế cho dialog theo độ phân giải */
	public void SwitchScreen(int ScreenWight) {
		// Buckets are upper-inclusive. For example, a 1080x1920 phone gives ScreenWight 1080,
		// passes the 720 bucket and lands in the 1200 one with popup_wight 1000 and fontsize 20.
		if (ScreenWight <= 240) {
			popup_wight = 250;
			footer_height = 50;
			header_height = 35;
			button_height = 20;
			padding = 10;
			shadow_height = 15;
			fontsize = 12;
			// xhdpi_padding is zero for the two smallest buckets, so every margin built from it
			// disappears there.
			xhdpi_padding = 0;

		} else if (ScreenWight <= 320) {
			popup_wight = 375;
			footer_height = 75;
			header_height = 52;
			button_height = 30;
			padding = 15;
			shadow_height = 22;
			fontsize = 12;
			xhdpi_padding = 0;

		} else if (ScreenWight <= 480) {
			popup_wight = 500;
			footer_height = 100;
			header_height = 70;
			button_height = 40;
			padding = 20;
			shadow_height = 30;
			fontsize = 14;
			xhdpi_padding = 20;
		} else if (ScreenWight <= 720) {
			popup_wight = 750;
			footer_height = 150;
			header_height = 105;
			button_height = 60;
			padding = 30;
			shadow_height = 45;
			fontsize = 20;
			xhdpi_padding = 30;
		} else if (ScreenWight <= 1200) {
			popup_wight = 1000;
			footer_height = 200;
			header_height = 140;
			button_height = 80;
			padding = 40;
			shadow_height = 60;
			fontsize = 20;
			xhdpi_padding = 40;
		} else if (ScreenWight > 1200) {
			popup_wight = 1000;
			footer_height = 200;
			header_height = 140;
			button_height = 80;
			padding = 40;
			shadow_height = 60;
			fontsize = 20;
			xhdpi_padding = 40;
		}
	}

	/**
	 * Silences the lint check for setBackground, which only runs on Jelly Bean (API 16) and later
	 * because of the sdk check below.
	 */
	@SuppressLint("NewApi")
	public void createDialog() {
		int sdk = android.os.Build.VERSION.SDK_INT;
		/* Khung giao diện chia làm 3 phần: header, content, footer */
		/* Tạo layout tổng chứa nội dung dialog */
		mDialog = new LinearLayout(context);
		// The tree is mDialog (vertical) holding the header, then a ScrollView wrapping
		// Content_Footer, which holds the form content and then the button footer.
		mDialog.setOrientation(LinearLayout.VERTICAL);
		mDialog.setGravity(Gravity.CENTER_HORIZONTAL);
		LayoutParams dialog_param = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mDialog.setLayoutParams(dialog_param);
		InputStream in_bg_main_full = getClass().getResourceAsStream("bg.png");
		bg_main_full = GosuSDKUtils.decodeStream(in_bg_main_full);
		mDialog.setBackgroundColor(Color.WHITE);

		/* gán header cho dialog */

		LinearLayout mHeader = new LinearLayout(context);
		LinearLayout.LayoutParams headerparam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, header_height);
		headerparam.setMargins(0, 0, 0, xhdpi_padding);
		mHeader.setLayoutParams(headerparam);
		mHeader.setOrientation(LinearLayout.HORIZONTAL);
		mHeader.setBackgroundColor(Color.parseColor("#54a10d"));
		mHeader.setGravity(Gravity.CENTER);

		/* Tạo textview chứa tiêu đề dialog */
		TextView mTitle = new TextView(context);
		LayoutParams textparam = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mTitle.setLayoutParams(textparam);
		// textparam is also handed to mImageLayout below, so this right margin of 20 px applies to
		// both the title and the icon holder, even though it is set after setLayoutParams.
		textparam.setMargins(0, 0, 20, 0);
		mTitle.setGravity(Gravity.CENTER);
		mTitle.setSingleLine();
		mTitle.setTextColor(Color.WHITE);
		// The title is 2 sp smaller than the body text, for example 18 sp when fontsize is 20.
		mTitle.setTextSize(fontsize - 2);
		mTitle.setTypeface(null, Typeface.BOLD);
		mTitle.setText("Nạp thẻ");
		/* Icon thanh toán */
		LinearLayout mImageLayout = new LinearLayout(context);
		mImageLayout.setGravity(Gravity.CENTER);
		mImageLayout.setLayoutParams(textparam);
		ImageView mLogo = new ImageView(context);
		// The icon is a square two thirds of the header height, for example 105 * 2 / 3 = 70 px in
		// the 720 bucket.
		mLogo.setLayoutParams(new ViewGroup.LayoutParams(header_height * 2 / 3,
				header_height * 2 / 3));
		InputStream in_ic_payment = getClass().getResourceAsStream(
				"ic_payment.png");
		ic_payment = GosuSDKUtils.decodeStream(in_ic_payment);
		// setBackground exists only from Jelly Bean on, so older devices fall back to the
		// deprecated setBackgroundDrawable.
		if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
			mLogo.setBackgroundDrawable(GosuSDKUtils.toDrawable(context, ic_payment));
		} else {
			mLogo.setBackground(GosuSDKUtils.toDrawable(context, ic_payment));
		}
		mImageLayout.addView(mLogo);
		mHeader.addView(mImageLayout);

		/* addview */
		mHeader.addView(mTitle);
		/* -----===== End header =====----- */

		TextView mTitlePhone = new TextView(context);
		mTitlePhone.setText("Phone Card");
		LayoutParams textparamphone = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textparamphone.setMargins(0, 0, 0, 2 * xhdpi_padding);
		mTitlePhone.setLayoutParams(textparamphone);
		mTitlePhone.setGravity(Gravity.CENTER);
		mTitlePhone.setSingleLine();
		mTitlePhone.setTextColor(Color.parseColor("#000000"));
		mTitlePhone.setTextSize(fontsize);
		mTitlePhone.setTypeface(null, Typeface.BOLD);

		/* Gán scrollview */
		ScrollView scrollview = new ScrollView(context);
		scrollview.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		InputStream in_bg_main = getClass().getResourceAsStream("bgbottom.png");
		bg_main = GosuSDKUtils.decodeStream(in_bg_main);
		scrollview.setVerticalScrollBarEnabled(false);
		/* LinearLayout chứa nội dung (content, footer) */
		LinearLayout Content_Footer = new LinearLayout(context);
		Content_Footer.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		Content_Footer.setOrientation(LinearLayout.VERTICAL);
		Content_Footer.setGravity(Gravity.CENTER_HORIZONTAL);

		/* Tạo các edittext chứa mã thẻ và số thẻ */
		LinearLayout mContent = new LinearLayout(context);
		mContent.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mContent.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout typeCardLayout = new LinearLayout(context);
		// The spinner row is one and a half header heights tall, for example 105 * 3 / 2 = 157 px
		// after integer division in the 720 bucket.
		typeCardLayout
				.setLayoutParams(new ViewGroup.LayoutParams(
						LayoutParams.MATCH_PARENT, header_height * 3 / 2));
		typeCardLayout.setOrientation(LinearLayout.HORIZONTAL);
		typeCardLayout.setGravity(Gravity.CENTER);
		// This one params object is reused by both edit texts, so changing it moves both.
		LinearLayout.LayoutParams edt_param = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, header_height);
		edt_param.setMargins(xhdpi_padding, 0, xhdpi_padding, xhdpi_padding);
		InputStream in_combo_box = getClass().getResourceAsStream(
				"combo_box.png");
		combo_box = GosuSDKUtils.decodeStream(in_combo_box);

		CardType = new Spinner(context);
		LinearLayout.LayoutParams spn_param = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, header_height);
		spn_param.setMargins(xhdpi_padding, 0, xhdpi_padding, xhdpi_padding);
		CardType.setLayoutParams(spn_param);
		CardType.setGravity(Gravity.CENTER);
		TypeCardArray = new ArrayList<String>();

		// These indices are what getSelectedItemPosition returns in onClick and stores in
		// mCardType.
		TypeCardArray.add(0, "Mobifone");
		TypeCardArray.add(1, "Viettel");
		TypeCardArray.add(2, "Vinaphone");

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				context, android.R.layout.simple_spinner_item,
				TypeCardArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		CardType.setAdapter(adapter);
		
		IDCard = new EditText(context);
		IDCard.setLayoutParams(edt_param);
		IDCard.setPadding(padding, padding, padding, padding);
		IDCard.setSingleLine();
		IDCard.setHint("Enter card serial");

		CardCode = new EditText(context);
		CardCode.setLayoutParams(edt_param);
		CardCode.setPadding(padding, padding, padding, padding);
		CardCode.setSingleLine();
		CardCode.setHint("Enter card code");

		typeCardLayout.addView(CardType);
		
		mContent.addView(mTitlePhone);
		mContent.addView(typeCardLayout);
		// The card code field is placed above the serial field, although onClick validates the
		// serial first.
		mContent.addView(CardCode);
		mContent.addView(IDCard);

		/* Gán footer chứa button thanh toán */
		LinearLayout mFooter = new LinearLayout(context);
		// The footer has a fixed pixel width taken from popup_wight, for example 750 by 150 px in
		// the 720 bucket.
		mFooter.setLayoutParams(new ViewGroup.LayoutParams(popup_wight,
				footer_height));
		mFooter.setOrientation(LinearLayout.HORIZONTAL);

		// Load Image Button
		InputStream in_btn_payment_focus = getClass().getResourceAsStream(
				"btn_payment_focus.png");
		btn_payment_focus = GosuSDKUtils.decodeStream(in_btn_payment_focus);
		InputStream in_btn_payment_normal = getClass().getResourceAsStream(
				"btn_payment_normal.png");
		btn_payment_normal = GosuSDKUtils.decodeStream(in_btn_payment_normal);
		LinearLayout.LayoutParams btn_ok_param = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, header_height);

		// Both buttons carry weight 1, so after their wrapped widths they split the footer's
		// leftover width equally.
		btn_ok_param.weight = 1;
		LinearLayout.LayoutParams btn_cancel_param = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, header_height);
		btn_cancel_param.weight = 1;
		/* btnOk */
		btnOk = new Button(context);
		btn_ok_param.setMargins(xhdpi_padding, 0, xhdpi_padding, padding);
		btnOk.setLayoutParams(btn_ok_param);
		btnOk.setText("Purchase");
		btnOk.setTextColor(Color.parseColor("#FFFFFF"));
		// A flat header-green background means Purchase has no separate pressed or focused image,
		// unlike Cancel.
		btnOk.setBackgroundColor(Color.parseColor("#54a10d"));

		// Load Image Cancel Button
		InputStream in_btn_cancel_focus = getClass().getResourceAsStream(
				"btn_cancel_focus.png");
		btn_cancel_focus = GosuSDKUtils.decodeStream(in_btn_cancel_focus);
		InputStream in_btn_cancel_normal = getClass().getResourceAsStream(
				"btn_cancel_normal.png");
		btn_cancel_normal = GosuSDKUtils.decodeStream(in_btn_cancel_normal);

		/* btnCancel */
		btnCancel = new Button(context);
		btn_cancel_param.setMargins(xhdpi_padding, 0, padding, padding);
		btnCancel.setLayoutParams(btn_cancel_param);
		StateListDrawable btn_cancel_selector = new StateListDrawable();
		btn_cancel_selector.addState(
				new int[] { android.R.attr.state_pressed },
				toDrawable(btn_cancel_focus));
		btn_cancel_selector.addState(
				new int[] { android.R.attr.state_focused },
				toDrawable(btn_cancel_focus));
		// StateListDrawable uses the first state set that matches, so the empty set must come last
		// as the default, or it would hide the pressed and focused images.
		btn_cancel_selector.addState(new int[] {},
				toDrawable(btn_cancel_normal));
		btnCancel.setBackgroundDrawable(btn_cancel_selector);

		/* add view footer */
		mFooter.addView(btnOk);
		mFooter.addView(btnCancel);
		mDialog.addView(mHeader);
		Content_Footer.addView(mContent);
		Content_Footer.addView(mFooter);
		scrollview.addView(Content_Footer);
		mDialog.addView(scrollview);
	}

	@SuppressWarnings("deprecation")
	public Drawable toDrawable(Bitmap bitmap) {
		// Passing the Resources lets the drawable scale the bitmap for the screen density.
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	public void onClick(View v) {
		// Views are compared by identity against the two buttons; a click from any other view does
		// nothing.
		if (v == btnCancel) {
			mProcessDialogPayment.click_Cancel();
			dismiss();
		} else if (v == btnOk) {

			// Only an exactly empty string is rejected, so whitespace passes. Clearing the other
			// field's error leaves only one message visible at a time.
			if (IDCard.getText().toString().equals("")) {
				IDCard.setError("Vui lòng nhập số thẻ");
				CardCode.setError(null);
				return;
			} else if (CardCode.getText().toString().equals("")) {
				CardCode.setError("Vui lòng nhập mã số thẻ");
				IDCard.setError(null);
				return;
			} else {
				// Results are stored before click_Ok so the callback sees the current values.
				mIDCard = IDCard.getText().toString();
				mCardCode = CardCode.getText().toString();
				mCardType = CardType.getSelectedItemPosition();

				// The callback runs while the dialog is still showing; dismiss follows right after
				// it returns.
				mProcessDialogPayment.click_Ok();
				dismiss();
			}

		}
	}

}
