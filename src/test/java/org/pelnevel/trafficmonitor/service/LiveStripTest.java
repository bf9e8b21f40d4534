package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelnevel.trafficmonitor.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Traffic scan + live strip: mobile traffic shows the measured speeds in the strip, which hides
 * when the traffic stops.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStripTest {
    @Test
    public void stripShowsMeasuredSpeedsAndHidesWhenIdle() throws Exception {
        TrackerService service = SystemHost.startRequestedService();
        // No probing, so no estimate (from a probe server that may be up) takes the speed's place.
        service.optBandwidthStatistics = false;
        View strip = ((ShadowWindowManagerImpl) Shadow.extract(SystemHost.app().getSystemService(Context.WINDOW_SERVICE)))
                .getViews().get(0);
        TextView down = strip.findViewById(R.id.downText), up = strip.findViewById(R.id.upText);
        // Counters rise 125000 B and 25000 B a second: 1000000 and 200000 bit/s, shown in units of
        // 1024 bit/s as read over the real-time clock.
        boolean shown = false;
        for (int i = 0; i < 20 && !shown; i++) {
            SystemHost.traffic(1000, 125_000, 25_000);
            shown = strip.getVisibility() == View.VISIBLE && near(down.getText(), "D:", 1_000_000)
                    && near(up.getText(), "U:", 200_000);
        }
        assertTrue(down.getText() + " " + up.getText() + " visibility " + strip.getVisibility(), shown);
        assertTrue(SystemHost.await(() -> strip.getVisibility() == View.GONE, 15000));
    }

    private static boolean near(CharSequence text, String prefix, double bitsPerSecond) {
        String s = text.toString();
        return s.startsWith(prefix) && s.endsWith("Kb")
                && Math.abs(Double.parseDouble(s.substring(2, s.length() - 2)) * 1024 / bitsPerSecond - 1) < 0.03;
    }
}
