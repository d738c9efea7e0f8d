/*
 * Receives a WeChat callback intent, records its extras, passes it to the share module or else to
 * the user module, and then closes itself at once. Both onCreate and onNewIntent run the same
 * three steps in order: testPlatform, setPlatformInfo, then initEntry. The last two steps read the
 * activity's current intent, so that intent must be set before they run.
 */
package com.tencent.ysdk.module.user.impl.wx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.module.share.ShareApiImpl;
import com.tencent.ysdk.shell.module.user.UserApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class YSDKWXEntryActivity extends Activity {

	public static final String KEY_WX_APPID = "WX_APP_ID";

	private static final String LOG_TAG = "YSDK_USER_WX";

	private String mPlatformId;

	private String mMessageExt;

	private String mWxCardList;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Logger.d(LOG_TAG, "YSDKWXEntryActivity onCreate");

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		testPlatform(getIntent());

		setPlatformInfo(getIntent());

		initEntry();
	}

	@Override
	protected void onNewIntent(Intent intent) {

		Logger.d(LOG_TAG, "YSDKWXEntryActivity onNewIntent");

		super.onNewIntent(intent);

		testPlatform(intent);
		// This must come before setPlatformInfo and initEntry, because both read getIntent()
		// rather than the parameter; without it they would handle the previous intent again.
		setIntent(intent);
		setPlatformInfo(intent);
		initEntry();
	}

	private void initEntry() {
		Logger.d(LOG_TAG, "initEntry");
		// A share answer goes to the share module; anything else (a login answer) to the user modules.
		if (!ShareApiImpl.getInstance().checkWXCallBack(getIntent())) {
			UserApi.getInstance().handleIntent(getIntent());
		}
		// The activity finishes on every path, whichever module took the intent, so this entry
		// screen never stays open.
		finish();
	}

	/**
	 * 从asset的properties文件获取key
	 * */
	private static String readConfigFromFile(Context context, String file,
			String key, String defValue) {
		// Only a null context returns defValue; a missing or empty key, or a read failure, returns
		// the empty string instead.
		if (context == null) {
			Logger.e(LOG_TAG, "readConfigFromFile context is null");
			return defValue;
		}

		InputStream inputStream = null;
		try {
			inputStream = context.getResources().getAssets().open(file);
			Properties p = new Properties();
			p.load(inputStream);
			String result = p.getProperty(key, "");
			if (result != null && result.length() != 0) {
				// Surrounding whitespace is removed, so a stored value of " abc " comes back as
				// "abc".
				return result.trim();
			}
			Logger.d(LOG_TAG, "no key: " + key);
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			// Close the stream if it was opened.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void setPlatformInfo(Intent intent) {
		Logger.d(LOG_TAG, "setPlatformInfo");
		try {

			// When there are no extras, the three fields keep their earlier values; a key missing
			// from the extras sets its field to null.
			if (intent != null && intent.getExtras() != null) {
				Bundle extras = getIntent().getExtras();
				mPlatformId = extras.getString("platformId");
				mMessageExt = extras.getString("_wxobject_message_ext"); // 分享来源
				mWxCardList = extras
						.getString("_wxapi_add_card_to_wx_card_list"); // 卡券信息
			} else {
				Logger.d(LOG_TAG, "setPlatformInfo intent or intent.getExtras is null");
			}
		} catch (Exception e) {

			Logger.e(LOG_TAG, e.getClass().getName());
			e.printStackTrace();

		}
	}

	/**
	 * This only logs the extras for diagnosis and changes no state; it returns early when the
	 * intent or its extras are null.
	 */
	private void testPlatform(Intent intent) {
		Logger.d(LOG_TAG, "TestPlatform");
		if (intent == null) {
			Logger.d(LOG_TAG, "wx intent is NULL");
			return;
		}

		try {
			Bundle b = intent.getExtras();
			if (b == null) {
				Logger.d(LOG_TAG, "wx getExtras is NULL");
				return;
			}
			Logger.d(LOG_TAG, b);

		} catch (Exception e) {
			e.printStackTrace();
		}

		Logger.d(LOG_TAG, "intent content end");
	}
}
