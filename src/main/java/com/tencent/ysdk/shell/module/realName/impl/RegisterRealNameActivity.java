/*
 * Collects a user's name, identity document type, identity number and agreement checkbox,
 * validates them, and submits them through RealNameApi.registerRealName. The outcome is then shown
 * in a result dialog. onCreate inflates the main layout, and initView wires the views to one
 * shared click listener and two text watchers. Commit runs four checks in order, shows a progress
 * dialog and hands a UiListener to the API. The UiListener callback hides the progress dialog,
 * records success in mHasSuccRegisterRealName and fills the shared dialogView. That flag decides
 * whether leaving reports success or cancellation, and whether closing the result dialog finishes
 * the activity.
 */
package com.tencent.ysdk.shell.module.realName.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.ysdk.framework.common.BaseRet;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.ui.res.Res;
import com.tencent.ysdk.shell.libware.util.YSDKTextUtils;
import com.tencent.ysdk.shell.module.realName.RealNameApi;
import com.tencent.ysdk.shell.module.realName.RealNameInnerListener;
import com.tencent.ysdk.shell.module.realName.impl.request.RegisterRealNameRequestPara;

public class RegisterRealNameActivity extends Activity {

	/**
	 * Selector kind passed to showSelectDialog; it is the only kind that dialog fills with items
	 * and a title.
	 */
	private static final int SELECT_TYPE_IDENTITY_TYP = 1;
	/**
	 * Tags stored on the result dialog's confirm button. LOGIN, set after a successful
	 * registration, makes confirm report success and finish. TRY_AGAIN, set after a failure, makes
	 * confirm only hide the dialog.
	 */
	private static final int DIALOG_CONFIRM_TYPE_LOGIN = 1;
	private static final int DIALOG_CONFIRM_TYPE_TRY_AGAIN = 2;

	private View mBackBtn;
	private View mCommitBtn;
	private TextView mDes1;
	private TextView mIdentityType;
	private EditText mIdentityNum;
	private EditText mName;

