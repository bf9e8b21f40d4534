package org.pelnevel.trafficmonitor.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Accessibility service that remembers the package of the last window shown, so the reports can
 * tell which app was in front. isEnabled holds while the system keeps the service connected.
 */
public class AccessibilityEvents extends AccessibilityService {
    static volatile boolean isEnabled = false;
    static volatile String lastPackage = null;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        isEnabled = true;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && event.getPackageName() != null) {
            lastPackage = event.getPackageName().toString();
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isEnabled = false;
        return super.onUnbind(intent);
    }
}
