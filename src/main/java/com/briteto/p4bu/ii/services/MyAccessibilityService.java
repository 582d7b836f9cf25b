/*
 * Connects Android's accessibility callbacks to the app's monitors. On connect it registers itself
 * with AccessibilityServiceHolder and starts the audio monitor, and on unbind it detaches and
 * stops that monitor. Each window-state change becomes an ActivityInfo, which is stored as
 * AppBanManager.currentActivity and passed to AppLimitMonitor. Every event that names a package
 * also goes to RecentCleanHelper.
 */
package com.briteto.p4bu.ii.services;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.accessibility.AccessibilityEvent;

import accessibility.AccessibilityServiceHolder;
import app.rule.AppLimitMonitor;
import app.systemban.AppBanManager;
import statusbar.RecentCleanHelper;

import com.briteto.p4bu.ii.lib.utils.LogUtils;

/**
 * The app's accessibility service: it follows the app in front for the time limits and the
 * launcher's recent-apps screen, and starts the audio monitor.
 */
public class MyAccessibilityService extends AccessibilityService {
    private static final String TAG = "P4buAccessibilityService";

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        LogUtils.d(TAG, "onServiceConnected");
        AccessibilityServiceHolder.INSTANCE.attach(this);
        AppLimitMonitor.INSTANCE.startAudioMonitor(this);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events without a package name are dropped here, so no monitor ever receives a null
        // package.
        if (event == null || event.getPackageName() == null) {
            return;
        }
        String packageName = event.getPackageName().toString();
        // The class name may be missing; it is then stored and passed on as null.
        String className = event.getClassName() == null ? null : event.getClassName().toString();
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            ActivityInfo front = new ActivityInfo();
            front.packageName = packageName;
            front.name = className;
            // Only window-state changes replace the front activity; other event types leave the
            // last one in place.
            AppBanManager.currentActivity = front;
            AppLimitMonitor.INSTANCE.onAppInFront(packageName, className);
        }
        // This runs for every event type, not only window-state changes.
        RecentCleanHelper.handleAccessibilityEvent(this, event, packageName, className);
    }

    @Override
    public void onInterrupt() {
        LogUtils.d(TAG, "onInterrupt");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.d(TAG, "onUnbind");
        AccessibilityServiceHolder.INSTANCE.detach(this);
        AppLimitMonitor.INSTANCE.stopAudioMonitor(this);
        return super.onUnbind(intent);
    }
}
