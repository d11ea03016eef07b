/*
 * Callback contract for clicks that carry a type code and a data map.
 */
package com.selrevan.project.interfaces;

import java.util.Map;

/**
 * 点击事件
 */
public interface EventClick {
    public void eventClick(int type, Map<String, Object> data); // type点击区分标示
}
