/*
 * Turns Android telephony callbacks into signal-strength and network records added to a Session.
 * Signal callbacks are read from the registered cell's CellInfo on API 18 and above, and otherwise
 * from the legacy SignalStrength values. LTE extras come from private fields read by reflection.
 * The location, data-connection and cell-info callbacks all go through reportNetworkInformation,
 * which stores a network record only when it differs from the last one. The constructor fills the
 * static managers, and resultSession is used without a null check, so both must be set before any
 * callback or report runs.
 */
package org.pelnevel.trafficmonitor.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

final class TelephonyLogic {
    /**
     * Static, so getCurrentCellInfo and every instance share the manager last assigned by the
     * constructor.
     */
    static TelephonyManager tele;
    private static WifiManager wifi;
    MyPhoneStateListener psl;
    Session resultSession;
    /**
     * Written on each data-connection change: the reported technology, or -1 while
     * PowerSave.wifiConnected marks WLAN.
     */
    volatile static int lastNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

    final class MyPhoneStateListener extends PhoneStateListener {
        public final void onSignalStrengthsChanged(android.telephony.SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            // Stays true when the API is below 18, no registered cell exists, the cell type is not
            // LTE, GSM or WCDMA, or no LTE values could be read.
            boolean fallbackToLegacy = true;

            if (Build.VERSION.SDK_INT >= 18) {
                CellInfo info = getCurrentCellInfo();
                if (info != null) {

                    if (info instanceof CellInfoLte) {
                        CellSignalStrengthLte str = ((CellInfoLte) info).getCellSignalStrength();
                        // Tries the cell-level LTE values first and only then the reflected fields
                        // of the SignalStrength itself.
                        LteReflectedInfo rInfo = getLteInfo(str);

                        if (rInfo == null) {
                            rInfo = getLteInfo(signalStrength);
                        }

                        if (rInfo != null) {
                            notifyLteSignalStrengthChange(rInfo.asu, rInfo.rsrp, rInfo.rsrq,
                                    rInfo.cqi, rInfo.rssnr);
                            fallbackToLegacy = false;
                        }

                    } else if (info instanceof CellInfoGsm) {
                        CellSignalStrengthGsm str = ((CellInfoGsm) info).getCellSignalStrength();
                        int dbm = str.getDbm();

                        // GSM ASU is valid only from 0 to 31, and 99 means unknown, so anything
                        // above 31 is stored as an error. The ASU comes from the callback's
                        // SignalStrength, while dBm comes from the cell info.
                        if (signalStrength.getGsmSignalStrength() > 31) {
                            notifySignalStrengthError("client error");
                        } else {
                            notifyGsmSignalStrengthChange(
                                    signalStrength.getGsmSignalStrength(),
                                    signalStrength.getGsmBitErrorRate(), dbm);
                        }
                        fallbackToLegacy = false;
                    } else if (info instanceof CellInfoWcdma) {
                        CellSignalStrengthWcdma str = ((CellInfoWcdma) info)
                                .getCellSignalStrength();
                        int level = str.getAsuLevel();
                        int dbm = str.getDbm();
                        if (level > 31) {
                            notifySignalStrengthError("client error");
                        } else {
                            // Percent is level / 31 * 100, truncated: level 15 gives 48.
                            resultSession.addSignalStrength(SignalStrength.wcdma(
                                    Time.getMonotonicTimeMicros(),
                                    (int) (level / 31.0 * 100),
                                    level,
                                    dbm));
                        }
                        fallbackToLegacy = false;
                    }
                }
            }

            // Reached only when the cell-info path produced no record.
            if (!fallbackToLegacy) return;

            // Fall back to the values carried by SignalStrength itself
            LteReflectedInfo rInfo = getLteInfo(signalStrength);
            // The LTE record is used only when the current network type is LTE and the reflected
            // values passed their checks; otherwise the GSM values are reported.
            if (tele.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE && rInfo != null) {
                notifyLteSignalStrengthChange(rInfo.asu, rInfo.rsrp, rInfo.rsrq, rInfo.cqi, rInfo.rssnr);
            } else {
                if (signalStrength.getGsmSignalStrength() > 31) {
                    notifySignalStrengthError("client error");
                } else {
                    // Derives dBm as 2 * ASU - 113: ASU 20 gives -73 dBm.
                    int dbm = signalStrength.getGsmSignalStrength() * 2 - 113;
                    notifyGsmSignalStrengthChange(
                            signalStrength.getGsmSignalStrength(),
                            signalStrength.getGsmBitErrorRate(), dbm);
                }
            }
        }

