/*
 * Shows a small translucent overlay window with two text lines, "D:" and "U:", driven by the
 * tracker's scan callbacks. onStart reads the position preference, builds the window layout
 * parameters, and either adds the HUDView to the WindowManager or re-applies the layout to the
 * existing view. onScanUpdate decides visibility from a preference and the four rates, then posts
 * every view change to the Handler owned by the view; onScanIdle and onScanStop post a hide. Only
 * onStart creates the view, so callbacks that arrive before it are dropped by the null checks.
 */
package org.pelnevel.trafficmonitor.service;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.pelnevel.trafficmonitor.R;

final class LiveStrip implements TrackerService.TrackerInternalListener {
    private Context ctx;

    /**
     * When true, visibility depends only on dest or uest being positive; when false, it depends on
     * dspeed or uspeed passing a threshold.
     */
    private boolean optShowMonitorOnlyOnBWEstimate;
    /**
     * Position code parsed from the hudLocation string preference; the switch below maps 1 to 6
     * and sends any other value to top left.
     */
    private int optHudLocation;

    WindowManager wmgr;
    HUDView overlayView;
    private WindowManager.LayoutParams overlayParams;

    LiveStrip(Context context) {
        ctx = context;
        wmgr = (WindowManager) context.getSystemService(Service.WINDOW_SERVICE);
    }

    private void hideOverlayView() {
        if (overlayView != null) {
            // Posting to the view's main-looper Handler makes the change run on the thread that
            // owns the view, whichever thread calls this.
            overlayView.UIthread.post(new Runnable() {
                @Override
                public void run() {
                    overlayView.setVisibility(View.GONE);
                }
            });
        }

    }

    @Override
    public void onStart() {
        SharedPreferences prefs = ctx.getSharedPreferences("loadsettings", 0);
        optShowMonitorOnlyOnBWEstimate = prefs.getBoolean("showMonitorOnlyOnBWEstimate", false);
        // A missing key gives "3", which is top center; a stored string that is not a number makes
        // parseInt throw NumberFormatException.
        optHudLocation = Integer.parseInt(prefs.getString("hudLocation", "3"));

        // overlay layout
        overlayParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Codes 1 to 3 are on the top edge and 4 to 6 on the bottom edge, in the order left,
        // right, centered; for example, 5 gives BOTTOM | RIGHT.
        switch(optHudLocation) {
            case 1:
                overlayParams.gravity = Gravity.TOP | Gravity.LEFT; break;
            case 2:
                overlayParams.gravity = Gravity.TOP | Gravity.RIGHT; break;
            case 3:
                overlayParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; break;
            case 4:
                overlayParams.gravity = Gravity.BOTTOM | Gravity.LEFT; break;
            case 5:
                overlayParams.gravity = Gravity.BOTTOM | Gravity.RIGHT; break;
            case 6:
                overlayParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; break;
            default:
                overlayParams.gravity = Gravity.TOP | Gravity.LEFT; break;
        }
        // WindowManager rejects adding a view that is already attached, so later onStart calls
        // reuse this view.
        if (overlayView == null) {
            // instantiate
            overlayView = new HUDView(ctx);
            wmgr.addView(overlayView, overlayParams);
        } else {
            // in case we changed the position of it...
            wmgr.updateViewLayout(overlayView, overlayParams);
        }
    }

    @Override
    public void onScreenOff() {
        // nothing
    }

    @Override
    public void onScanIdle() {
        hideOverlayView();
    }

    @Override
    public void onScanUpdate(final double dspeed, final double uspeed, final double dest, final double uest) {
        // hide/show overlay
        if (overlayView != null) {
            // With PowerSave.wifiConnected set, a rate must exceed 3000 to show the strip;
            // otherwise any positive rate does. For example, a dspeed of 2500 shows the strip in
            // the first case but not in the second.
            long speedThreshold = 0;
            if (PowerSave.wifiConnected) {
                speedThreshold = 3000;
            }
            // The value is computed here and captured as final, so the posted Runnable uses the
            // result of this call.
            final boolean visible =
                (optShowMonitorOnlyOnBWEstimate && (dest > 0 || uest > 0)) ||
                (!optShowMonitorOnlyOnBWEstimate && (dspeed > speedThreshold || uspeed > speedThreshold));

            overlayView.UIthread.post(new Runnable() {
                @Override
                public void run() {
                    // Text is refreshed even while the view is hidden, so it is current when the
                    // view next becomes visible.
                    overlayView.setVisibility(visible ? View.VISIBLE : View.GONE);
                    // update textviews in the overlay
                    if (dest != 0) {
                        overlayView.iconD.setVisibility(View.VISIBLE);
                        overlayView.textD.setTypeface(null, Typeface.BOLD);
                        overlayView.textD.setText("D:" + Util.formatSpeed(dest));
                    } else {
                        overlayView.iconD.setVisibility(View.GONE);
                        overlayView.textD.setTypeface(null, Typeface.NORMAL);
                        overlayView.textD.setText("D:" + Util.formatSpeed(dspeed));
                    }
                    if (uest != 0) {
                        overlayView.iconU.setVisibility(View.VISIBLE);
                        overlayView.textU.setTypeface(null, Typeface.BOLD);
                        overlayView.textU.setText("U:" + Util.formatSpeed(uest));
                    } else {
                        overlayView.iconU.setVisibility(View.GONE);
                        overlayView.textU.setTypeface(null, Typeface.NORMAL);
                        overlayView.textU.setText("U:" + Util.formatSpeed(uspeed));
                    }
                }
            });
        }
    }

    @Override
    public void onScanStop() {
        hideOverlayView();
    }

    @Override
    public Object toJson() {
        // Nothing is exported to JSON; both this method and getJsonKey return null.
        return null;
    }
    @Override
    public String getJsonKey() {
        return null;
    }

    /**
     * Vertical black panel inflated from R.layout.hud that starts hidden; its main-looper Handler
     * is what LiveStrip uses to post every view change.
     */
    final class HUDView extends LinearLayout {
        Handler UIthread;
        TextView textD, textU;
        ImageView iconD, iconU;

        public HUDView(Context context) {
            super(context);
            UIthread = new Handler(context.getMainLooper());
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setBackgroundColor(Color.BLACK);
            // An alpha of 135 out of 255 leaves the panel about 53% opaque.
            getBackground().setAlpha(135); // slightly transparent
            setVisibility(View.GONE);
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            layoutInflater.inflate(R.layout.hud, this, true);
            textD = (TextView) findViewById(R.id.downText);
            textU = (TextView) findViewById(R.id.upText);
            iconD = (ImageView) findViewById(R.id.dwarning);
            iconU = (ImageView) findViewById(R.id.uwarning);
            // Starts both lines at a zero rate so the text is meaningful before the first scan
            // update.
            textD.setText("D:" + Util.formatSpeed(0));
            textU.setText("U:" + Util.formatSpeed(0));
        }
    }

}
