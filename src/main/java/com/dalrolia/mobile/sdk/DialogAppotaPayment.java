/*
 * Builds a full-screen dialog, entirely in code, that collects a prepaid phone card: a carrier
 * picked from a spinner, plus a card code and a card serial typed into text fields. The
 * constructor measures the shorter screen side, and SwitchScreen maps it to a size tier.
 * createDialog then reads those tier fields to build the header, form and footer before
 * setContentView. On Purchase, onClick checks that both text fields are non-empty, copies their
 * text and the spinner position into public fields, then calls the callback's click_Ok and
 * dismisses. Cancel calls click_Cancel and dismisses without reading the form.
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
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DialogAppotaPayment extends Dialog implements View.OnClickListener {

	Button btnOk = null, btnCancel = null;
	/**
	 * IDCard is the serial field and CardCode is the code field, judging by their hints; both are
	 * created in createDialog and are null before it runs.
	 */
	public EditText IDCard = null, CardCode = null;
	Context context;
	Activity activity;
	LinearLayout mDialog;
	/**
	 * Holds the shorter screen side in pixels, not necessarily the width, so the tier stays the
	 * same in portrait and landscape.
	 */
	int ScreenWight;
	/**
	 * These bitmaps are decoded in createDialog from PNG resources looked up relative to this
	 * class's package.
	 */
	Bitmap textbox = null,  combo_box = null;
	Bitmap bg_main_full = null, btn_payment_focus = null, btn_payment_normal = null,
			btn_cancel_focus = null, btn_cancel_normal = null,
			ic_payment = null;

	Spinner CardType;
	/**
	 * Pixel sizes written by SwitchScreen; createDialog reads them, so they must be set first or
	 * every size would be zero.
	 */
	int footer_height, popup_wight, header_height, button_height, padding, shadow_height, xhdpi_padding;
	int fontsize;
	/**
	 * Filled only after Purchase passes validation; mCardType is the spinner index (0 Mobifone, 1
	 * Viettel, 2 Vinaphone).
	 */
	public String mIDCard, mCardCode;
	public int mCardType;
	List<String> TypeCardArray;
	
	ProcessDialogPaymentApptota mProcessDialogPayment;

	/**
	 * Callback supplied by the caller; click_Ok runs after the result fields are set and before
	 * the dialog is dismissed.
	 */
	public abstract static class ProcessDialogPaymentApptota {

		public abstract void click_Ok();

		public abstract void click_Cancel();
	}

	public DialogAppotaPayment(Context context,
			ProcessDialogPaymentApptota processDialogPayment) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.context = context;
		// The cast means the context passed in must be an Activity, otherwise construction throws
		// ClassCastException.
		activity = (Activity) context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		DisplayMetrics localDisplayMetrics = context.getResources()
				.getDisplayMetrics();
		// Takes the smaller dimension, e.g. a 1080x1920 display gives 1080.
		ScreenWight = localDisplayMetrics.heightPixels > localDisplayMetrics.widthPixels ? localDisplayMetrics.widthPixels
				: localDisplayMetrics.heightPixels;
		// Must run before createDialog, which sizes every view from the fields set here.
		SwitchScreen(ScreenWight);
		// Dialog UI
		createDialog();
		// setContentView
		setContentView(mDialog);
		this.mProcessDialogPayment = processDialogPayment;
		// Listeners can only be attached after createDialog, because the buttons are null until it
		// builds them.
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

	}
	
	/** Picks layout sizes according to the shorter side of the screen. */
	public void SwitchScreen(int ScreenWight) {

		// Tiers are checked from smallest up, so the first bound reached wins; e.g. 1080 fails
		// 240, 320, 480 and 720, then lands in the 1200 tier with popup_wight 1000 and
		// header_height 140.
		if (ScreenWight <= 240) {
			popup_wight = 250;
			footer_height = 50;
			header_height = 35;
			button_height = 20;
			padding = 10;
			shadow_height = 15;
			fontsize = 12;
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

	@SuppressLint("NewApi")
	public void createDialog() {
		/** Get android version */
		int sdk = android.os.Build.VERSION.SDK_INT;

		/**
		 * Giao dien cua LinearLayout
		 */

		/** Main */
		mDialog = new LinearLayout(context);
		mDialog.setOrientation(LinearLayout.VERTICAL);
		mDialog.setGravity(Gravity.CENTER_HORIZONTAL);

		LinearLayout.LayoutParams dialog_param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mDialog.setLayoutParams(dialog_param);

		/** Background */
		InputStream in_bg_main_full = getClass().getResourceAsStream("bg.png");
		bg_main_full = GosuSDKUtils.decodeStream(in_bg_main_full);
		mDialog.setBackgroundColor(Color.WHITE);

		/** Header */
		LinearLayout mHeader = new LinearLayout(context);
		LinearLayout.LayoutParams headerparam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, header_height);
		headerparam.setMargins(0, 0, 0, xhdpi_padding);
		mHeader.setLayoutParams(headerparam);
		mHeader.setOrientation(LinearLayout.HORIZONTAL);
		mHeader.setBackgroundColor(Color.parseColor("#54a10d"));
		mHeader.setGravity(Gravity.CENTER);

		/** Title */
		TextView mTitle = new TextView(context);
		LinearLayout.LayoutParams textparam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mTitle.setLayoutParams(textparam);
		// Set after the params were handed to mTitle, but it mutates the same object, so the 20px
		// right margin still applies; the same params object is reused for mImageLayout below.
		textparam.setMargins(0, 0, 20, 0);
		mTitle.setGravity(Gravity.CENTER);
		mTitle.setSingleLine();
		mTitle.setTextColor(Color.WHITE);
		mTitle.setTextSize(fontsize - 2);
		mTitle.setTypeface(null, Typeface.BOLD);
		mTitle.setText("Nạp thẻ");

		/** Background Layout for logo image */
		LinearLayout mImageLayout = new LinearLayout(context);
		mImageLayout.setGravity(Gravity.CENTER);
		mImageLayout.setLayoutParams(textparam);

		/** Logo image */
		ImageView mLogo = new ImageView(context);
		// Square logo at two thirds of the header height, e.g. header_height 105 gives a 70x70
		// logo.
		mLogo.setLayoutParams(new ViewGroup.LayoutParams(header_height * 2 / 3,
				header_height * 2 / 3));
		InputStream in_ic_payment = getClass().getResourceAsStream(
				"ic_payment.png");
		ic_payment = GosuSDKUtils.decodeStream(in_ic_payment);
		// Both branches make the same call, so the SDK level does not change the result.
		if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
			mLogo.setBackgroundDrawable(GosuSDKUtils.toDrawable(context, ic_payment));
		} else {
			mLogo.setBackgroundDrawable(GosuSDKUtils.toDrawable(context, ic_payment));
		}
		
		mImageLayout.addView(mLogo);

		mHeader.addView(mImageLayout);
		mHeader.addView(mTitle);

		/** Title phone number*/
		TextView mTitlePhone = new TextView(context);
		mTitlePhone.setText("Phone Card");
		LinearLayout.LayoutParams textparamphone = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Twice the normal spacing separates the "Phone Card" label from the spinner row.
		textparamphone.setMargins(0, 0, 0, xhdpi_padding*2);
		mTitlePhone.setLayoutParams(textparamphone);
		mTitlePhone.setGravity(Gravity.CENTER);
		mTitlePhone.setSingleLine();
		mTitlePhone.setTextColor(Color.parseColor("#000000"));
		mTitlePhone.setTextSize(fontsize);
		mTitlePhone.setTypeface(null, Typeface.BOLD);
		
		/** ScrollView */
		ScrollView scrollview = new ScrollView(context);
		scrollview.setLayoutParams(new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		/** Content Footer*/
		LinearLayout Content_Footer = new LinearLayout(context);
		Content_Footer.setLayoutParams(new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		Content_Footer.setOrientation(LinearLayout.VERTICAL);
		Content_Footer.setGravity(Gravity.CENTER_HORIZONTAL);
		/** Content */
		LinearLayout mContent = new LinearLayout(context);
		mContent.setLayoutParams(new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		mContent.setOrientation(LinearLayout.VERTICAL);
		
		/** Type Card */
		LinearLayout typeCardLayout = new LinearLayout(context);
		typeCardLayout.setLayoutParams(new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, header_height*3/2));
		typeCardLayout.setOrientation(LinearLayout.HORIZONTAL);
		typeCardLayout.setGravity(Gravity.CENTER);
		
		/** EdittText */
		LinearLayout.LayoutParams edt_param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, header_height);
		edt_param.setMargins(xhdpi_padding, 0, xhdpi_padding,
				xhdpi_padding);
		
		/** Combobox */
		InputStream in_combo_box = getClass().getResourceAsStream(
				"combo_box.png");
		combo_box = GosuSDKUtils.decodeStream(in_combo_box);

		CardType = new Spinner(context);
		LinearLayout.LayoutParams spn_param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, header_height);
		spn_param.setMargins(xhdpi_padding, 0, xhdpi_padding, xhdpi_padding);
		CardType.setLayoutParams(spn_param);
		CardType.setGravity(Gravity.CENTER);
		
		/** Add item to Spinner */
		TypeCardArray = new ArrayList<String>();
		// Insertion order fixes the index later stored in mCardType, so reordering these changes
		// what callers receive.
		TypeCardArray.add(0, "Mobifone");
		TypeCardArray.add(1, "Viettel");
		TypeCardArray.add(2, "Vinaphone");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,TypeCardArray);		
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
		// The code field is placed above the serial field.
		mContent.addView(CardCode);
		mContent.addView(IDCard);

		/** Footer */
		LinearLayout mFooter = new LinearLayout(context);
		// Footer takes a fixed tier width in pixels, e.g. 1000 for any screen side above 720.
		mFooter.setLayoutParams(new ViewGroup.LayoutParams(popup_wight,
				footer_height));
		mFooter.setOrientation(LinearLayout.HORIZONTAL);

		/** Button OK and Cancel */
		
		/** Button Ok */

		InputStream in_btn_payment_focus = getClass().getResourceAsStream(
				"btn_payment_focus.png");
		btn_payment_focus = GosuSDKUtils.decodeStream(in_btn_payment_focus);

		InputStream in_btn_payment_normal = getClass().getResourceAsStream(
				"btn_payment_normal.png");
		btn_payment_normal = GosuSDKUtils.decodeStream(in_btn_payment_normal);

		LinearLayout.LayoutParams btn_login_param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, header_height);
		// Both buttons have weight 1, so they share the leftover footer width equally.
		btn_login_param.weight = 1;
		LinearLayout.LayoutParams btn_cancel_param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, header_height);
		btn_cancel_param.weight = 1;
		
		btnOk = new Button(context);
		btn_login_param.setMargins(xhdpi_padding, 0, xhdpi_padding, padding);
		btnOk.setLayoutParams(btn_login_param);
		btnOk.setText("Purchase");
		btnOk.setTextColor(Color.parseColor("#FFFFFF"));
		btnOk.setBackgroundColor(Color.parseColor("#54a10d"));
		
		/** Button cancel */

		InputStream in_btn_cancel_focus = getClass().getResourceAsStream(
				"btn_cancel_focus.png");
		btn_cancel_focus = GosuSDKUtils.decodeStream(in_btn_cancel_focus);

		InputStream in_btn_cancel_normal = getClass().getResourceAsStream(
				"btn_cancel_normal.png");
		btn_cancel_normal = GosuSDKUtils.decodeStream(in_btn_cancel_normal);

		btnCancel = new Button(context);
		btn_cancel_param.setMargins(xhdpi_padding, 0, padding, padding);
		btnCancel.setLayoutParams(btn_cancel_param);
		// A StateListDrawable picks the first matching entry, so the pressed and focused states
		// come before the WILD_CARD default, which would otherwise match every state.
		StateListDrawable btn_cancel_selector = new StateListDrawable();
		btn_cancel_selector
				.addState(
						new int[] { android.R.attr.state_pressed },
						toDrawable(btn_cancel_focus));
		btn_cancel_selector.addState(new int[] { android.R.attr.state_focused },
                toDrawable(btn_cancel_focus));
		btn_cancel_selector.addState(StateSet.WILD_CARD,
				toDrawable(btn_cancel_normal));
		btnCancel.setBackgroundDrawable(btn_cancel_selector);

		mFooter.addView(btnOk);
		mFooter.addView(btnCancel);
		mDialog.addView(mHeader);
		Content_Footer.addView(mContent);
		Content_Footer.addView(mFooter);
		// Only the form and buttons scroll; the header is added to mDialog directly and stays
		// fixed above them.
		scrollview.addView(Content_Footer);	
		mDialog.addView(scrollview);
	}
	
	/**
	 * Wraps a bitmap with this context's resources so it is scaled for the display density.
	 */
	public Drawable toDrawable(Bitmap bitmap) {
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	@Override
	public void onClick(View v) {
		// Compares view identity against the two buttons this dialog created.
		if (v == btnCancel) {
			mProcessDialogPayment.click_Cancel();
			this.dismiss();
		} else if (v == btnOk) {
			// Checks the serial first and shows one error at a time, clearing the other field's
			// error. Whitespace-only input passes because the text is not trimmed.
			if (IDCard.getText().toString().equals("")) {
				IDCard.setError("Vui lòng nhập số thẻ");
				CardCode.setError(null);
			} else if (CardCode.getText().toString().equals("")) {
				CardCode.setError("Vui lòng nhập mã số thẻ");
				IDCard.setError(null);
			} else {
				// The fields are assigned before click_Ok, so the callback can read them there.
				mIDCard = IDCard.getText().toString();
				mCardCode = CardCode.getText().toString();
				// Index of the chosen carrier, in the order the list was built.
				mCardType = CardType.getSelectedItemPosition();
				mProcessDialogPayment.click_Ok();
				this.dismiss();
			}
		}
	}	
}
