/* Stand-in for the Umeng social SDK's SHARE_MEDIA: the sign-in platforms the project offers (WeChat, QQ, Sina Weibo). */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN,
	QQ,
	SINA
}
