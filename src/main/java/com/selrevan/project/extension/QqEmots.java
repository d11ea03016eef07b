/*
 * Builds a fixed, ordered table of 99 emoticons and serves it page by page. Each entry is a map
 * with a "name" label and a "value" GIF file name. The constructor fills the list once.
 * getPageData copies out one page, and getCount gives the total for working out how many pages
 * exist.
 */
package com.selrevan.project.extension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QqEmots {
	/**
	 * List order is the paging order. Nothing removes or reorders entries after the constructor
	 * fills the list.
	 */
	private ArrayList<Map<String, String>> emonts = new ArrayList<Map<String, String>>();

	public QqEmots() {
		setEmot();
	}

	/**
	 * Creates a new map on each call, so entries share no map instance. The keys are always "name"
	 * and "value".
	 */
	public Map<String, String> setData(String name, String value) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("name", name);
		data.put("value", value);
		return data;
	}

	/**
	 * 设置表情
	 */
	private void setEmot() {
		emonts.add(setData("玫瑰", "50.gif"));
		emonts.add(setData("凋谢", "51.gif"));
		emonts.add(setData("爱心", "52.gif"));
		emonts.add(setData("心碎", "53.gif"));
		emonts.add(setData("礼物", "54.gif"));
		emonts.add(setData("太阳", "55.gif"));
		emonts.add(setData("月亮", "56.gif"));
		emonts.add(setData("强", "57.gif"));
		emonts.add(setData("弱", "58.gif"));
		emonts.add(setData("握手", "59.gif"));
		emonts.add(setData("飞吻", "60.gif"));
		emonts.add(setData("怄火", "61.gif"));
		emonts.add(setData("西瓜", "62.gif"));
		emonts.add(setData("惊讶", "1.gif"));
		emonts.add(setData("撇嘴", "2.gif"));
		emonts.add(setData("色", "3.gif"));
		emonts.add(setData("发呆", "4.gif"));
		emonts.add(setData("得意", "5.gif"));
		emonts.add(setData("害羞", "6.gif"));
		emonts.add(setData("闭嘴", "7.gif"));
		emonts.add(setData("睡", "8.gif"));
		emonts.add(setData("大哭", "9.gif"));
		emonts.add(setData("尴尬", "10.gif"));
		emonts.add(setData("发怒", "11.gif"));
		emonts.add(setData("调皮", "12.gif"));
		emonts.add(setData("呲牙", "13.gif"));
		emonts.add(setData("微笑", "14.gif"));
		emonts.add(setData("难过", "15.gif"));
		emonts.add(setData("酷", "16.gif"));
		emonts.add(setData("折磨", "17.gif"));
		emonts.add(setData("吐", "18.gif"));
		emonts.add(setData("偷笑", "19.gif"));
		emonts.add(setData("可爱", "20.gif"));
		emonts.add(setData("白眼", "21.gif"));
		emonts.add(setData("傲慢", "22.gif"));
		emonts.add(setData("饥饿", "23.gif"));
		emonts.add(setData("困", "24.gif"));
		emonts.add(setData("惊恐", "25.gif"));
		emonts.add(setData("流汗", "26.gif"));
		emonts.add(setData("憨笑", "27.gif"));
		emonts.add(setData("大兵", "28.gif"));
		emonts.add(setData("奋斗", "29.gif"));
		emonts.add(setData("疑问", "30.gif"));
		emonts.add(setData("嘘", "31.gif"));
		emonts.add(setData("晕", "32.gif"));
		emonts.add(setData("衰", "33.gif"));
		emonts.add(setData("骷髅", "34.gif"));
		emonts.add(setData("敲打", "35.gif"));
		emonts.add(setData("再见", "36.gif"));
		emonts.add(setData("发抖", "37.gif"));
		emonts.add(setData("爱情", "38.gif"));
		emonts.add(setData("跳跳", "39.gif"));
		emonts.add(setData("猪头", "40.gif"));
		emonts.add(setData("拥抱", "41.gif"));
		emonts.add(setData("蛋糕", "42.gif"));
		emonts.add(setData("闪电", "43.gif"));
		emonts.add(setData("炸弹", "44.gif"));
		emonts.add(setData("刀", "45.gif"));
		emonts.add(setData("足球", "46.gif"));
		emonts.add(setData("便便", "47.gif"));
		emonts.add(setData("咖啡", "48.gif"));
		emonts.add(setData("饭", "49.gif"));
		emonts.add(setData("冷汗", "63.gif"));
		emonts.add(setData("抠鼻", "64.gif"));
		emonts.add(setData("鼓掌", "65.gif"));
		emonts.add(setData("溴大了", "66.gif"));
		emonts.add(setData("坏笑", "67.gif"));
		emonts.add(setData("左哼哼", "68.gif"));
		emonts.add(setData("右哼哼", "69.gif"));
		emonts.add(setData("哈欠", "70.gif"));
		emonts.add(setData("鄙视", "71.gif"));
		emonts.add(setData("委屈", "72.gif"));
		emonts.add(setData("快哭了", "73.gif"));
		emonts.add(setData("阴险", "74.gif"));
		emonts.add(setData("亲亲", "75.gif"));
		emonts.add(setData("吓", "76.gif"));
		emonts.add(setData("可怜", "77.gif"));
		emonts.add(setData("菜刀", "78.gif"));
		emonts.add(setData("啤酒", "79.gif"));
		emonts.add(setData("篮球", "80.gif"));
		emonts.add(setData("乒乓", "81.gif"));
		emonts.add(setData("示爱", "82.gif"));
		emonts.add(setData("瓢虫", "83.gif"));
		emonts.add(setData("抱拳", "84.gif"));
		emonts.add(setData("勾引", "85.gif"));
		emonts.add(setData("拳头", "86.gif"));
		emonts.add(setData("差劲", "87.gif"));
		emonts.add(setData("爱你", "88.gif"));
		emonts.add(setData("NO", "89.gif"));
		emonts.add(setData("OK", "90.gif"));
		emonts.add(setData("转圈", "91.gif"));
		emonts.add(setData("磕头", "92.gif"));
		emonts.add(setData("回头", "93.gif"));
		emonts.add(setData("跳绳", "94.gif"));
		emonts.add(setData("挥手", "95.gif"));
		emonts.add(setData("激动", "96.gif"));
		emonts.add(setData("献吻", "98.gif"));
		emonts.add(setData("右太极", "99.gif"));
		emonts.add(setData("左太极", "100.gif"));
	}

	/**
	 * 
	 * @param current    当前页
	 * @param pagesize   显示数量
	 */
	public ArrayList<Map<String, String>> getPageData(int current, int pagesize) {
		// Pages start at 1. With 99 entries and a pagesize of 21, page 1 gives indices 0 to 20.
		// Page 5 computes size 105, clamps it to 99 and starts at 84, returning 15 entries.
		ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();
		int size = current * pagesize;
        int cont = (current - 1) * pagesize;
        // Only the end index is clamped. A page past the last one, such as page 6 with a pagesize
        // of 21, starts at 105, and subList throws IndexOutOfBoundsException. Page 0 throws too,
        // because its start index is negative.
        if (emonts.size() < size) {
            size = emonts.size();
        }
		List<Map<String, String>> list = emonts.subList(cont,size);
		if (list != null && list.size() > 0) {
			// Copying into a new list lets callers change the returned list without touching the
			// table, though the maps themselves are shared.
			for (int i = 0; i < list.size(); i++) {
				data.add(list.get(i));
			}
		}
		return data;
	}
	
	/**
	 * 获取表情数量
	 */
	public int getCount(){
		return emonts.size();
	}
}
