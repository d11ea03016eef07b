/*
 * Inherits all its behaviour from Umeng's WeChat callback activity unchanged.
 */
package com.selrevan.project.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity
{
    
}
