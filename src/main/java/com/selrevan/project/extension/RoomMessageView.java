/*
 * Turns an HTML chat message into Android views. loadContentView hides line breaks, images,
 * six-digit stock spans, colored spans and links behind numbered placeholders using
 * regularContent, strips all other tags, then puts back simplified markup before Html.fromHtml
 * renders it. Emoticon images are drawn by imageGetter, which looks up a qq_-prefixed field of
 * R.mipmap by reflection, so context must be set first. Images whose src lacks the emoticon
 * address are taken out of the text and shown in a four-column grid whose cells open
 * LivePictureActivity. loadLetterContent is a static, images-only variant that turns such images
 * into the text [图片].
 */
package com.selrevan.project.extension;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.selrevan.project.R;
import com.selrevan.project.item_adapter.ImagerAdapter;
import com.selrevan.project.live.LivePictureActivity;
import com.selrevan.project.widget.DisplayUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RoomMessageView {

	public Context context;
	/**
	 * Reflection target for emoticon lookup; the resource id is read from the static field named
	 * qq_ plus the gif number.
	 */
	private Class<R.mipmap> cls = R.mipmap.class;
	/**
	 * Called by Html.fromHtml for each img tag. The digits before .gif in source pick the field,
	 * e.g. a src ending 12.gif gives qq_12, and the drawable is bounded to 24dp square. A source
	 * with no such number returns null; a missing field throws, is printed, and also returns null.
	 */
	public ImageGetter imageGetter = new ImageGetter() {
		public Drawable getDrawable(String source) {
			try {
				String name = regularEmot(source);
				if (name != null) {
					Field field = cls.getDeclaredField("qq_" + name);
					// Passing null to getInt works because the generated R fields are static.
					int rid = field.getInt(null);
					Drawable drawable = context.getResources().getDrawable(rid);
					drawable.setBounds(0, 0, DisplayUtil.dip2px(context, 24),
							DisplayUtil.dip2px(context, 24));
					return drawable;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	};

	/**
	 * Same lookup and 24dp bounds as imageGetter.
	 */
	public ImageGetter imageGiftGetter = new ImageGetter() {
		public Drawable getDrawable(String source) {
			try {
				String name = regularEmot(source);
				if (name != null) {
					Field field = cls.getDeclaredField("qq_" + name);
					int rid = field.getInt(null);
					Drawable drawable = context.getResources().getDrawable(rid);
					drawable.setBounds(0, 0, DisplayUtil.dip2px(context, 24),
							DisplayUtil.dip2px(context, 24));
					return drawable;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	};

	/**
	 * Only stores the context; the getters and view builders read it each time they are called.
	 */
	public RoomMessageView(Context _context) {
		context = _context;
	}

	/**
	 * 加载内容
	 * 
	 * @param str
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public LinearLayout loadContentView(String str) {
		// Vertical container: the formatted text goes first and the image grid below it, each
		// skipped when empty.
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// 换行标签先替换为占位符
		str = str.replaceAll("(<br\\s+\\/>|<br\\/>|<br>)", "@#Br#@");
		// Each pass swaps its matches for numbered placeholders; the first img becomes
		// "@#ImgCode#@0#". Order matters, because each later pattern runs on text whose earlier
		// tags are already gone.
		Map<String, String> mapImg = regularContent(
				str,
				"<img.*?src=[\\\"']([^\\\"]+)(\\.jpg|\\.gif|\\.png|\\.jpeg)[\\\"'].*?>",
				"@#ImgCode#@");
		// regularContent returns the rewritten text under the reserved key content; removing it
		// leaves only placeholder-to-original-tag pairs to loop over.
		str = mapImg.get("content");
		mapImg.remove("content");
		// A span with a six-digit data attribute becomes a placeholder as a whole and is restored
		// later in a fixed color.
		Map<String, String> mapStock = regularContent(
				str,
				"<span[^>]+?data=[\\\"']?([0-9]{6})[\\\"']?[^>]*>([^<]+)</span>",
				"@#StockCode#@");
		str = mapStock.get("content");
		mapStock.remove("content");
		// Group 1 captures the color, but only the full match is stored, so regularColor extracts
		// the value again from the tag text.
		Map<String, String> mapSpan = regularContent(str,
				"<\\s*span\\s+style=[\\\"']color:(.*?)[\\\"'].*?>(.*?)<\\/span>",
				"@#ColorCode#@");
		str = mapSpan.get("content");
		mapSpan.remove("content");
		// Links are stored whole and later put back unchanged, so fromHtml turns them into link
		// spans.
		Map<String, String> mapA = regularContent(str,
				"<\\s*a\\s+href=[\\\"|'](.*?)[\\\"|'].*?>(.*?)<\\/a>",
				"@#ACode#@");
		str = mapA.get("content");
		mapA.remove("content");

		List<String> dataImgs = new ArrayList<String>(); ;
		// Placeholders contain no angle brackets, so they survive this removal of every remaining
		// tag.
		str = str.replaceAll("<[^>]+>", "");
		if (mapA != null && mapA.size() > 0) {
			for (Entry<String, String> ma : mapA.entrySet()) {
				String a = ma.getKey();
				String tran = ma.getValue();
				str = str.replace(a, tran);
			}
		}
		if (mapSpan != null && mapSpan.size() > 0) {
			for (Entry<String, String> ms : mapSpan.entrySet()) {
				String data = ms.getKey();
				String tran = ms.getValue();
				// For example style='color:#ff0000' gives #ff0000, which is wrapped in a font tag.
				// A named color such as color:red has no #, so regularColor returns null and the
				// span's text is kept without color. Inner tags are removed in both cases.
				String tr = regularColor(tran);
				if (tr != null && !tr.isEmpty()) {
					str = str.replace(data, "<font " + " color='" + tr + "' >"
							+ tran.replaceAll("<[^>]+>", "") + "</font>");
				} else {
					str = str.replace(data, tran.replaceAll("<[^>]+>", ""));
				}
			}
		}
		if (mapStock != null && mapStock.size() > 0) {
			for (Entry<String, String> ms : mapStock.entrySet()) {
				String data = ms.getKey();
				String tran = ms.getValue();
				// Stock spans all get one fixed color, whatever color they had.
				str = str.replace(data,
						"<font " + " color='#127eab' >" + tran.replaceAll("<[^>]+>", "")
								+ "</font>");
			}
		}
		// Emoticon-address images keep their img tag so imageGetter draws them; curse, cry and
		// smile gifs are not kept. Any other image is removed from the text and queued for the
		// grid. The queue follows HashMap iteration order, not the order in the message.
		if (mapImg != null && mapImg.size() > 0) {
			for (Entry<String, String> ma : mapImg.entrySet()) {
				String a = ma.getKey();
				String tran = ma.getValue();
				if (tran.indexOf("http://common.emot-cdn.example/emot") >= 0) {
					if(tran.indexOf("curse.gif") >= 0
							|| tran.indexOf("cry.gif") >= 0
							|| tran.indexOf("smile.gif") >= 0){
						str = str.replaceAll(tran, "");
					}else{
						str = str.replaceAll(a, tran);
					}
				}else{
					str = str.replaceAll(a, "");
					dataImgs.add(tran);
				}
			}
		}

		// Second pass over any image placeholder still present, using the same address and name
		// rules, without adding to dataImgs again.
		if (str.indexOf("@#ImgCode#@") >= 0 && mapImg != null
				&& mapImg.size() > 0) {
			for (Entry<String, String> ma : mapImg.entrySet()) {
				String a = ma.getKey();
				String tran = ma.getValue();
				if (tran.indexOf("http://common.emot-cdn.example/emot") >= 0) {
					if(tran.indexOf("curse.gif") >= 0
							|| tran.indexOf("cry.gif") >= 0
							|| tran.indexOf("smile.gif") >= 0){
						str = str.replaceAll(a, "");
					}else{
						str = str.replaceAll(a, tran);
					}
				}else{
					str = str.replaceAll(a, "");
				}
			}
		}
		// 获得换行标签
		str = str.replaceAll("@#Br#@", "<br>");
		// &nbsp; entities become plain spaces before parsing.
		str = str.replaceAll("&nbsp;", " ");
		// Only the image getter is passed and no tag handler, so tags that fromHtml does not
		// support are ignored.
		Spanned result = Html.fromHtml(str, imageGetter, null);
		// A message made only of grid images parses to empty text, and then no TextView is added.
		if(result.length() != 0){
			TextView aTextView = addTextView(result,
					R.color.font_444444);
			content.addView(aTextView);
		}
		if(dataImgs != null && dataImgs.size() > 0){
			NoScroolGridView gridView = loadGridView(dataImgs);
			content.addView(gridView);
		}
		return content;
	}
	
	
	
	/**
	 * Four columns, with 50dp cells and 10dp gaps between them.
	 */
	public NoScroolGridView loadGridView(List<String> dataImgs){
		NoScroolGridView gridView=new NoScroolGridView(context);
		gridView.setNumColumns(4);
		gridView.setMinimumHeight(DisplayUtil.dip2px(context, 50));
		gridView.setVerticalSpacing(DisplayUtil.dip2px(context, 10));
		gridView.setHorizontalSpacing(DisplayUtil.dip2px(context, 10));
		gridView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		ImagerAdapter ia=new ImagerAdapter(context,dataImgs) {

			// Each cell is sized to 50dp square and scaled to fit inside it. Tapping it starts
			// LivePictureActivity with the cell's URL as extra src.
			@Override
			public void setImageViewData(int position, final String urlImg, ImageView img) {
				img.setScaleType(ScaleType.CENTER_INSIDE);
				img.setLayoutParams(new AbsListView.LayoutParams(DisplayUtil.dip2px(context, 50), DisplayUtil.dip2px(context, 50)));
				img.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, LivePictureActivity.class);
						intent.putExtra("src", urlImg);
						context.startActivity(intent);
					}
				});
			}
		};
		gridView.setAdapter(ia);
		
		return gridView;
	}

	/**
	 * 正则匹配
	 * 
	 * @param content
	 * @param regular
	 * @param code
	 * @return
	 */
	public static Map<String, String> regularContent(String content,
			String regular, String code) {
		 // Each match is stored under code plus index plus # and replaced in content by that same
		 // key.
		 Map<String, String> data = new HashMap<String, String>();
		int index = 0;
		// The matcher scans the original string, so rewriting content inside the loop does not
		// change which matches are found.
		Matcher matcher = Pattern.compile(regular).matcher(content);
		while (matcher.find()) {
			int count = matcher.groupCount();
			// A pattern without a capture group records nothing and leaves content unchanged.
			if (count > 0) {
				// The trailing # keeps keys apart as substrings: @#ImgCode#@1# cannot match inside
				// @#ImgCode#@10#.
				data.put(code + index + "#", matcher.group(0));
				// With an empty code, matches vanish from content but are still recorded under
				// keys such as 0#.
				if(code.isEmpty()){
					content = content.replace(matcher.group(0), "");
				}else{
					// String.replace swaps every identical copy of the tag for this index's key,
					// so a later identical match gets a key that never appears in content.
					content = content.replace(matcher.group(0), code + index + "#");
				}
				index++;
			}
		}
		data.put("content", content);
		return data;
	}
	

	/**
	 * 加载消息队列内容
	 * @param str
	 * @param imageGetter
	 * @return
	 */
	public static Spanned loadLetterContent(String str, ImageGetter imageGetter){
		// Only images are given placeholders here; every other tag, including links and colors, is
		// stripped as plain text.
		Map<String, String> mapImg = regularContent(
				str, "<img.*?src=[\\\"']([^\\\"]+)(\\.jpg|\\.gif|\\.png|\\.jpeg)[\\\"'].*?>",
				"@#ImgCode#@");
		str = mapImg.get("content");
		mapImg.remove("content");
		
		str = str.replaceAll("<[^>]+>", "");
		if (mapImg != null && mapImg.size() > 0) {
			for (Entry<String, String> ma : mapImg.entrySet()) {
				String a = ma.getKey();
				String tran = ma.getValue();
				if (tran.indexOf("http://common.emot-cdn.example/emot") >= 0) {
					if(tran.indexOf("curse.gif") >= 0
							|| tran.indexOf("cry.gif") >= 0
							|| tran.indexOf("smile.gif") >= 0){
						str = str.replaceAll(a, "");
					}else{
						str = str.replaceAll(a, tran);
					}
				}else{
					// Non-emoticon images become the literal marker instead of being collected.
					str = str.replaceAll(a, "[图片]");
				}
			}
		}
		
		Spanned result = Html.fromHtml(str, imageGetter, null);
		return result;
	}
	
	/**
	 * 获取图片名02.gif
	 * 
	 * @param emot
	 * @return
	 */
	public String regularEmot(String emot) {
		String message = null;
		// The first run of digits followed by any character and gif, e.g. 05.gif gives 05. The dot
		// is unescaped, so it matches any character.
		Matcher matcher = Pattern.compile("[0-9]+.gif").matcher(emot);
		if (matcher.find()) {
			message = matcher.group(0).replace(".gif", "");
		}
		return message;
	}

	/**
	 * 获取html color颜色值
	 * 
	 * @param color
	 * @return
	 */
	public static String regularColor(String color) {
		String message = null;
		// Takes the first #-prefixed alphanumeric value after color:, e.g. color:#333;font-size
		// gives #333. With no match it returns null.
		Matcher matcher = Pattern.compile("(color:)\\#[a-zA-Z0-9]+").matcher(color);
		if (matcher.find()) {
			message = matcher.group(0).replace("color:", "");
		}
		return message;
	}

	/**
	 * 添加页面文字
	 * 
	 * @param str
	 * @return
	 */
	public TextView addTextView(String str, int font) {
		TextView content = new TextView(context);
		content.setTextSize(15);
		// font is a color resource id, resolved through the context's resources.
		content.setTextColor(context.getResources().getColorStateList(font));
		content.setText(str);
		return content;
	}

	/**
	 * 添加页面文字
	 * 
	 * @param str
	 * @return
	 */
	public TextView addTextView(String str) {
		// No color is set here, so the default text color applies.
		TextView content = new TextView(context);
		content.setTextSize(15);
		content.setText(str);
		return content;
	}

	
	/**
	 * 添加页面文字
	 * 
	 * @param result
	 * @return
	 */
	public TextView addTextView(String result,int left,int top,int right,int bottom,int font,float size) {
		// The HTML is parsed with the emoticon getter. Margins are in pixels and size is in sp.
		Spanned str = Html.fromHtml(result, imageGetter, null);
		TextView content = new TextView(context);
		LinearLayout.LayoutParams linearParams=new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		linearParams.setMargins(left, top, right, bottom);
		content.setLayoutParams(linearParams);
		content.setTextSize(size);
		content.setTextColor(context.getResources().getColorStateList(font));
		content.setText(str);
		return content;
	}
	
	/**
	 * 添加页面文字
	 * 
	 * @param str
	 * @return
	 */
	public TextView addTextView(Spanned str, int font) {
		TextView content = new TextView(context);
		content.setTextSize(15);
		content.setTextColor(context.getResources().getColorStateList(font));
		content.setText(str);
		return content;
	}

	/**
	 * 添加页面文字
	 * 
	 * @param str
	 * @return
	 */
	public TextView addTextView(Spanned str) {
		// Same as the overload above, but keeps the spans already built by the caller.
		TextView content = new TextView(context);
		content.setTextSize(15);
		content.setText(str);
		return content;
	}
}
