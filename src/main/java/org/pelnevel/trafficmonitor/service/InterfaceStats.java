/*
 * Reads network traffic counters for the Wi-Fi interface, the cellular interface, this app's uid
 * or the whole device, choosing the source through MODE. initialize must run first: it probes
 * hidden TrafficStats methods by reflection, finds the Wi-Fi interface name and opens its sysfs
 * counter files, picks a cellular interface that is up, and does one forced parse of the per-uid
 * stats file. Per-uid queries re-parse /proc/net/xt_qtaguid/stats at most every 250 ms into four
 * uid-keyed maps, split by interface and by set. The background and foreground entries are then
 * summed. ProcFileReader tokenizes that file in place from a fixed buffer.
 */
package org.pelnevel.trafficmonitor.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.nio.charset.Charset;

final class InterfaceStats {
	/**
	 * Hidden TrafficStats methods looked up by initializeReflection; they are only invoked while
	 * reflectionSupport is true.
	 */
	private static Method mGetMobileIfaces, mRxBytes,mTxBytes, mRxPackets, mTxPackets;
	final static int myUid = android.os.Process.myUid();
	/**
	 * Selects the source for getRxBytes and its siblings: 1 is Wi-Fi, 2 is cellular, 3 is this
	 * app's uid, and any other value is the device total. volatile so that a change made on
	 * another thread is seen by the next read.
	 */
	volatile static int MODE = 2;
	/**
	 * reflectionSupport routes the Wi-Fi and cellular getters to the reflected methods.
	 * procUidSupport keeps the result of the forced refresh made in initialize.
	 */
	static boolean reflectionSupport = false, procUidSupport = false;
	/**
	 * The counter files stay open between reads; getProcLong rewinds and re-reads them, so each
	 * call sees the current kernel value without reopening.
	 */
	private static RandomAccessFile WLANRXBYTESFILE, WLANTXBYTESFILE,
			WLANRXPACKETSFILE, WLANTXPACKETSFILE;
	/**
	 * WLANPATH is set only when the interface's rx_bytes file could be read as a number.
	 */
	private static String WLANPATH = null, WLANINTERFACE = null, CELLULARINTERFACE = null;
	/**
	 * Latest per-uid counters, keyed by uid. Wi-Fi and cellular rows are kept apart, and so are
	 * set 0 (background) and all other sets (foreground).
	 */
	private static SparseArray<DataUidStats> uidWifiBackgroundStats = new SparseArray<DataUidStats>();
	private static SparseArray<DataUidStats> uidCellularBackgroundStats = new SparseArray<DataUidStats>();
	private static SparseArray<DataUidStats> uidWifiForegroundStats = new SparseArray<DataUidStats>();
	private static SparseArray<DataUidStats> uidCellularForegroundStats = new SparseArray<DataUidStats>();
	/**
	 * Monotonic microseconds of the last parse, used to rate-limit refreshStats.
	 */
	private static long refreshts = 0;
	/**
	 * Starts true and becomes false once any row for a uid other than this app's is seen; nothing
	 * sets it back to true.
	 */
	private static boolean filtered = true;
	/**
	 * Largest combined rx+tx byte delta of any counted row in the latest parse, and its uid.
	 * highDx is zeroed at the start of each parse, but highUid is only overwritten when a larger
	 * delta is found.
	 */
	static long highDx = 0;
	static int highUid = 0;
	/**
	 * Last values returned by the cellular getters.
	 */
	private static long cellularRxBytes, cellularTxBytes, cellularRxPackets, cellularTxPackets;
	
	/**
	 * Order matters: reflection is probed first because the Wi-Fi getters and updateMobileIfaces
	 * depend on reflectionSupport. The cellular interface is resolved before the forced refresh so
	 * that its rows are classified on the first parse.
	 */
	static void initialize(Context context) {
		try {
			reflectionSupport = initializeReflection();
			Log.i("ReflectionSupport", ""+reflectionSupport);
			WLANINTERFACE = getWifiInterfaceName();
			RandomAccessFile probe = null;
			// The probe file only tests readability; it is closed below whether or not the number
			// parsed. If opening it throws, the catch leaves WLANPATH null.
			if (WLANINTERFACE != null && getProcLong(probe = new RandomAccessFile("/sys/class/net/" + WLANINTERFACE + "/statistics/rx_bytes", "r")) >= 0){
				WLANPATH = "/sys/class/net/" + WLANINTERFACE + "/statistics/";
			}
			if (probe != null) {
				probe.close();
			}
			if (WLANPATH != null) {
				WLANRXBYTESFILE = new RandomAccessFile(WLANPATH + "rx_bytes", "r");
				WLANTXBYTESFILE = new RandomAccessFile(WLANPATH + "tx_bytes", "r");
				WLANRXPACKETSFILE = new RandomAccessFile(WLANPATH + "rx_packets",
						"r");
				WLANTXPACKETSFILE = new RandomAccessFile(WLANPATH + "tx_packets",
						"r");
			}
		} catch (Exception e2) {
			WLANPATH = null;
		}
	
		updateMobileIfaces();
		procUidSupport = refreshStats(true);
	}
	
