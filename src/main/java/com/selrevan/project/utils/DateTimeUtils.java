/*
 * Turns Unix timestamps, given as decimal strings of seconds, into Chinese display text: relative
 * "ago" phrases measured against the current clock, time-of-day labels with zero-padded clock
 * times, weekday names, and minute differences. Each input goes through Long.parseLong and is
 * multiplied by 1000 to get milliseconds, so a non-numeric string throws NumberFormatException.
 * The day-aware formatters share getCompareTimeBy for padding and getWeekOfYear for weekday names,
 * and read fields through the deprecated Date getters in the default time zone. No state is kept
 * between calls; each call builds its own SimpleDateFormat.
 */
package com.selrevan.project.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {
	public static String getStandardDate(String timestr) {
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
		StringBuffer sbBuffer = new StringBuffer();
		// A timestamp later than now makes time negative, so every unit rounds to zero or below
		// and the result is "刚刚".
		long t = Long.parseLong(timestr);
		long time = System.currentTimeMillis()
				- ((long) t * 1000);//毫秒
		
		// Each unit divides by a float and rounds up, e.g. 90,000 ms gives 2 minutes.
		long mill = (long) Math.ceil(time / 1000.0f);//秒前 
		long minute = (long) Math.ceil(time / 60 / 1000.0f);// 分钟前 ceil
		long hour = (long) Math.ceil(time / 60 / 60 / 1000.0f);// 小时

		long day = (long) Math.ceil(time / 24 / 60 / 60 / 1000.0f);// 天前

		// Each test unit - 1 > 0 means the unit is at least 2, so a ceiling of exactly 1 falls
		// through to the next smaller unit; 36 hours gives day = 2, "2天前", while day 32 or more
		// prints the absolute MM-dd HH:mm.
		if (day - 1 > 30) {
			sbBuffer.append(formatter.format(t * 1000));
		} else if (day - 1 > 0) {
			sbBuffer.append(day + "天");
		} else if (hour - 1 > 0) {
			// Reaching here means day is at most 1, so hour is at most 24; 23.5 hours rounds to 24
			// and becomes "1天" rather than "24小时".
			if (hour >= 24) {
				sbBuffer.append("1天");
			} else {
				sbBuffer.append(hour + "小时");
			}
		} else if (minute - 1 > 0) {
			if (minute == 60) {
				sbBuffer.append("1小时");
			} else {
				sbBuffer.append(minute + "分钟");
			}
		} else if (mill - 1 > 0) {
			if (mill == 60) {
				sbBuffer.append("1分钟");
			} else {
				sbBuffer.append(mill + "秒");
			}
		} else {
			sbBuffer.append("刚刚");
		}

		if (!sbBuffer.toString().equals("刚刚") && (day - 1) <= 30) {

			sbBuffer.append("前");
		}

		return sbBuffer.toString();
	}

	
	/**转换为天
	 * @param timestr
	 * @return
	 */
	public static String getStandardDateToDay(String timestr) {
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
		StringBuffer sbBuffer = new StringBuffer();
		long t = Long.parseLong(timestr);
		long time = System.currentTimeMillis()
				- ((long) t * 1000);//毫秒
		
		long mill = (long) Math.ceil(time / 1000.0f);//秒前 
		long minute = (long) Math.ceil(time / 60 / 1000.0f);// 分钟前 ceil
		long hour = (long) Math.ceil(time / 60 / 60 / 1000.0f);// 小时

		long day = (long) Math.ceil(time / 24 / 60 / 60 / 1000.0f);// 天前

		// Beyond 30 days this method still prints a day count, e.g. "45天", so both day branches
		// give the same text and "前" is added to everything except "刚刚".
		if (day - 1 > 30) {
			sbBuffer.append(day + "天");
		} else if (day - 1 > 0) {
			sbBuffer.append(day + "天");
		} else if (hour - 1 > 0) {
			if (hour >= 24) {
				sbBuffer.append("1天");
			} else {
				sbBuffer.append(hour + "小时");
			}
		} else if (minute - 1 > 0) {
			if (minute == 60) {
				sbBuffer.append("1小时");
			} else {
				sbBuffer.append(minute + "分钟");
			}
		} else if (mill - 1 > 0) {
			if (mill == 60) {
				sbBuffer.append("1分钟");
			} else {
				sbBuffer.append(mill + "秒");
			}
		} else {
			sbBuffer.append("刚刚");
		}

		if (!sbBuffer.toString().equals("刚刚")) {

			sbBuffer.append("前");
		}

		return sbBuffer.toString();
	}

	/**
	 * 获得本地时间,格式化时间
	 * 
	 * @param timestamp
	 * @return
	 */
	public static String getTimeData(String timestamp, String formatstr) {
		// formatstr is a SimpleDateFormat pattern, e.g. "yyyy-MM-dd HH:mm".
		SimpleDateFormat formatter = new SimpleDateFormat(formatstr);
		return formatter.format((long) Long.parseLong(timestamp) * 1000);
	}
	
	public static String getCompareTimeBy (int timeparam){
		// 7 gives "07", while 12 stays "12".
		return timeparam<10 ?  "0"+timeparam : String.valueOf(timeparam);
	}
	
	/**
	 * 转化消息时间格式为例如 上午 12:34 或者日期
	 * @param timestamp
	 * @return
	 */
	public static String getTimeData(String timestamp) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = formatter.format((long) Long.parseLong(timestamp) * 1000);
		// Only a timestamp on today's date is rewritten, e.g. 09:05 today gives "上午 09:05"; any
		// other day keeps the yyyy-MM-dd text.
		if(dateString.equals( formatter.format(new Date()))) {
			Date date = new Date(((long) Long.parseLong(timestamp)) * 1000);
			String dateString2 ="";
			// getHours yields 0 to 23, split as 0-5 凌晨, 6-12 上午, 13-17 下午 and 18-23 夜晚.
			if(date.getHours()>=0 && date.getHours()<6) {
				dateString2 = "凌晨";
			} else if(date.getHours()>=6 && date.getHours()<13) {
				dateString2 = "上午";
			} else if(date.getHours()>=13 && date.getHours()<18) {
				
				dateString2 = "下午";
				
			} else if(date.getHours()>=18 && date.getHours()<24) {
				dateString2 = "夜晚";
			}
			dateString =  dateString2+" "+ getCompareTimeBy(date.getHours()) +":" + getCompareTimeBy(date.getMinutes());
		}
		
		return dateString;
		
	}
	
	/**获取一个时间的精确天
	 * @param timestamp
	 * @return
	 */
	public static String getDay(String timestamp){
		Date date = new Date(((long) Long.parseLong(timestamp)) * 1000);
		Date date2 = new Date();
		String dateString2 ="";
		if(date.getHours()>=0 && date.getHours()<6) {
			dateString2 = "凌晨";
		} else if(date.getHours()>=6 && date.getHours()<13) {
			dateString2 = "上午";
		} else if(date.getHours()>=13 && date.getHours()<18) {
			
			dateString2 = "下午";
			
		} else if(date.getHours()>=18 && date.getHours()<24) {
			dateString2 = "夜晚";
		}
		// Relative wording is used only within the same year and month; a timestamp from last
		// month, even yesterday, takes the MM-dd branch. Here no space separates label and time.
		if(date2.getYear() == date.getYear() && date.getMonth()+1 == date2.getMonth()+1){
			if(date.getDate() == date2.getDate()){
				return dateString2 + getCompareTimeBy(date.getHours()) + ":" + getCompareTimeBy(date.getMinutes());
			}else{
				if(date2.getDate()-date.getDate() == 1){
					return "昨天 "+ dateString2 + getCompareTimeBy(date.getHours()) + ":" + getCompareTimeBy(date.getMinutes());
				}else{
					Calendar calendar = Calendar.getInstance();
					// WEEK_OF_YEAR is counted with weeks starting on Monday, and the same Calendar
					// is reused for both dates so the two week numbers are comparable.
					calendar.setFirstDayOfWeek(Calendar.MONDAY);
					calendar.setTime(date);
					int week = calendar.get(Calendar.WEEK_OF_YEAR);
					calendar.setTime(date2);
					int weeknew = calendar.get(Calendar.WEEK_OF_YEAR);
					if(week == weeknew){
						return getWeekOfYear(date.getDay()) + " "+ dateString2 + getCompareTimeBy(date.getHours()) + ":" + getCompareTimeBy(date.getMinutes());
					}else{
						return getCompareTimeBy(date.getMonth()+1)+"-"+getCompareTimeBy(date.getDate()) + dateString2 + getCompareTimeBy(date.getHours()) + ":" + getCompareTimeBy(date.getMinutes());
					}
					
				}
			}
		}else{
			return getCompareTimeBy(date.getMonth()+1)+"-"+getCompareTimeBy(date.getDate()) + dateString2 + getCompareTimeBy(date.getHours()) + ":" + getCompareTimeBy(date.getMinutes());
		}
	}
	
	
	/**
	 * Maps 1 to 星期一 through 7 to 星期日; any other value returns an empty string.
	 */
	public static String getWeekOfYear(int weekofyear){
		String week = "";
		switch (weekofyear) {
		case 1:
			week = "星期一";
			break;
			case 2:
			week = "星期二";
			break;
			case 3:
			week = "星期三";
			break;
			case 4:
			week = "星期四";
			break;
			case 5:
			week = "星期五";
			break;
			case 6:
			week = "星期六";
			break;
			case 7:
			week = "星期日";
			break;

		}
		return week;
	}
	
	/**
	 * 获取一个时间的精确到天的时间
	 * @param timestamp
	 * @return
	 */
	public static String getTimeDataByDay(String timestamp) {
		Date date = new Date(((long) Long.parseLong(timestamp)) * 1000);
		String dateString2 ="";
		if(date.getHours()>=0 && date.getHours()<6) {
			dateString2 = "凌晨";
		} else if(date.getHours()>=6 && date.getHours()<13) {
			dateString2 = "上午";
		} else if(date.getHours()>=13 && date.getHours()<18) {
			
			dateString2 = "下午";
			
		} else if(date.getHours()>=18 && date.getHours()<24) {
			dateString2 = "夜晚";
		}
		
		// Always the absolute form whatever today is, e.g. "03-07上午09:05".
		return getCompareTimeBy(date.getMonth()+1)+"-"+getCompareTimeBy(date.getDate()) + dateString2 + getCompareTimeBy(date.getHours()) + ":" + getCompareTimeBy(date.getMinutes());
		
	}

	/**
	 * 获取两个日期相差的时间
	 * 
	 * @param starttime
	 * @param endtime
	 * @return 分钟
	 */
	public static long getTimeDataByMinutes(String starttime,
			String endtime) {
		Date date1;
		// A null start means now. Long division truncates toward zero, so 150 seconds gives 2 and
		// an end 90 seconds before the start gives -1.
		if(starttime == null){
			date1 = new Date();
		}else{
			date1 = new Date(Long.parseLong(starttime) * 1000);
		}
		Date date2 = new Date(Long.parseLong(endtime) * 1000);
		return (date2.getTime() - date1.getTime()) / 60 / 1000;
	}

}