        public final void onCellLocationChanged(CellLocation loc) {
            super.onCellLocationChanged(loc);
            reportNetworkInformation();
        }

        public final void onDataConnectionStateChanged(int state, int technology) {
            super.onDataConnectionStateChanged(state, technology);
            // -1 stands for WLAN whenever WiFi is connected, whatever technology the callback
            // passes.
            lastNetworkType = PowerSave.wifiConnected ? -1 : technology;
            reportNetworkInformation();
        }

        @TargetApi(18)
        public final void onCellInfoChanged(List<CellInfo> cellInfo) {
            super.onCellInfoChanged(cellInfo);
            reportNetworkInformation();
        }
    }

    public TelephonyLogic(Context ctx) {
        tele = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
    }

    void reportOperator() {
        try {
            // Splits each operator string after three characters, giving MCC and MNC: "310260"
            // gives "310" and "260". A null or too-short string throws, the catch swallows it, and
            // the previous operator value is kept.
            String simMcc = tele.getSimOperator().substring(0, 3);
            String simMnc = tele.getSimOperator().substring(3);
            String networkMcc = tele.getNetworkOperator().substring(0, 3);
            String networkMnc = tele.getNetworkOperator().substring(3);
            resultSession.operator = new Operator(simMcc, simMnc, null, networkMcc, networkMnc);
        }
        catch(Exception e) {}
    }

