/*
 * Receives posted notifications and passes their package name, title and body text to
 * Engine.fireNotification for trigger matching. This app's own notifications are skipped.
 */
package com.pelnoren.ruletree;

import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * 通知监听服务：取包名、标题和正文交给引擎做触发匹配。
 */
public class NotifWatcher extends NotificationListenerService {
    @Override public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null || sbn.getNotification() == null) return;
        String pkg = sbn.getPackageName();
        // 自家通知不触发自己
        if (getPackageName().equals(pkg)) return;
        Bundle extras = sbn.getNotification().extras;
        String title = toText(extras == null ? null : extras.getCharSequence(android.app.Notification.EXTRA_TITLE));
        String text = toText(extras == null ? null : extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        // When the short text is empty, the expanded big text is used instead.
        if (text.isEmpty() && extras != null) {
            // 大文本兜底
            text = toText(extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT));
        }
        Engine.fireNotification(this, pkg, title, text);
    }

    /**
     * Null becomes an empty string, so title and text are never null.
     */
    private static String toText(CharSequence cs) {
        return cs == null ? "" : cs.toString();
    }
}
