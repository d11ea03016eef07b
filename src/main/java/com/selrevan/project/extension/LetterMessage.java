/*
 * Splits a slash-separated topic and returns its parts only when the first part is "csj",
 * otherwise null.
 */
package com.selrevan.project.extension;

/**
 * 主题解析
 */
public class LetterMessage {
	public static String[] getTopic(String topicString) {
		String[] model = topicString.split("/");
		if(!"csj".equals(model[0])){
			model = null;
		}
		return model;
	}
	
}