    @TargetApi(17)
    private static CellInfo getCurrentCellInfo() {
        // Returns the first registered cell in list order. It returns null when the list is null
        // or no cell is registered.
        List<CellInfo> cInfo = tele.getAllCellInfo();
        if (cInfo != null) {
            for (CellInfo info : cInfo) {
                if (info.isRegistered()) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Reads hidden LTE fields of SignalStrength by name. It returns null when the first four
     * values are all -1 or all Integer.MAX_VALUE, when the signal value is 99, when the ASU is
     * outside 0 to 97, or when any reflection step throws; a thrown step is logged by type.
     */
    private static LteReflectedInfo getLteInfo(android.telephony.SignalStrength signalStrength) {

        try {
            Field mLteSignalStrength = signalStrength.getClass().getDeclaredField("mLteSignalStrength");
            Field mLteRsrp = signalStrength.getClass().getDeclaredField("mLteRsrp");
            Field mLteRsrq = signalStrength.getClass().getDeclaredField("mLteRsrq");
            Field mLteCqi = signalStrength.getClass().getDeclaredField("mLteCqi");
            Field mLteRssnr = signalStrength.getClass().getDeclaredField("mLteRssnr");

            mLteSignalStrength.setAccessible(true);
            mLteRsrp.setAccessible(true);
            mLteRsrq.setAccessible(true);
            mLteCqi.setAccessible(true);
            mLteRssnr.setAccessible(true);

            int mLteSignalStrengthVal = mLteSignalStrength.getInt(signalStrength);
            int mLteRsrpVal = mLteRsrp.getInt(signalStrength);
            int mLteRsrqVal = mLteRsrq.getInt(signalStrength);
            int mLteCqiVal = mLteCqi.getInt(signalStrength);
            int mLteRssnrVal = mLteRssnr.getInt(signalStrength);

            // All -1: values unknown or not applicable
            if (mLteSignalStrengthVal == -1 && mLteRsrpVal == -1 && mLteRsrqVal == -1 && mLteCqiVal == -1) {
                return null;
            }

            // All INT_MAX: values unsupported
            if (mLteSignalStrengthVal == Integer.MAX_VALUE && mLteRsrpVal == Integer.MAX_VALUE &&
                    mLteRsrqVal == Integer.MAX_VALUE && mLteCqiVal == Integer.MAX_VALUE) {
                return null;
            }

            // 99: signal strength not known or not detectable
            if (mLteSignalStrengthVal == 99) {
                return null;
            }


            Method getLteAsuLevel = signalStrength.getClass().getDeclaredMethod("getLteAsuLevel");
            getLteAsuLevel.setAccessible(true);
            Integer asu = (Integer) getLteAsuLevel.invoke(signalStrength);

            // LTE ASU spans 0 to 97. Anything else is treated as unusable.
            if (asu <= 97 && asu >= 0) {
                return new LteReflectedInfo(asu, mLteRsrpVal, mLteRsrqVal, mLteCqiVal,
                        mLteRssnrVal);
            }


            return null;
        } catch (SecurityException se) {
            Log.w("TelephonyLogic", "SecurityException");
        } catch (NoSuchMethodException nsme) {
            Log.w("TelephonyLogic", "NoSucMethodException");
        } catch (IllegalArgumentException e) {
            Log.w("TelephonyLogic", "IllegalArgumentException");
        } catch (IllegalAccessException e) {
            Log.w("TelephonyLogic", "IllegalAccessException");
        } catch (InvocationTargetException e) {
            Log.w("TelephonyLogic", "InvocationTargetException");
        } catch (NoSuchFieldException e) {
            Log.w("TelephonyLogic", "NoSuchFieldException");
        }

        return null;
    }

    @TargetApi(17)
    private static LteReflectedInfo getLteInfo(CellSignalStrengthLte signalStrength) {

        try {
            int asu = signalStrength.getAsuLevel();
            if (asu > 97 || asu < 0) {
                return null;
            }

            Field rsrp = signalStrength.getClass().getDeclaredField("mRsrp");
            Field rsrq = signalStrength.getClass().getDeclaredField("mRsrq");
            Field cqi = signalStrength.getClass().getDeclaredField("mCqi");
            Field rssnr = signalStrength.getClass().getDeclaredField("mRssnr");

            rsrp.setAccessible(true);
            rsrq.setAccessible(true);
            cqi.setAccessible(true);
            rssnr.setAccessible(true);

            int rsrpVal = rsrp.getInt(signalStrength);
            int rsrqVal = rsrq.getInt(signalStrength);
            int cqiVal = cqi.getInt(signalStrength);
            int rssnrVal = rssnr.getInt(signalStrength);

            return new LteReflectedInfo(asu, rsrpVal, rsrqVal, cqiVal, rssnrVal);
        } catch (SecurityException se) {
            Log.w("TelephonyLogic", "SecurityException");
        } catch (IllegalArgumentException e) {
            Log.w("TelephonyLogic", "IllegalArgumentException");
        } catch (IllegalAccessException e) {
            Log.w("TelephonyLogic", "IllegalAccessException");
        } catch (NoSuchFieldException e) {
            Log.w("TelephonyLogic", "NoSuchFieldException");
        }

        return null;
    }

    /**
     * Reports the first source that works, in this order: the registered CellInfo identity on API
     * 18 and above, then GsmCellLocation, then a bare WLAN record if WiFi is connected. If none of
     * these succeeds, nothing is recorded.
     */
    void reportNetworkInformation() {
        int networkType = tele.getNetworkType();

        if (Build.VERSION.SDK_INT >= 18) {
            CellInfo info = getCurrentCellInfo();
            if (info != null) {
                String cellId = null;
                String areaCode = null;
                Integer arfcn = null;
                if (info instanceof CellInfoLte) {
                    CellIdentityLte id = ((CellInfoLte) info).getCellIdentity();
                    // The channel number exists only from API 24. Below that, arfcn stays null.
                    if (Build.VERSION.SDK_INT >= 24) {
                        arfcn = id.getEarfcn();
                    }
                    // String concatenation turns the int identifiers into the strings that Network
                    // stores.
                    cellId = "" + id.getCi();
                    areaCode = "" + id.getTac();
                } else if (info instanceof CellInfoGsm) {
                    CellIdentityGsm id = ((CellInfoGsm) info).getCellIdentity();
                    if (Build.VERSION.SDK_INT >= 24) {
                        arfcn = id.getArfcn();
                    }
                    cellId = "" + id.getCid();
                    areaCode = "" + id.getLac();
                } else if (info instanceof CellInfoWcdma) {
                    CellIdentityWcdma id = ((CellInfoWcdma) info).getCellIdentity();
                    if (Build.VERSION.SDK_INT >= 24) {
                        arfcn = id.getUarfcn();
                    }
                    cellId = "" + id.getCid();
                    areaCode = "" + id.getLac();
                }
                // Both values are null only when the registered cell is none of the three handled
                // types, and then the code falls through to the legacy lookup.
                if (cellId != null && areaCode != null) {
                    notifyNetworkChange("cell", networkType, cellId, areaCode, arfcn);
                    return;
                }
            }
        }
        try {
            // The cast throws ClassCastException for any CellLocation that is not GSM. That
            // exception is swallowed by the catch below, so the WLAN check runs instead.
            GsmCellLocation gsmCell = (GsmCellLocation) tele.getCellLocation();
            if (tele != null && gsmCell != null) {
                notifyNetworkChange("cell", tele.getNetworkType(), "" + gsmCell.getCid(), ""
                        + gsmCell.getLac(), null);
                return;
            }
        }
        catch(Exception e) {
            // Getting cell location failed
        }
        if (PowerSave.wifiConnected) {
            notifyNetworkChange("wlan", -1, null, null, null);
        }
    }

    /**
     * When WiFi is connected, the type is forced to "wlan" and the WifiInfo is attached. The
     * passed technology and cell values are kept as given.
     */
    private void notifyNetworkChange(String type, int technology, String cellId,
                                     String areaCode, Integer arfcn) {
        WifiInfo info = null;
        if (PowerSave.wifiConnected) {
            type = "wlan";
            info = wifi.getConnectionInfo();
        }

        Network network = new Network(Time.getMonotonicTimeMicros(),
                type, technology, cellId, areaCode, arfcn, info);

        // check if any changes
        ResultList res = Session.resultLists.get("network");

        if (res.size() > 0) {
            Network check = (Network) res.get(res.size() - 1);
            // A record is skipped only when type, technology, cell ID, area code and channel all
            // match non-null values in the last entry. Records with a null channel, such as those
            // before API 24 or for WLAN, are therefore added every time.
            if (check.type != null && check.type.equals(network.type)
                    && check.technology != null
                    && check.technology.equals(network.technology)) {
                if (check.cellId != null && check.cellId.equals(network.cellId)) {
                    if (check.areaCode != null
                            && check.areaCode.equals(network.areaCode)) {
                        if (check.arfcn != null && check.arfcn.equals(network.arfcn)) {
                            return;
                        }
                    }
                }
            }
        }

        resultSession.addResult("network", network);
    }

    /**
     * Percent is 100 / 31 * ASU, truncated: ASU 31 gives 100 and ASU 10 gives 32.
     */
    private void notifyGsmSignalStrengthChange(int asu, int bitErrorRate, int dbm) {
        // Android reports 0 - 31 asu values
        // Signal Strength (percents)  = ( ASU / MaxValue ) * 100%

        resultSession.addSignalStrength(SignalStrength.gsm(
                Time.getMonotonicTimeMicros(),
                (int) (100 / 31.0 * asu),
                asu,
                bitErrorRate, dbm));
    }

    /**
     * Stores a record with signal 0 and the error text in place of measured values.
     */
    private void notifySignalStrengthError(String error) {
        resultSession.addSignalStrength(new SignalStrength(Time.getMonotonicTimeMicros(), 0, error));
    }

    private void notifyLteSignalStrengthChange(int asu, int rsrp, int rsrq, int cqi, int rssnr) {
        // Scales ASU over the LTE maximum of 97: ASU 50 gives 51.5, truncated to 51.
        int signal = (int) ((asu / 97d) * 100d);

        resultSession.addSignalStrength(SignalStrength.lte(
                Time.getMonotonicTimeMicros(),
                signal,
                asu,
                rsrp,
                rsrq,
                cqi,
                rssnr));
    }

    /**
     * Carries the five LTE values from either getLteInfo overload to
     * notifyLteSignalStrengthChange.
     */
    static final class LteReflectedInfo {
        int asu;
        int rsrp;
        int rsrq;
        int cqi;
        int rssnr;

        LteReflectedInfo(int asu, int rsrp, int rsrq, int cqi, int rssnr) {
            this.asu = asu;
            this.rsrp = rsrp;
            this.rsrq = rsrq;
            this.cqi = cqi;
            this.rssnr = rssnr;
        }
    }
}
