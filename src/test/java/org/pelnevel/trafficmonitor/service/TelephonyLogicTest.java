/*
 * Drives the service's phone-state listener through ShadowTelephonyManager and checks what lands
 * in the first stored session. A -73 dBm GSM reading and an unavailable one become two
 * signalStrength samples, the second being an error. The cell location, a data-connection callback
 * and a twice-reported cell with arfcn 42 become three network entries. The operator is read as
 * 244/05 for both the subscriber and the network.
 */
package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

/**
 * The service's phone-state listener turns telephony callbacks into "signalStrength" and
 * "network" samples and the operator of the session; also Network's dedupe by arfcn.
 */
@RunWith(RobolectricTestRunner.class)
public class TelephonyLogicTest {
    @Test
    public void callbacksLandInTheSession() throws Exception {
        Context app = SystemHost.app();
        TrackerService service = SystemHost.startRequestedService();
        ShadowTelephonyManager tm = shadowOf(service.getSystemService(TelephonyManager.class));
        // EDGE is a GSM network type, so the signal samples are read as gsm.
        tm.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        tm.setSignalStrength(gsm(-73));
        // An UNAVAILABLE rssi must still be recorded, as a sample with an error instead of values.
        tm.setSignalStrength(gsm(CellInfo.UNAVAILABLE));
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(1234, 5678);
        tm.setCellLocation(cell);
        // The callback is invoked directly, to add a network entry with the same state as the cell
        // location's.
        tm.getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_EDGE);
        CellInfo info = CellInfoGsmBuilder.newBuilder().setRegistered(true).setCellIdentity(
                CellIdentityGsmBuilder.newBuilder().setLac(1234).setCid(5678).setArfcn(42).build()).build();
        tm.setAllCellInfo(Collections.singletonList(info));
        // The same cell info is reported twice, and the second report must not add another entry.
        tm.setAllCellInfo(Collections.singletonList(info));

        // 4 s of traffic give the service a session to close and store, which firstStoredSession
        // then reads.
        SystemHost.traffic(4000, 100_000, 10_000);
        JSONObject s = SystemHost.firstStoredSession();
        JSONArray signal = s.getJSONArray("signalStrength");
        assertEquals(2, signal.length());
        JSONObject gsm = signal.getJSONObject(0).getJSONObject("gsm");
        // The GSM signal level is (dBm + 113) / 2 = (-73 + 113) / 2 = 20, while receivePower keeps
        // the -73 dBm.
        assertEquals(20, gsm.getInt("rssi"));
        assertEquals(-73, gsm.getInt("receivePower"));
        assertEquals("client error", signal.getJSONObject(1).getString("error"));
        // equal entries with null arfcn are kept, with arfcn 42 skipped
        JSONArray network = s.getJSONArray("network");
        // Three entries: the two equal ones without arfcn, then one for arfcn 42.
        assertEquals(3, network.length());
        assertEquals(network.getJSONObject(0).toString(), network.getJSONObject(1).toString());
        assertEquals("5678", network.getJSONObject(1).getString("cellId"));
        assertEquals(42, network.getJSONObject(2).getInt("arfcn"));
        assertEquals("{\"subscriber\":{\"mcc\":\"244\",\"mnc\":\"05\"},\"network\":{\"mcc\":\"244\",\"mnc\":\"05\"}}",
                s.getJSONObject("operator").toString());
    }

    /**
     * Builds a SignalStrength holding one GSM cell with the given rssi. The bit error rate is
     * fixed at 3.
     */
    private static android.telephony.SignalStrength gsm(int rssi) {
        return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).setBer(3).build())).build();
    }
}
