/*
 * Turns an HTML-like post body into a styled Spanned for display. Image, link, stock-code and
 * colour tags are first swapped for numbered placeholder keys, every other tag is stripped, and
 * then each placeholder is written back as the limited HTML that Html.fromHtml understands.
 * Emoticon images survive as img tags and are turned into bundled 24dp drawables by the image
 * getter; other images are dropped.
 */
package com.selrevan.project.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;

import com.selrevan.project.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParseContent {
    private Context context;
    public ParseContent(Context mContext){
        context = mContext;
    }
    
    private Html.ImageGetter imageGetter = new Html.ImageGetter() {

        @Override
        public Drawable getDrawable(String source) {
            try {
                Drawable emotionD = null;

                String emotion = regularEmot(source);

                if (emotion != null) {
                    // Looks up the bundled mipmap named qq_ plus the number by reflection; a
                    // missing field throws, is caught below, and the getter returns null.
                    int rid = R.mipmap.class.getDeclaredField("qq_" + emotion)
                            .getInt(null);
                    emotionD = context.getResources().getDrawable(rid);
                    emotionD.setBounds(
                            0,
                            0,
                            DisplayUtil.dip2px(context, 24),
                            DisplayUtil.dip2px(context, 24));
                }
                return emotionD;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    };
    
    public Spanned parseText(String mBlog){
        //处理图片
        Map<String,String> regImgContentMap = regularContent(mBlog,"<img.*?src=[\\\"']([^\\\"]+)(\\.jpg|\\.gif|\\.png|\\.jpeg)[\\\"'].*?>","[#ImgCode#]");
        // Each pass runs on the previous pass's output, so a link or colour span that wrapped an
        // image keeps the image's placeholder inside its stored tag.
        String regImgContent = regImgContentMap.get("content");
        regImgContentMap.remove("content");
        //处理超链接
        Map<String,String> regACodeContentMap = regularContent(regImgContent,"<\\s*a\\s+href=[\\\"|'](.*?)[\\\"|'].*?>(.*?)<\\/a>","[#ACode#]");
        String regACodeContent = regACodeContentMap.get("content");
        regACodeContentMap.remove("content");
        //处理股票代码
        Map<String,String> regStockCodeContentMap = regularContent(regACodeContent,"<span[^>]+?data=[\\\"']?([0-9]{6})[\\\"']?[^>]*>([^<]+)</span>","[#StockCode#]");
        String regStockCodeContent = regStockCodeContentMap.get("content");
        regStockCodeContentMap.remove("content");
        //处理颜色
        Map<String,String> regColorContentMap = regularContent(regStockCodeContent,"<\\s*span\\s+style=[\\\"']color:(.*?)[\\\"'].*?>(.*?)<\\/span>","[#ColorCode#]");
        String regColorContent = regColorContentMap.get("content");
        regColorContentMap.remove("content");
        
        List<String> regImgUrl = new ArrayList<>();
        
        // Strips every remaining tag; placeholders contain no angle brackets and survive.
        regColorContent = regColorContent.replaceAll("<[^>]+>","");
        
        // Colour spans are restored first because their stored text may hold image, link or stock
        // placeholders, which the later loops then resolve.
        if(regColorContentMap!=null && regColorContentMap.size()>0){
            for (Map.Entry<String, String> entry : regColorContentMap.entrySet()) {  
                String color = regularColor(entry.getValue());
                if(color!=null && !color.isEmpty()){
                    // Inner tags are stripped but placeholders are kept; for style color:#ff0000
                    // the span's text is wrapped in a font tag with color #ff0000.
                    regColorContent = regColorContent.replace(entry.getKey(), "<font  color='"+color+"' >"+entry.getValue().replaceAll("<[^>]+>","")+"</font>");
                }else{
                    regColorContent = regColorContent.replace(entry.getKey(), entry.getValue().replaceAll("<[^>]+>",""));
                }
            }
        }
        
        if(regImgContentMap!=null && regImgContentMap.size()>0){
            for (Map.Entry<String, String> entry : regImgContentMap.entrySet()) {  
                // Images from the emoticon host are restored as the original img tag for the image
                // getter; all other images are removed from the text.
                if(entry.getValue().indexOf("http://static.example/emot")>=0){
                    regColorContent = regColorContent.replace(entry.getKey(), entry.getValue());
                }else{
                    regColorContent = regColorContent.replace(entry.getKey(), "");
                    regImgUrl.add(entry.getValue());
                }
            }
        }
        
        
        if(regACodeContentMap !=null && regACodeContentMap.size()>0){
            for (Map.Entry<String, String> entry : regACodeContentMap.entrySet()) {  
                regColorContent = regColorContent.replace(entry.getKey(), entry.getValue());
                // A link's stored tag was captured after the image pass, so image placeholders
                // inside it only appear now and are resolved again with the same emoticon rule.
                if(entry.getValue().indexOf("[#ImgCode#]")>=0 && regImgContentMap!=null && regImgContentMap.size()>0){
                    for (Map.Entry<String, String> entryImg : regImgContentMap.entrySet()) {
                        if(entryImg.getValue().indexOf("http://static.example/emot")>=0){
                            regColorContent = regColorContent.replace(entryImg.getKey(), entryImg.getValue());
                        }else{
                            regColorContent = regColorContent.replace(entryImg.getKey(), "");
                        }
                    }
                    
                    
                }
            }
        }
        
        if(regStockCodeContentMap!=null && regStockCodeContentMap.size()>0){
            for (Map.Entry<String, String> entry : regStockCodeContentMap.entrySet()) {  
                // Stock names are shown in a fixed colour with inner tags stripped; the six-digit
                // code sits in the data attribute and disappears with the tag.
                regColorContent = regColorContent.replace(entry.getKey(), "<font  color='#127eab' >"+entry.getValue().replaceAll("<[^>]+>","")+"</font>");
            }
        }
        
        Spanned span = Html.fromHtml(regColorContent, imageGetter,null);
        return span;
    }
    
    private String regularColor(String color){
        // Accepts only a hash colour written directly after color:, so color:#127eab gives
        // #127eab, while color: red or rgb values give null and the span becomes plain text.
        Pattern p= Pattern.compile("(color:)\\#[a-zA-Z0-9]+");
        Matcher m = p.matcher(color);
        if(m.find()){
            return m.group(0).replace("color:", "");
        } else {
            return null;
        }
    }
    
    private String regularEmot(String emot){
        // For a source ending in 12.gif the match is 12.gif and the result is 12; returns null
        // when no such run of digits exists.
        Pattern p= Pattern.compile("[0-9]+.gif");
        Matcher m = p.matcher(emot);
        if(m.find()){
            return m.group(0).replace(".gif", "");
        } else {
            return null;
        }
    }
    
    /**
     * Each match is stored as keyName plus a counter and '#' ("[#ImgCode#]0#", "[#ImgCode#]1#", ...) and
     * replaced by that key in the text. The rewritten text is returned under "content", which
     * callers remove. Patterns without a capture group store nothing. An empty keyName deletes
     * matches.
     */
    public Map<String,String> regularContent(String content,String reg,String keyName){
        Map<String,String> data = new HashMap<String,String>();
        int key = 0;
        Pattern pattern = Pattern.compile(reg);
        // The matcher scans the unchanged original text, so replacing matches in content does not
        // shift positions still to be found.
        Matcher matcher = pattern.matcher(content);
        while(matcher.find()){
            if(matcher.groupCount()>0){
                // The trailing # keeps keys distinct as substrings: [#ImgCode#]1# is not contained
                // in [#ImgCode#]10#.
                data.put(keyName+key+"#", matcher.group(0));
                // String.replace swaps every copy of the matched text at once, so identical tags
                // all take the first key, and later keys for them are stored without appearing in
                // the text.
                if(keyName.isEmpty()){
                    content = content.replace(matcher.group(0), "");
                }else{
                    content = content.replace(matcher.group(0), keyName+key+"#");
                }
                key = key +1;
            }
        }
        data.put("content", content);
        return data;
    } 
    
}