	/**
	 * Set by UiListener on every result and true only when the last response had ret 0. goBack and
	 * the result dialog's close button read it to choose what to report.
	 */
	private boolean mHasSuccRegisterRealName = false;
	/**
	 * One listener shared by the clickable views of the main layout and of both inflated dialogs,
	 * dispatching on the view id.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if (view.getId() == Res.id("com_tencent_ysdk_real_name_act_back")) {
				// Reports the current outcome before the activity closes.
				goBack();
				finish();
			}
			else if (view.getId() == Res.id("com_tencent_ysdk_real_name_act_commit")) {
				Logger.d("commitNameAuth");
				commitNameAuth();
				return;
			}
			else if (view.getId() == Res.id("com_tencent_ysdk_real_name_act_agreement")) {
				Logger.d("showUserAgreement");
				showUserAgreement();
				return;
			}
			else if (view.getId() == Res.id("com_tencent_ysdk_real_name_webview_dialog_close"))
			{
				Logger.d("hideUserAgreement");
				hideUserAgreement();
				return;
			}
			else
			{
				if (view.getId() == Res.id("com_tencent_ysdk_real_name_act_identity_type")) {
					showSelectDialog(RegisterRealNameActivity.SELECT_TYPE_IDENTITY_TYP);
					return;
				}
				if (view.getId() == Res.id("com_tencent_ysdk_real_name_dialog_tips_qq")) {
					// Taps on the tips view are ignored.
					return;
				}
				if (view.getId() == Res.id("com_tencent_ysdk_real_name_dialog_close")) {
					if (mResultDialog != null) {
						mResultDialog.hide();
					}
					// After a failure, closing only hides the dialog so the user can edit and
					// resubmit; after a success it reports success and leaves.
					if (!mHasSuccRegisterRealName) {
						return;
					}
					notifyRegisterRealNameResultSucc();
					finish();
				}
				else if (view.getId() == Res.id("com_tencent_ysdk_real_name_dialog_confirm")) {
					// The tag is set by UiListener before the dialog is shown. With no tag, or
					// with the try-again tag, confirm just hides the dialog.
					if (view.getTag() != null && (Integer) view.getTag() == DIALOG_CONFIRM_TYPE_LOGIN) {
						notifyRegisterRealNameResultSucc();
						finish();
						return;
					}
					if (mResultDialog != null) {
						mResultDialog.hide();
					}
				}
			}
		}
	};

	private Button mConfirm;
	private Dialog mResultDialog;
	private View dialogView;
	private View mDialogViewClose;
	private View mTipsQQ;
	private ImageView mImgTips;
	private TextView mTips;
	private TextView mTipsDes;
	private TextView mAgreement;
	private CheckBox mCheckBox;
	private ProgressDialog mProgressDialog;

	private Dialog mWebDialog;
	private WebView webView;
	private View webDialogView;

	private ImageView mNameMust;
	private ImageView mIdentityTypeMust;
	private ImageView mIdentityNumMust;

	/**
	 * Position of the chosen item in the identity type array, sent as cert_type. It starts at 0
	 * and changes only when an item is picked in showSelectDialog.
	 */
	private int mIdentityTypeIndex;
	/**
	 * Shows a required marker beside the identity number while the field is empty, and turns it
	 * into a delete button once the field has text. Tapping the delete button clears the field,
	 * which fires this watcher again and restores the required marker.
	 */
	private TextWatcher mIdentityNumTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			if (YSDKTextUtils.ckIsEmpty(s.toString())){
				if (mIdentityNumMust != null){
					mIdentityNumMust.setImageResource(Res.drawable("com_tencent_ysdk_real_name_must"));
					mIdentityNumMust.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (YSDKTextUtils.ckIsEmpty(s.toString())){
				if (mIdentityNumMust != null){
					mIdentityNumMust.setImageResource(Res.drawable("com_tencent_ysdk_real_name_must"));
					mIdentityNumMust.setVisibility(View.VISIBLE);
				}
			}else {
				if (mIdentityNumMust != null){
					mIdentityNumMust.setImageResource(Res.drawable("com_tencent_ysdk_real_name_del"));
					mIdentityNumMust.setVisibility(View.VISIBLE);
					// A fresh listener is attached on every non-empty change. It stays attached
					// after the field is cleared, where tapping just sets empty text again.
					mIdentityNumMust.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mIdentityNum.setText("");
						}
					});
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	/**
	 * Same indicator logic as the identity number watcher, applied to the name field.
	 * afterTextChanged repeats the empty check once the edit has been applied.
	 */
	private TextWatcher mNameTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			if (YSDKTextUtils.ckIsEmpty(s.toString())){
				if (mNameMust != null){
					mNameMust.setImageResource(Res.drawable("com_tencent_ysdk_real_name_must"));
					mNameMust.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (YSDKTextUtils.ckIsEmpty(s.toString())){
				if (mNameMust != null){
					mNameMust.setImageResource(Res.drawable("com_tencent_ysdk_real_name_must"));
					mNameMust.setVisibility(View.VISIBLE);
				}
			}else{
				if (mNameMust != null){
					mNameMust.setImageResource(Res.drawable("com_tencent_ysdk_real_name_del"));
					mNameMust.setVisibility(View.VISIBLE);
					mNameMust.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mName.setText("");
						}
					});
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (YSDKTextUtils.ckIsEmpty(s.toString())){
				if (mNameMust != null){
					mNameMust.setImageResource(Res.drawable("com_tencent_ysdk_real_name_must"));
					mNameMust.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * Passes only when the agreement checkbox is ticked; showTips adds a toast naming the missing
	 * step.
	 */
	private boolean checkAgreementUserInput(boolean showTips)
	{
		Logger.d("checkAgreementUserInput");
		if (mCheckBox.isChecked()) {
			return true;
		}
		if (showTips) {
			showCheckInfoByItemId(Res.id("com_tencent_ysdk_real_name_agreement_check_box"));
		}
		return false;
	}

	/**
	 * Reads the identity number text, treating a null Editable as empty. Non-empty input turns the
	 * indicator into the correct mark and returns true. Otherwise the required marker is shown
	 * and, if asked, a toast. The indicator view's id doubles as the key showCheckInfoByItemId
	 * uses to pick the toast text.
	 */
	private boolean checkIdentityNumUserInput(boolean showTips)
	{
		Logger.d("checkIdentityNumUserInput");
		String input = "";
		if (mIdentityNum.getEditableText() != null) {
			input = mIdentityNum.getEditableText().toString();
		}
		if (!YSDKTextUtils.ckIsEmpty(input)) {
			mIdentityNumMust.setImageResource(Res.drawable("com_tencent_ysdk_real_name_correct"));
			mIdentityNumMust.setVisibility(View.VISIBLE);
			return true;
		}
		mIdentityNumMust.setImageResource(Res.drawable("com_tencent_ysdk_real_name_must"));
		mIdentityNumMust.setVisibility(View.VISIBLE);
		if (showTips) {
			showCheckInfoByItemId(Res.id("com_tencent_ysdk_real_name_act_identity_num_must"));
		}
		return false;
	}

	/**
	 * Checks the displayed type label rather than mIdentityTypeIndex. The check passes only once
	 * the TextView carries text, such as after a pick in showSelectDialog.
	 */
	private boolean checkIdentityTypeUserInput(boolean showTips)
	{
		Logger.d("checkIdentityTypeUserInput");
		String input = "";
		if (mIdentityType.getText() != null) {
			input = mIdentityType.getText().toString();
		}
		if (!YSDKTextUtils.ckIsEmpty(input)) {
			mIdentityTypeMust.setImageResource(Res.drawable("com_tencent_ysdk_real_name_correct"));
			mIdentityTypeMust.setVisibility(View.VISIBLE);
			return true;
		}
		mIdentityTypeMust.setImageResource(Res.drawable("com_tencent_ysdk_real_name_must"));
		mIdentityTypeMust.setVisibility(View.VISIBLE);
		if (showTips) {
			showCheckInfoByItemId(Res.id("com_tencent_ysdk_real_name_act_identity_type_must"));
		}
		return false;
	}

	/**
	 * Same pattern as the identity number check, applied to the name field and its indicator.
	 */
	private boolean checkNameUserInput(boolean showTips)
	{
		Logger.d("checkNameUserInput");
		String input = "";
		if (mName.getEditableText() != null) {
			input = mName.getEditableText().toString();
		}
		if (!YSDKTextUtils.ckIsEmpty(input)) {
			mNameMust.setImageResource(Res.drawable("com_tencent_ysdk_real_name_correct"));
			mNameMust.setVisibility(View.VISIBLE);
			return true;
		}
		mNameMust.setImageResource(Res.drawable("com_tencent_ysdk_real_name_must"));
		mNameMust.setVisibility(View.VISIBLE);
		if (showTips) {
			showCheckInfoByItemId(Res.id("com_tencent_ysdk_real_name_act_name_must"));
		}
		return false;
	}

	private void commitNameAuth()
	{
		Logger.d("commitNameAuth");
		// The && chain stops at the first failing check, so at most one toast appears per tap and
		// later indicators stay unchanged. For example, an empty name stops before the type,
		// number and agreement are looked at.
		if ((checkNameUserInput(true))
				&& (checkIdentityTypeUserInput(true))
				&& (checkIdentityNumUserInput(true))
				&& (checkAgreementUserInput(true)))
		{
			// The progress dialog is shown before the request and dismissed in UiListener when the
			// result arrives.
			showProgress();
			Logger.d("check result is ok");
			RegisterRealNameRequestPara para = new RegisterRealNameRequestPara();

			if (mName.getEditableText() != null) {
				// Name and number are trimmed before sending, so leading or trailing spaces never
				// reach the request.
				para.real_name = mName.getEditableText().toString().trim();
			}

			else {
				para.real_name = "";
			}
			// cert_type is the selection index in decimal. For example, picking the second array
			// item gives which 1 and sends "1".
			para.cert_type = String.valueOf(mIdentityTypeIndex);

			if (mIdentityNum.getEditableText() != null) {
				para.cert_id = mIdentityNum.getEditableText().toString().trim();
			}

			else {
				para.cert_id = "";
			}

			// UiListener receives the result and drives the result dialog.
			RealNameApi.getInstance().registerRealName(para, new UiListener());
			return;
		}
	}

	/**
	 * Reports success if a registration succeeded in this activity, otherwise a cancellation.
	 * Callers close the activity afterwards: the click handler calls finish directly, and
	 * onKeyDown goes through the default back handling.
	 */
	private void goBack()
	{
		if (!mHasSuccRegisterRealName) {
			notifyRegisterRealNameResultFailed();
		}
		else {
			notifyRegisterRealNameResultSucc();
			Logger.d("mHasSuccRegisterRealName is true");
		}
	}

	private void hidProgress()
	{
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * hide keeps the dialog and its WebView alive so showUserAgreement can reuse them.
	 */
	private void hideUserAgreement()
	{
		if (mWebDialog != null) {
			mWebDialog.hide();
		}
	}

	private void initView() {
		Logger.d("YSDK_RealName", "initView");
		// Stays empty for any platform other than QQ or WX, leaving that slot of the description
		// blank.
		String currUserLoginType = "";
		ePlatform platform = RealNameApi.getInstance().getUserLoginPltform();
		if (platform == ePlatform.QQ){
			currUserLoginType = getResources().getString(Res.string("com_tencent_ysdk_real_name_des1_qq_str"));
		}else if (platform == ePlatform.WX){
			currUserLoginType = getResources().getString(Res.string("com_tencent_ysdk_real_name_des1_wx_str"));
		}
		Logger.d("YSDK_RealName", "platName:" + currUserLoginType);
		CharSequence userName = RealNameApi.getInstance().getUserNickname();
		// the nickname is user-controlled, so escape it before it goes into the HTML markup
		String userNameStr = "<font color='"+getResources().getColor(Res.color("com_tencent_ysdk_real_name_title_color"))+"'> "+TextUtils.htmlEncode(String.valueOf(userName))+" </font>";
		mDes1 = findViewById(Res.id("com_tencent_ysdk_real_name_act_des1"));
		// The layout's own text serves as a format template. The first argument is the platform
		// string, the second is the coloured nickname markup, and Html.fromHtml renders the
		// result.
		mDes1.setText(Html.fromHtml(String.format(mDes1.getText().toString(), currUserLoginType, userNameStr)));

		// dialogView is inflated once here and later becomes the content of the result dialog.
		// This lets UiListener update its child views before that dialog exists.
		dialogView = LayoutInflater.from(this).inflate(Res.layout("com_tencent_ysdk_real_name_dialog"), null);
		mDialogViewClose = dialogView.findViewById(Res.id("com_tencent_ysdk_real_name_dialog_close"));
		mDialogViewClose.setOnClickListener(mOnClickListener);

		mTipsQQ = dialogView.findViewById(Res.id("com_tencent_ysdk_real_name_dialog_tips_qq"));
		mTipsQQ.setOnClickListener(mOnClickListener);

		mImgTips = dialogView.findViewById(Res.id("com_tencent_ysdk_real_name_dialog_img_tips"));
		mTips = dialogView.findViewById(Res.id("com_tencent_ysdk_real_name_dialog_tips"));
		mTipsDes = dialogView.findViewById(Res.id("com_tencent_ysdk_real_name_dialog_tips_des"));

		mConfirm = dialogView.findViewById(Res.id("com_tencent_ysdk_real_name_dialog_confirm"));
		mConfirm.setOnClickListener(mOnClickListener);

		mName = findViewById(Res.id("com_tencent_ysdk_real_name_act_name"));
		mName.addTextChangedListener(mNameTextWatcher);
		mNameMust = findViewById(Res.id("com_tencent_ysdk_real_name_act_name_must"));

		mIdentityType = findViewById(Res.id("com_tencent_ysdk_real_name_act_identity_type"));
		mIdentityType.setOnClickListener(mOnClickListener);
		mIdentityTypeMust = findViewById(Res.id("com_tencent_ysdk_real_name_act_identity_type_must"));

		mIdentityNum = findViewById(Res.id("com_tencent_ysdk_real_name_act_identity_num"));
		mIdentityNum.addTextChangedListener(mIdentityNumTextWatcher);
		mIdentityNumMust = findViewById(Res.id("com_tencent_ysdk_real_name_act_identity_num_must"));

		mCheckBox = findViewById(Res.id("com_tencent_ysdk_real_name_agreement_check_box"));

		mAgreement = findViewById(Res.id("com_tencent_ysdk_real_name_act_agreement"));
		mAgreement.setOnClickListener(mOnClickListener);

		mBackBtn = findViewById(Res.id("com_tencent_ysdk_real_name_act_back"));
		mBackBtn.setOnClickListener(mOnClickListener);

		mCommitBtn = findViewById(Res.id("com_tencent_ysdk_real_name_act_commit"));
		mCommitBtn.setOnClickListener(mOnClickListener);
	}

	/**
	 * Reported when the user leaves without a successful registration, with ret 1 and flag 3101.
	 */
	private void notifyRegisterRealNameResultFailed()
	{
		BaseRet ret = new BaseRet();
		ret.ret = 1;
		ret.flag = 3101;
		ret.msg = "user cancle register real name";
		RealNameApi.getInstance().notifyRegisterRealName(ret);
	}

	/**
	 * Uses ret 0 and flag 0; ret 0 is the same value UiListener treats as success.
	 */
	private void notifyRegisterRealNameResultSucc()
	{
		BaseRet ret = new BaseRet();
		ret.ret = 0;
		ret.flag = 0;
		ret.msg = "user register real name succ ";
		RealNameApi.getInstance().notifyRegisterRealName(ret);
	}

	/**
	 * Only the four ids checked below are accepted. Any other id leaves stringId at -1, and
	 * getResources().getString then throws.
	 */
	private void showCheckInfoByItemId(int itemId)
	{
		Logger.d("redId:" + itemId);
		int stringId = -1;
		// Each field check passes the id of its indicator view, and the matching string becomes
		// the toast text.
		if (Res.id("com_tencent_ysdk_real_name_agreement_check_box") == itemId){
			stringId = Res.string("com_tencent_ysdk_real_name_agreement_tips");
		} else if (Res.id("com_tencent_ysdk_real_name_act_name_must") == itemId){
			stringId = Res.string("com_tencent_ysdk_real_name_name");
		} else if (Res.id("com_tencent_ysdk_real_name_act_identity_type_must") == itemId)
		{
			stringId = Res.string("com_tencent_ysdk_real_name_identity_type");
		} else if (Res.id("com_tencent_ysdk_real_name_act_identity_num_must") == itemId){
			stringId = Res.string("com_tencent_ysdk_real_name_identity_num");
		}
		Toast.makeText(getApplicationContext(), getResources().getString(stringId), Toast.LENGTH_SHORT).show();
	}

	private void showProgress()
	{
		// Each call creates a new dialog and replaces the reference. hidProgress and the back key
		// dismiss it, so only the latest one can still be showing at onDestroy.
		mProgressDialog = ProgressDialog.show(this, null, getResources().getString(Res.string("com_tencent_ysdk_real_name_commit_progress_msg")));
		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent arg2) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					mProgressDialog.dismiss();
				}
				// Returning false lets the dialog's own back handling run after the dismiss.
				return false;
			}
		});
	}