	private static boolean initializeReflection(){
		boolean res = true;
		try{
			mGetMobileIfaces = TrafficStats.class.getDeclaredMethod("getMobileIfaces");
			mGetMobileIfaces.setAccessible(true);
			mRxBytes = TrafficStats.class.getDeclaredMethod("getRxBytes", String.class);
			mRxBytes.setAccessible(true);
			mTxBytes = TrafficStats.class.getDeclaredMethod("getTxBytes", String.class);
			mTxBytes.setAccessible(true);
			mRxPackets = TrafficStats.class.getDeclaredMethod("getRxPackets", String.class);
			mRxPackets.setAccessible(true);
			mTxPackets = TrafficStats.class.getDeclaredMethod("getTxPackets", String.class);
			mTxPackets.setAccessible(true);
			
			// Each method is called once, with an empty name, to confirm that it runs and returns
			// a value. An exception from invoke lands in the catch and also yields false.
			if(mRxBytes.invoke(null, "") == null || mRxPackets.invoke(null, "") == null
					|| mTxBytes.invoke(null, "") == null || mTxPackets.invoke(null, "") == null
					|| mGetMobileIfaces.invoke(null) == null){
				res = false;
			}
		} catch (Exception e){
			res = false;
			e.printStackTrace();
		}
		return res;
	}
	
	private static long rGetRxBytes(String iface){
		long retval = -1;
		try{
			// Any failure, including a missing method or a null result failing to unbox, yields
			// -1.
			retval = (Long)mRxBytes.invoke(null, iface);
		}catch(Exception e){}
		
		return retval;
	}
	
	private static long rGetTxBytes(String iface){
		long retval = -1;
		try{
			retval = (Long)mTxBytes.invoke(null, iface);
		}catch(Exception e){}
		
		return retval;
	}

	private static long rGetTxPackets(String iface){
		long retval = -1;
		try{
			retval = (Long)mTxPackets.invoke(null, iface);
		}catch(Exception e){}
			
		return retval;
	}
	
	private static long rGetRxPackets(String iface){
		long retval = -1;
		try{
			retval = (Long)mRxPackets.invoke(null, iface);
		}catch(Exception e){}
			
		return retval;
	}
	
	/**
	 * Tries the hidden SystemProperties.get first and falls back to running getprop. "wlan0" is
	 * returned only when both attempts throw.
	 */
	private static String getWifiInterfaceName(){
		String wint = "wlan0";
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method m = c.getDeclaredMethod("get", String.class);
				m.setAccessible(true);
				wint = (String) m.invoke(null, "wifi.interface");
			} catch (Exception e) {
				try {
					Process p = Runtime.getRuntime().exec(
							new String[] { "/system/bin/getprop",
									"wifi.interface" });
					BufferedReader r = new BufferedReader(
							new InputStreamReader(p.getInputStream()));
					
					wint = r.readLine();
					r.close();
				} catch (Exception e1) {
				}
			}
		
