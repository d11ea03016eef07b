/*
 * Text helpers: one strips HTML markup down to a plain summary, and one reads a whole stream into
 * a UTF-8 string.
 */
package com.selrevan.project.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 字符串工具
 */
public class StringUtils {

	/**
	 * 去掉html标签和实体，得到纯文本摘要，例如"<p>a&nbsp;&amp;&nbsp;b</p>"得到"a & b"
	 */
	public static String removeHtml(String html) {
		// Tags are removed before entities are decoded, so "&lt;b&gt;" comes out as "<b>" and is
		// not itself removed.
		String text = html.replaceAll("<[^>]+>", "");
		text = text.replaceAll("&nbsp;", " ")
				.replaceAll("&lt;", "<")
				.replaceAll("&gt;", ">")
				.replaceAll("&quot;", "\"")
				.replaceAll("&#39;", "'")
				.replaceAll("&(?!amp;)[a-zA-Z0-9#]+;", "")
				.replaceAll("&amp;", "&");
		return text.trim();
	}

	/**
	 * 以UTF-8读出整个输入流并关闭它，出错时返回""
	 */
	public static String getStringFromInputStream(InputStream inputStream) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = inputStream.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Decoding after all bytes are collected keeps multibyte characters intact when they
			// are split across reads.
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			try {
				// The stream is closed on success and on error alike.
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