	/**
	 * Builds a single-choice list dialog. Only SELECT_TYPE_IDENTITY_TYP fills in the items, the
	 * current index and the title. The pre-check refreshes the indicator without a toast.
	 */
	private void showSelectDialog(final int selectType) {
		Logger.d("showSelectDialog:" + selectType);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] items = null;
		int currentSelect = 0;
		int selectTitle = 0;
		TextView selectTV = null;

		if (selectType == SELECT_TYPE_IDENTITY_TYP){
			checkIdentityTypeUserInput(false);
			selectTV = mIdentityType;
			currentSelect = mIdentityTypeIndex;
			items = getResources().getStringArray(Res.array("com_tencent_ysdk_identity_type_str_arr"));
			selectTitle = Res.string("com_tencent_ysdk_real_name_identity_type");
		}
		// Final copies let the anonymous listener read the chosen view and items.
		final TextView paraView = selectTV;
		final String[] conentSet = items;
		// currentSelect pre-checks the last chosen row, e.g. index 2 after an earlier pick of the
		// third item.
		builder.setSingleChoiceItems(items, currentSelect, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					if (paraView != null){
						paraView.setText(conentSet[which]);
						Logger.d("which:" + which + ";conent:" + conentSet[which]);
					}
				} catch (Exception e){
					e.printStackTrace();
				}

