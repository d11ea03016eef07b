/* Stand-in for the Umeng social SDK's WXCallbackActivity (the WeChat callback screen that wxapi/WXEntryActivity
 * extends): no WeChat app talks back here, so it just closes itself. */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
