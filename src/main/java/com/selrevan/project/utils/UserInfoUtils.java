/*
 * Helpers for two private SharedPreferences stores: "UserInfo" holds per-key user JSON and
 * "AppConfigInfo" holds configuration JSON. getConfig parses a stored config and hands it to
 * getConfigModel, which opens each nested section and runs every credential field through decrypt
 * (DES, Base64 input). createUserToken packs an expiry time, a hex user id and auth_key, then
 * encrypts them with encryptAES. encryptAES and decryptAES share one key and IV, both zero-padded
 * by fullZore, so each reverses the other. Also included are hex digest helpers and a lookup of a
 * local non-IPv6 address.
 */
package com.selrevan.project.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoUtils {

	/**
	 * 获得用户信息
	 * @param key
	 * @return
	 */
	public static JSONObject getUserInfo(Context context, String key) {
		// Returns null when the key is missing, the stored text is empty, or the text is not a
		// valid JSON object.
		JSONObject jsonObject = null;
		try {
			SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
			String jsonStr = sharedPreferences.getString(key, "");
			if (!jsonStr.isEmpty()) {
				jsonObject = new JSONObject(jsonStr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	/**
	 * 设置用户信息
	 * @param key
	 * @param value
	 * @return
	 */
	public static boolean setUserInfo(Context context, String key, String value) {
		// Null is stored as an empty string, so a later getUserInfo for this key returns null.
		if (value == null || value.isEmpty()) {
			value = "";
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		// commit writes synchronously. Its result is ignored, so this method reports true in every
		// case.
		editor.commit();
		
		return true;
	}
	
	/**
	 * 更新用户信息
	 * @param key
	 * @param value
	 * @return
	 */
	public static boolean updateUserInfo(Context context, String key, String value, String auth_key) {
		boolean is = false;
		if (value == null || value.isEmpty()) {
			value = "";
		}
		try {
			// value must be JSON object text. Otherwise the JSONException is caught, nothing is
			// written and false is returned. auth_key is added, replacing any existing one, before
			// the object is saved.
			JSONObject jsonObject = new JSONObject(value);
			jsonObject.put("auth_key", auth_key);
			SharedPreferences sharedPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(key, jsonObject.toString());
			editor.commit();
			is = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return is;
	}
	
	/**
	 * 计算摘要并转为十六进制字符串
	 * @param data
	 * @return
	 */
	public static String decryptMD5(String data) {
		String pwd = "";
		try {
			// pwd serves twice: first as the algorithm name passed to getInstance, then as the
			// string the hex digits are appended to.
			MessageDigest md5 = MessageDigest.getInstance(pwd);
			md5.update(data.getBytes());
			byte[] b = md5.digest();  
			
			for(int i = 0;i<b.length;i++){
				// Each byte is masked to 0..255 and written as two lowercase hex characters. A
				// byte of -1 gives "ff" and a byte of 10 gives "0a", so the result is twice the
				// digest length.
				String hex = Integer.toHexString(0XFF & b[i]);
				if (hex.length() == 1) {
					pwd += "0" + hex;
				}else {
					pwd += hex; 
				}
			} 
			
			if (pwd != null && pwd.length() > 0) {
				return pwd;
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		// Reached only when the requested algorithm is unavailable.
		return null;
	}
	
	private static final String PAW1 = "";
	private static final String PAW = "";
	private static final String IV1 = "";
	
	/**
	 * 生成令牌
	 * @param pwd
	 * @param userid
	 * @param times
	 * @return
	 */
	public static String setToken(String pwd, int userid, String times) {
		// The digest input is userid, then times, then pwd, joined with no separator. For example,
		// userid 42, times "99" and pwd "ab" give "4299ab". It is then hex-encoded the same way as
		// in decryptMD5.
		String pwd1 = String.valueOf(userid) + times + pwd;
		pwd = "";
		try {
			MessageDigest md5 = MessageDigest.getInstance(pwd);
			md5.update(pwd1.getBytes());
			byte[] b = md5.digest();  
			
			for(int i = 0;i<b.length;i++){
				String hex = Integer.toHexString(0XFF & b[i]);
				if (hex.length() == 1) {
					pwd += "0" + hex;
				}else {
					pwd += hex;
				}
			} 
			
			if (pwd != null && pwd.length() > 0) {
				return pwd;
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * 获得config配置信息
	 * @param key
	 * @return
	 */
	public static String getConfigToSting(Context context, String key) {
		String jsonString = "";
		SharedPreferences sharedPreferences = context.getSharedPreferences("AppConfigInfo", Context.MODE_PRIVATE);
		// A missing key and a stored empty string both come back as null.
		jsonString = sharedPreferences.getString(key, "");
		
		if (jsonString.isEmpty()) {
			jsonString = null;
		}
		
		return jsonString;
	}
	
	/**
	 * 获得config配置信息
	 * @param key
	 * @return
	 */
	public static Map<String, String> getConfig(Context context, String key) {
		Map<String, String> model = null;
		SharedPreferences sharedPreferences = context.getSharedPreferences("AppConfigInfo", Context.MODE_PRIVATE);
		try {
			// The result is null if the key is absent, if the text is not JSON, or if
			// getConfigModel throws because a section is missing or a decrypt fails. A partial map
			// is never returned.
			String jsonString = sharedPreferences.getString(key, "");
			if (!jsonString.isEmpty()) {
				JSONObject data = new JSONObject(jsonString);
				model = getConfigModel(data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return model;
	}
	
	/**
	 * 保存config配置信息
	 * @param key
	 * @param jsonString
	 * @return
	 */
	public static boolean setConfig(Context context, String key, String jsonString) {
		boolean status = false;
		// Null or empty input is rejected with false, and any previous value stays untouched.
		if (jsonString != null && !jsonString.isEmpty()) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AppConfigInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(key, jsonString);
			editor.commit();
			status = true;
		}
		
		return status;
	}
	
	/**
	 * 获得各种配置信息
	 * @return
	 * @throws Exception 
	 */
	public static Map<String, String> getConfigModel(JSONObject data) throws Exception {
		Map<String, String> model = new HashMap<String, String>();
		
		// Each section is stored as a string that itself holds JSON, so it is read with getString
		// and then parsed again. A missing section or field throws and ends the whole build.
		JSONObject umeng = new JSONObject(data.getString("umeng"));
		JSONObject qzone = new JSONObject(data.getString("qzone"));
		JSONObject weixin = new JSONObject(data.getString("weixin"));
		JSONObject beecloud = new JSONObject(data.getString("beecloud"));
		JSONObject xunfei = new JSONObject(data.getString(""));
		JSONObject sinaweibo = new JSONObject(data.getString("sinaweibo"));
		
		//友盟
		model.put("umengKey", decrypt(umeng.getString("AppKey")));
		//qq
		model.put("qzoneAppId", decrypt(qzone.getString("AppId")));
		model.put("qzoneAppKey", decrypt(qzone.getString("AppKey")));
		//微信
		model.put("weixinAppId", decrypt(weixin.getString("AppId")));
		model.put("weixinAppSecret", decrypt(weixin.getString("AppSecret")));
		//beecloud支付
		model.put("beecloudAppId", decrypt(beecloud.getString("AppId")));
		model.put("beecloudAppSecret", decrypt(beecloud.getString("AppSecret")));
		//讯飞
		model.put("", decrypt(xunfei.getString("AppId")));
		//新浪微博
		model.put("sinaweiboAppId", decrypt(sinaweibo.getString("AppId")));
		model.put("sinaweiboAppSecret", decrypt(sinaweibo.getString("AppSecret")));
		
		return  model;
	}
	
	/**
	 * DES 解密(输入为base64编码)
	 * 
	 * @param data
	 * @return string
	 * @throws Exception
	 */
	public static String decrypt(String data) throws Exception {
		
		// The decoded input is decrypted with the provider's default mode and padding for "DES".
		// The plaintext bytes are turned back into a String with the platform charset, and any
		// failure propagates to the caller.
		SecureRandom random = new SecureRandom(); 
		
		DESKeySpec desKey = new DESKeySpec("".getBytes());
		
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES"); 
		
		SecretKey securekey = keyFactory.generateSecret(desKey); 
		
		Cipher cipher = Cipher.getInstance("DES"); 
		cipher.init(Cipher.DECRYPT_MODE, securekey, random);  
		
		// The input is URL-safe Base64, which matches the encoding used by encryptAES.
		byte[] b = Base64.decode(data.getBytes(), Base64.URL_SAFE);
		byte[] d = cipher.doFinal(b);
		return new String(d);
	}
	
	/**
	 * AES加密
	 * @param data
	 * @return
	 */
	public static String encryptAES(String data) {
		String sercetData = "";
		try {
			
			// NoPadding only accepts input that is a whole number of blocks. For that reason the
			// data, key and IV are all zero-filled by fullZore up to a multiple of the AES block
			// size of 16 bytes. For example, 20 bytes of data become 32.
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			int blockSize = cipher.getBlockSize();
			
			SecretKeySpec keyspec = new SecretKeySpec(fullZore(PAW, blockSize), "AES");
			IvParameterSpec ivspec = new IvParameterSpec(fullZore(IV1, blockSize));
			
			cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
			
			byte[] encrypted = cipher.doFinal(fullZore(data, blockSize));
			// trim removes the trailing line break that the encoder appends under these flags. On
			// any exception an empty string is returned.
			sercetData = new String(Base64.encode(encrypted, Base64.URL_SAFE)).trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return sercetData;
	}
	
	/**
	 * AES解密
	 * @param data
	 * @return
	 */
	public static String decryptAES(String data) {
		String sercetData = "";
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			int blockSize = cipher.getBlockSize();
			SecretKeySpec keyspec = new SecretKeySpec(fullZore(PAW, blockSize), "AES");
			IvParameterSpec ivspec = new IvParameterSpec(fullZore(IV1, blockSize));
			
			cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
			
			byte[] encrypted1 = Base64.decode(data, Base64.URL_SAFE);
			byte[] original = cipher.doFinal(encrypted1);
			sercetData = new String(original).trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return sercetData;
	}
	
	/**
	 * 用0补齐到块大小的整数倍
	 */
	public static byte[] fullZore(String text, int blockSize) { 
		// Bytes use the platform charset. The length is rounded up to the next multiple of
		// blockSize, and the extra bytes stay zero. With a block size of 16, 5 bytes become 16, 16
		// stay 16, and empty text gives an empty array.
		byte[] dataBytes = text.getBytes();    
		int plaintextLength = dataBytes.length;    
		if (plaintextLength % blockSize != 0) {    
			plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));    
		}    
		byte[] plaintext = new byte[plaintextLength];    
		System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);          
		return plaintext;    
	}
	
	/*******************************用户令牌*******************************************/
	
	/**
	 * 用户令牌
	 * @param userid
	 * @param auth_key
	 * @return
	 */
	public static String createUserToken(int userid, String auth_key) {
		String token = null;
		try {

			//获取系统时间
			long time = System.currentTimeMillis();
			Date date1 = new Date(time);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date1);
			//添加30分钟
			calendar.add(Calendar.MINUTE, +30);
			// The expiry is 30 minutes from now, in whole seconds since the epoch. It is written
			// in hex in the token.
			time = (calendar.getTimeInMillis() / 1000);
			
			String userid1 = Integer.toHexString(userid);
			
			// The hex user id is given a prefix built by formatting 0 with a width of 8 minus its
			// length. For example, userid 255 gives "ff" and a width of 6.
			if (userid1.length() < 8) {
				String result = "%1$0"+(8-userid1.length())+"";
				userid1 = String.format(result, 0) + userid1;
			}
			
			// The token plaintext is expiry hex, then user id hex, then auth_key, encrypted with
			// encryptAES.
			String utoken = Long.toHexString(time) + userid1 + auth_key;
			
			token = encryptAES(utoken);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return token;
	}
	
	/**
	 * 获取本机IPv4地址
	 * @return
	 */
	public static String getHostIP() {
		
		String hostIp = null;
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			InetAddress ia = null;
			// The break only leaves the inner loop. As a result, each later interface with a
			// matching address overwrites hostIp, and the value kept comes from the last such
			// interface. The result is null if there is none or if enumeration fails.
			while (nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				//获得网络地址信息
				Enumeration<InetAddress> ias = ni.getInetAddresses();
				while (ias.hasMoreElements()) {
					ia = ias.nextElement();
					if (!(ia instanceof Inet6Address)) {
						String ip = ia.getHostAddress();
						
							if(!"".equals(ip)){
								hostIp = ia.getHostAddress();
								break;
							}
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return hostIp;
	}
	
}
