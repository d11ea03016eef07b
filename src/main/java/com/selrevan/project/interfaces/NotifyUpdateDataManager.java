/*
 * One process-wide holder of a single NotifyUpdateData listener, which forwards login and logout
 * notices to it. setNotifyUpdateData replaces any earlier listener, and each forward does nothing
 * while no listener is set.
 */
package com.selrevan.project.interfaces;

/**
 * @desc Activity刷新数据回调方法类
 */

public class NotifyUpdateDataManager {
    private static NotifyUpdateDataManager instance = null;
    public NotifyUpdateData listener;

    private NotifyUpdateDataManager() {

    }

    /**
     * Creates the single instance on the first call and returns the same one after that.
     */
    public static NotifyUpdateDataManager getInstance() {
        if (instance == null) {
            instance = new NotifyUpdateDataManager();
        }

        return instance;
    }

    public void setNotifyUpdateData(NotifyUpdateData listener) {
        this.listener = listener;
    }

    public void loginSuccess() {
        if (listener != null) {
            listener.loginSuccess();
        }
    }

    public void exitLogin() {
        if (listener != null) {
            listener.exitLogin();
        }
    }
}
