/*
 * Callback contract for image clicks that carry a type code and an image URL.
 */
package com.selrevan.project.interfaces;

/**
 * 点击事件
 */
public interface EventImgClick {
    public void eventClick(int type, String imgurl); //type点击区分标示
}
