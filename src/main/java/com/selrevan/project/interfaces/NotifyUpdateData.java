/*
 * Listener contract told when the user logs in or logs out.
 */
package com.selrevan.project.interfaces;

public interface NotifyUpdateData {
    public void loginSuccess();//登录成功后通知
    public void exitLogin();//退出回调方法
}
