/*
 * Drives the accessibility service through connect, two events and unbind, and checks both the
 * static state kept on AccessibilityEvents and the flag that the Client JSON reports under
 * "settings". The enabled flag and the reported flag are expected to move together: both true
 * after connection, both false after unbind.
 */
package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Accessibility: the enabled service keeps the package of the last window shown, which Client
 * reports; unbinding disables it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityTest {
    @Test
    public void windowChangesAreKeptAndReportedWhileEnabled() throws Exception {
        SystemHost.startRequestedService();
        AccessibilityEvents service = Robolectric.buildService(AccessibilityEvents.class).create().get();
        service.onServiceConnected();
        // Only the window-state change should set lastPackage; the click from "com.example.other"
        // that follows must leave "com.example.browser" in place.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.browser"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.example.other"));
        assertTrue(AccessibilityEvents.isEnabled);
        assertEquals("com.example.browser", AccessibilityEvents.lastPackage);
        assertTrue(accessibilityReported());

        // A bare Intent is enough for onUnbind to clear isEnabled, and the Client report follows
        // it.
        service.onUnbind(new Intent());
        assertFalse(AccessibilityEvents.isEnabled);
        assertFalse(accessibilityReported());
    }

    /**
     * Builds an event through AccessibilityEvent.obtain that carries only the given type and
     * package name.
     */
    private static AccessibilityEvent event(int type, String pkg) {
        AccessibilityEvent e = AccessibilityEvent.obtain(type);
        e.setPackageName(pkg);
        return e;
    }

    private static boolean accessibilityReported() throws Exception {
        // getBoolean throws if "accessibilityEnabled" is absent, so a missing key fails the test
        // rather than reading as false.
        return Util.getClient(null, null).toJson().getJSONObject("settings").getBoolean("accessibilityEnabled");
    }
}
