/* Stand-in for the Umeng social SDK's UMShareAPI: no WeChat/QQ/Weibo app is reached. doOauthVerify and
 * getPlatformInfo answer on the main thread (through a Handler) with the identity held here for the
 * platform. The identities default to fixed made-up ones; a test can replace one with setIdentity
 * (null makes that platform's sign-in answer onError) and restore the defaults with resetIdentities. */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
	private static final int ACTION_AUTHORIZE = 0;
	private static final int ACTION_GET_PROFILE = 2;

	private static final Map<SHARE_MEDIA, Map<String, String>> identities = new EnumMap<SHARE_MEDIA, Map<String, String>>(SHARE_MEDIA.class);
	private static UMShareAPI instance;

	static {
		resetIdentities();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	private UMShareAPI() {
	}

	public static synchronized UMShareAPI get(Context context) {
		if (instance == null) {
			instance = new UMShareAPI();
		}
		return instance;
	}

	/** Sets the identity a platform's sign-in answers with; null makes it answer onError. */
	public static synchronized void setIdentity(SHARE_MEDIA platform, Map<String, String> identity) {
		identities.put(platform, identity == null ? null : new HashMap<String, String>(identity));
	}

	/** Puts back the fixed made-up identity of every platform. */
	public static synchronized void resetIdentities() {
		Map<String, String> weixin = new HashMap<String, String>();
		weixin.put("uid", "wx-openid-1");
		weixin.put("openid", "wx-openid-1");
		weixin.put("unionid", "wx-unionid-1");
		weixin.put("nickname", "wx-user-1");
		weixin.put("sex", "1");
		weixin.put("access_token", "wx-token-1");
		identities.put(SHARE_MEDIA.WEIXIN, weixin);

		Map<String, String> qq = new HashMap<String, String>();
		qq.put("uid", "qq-openid-1");
		qq.put("openid", "qq-openid-1");
		qq.put("screen_name", "qq-user-1");
		qq.put("gender", "男");
		qq.put("access_token", "qq-token-1");
		identities.put(SHARE_MEDIA.QQ, qq);

		Map<String, String> sina = new HashMap<String, String>();
		sina.put("uid", "sina-uid-1");
		sina.put("userName", "sina-user-1");
		sina.put("screen_name", "sina-user-1");
		sina.put("access_token", "sina-token-1");
		identities.put(SHARE_MEDIA.SINA, sina);
	}

	public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
		answer(platform, ACTION_AUTHORIZE, listener);
	}

	public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
		answer(platform, ACTION_GET_PROFILE, listener);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No platform app is ever started, so there is no result to hand on.
	}

	private void answer(final SHARE_MEDIA platform, final int action, final UMAuthListener listener) {
		final Map<String, String> identity;
		synchronized (UMShareAPI.class) {
			Map<String, String> held = identities.get(platform);
			identity = held == null ? null : new HashMap<String, String>(held);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (identity == null) {
					listener.onError(platform, action, new IllegalStateException("no identity for " + platform));
				} else {
					listener.onComplete(platform, action, identity);
				}
			}
		});
	}
}