				// Index and label are stored together before the check. The indicator then turns
				// to the correct mark, and commit sends the same row the user sees.
				if (selectType == SELECT_TYPE_IDENTITY_TYP){
					mIdentityTypeIndex = which;
					checkIdentityTypeUserInput(false);
				}
				dialog.dismiss();
				return;
			}
		});


		// A failing title lookup is printed, and the dialog is shown without a title.
		try{
			String tipStr = getResources().getString(selectTitle);
			Logger.d("tips", tipStr);
			builder.setTitle(tipStr);
		} catch (Exception e){
			e.printStackTrace();
		}

		builder.create().show();
	}

	private void showUserAgreement()
	{
		// The web dialog, its view and its WebView are built on the first call only; later calls
		// reuse them.
		if (mWebDialog == null) {
			webDialogView = LayoutInflater.from(this).inflate(Res.layout("com_tencent_ysdk_real_name_webview_dialog"), null);
			View closeView = webDialogView.findViewById(Res.id("com_tencent_ysdk_real_name_webview_dialog_close"));
			closeView.setOnClickListener(mOnClickListener);

			webView = webDialogView.findViewById(Res.id("com_tencent_ysdk_real_name_webview_dialog_webview"));
			// Height is the screen height minus 200 pixels, e.g. 1920 gives 1720.
			webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					getResources().getDisplayMetrics().heightPixels - 200));
			// removeJavascriptInterface exists from API 11 onward. Any Throwable from these calls
			// is printed and setup continues.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				try {
					webView.removeJavascriptInterface("searchBoxJavaBridge_");
					webView.removeJavascriptInterface("accessibility");
					webView.removeJavascriptInterface("accessibilityTraversal");
				}catch (Throwable e){
					e.printStackTrace();
				}
			}
			mWebDialog = new Dialog(this, Res.style("com_tencent_ysdk_dialog_theme"));
			mWebDialog.setContentView(webDialogView);
			// Not cancelable, so back presses and outside taps leave it open; the close view
			// dismisses it.
			mWebDialog.setCancelable(false);
		}
		if (webView != null) {
			// The agreement URL is loaded again on every show.
			webView.loadUrl(getResources().getString(Res.string("com_tencent_ysdk_real_name_agreement_url")));
		}

		mWebDialog.show();
	}

	/**
	 * Exceptions from initView are printed rather than thrown. The activity stays open with
	 * whatever views were wired before the failure.
	 */
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Logger.d("YSDK_RealName", "onCreate");
		setContentView(Res.layout("com_tencent_ysdk_real_name_main"));
		try{
			initView();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Dismisses every dialog that was created so none stays tied to the destroyed activity's
	 * window.
	 */
	protected void onDestroy(){
		super.onDestroy();
		if (mWebDialog != null) {
			mWebDialog.dismiss();
		}
		if (mResultDialog != null) {
			mResultDialog.dismiss();
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Back reports the outcome through goBack and then falls through to the default handling. Menu
	 * returns false without reaching the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 调用接口回调类
	 */
	private class UiListener
			implements RealNameInnerListener
	{
		private UiListener() {}

		@Override
		public void OnRegisterRealNameNotify(BaseRet baseParam) {
			hidProgress();
			int confirmType;
			if (baseParam.ret == 0) {
				mHasSuccRegisterRealName = true;
				mImgTips.setImageResource(Res.drawable("com_tencent_ysdk_real_name_success"));
				mTips.setText(getResources().getString(Res.string("com_tencent_ysdk_real_name_success")));
				mTipsDes.setText(getResources().getString(Res.string("com_tencent_ysdk_real_name_success_des")));
				mTipsQQ.setVisibility(View.GONE);
				mConfirm.setText(getResources().getString(Res.string("com_tencent_ysdk_real_name_login")));
				confirmType = DIALOG_CONFIRM_TYPE_LOGIN;
			} else {
				mHasSuccRegisterRealName = false;
				mImgTips.setImageResource(Res.drawable("com_tencent_ysdk_real_name_warning"));
				String tips = RegisterRealNameActivity.this.getResources().getString(Res.string("com_tencent_ysdk_real_name_fail"));
				mTips.setText(tips);
				// Known flags select a specific message; any other flag keeps the generic failure
				// string already held in tips.
				switch (baseParam.flag) {
					case 1:
						tips = RegisterRealNameActivity.this.getResources().getString(Res.string("com_tencent_ysdk_real_name_fail_reg_already"));
						break;
					case 2:
						tips = RegisterRealNameActivity.this.getResources().getString(Res.string("com_tencent_ysdk_real_name_fail_count_limit"));
						break;
					case 3:
						tips = RegisterRealNameActivity.this.getResources().getString(Res.string("com_tencent_ysdk_real_name_fail_invalid_id"));
						break;
					case 4:
						tips = RegisterRealNameActivity.this.getResources().getString(Res.string("com_tencent_ysdk_real_name_fail_invalid_birth"));
						break;
					case 5:
						tips = RegisterRealNameActivity.this.getResources().getString(Res.string("com_tencent_ysdk_real_name_fail_invalid_name"));
						break;
					case 6:
						tips = RegisterRealNameActivity.this.getResources().getString(Res.string("com_tencent_ysdk_real_name_fail_invalid_para"));
						break;
					case 100105:
						tips = RegisterRealNameActivity.this.getResources().getString(Res.string("com_tencent_ysdk_real_name_fail_server_error"));
						break;
				}
				// The flag is passed as the format argument, so a placeholder in the chosen string
				// shows the flag value, e.g. 100105.
				mTipsDes.setText(String.format(tips, baseParam.flag));
				mTipsQQ.setVisibility(View.VISIBLE);
				mConfirm.setText(getResources().getString(Res.string("com_tencent_ysdk_real_name_tryagain")));
				confirmType = DIALOG_CONFIRM_TYPE_TRY_AGAIN;
			}
			mConfirm.setTag(confirmType);
			// The result dialog is created once around dialogView and reused for later results. It
			// is not cancelable, so only its close and confirm views take it off screen.
			if (mResultDialog == null) {
				mResultDialog = new Dialog(RegisterRealNameActivity.this, Res.style("com_tencent_ysdk_dialog_theme"));
				mResultDialog.setContentView(dialogView);
				mResultDialog.setCancelable(false);
			}
			mResultDialog.show();
		}
	}
}
