/*
 * Seeds and clears the stored location measurements through TrafficMonitorServiceHandler. Each
 * insert must fill both the download and the upload store with the requested count, with download
 * timestamps strictly increasing. A later insert must replace the records, not add to them, and a
 * purge must leave both stores empty. Both directions are read back through
 * MeasurementQueriesTest.result with the same time value T.
 */
package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Test data: insertTestMeasurements stores the records per direction, replacing what was there;
 * purgeMeasurementData empties both.
 */
@RunWith(RobolectricTestRunner.class)
public class TestMeasurementsTest {
    private static final Application APP = SystemHost.app();
    /**
     * The same value is given to the insert and to both queries.
     */
    private static final long T = 1_000_000L;

    @Test
    public void insertReplacesAndPurgeEmpties() throws Exception {
        SystemHost.startRequestedService();
        TrafficMonitorServiceHandler.insertTestMeasurements(APP, 20, T);
        List<LocationMeasurement> down = down();
        assertEquals(20, down.size());
        // The records must come back in strictly increasing timestamp order.
        for (int i = 1; i < down.size(); i++) {
            assertTrue(down.get(i).timestamp > down.get(i - 1).timestamp);
        }
        assertEquals(20, up().size());

        // Five records after twenty shows that the insert replaces the old ones rather than adding
        // to them.
        TrafficMonitorServiceHandler.insertTestMeasurements(APP, 5, T);
        assertEquals(5, down().size());
        assertEquals(5, up().size());

        TrafficMonitorServiceHandler.purgeMeasurementData(APP);
        assertTrue(down().isEmpty());
        assertTrue(up().isEmpty());
    }

    private static List<LocationMeasurement> down() throws Exception {
        // MeasurementQueriesTest.result runs the callback query and returns the list it delivers.
        return MeasurementQueriesTest.result(l -> TrafficMonitorServiceHandler.getLocationDownMeasurements(APP, null, null, T, l));
    }

    private static List<LocationMeasurement> up() throws Exception {
        return MeasurementQueriesTest.result(l -> TrafficMonitorServiceHandler.getLocationUpMeasurements(APP, null, null, T, l));
    }
}