		return wint;
	}
	
	/**
	 * Picks the first name in the hidden mobile-interface list that is up. getByName returning
	 * null causes an exception, which is caught, and the loop moves to the next name. If none is
	 * up, CELLULARINTERFACE keeps its previous value; this method never clears it.
	 */
	private static void updateMobileIfaces(){
		String[] mIfaces = null;
		
		if(reflectionSupport){
			mIfaces = getMobileIfaces();
			
			for(String ifc: mIfaces){
				try{
					NetworkInterface iface = NetworkInterface.getByName(ifc);
					if(iface.isUp()){
						CELLULARINTERFACE = ifc;
						break;
					}
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	private static String[] getMobileIfaces(){
		// Starts empty so callers can loop over the result even when reflection is unavailable.
		String ifaces[] = new String[]{};
		if(reflectionSupport){
			try{
				ifaces = (String[]) mGetMobileIfaces.invoke(null);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return ifaces;
	}
	/**
	 * Returns -1 for a null file, a read error or a first line that is not a number. The seek is
	 * needed because the file stays open and the previous read left the pointer at its end.
	 */
	private static long getProcLong(RandomAccessFile ra) {
		if (ra != null) {
			try {
				ra.seek(0);
				
				String line = ra.readLine();
							
		        return Long.parseLong(line);
			} catch (Exception e) {
			}
		}
		
		return -1;
	}

	/**
	 * With reflection the counter is looked up by interface name; otherwise the sysfs file opened
	 * in initialize is read.
	 */
	static long getWifiRxBytes() {
		if(reflectionSupport){
			return rGetRxBytes(WLANINTERFACE);
		}
		return getProcLong(WLANRXBYTESFILE);
	}

	static long getWifiTxBytes() {
		if(reflectionSupport){
			return rGetTxBytes(WLANINTERFACE);
		}
		return getProcLong(WLANTXBYTESFILE);
	}
	
	static long getWifiRxPackets() {
		if(reflectionSupport){
			return rGetRxPackets(WLANINTERFACE);
		}
		return getProcLong(WLANRXPACKETSFILE);
	}
	
	static long getWifiTxPackets() {
		if(reflectionSupport){
			return rGetTxPackets(WLANINTERFACE);
		}
		return getProcLong(WLANTXPACKETSFILE);
	}
	
	/**
	 * While no cellular interface is known, each call retries the lookup, so an interface that
	 * comes up later is picked. Until then the device-wide mobile counter is used.
	 */
	static long getCellularRxBytes(){
		if(reflectionSupport && CELLULARINTERFACE == null){
			updateMobileIfaces();
		}
		if(CELLULARINTERFACE != null){
			
			cellularRxBytes = rGetRxBytes(CELLULARINTERFACE);
			
		}else{
			cellularRxBytes = TrafficStats.getMobileRxBytes();
		}
		return cellularRxBytes;
	}
	
	static long getCellularTxBytes(){
		if(reflectionSupport && CELLULARINTERFACE == null){
			updateMobileIfaces();
		}
		if(CELLULARINTERFACE != null){
			cellularTxBytes =  rGetTxBytes(CELLULARINTERFACE);
		}else{
			cellularTxBytes =  TrafficStats.getMobileTxBytes();
		}
		return cellularTxBytes;
	}
	
	static long getCellularRxPackets(){
		if(reflectionSupport && CELLULARINTERFACE == null){
			updateMobileIfaces();
		}
		if(CELLULARINTERFACE != null){
			cellularRxPackets = rGetRxPackets(CELLULARINTERFACE);
		}else{
			cellularRxPackets = TrafficStats.getMobileRxPackets();
		}
		return cellularRxPackets;
	}
	static long getCellularTxPackets(){
		if(reflectionSupport && CELLULARINTERFACE == null){
			updateMobileIfaces();
		}
		if(CELLULARINTERFACE != null){
			cellularTxPackets = rGetTxPackets(CELLULARINTERFACE);
		}else{
			cellularTxPackets = TrafficStats.getMobileTxPackets();
		}
		return cellularTxPackets;
	}

	/**
	 * Example: with MODE 3 this returns TrafficStats.getUidRxBytes(myUid); with MODE 0 it returns
	 * the device total.
	 */
	static long getRxBytes() {
		return MODE == 1 ? getWifiRxBytes() : 
			MODE == 2 ? getCellularRxBytes(): 
			MODE == 3 ? TrafficStats.getUidRxBytes(myUid) : 
			TrafficStats.getTotalRxBytes();
	}
	
	static long getTxBytes() {
		return MODE == 1 ? getWifiTxBytes()  :
			MODE == 2 ? getCellularTxBytes() : 
			MODE == 3 ? TrafficStats.getUidTxBytes(myUid) :
			TrafficStats.getTotalTxBytes();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	static long getRxPackets() {
		
		return MODE == 1 ? getWifiRxPackets() : 
			MODE == 2 ? getCellularRxPackets() : 
			MODE == 3 ? TrafficStats.getUidRxPackets(myUid):
				TrafficStats.getTotalRxPackets();
		
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	static long getTxPackets() {
		return MODE == 1 ? getWifiTxPackets() :
			MODE == 2 ? getCellularTxPackets() :
			MODE == 3 ? TrafficStats.getUidTxPackets(myUid) :
				TrafficStats.getTotalTxPackets();
	}

	
	
	/**
	 * Each call may trigger a re-parse, limited by the 250 ms throttle in refreshStats. The result
	 * is the sum over both sets, e.g. background 1000 plus foreground 500 gives 1500.
	 */
	static long getUidWifiRxBytes(int uid, Boolean Fg) {
		refreshStats(false);
		DataUidStats b;
		DataUidStats f;
		b = uidWifiBackgroundStats.get(uid);
		f = uidWifiForegroundStats.get(uid);
		// Returns -1 unless the uid has an entry in both the background and the foreground map.
		return b != null && f != null ? b.rxb + f.rxb : -1;
	}

	static long getUidWifiTxBytes(int uid, Boolean Fg) {
		refreshStats(false);
		DataUidStats b;
		DataUidStats f;
		b = uidWifiBackgroundStats.get(uid);
		f = uidWifiForegroundStats.get(uid);
		return b != null && f != null? b.txb + f.txb : -1;
	}

	static long getUidWifiRxPackets(int uid, Boolean Fg) {
		refreshStats(false);
		DataUidStats b;
		DataUidStats f;
		b = uidWifiBackgroundStats.get(uid);
		f = uidWifiForegroundStats.get(uid);
		return b != null && f!=null ? b.rxp + f.rxp: -1;
	}

	static long getUidWifiTxPackets(int uid, Boolean Fg) {
		refreshStats(false);
		DataUidStats b;
		DataUidStats f;
		b = uidWifiBackgroundStats.get(uid);
		f = uidWifiForegroundStats.get(uid);
		return b != null && f!=null ? b.txp + f.txp: -1;
	}

	static long getUidCellularRxBytes(int uid, Boolean Fg) {
		refreshStats(false);
		DataUidStats b;
		DataUidStats f;
		b = uidCellularBackgroundStats.get(uid);
		f = uidCellularForegroundStats.get(uid);
		return b != null && f != null ? b.rxb + f.rxb : -1;
	}

	static long getUidCellularTxBytes(int uid, Boolean Fg) {
		refreshStats(false);
		DataUidStats b;
		DataUidStats f;
		b = uidCellularBackgroundStats.get(uid);
		f = uidCellularForegroundStats.get(uid);
		return b != null && f != null ? b.txb + f.txb : -1;
	}

	static long getUidCellularRxPackets(int uid, Boolean Fg) {
		refreshStats(false);
		DataUidStats b;
		DataUidStats f;
		b = uidCellularBackgroundStats.get(uid);
		f = uidCellularForegroundStats.get(uid);
		return b != null && f!= null ? b.rxp + f.rxp : -1;
	}

	static long getUidCellularTxPackets(int uid, Boolean Fg) {
		refreshStats(false);
		DataUidStats b;
		DataUidStats f;
		b = uidCellularBackgroundStats.get(uid);
		f = uidCellularForegroundStats.get(uid);
		return b != null && f!= null ? b.txp + f.txp: -1;
	}
	
	/**
	 * Per-uid parsing counts only rows of the known interfaces. It is therefore reported usable
	 * only when proc support was detected and the interface is known for a network that PowerSave
	 * flags as connected.
	 */
	static boolean isProcUidUsable(){
		return procUidSupport && ((PowerSave.wifiConnected && WLANINTERFACE != null) 
				|| (PowerSave.cellConnected && CELLULARINTERFACE != null));
	}
	
	/**
	 * Every return path calls Util.criticalOperationStop once, matching the start. It returns true
	 * only when other uids' rows were seen and the last row index exceeded 3. Rows must be
	 * numbered from 2, so this means at least three data rows; rows 2 and 3 alone give false.
	 */
	static boolean refreshStats(boolean force) {
		Util.criticalOperationStart();
		long ts = Time.getMonotonicTimeMicros();
		//Refresh maximum every 250ms
		if(!force){
			long d = ts - refreshts;
			// 250000 microseconds is 250 ms; a non-forced call 100 ms after the last parse returns
			// false and leaves the maps untouched.
			if(d < 250000){
				Util.criticalOperationStop();
				return false;
			}
		}
		int lastIdx = 1;
		int idx = 1;
		
		highDx = 0;
		refreshts = ts;
		
		ProcFileReader reader = null;
		
		try {
			reader = new ProcFileReader(new FileInputStream("/proc/net/xt_qtaguid/stats"));
			
			// ignore header line
	        reader.finishLine();

	        // mTail reaches 0 only at end of stream, because consumeBuf refills whenever the
	        // buffer empties.
	        while (reader.mTail > 0) {
            	idx = reader.nextInt();
            	// Each row index must be exactly one more than the previous, so the first data row
            	// must be 2. A gap throws, the catch returns false, and any rows already stored in
            	// this pass remain.
            	if(idx != lastIdx + 1) {
            		throw new ProtocolException(
                            "inconsistent idx=" + idx + " after lastIdx="
                                    + lastIdx);
            	}
            	lastIdx = idx;
	            
            	
	            final String iface = reader.nextString();
	            final String tagHex = reader.nextString();
	            final int tag;
	            // Keeps only the part before the last 8 hex digits. For example, "0x100000000"
	            // (length 11) gives "0x1", which is 1, while anything of 10 characters or fewer
	            // counts as tag 0.
	            if(tagHex.length() > 10){
	            	tag = Long.decode(tagHex.substring(0, tagHex.length()-8)).intValue();
	            }else{
	            	tag = 0;
	            }
	            final int uid = reader.nextInt();
	            final int set = reader.nextInt();
	            
	            if (uid != myUid){
	            	filtered = false;
	            }
	            
	            // Only untagged rows; set 0 is background, any other set is foreground
	            SparseArray<DataUidStats> curMap = null;
	            // Only rows with tag 0 on the Wi-Fi or cellular interface are counted. Other rows
	            // leave curMap null, and their remaining columns are skipped by finishLine.
	            if(tag == 0){
	            	if(iface.equals(WLANINTERFACE)){
	            		if(set == 0){
	            			curMap = uidWifiBackgroundStats;
	            		}else{
	            			curMap = uidWifiForegroundStats;
	    	            }
	            	}else if(iface.equals(CELLULARINTERFACE)){
	            		if(set == 0){
	            			curMap = uidCellularBackgroundStats;
	            		}else{
	            			curMap = uidCellularForegroundStats;
	    	            }
	            	}
	            			            
		            if(curMap != null){
		            	// The four numbers following set are read in this order as rx bytes, rx
		            	// packets, tx bytes and tx packets.
		            	final long rxBytes = reader.nextLong();
		                final long rxPackets = reader.nextLong();
		                final long txBytes = reader.nextLong();
		                final long txPackets = reader.nextLong();
		            	
		            	DataUidStats stat = curMap.get(uid);
		            	if(stat == null){
		            		stat = new DataUidStats();
		            		curMap.put(uid, stat);
		            	}
		            	
		            	// refreshts has just been set to the current time, so the deltas are
		            	// computed on every parse. A new entry's deltas equal its full counters
		            	// because its fields start at 0. For example, rxb 1000 before and 1500 now
		            	// gives drxb 500.
		            	if(refreshts > 0){
		            		stat.drxb = rxBytes - stat.rxb;
		            		stat.dtxb = txBytes - stat.txb;
		            	}
		            	stat.ts = refreshts;
		            	
		            	stat.rxb = rxBytes;
		            	stat.rxp = rxPackets;
		            	stat.txb = txBytes;
		            	stat.txp = txPackets;
		            	
		            	if((stat.drxb+stat.dtxb) > highDx){
		            		highDx = stat.drxb+stat.dtxb;
		            		highUid = uid;
		            	}
		            }
	            }
	            
	            
	            // Discards the columns not read for this row. If the last token read ended at the
	            // newline, this only clears the line-finished flag.
	            reader.finishLine();
	        }
            
		} catch (Exception e) {
			e.printStackTrace();
			Util.criticalOperationStop();
			return false;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
	    }
		Util.criticalOperationStop();
		return (!filtered && idx > 3);
	}

	/**
	 * Cumulative counters from the latest parse, the time of that parse, and the byte deltas from
	 * the previous one. Packets have no deltas.
	 */
	static final class DataUidStats{
		long rxb;
		long txb;
		long rxp;
		long txp;
		long ts;
		long drxb;
		long dtxb;
	}
	
	/**
     * A utility class that reads /proc files.
     */
    static final class ProcFileReader implements Closeable {
        private final InputStream mStream;

        private final byte[] mBuffer;

        /**
         * Number of valid bytes in mBuffer. Unread data always starts at index 0 because
         * consumeBuf shifts what remains to the front.
         */
        int mTail;
        /**
         * Set when the last token ended at a newline, so further token reads fail until finishLine
         * clears it.
         */
        private boolean mLineFinished;

        public ProcFileReader(InputStream stream) throws IOException {
            this(stream, 4096);
        }

        private ProcFileReader(InputStream stream, int bufferSize) throws IOException {
            mStream = stream;
            // The public constructor asks for 4096 bytes, so no single token or line may exceed it.
            mBuffer = new byte[bufferSize];
            fillBuf();
        }

        /**
         * Appends after mTail and returns the byte count, or -1 at end of stream. A completely
         * full buffer throws because no space is left to read into.
         */
        private int fillBuf() throws IOException {
            final int count = mBuffer.length - mTail;
            if (count == 0) {
                throw new IOException("attempting to fill already-full buffer");
            }

            final int n = mStream.read(mBuffer, mTail, count);
            if (n != -1) {
                mTail += n;
            }
            return n;
        }

        private void consumeBuf(int n) throws IOException {
            // Shifts the unread bytes to the front and refills as soon as the buffer is empty.
            System.arraycopy(mBuffer, n, mBuffer, 0, mTail - n);
            mTail -= n;
            if (mTail == 0) {
                fillBuf();
            }
        }

        /**
         * Returns the index of the first space or newline. If neither is buffered it reads more
         * and rescans from 0, and it throws when the stream ends first.
         */
        private int nextTokenIndex() throws IOException {
            if (mLineFinished) { return -1; }
            for (int i = 0; i < mTail; i++) {
                final byte b = mBuffer[i];
                if (b == '\n') {
                    mLineFinished = true;
                    return i;
                } else if (b == ' ') {
                    return i;
                }
            }

            // hit end of buffer, try reading more
            if (fillBuf() <= 0) {
                throw new ProtocolException("End of stream while looking for token boundary");
            }
            return nextTokenIndex();
        }

        /**
         * Finish current line, skipping any remaining data.
         */
        public final void finishLine() throws IOException {
            if (mLineFinished) {
                mLineFinished = false;
                return;
            }

            // Consumes through the newline. Without one it reads more and retries, and it throws
            // at end of stream.
            for (int i = 0; i < mTail; i++) {
                final byte b = mBuffer[i];
                if (b == '\n') {
                    consumeBuf(i + 1);
                    return;
                }
            }

            // hit end of buffer, try reading more
            if (fillBuf() <= 0) {
                throw new ProtocolException("End of stream while looking for line boundary");
            }
            finishLine();
        }

        public final String nextString() throws IOException {
            final int tokenIndex = nextTokenIndex();
            if (tokenIndex == -1) {
                throw new ProtocolException("Missing required string");
            } else {
                // The token is decoded without its delimiter, but the delimiter is consumed with
                // it.
                final String res = new String(mBuffer, 0, tokenIndex, Charset.forName("US-ASCII"));
                consumeBuf(tokenIndex + 1);
                return res;
            }
        }

        public final long nextLong() throws IOException {
            final int tokenIndex = nextTokenIndex();
            if (tokenIndex == -1) {
                throw new ProtocolException("Missing required long");
            } else {
                return parseAndConsumeLong(tokenIndex);
            }
        }

        /**
         * Parse a signed {@code Long} from the given buffer, consuming through first
         * trailing space.
         */
        private long parseAndConsumeLong(int size) throws IOException {
            // An empty token, such as from two adjacent spaces, has size 0 and parses as 0.
            // Example: "-12" accumulates -1 and then -12 and returns -12, while "12" accumulates
            // -12 and returns 12.
            final boolean negative = mBuffer[0] == '-';
            long res = 0;
            for (int i = negative ? 1 : 0; i < size; i++) {
                final int digit = mBuffer[i] - '0';
                if (digit < 0 || digit > 9) throw invalidLong(size);

                // always parse as negative number and apply sign later; this
                // correctly handles MIN_VALUE which is "off by one"
                final long next = res * 10 - digit;
                // Because each step makes the value more negative, a result greater than the
                // previous one shows that it wrapped past Long.MIN_VALUE.
                if (next > res) throw invalidLong(size);
                res = next;
            }
            consumeBuf(size + 1);
            return negative ? res : -res;
        }

        private NumberFormatException invalidLong(int tokenIndex) {
            return new NumberFormatException(
                    "invalid long: " + new String(mBuffer, 0, tokenIndex, Charset.forName("US-ASCII")));
        }

        public final int nextInt() throws IOException {
            final long val = nextLong();
            // Rejects values outside the int range instead of letting the cast truncate them.
            if (val > Integer.MAX_VALUE || val < Integer.MIN_VALUE) {
                throw new NumberFormatException("parsed value larger than integer");
            }
            return (int) val;
        }

		@Override
		public final void close() throws IOException {
			// Closing the reader closes the stream it was given.
			mStream.close();		
		}
    }
}
