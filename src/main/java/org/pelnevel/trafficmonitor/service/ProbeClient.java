/*
 * Measures delay and bandwidth to a probe server by trading small UDP datagrams with it. The
 * constructor starts two threads. The receiver thread reads each datagram, parses it by its first
 * byte, and turns it into a Probe (a server-sent packet) or matches it to an outstanding Echo. The
 * uplink thread sends echo batches while state is 5. The int state field, the socket, the
 * rttEchoes and series lists and the session offset fields are shared by both threads and by
 * outside callers; setState wakes whichever thread the new state needs. Results reach registered
 * ProbeListeners, which are called under the probeListeners lock.
 */
package org.pelnevel.trafficmonitor.service;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

final class ProbeClient {

	protected static final String TAG = null;

	/**
	 * One echo request: its sequence number, its send time from Time.getMonotonicTimeMicros and
	 * the interface transmit counters read just before it went out; receiveEcho fills in the reply
	 * fields.
	 */
	final class Echo implements Result {
		long seq;
		private Echo previousEcho;
		int sentNetworkType;
		EchoValue evalue;
		long relativeUplinkOWD;
		long sntPacketCounter = 0;
		long sntByteCounter = 0;
		long rcvByteCounter = 0;
		long rcvPacketCounter = 0;
		long sentAt;
		/**
		 * Stays null until receiveEcho matches a reply with this seq, so successful() is the test
		 * for a reply.
		 */
		Long receivedAt = null;
		int receivedNetworkType;

		final boolean successful() {
			return receivedAt != null;
		}

		/**
		 * Only meaningful when successful(); unboxing a null receivedAt would throw, and the
		 * difference is truncated to int.
		 */
		final int rtt() {
			return (int) (receivedAt - sentAt);
		}

		Echo(long seq, long txPackets, long txBytes) {
			this.seq = seq;
			evalue = null;
			// Captured at send time so notifyEchoReceived can compare it with the type seen when
			// the reply arrives.
			sentNetworkType = TelephonyLogic.lastNetworkType;
			sentAt = Time.getMonotonicTimeMicros();
			sntByteCounter = txBytes;
			sntPacketCounter = txPackets;
		}

		/**
		 * Caches the newest echo in rttEchoes that was sent before this one, scanning from the end
		 * under the rttEchoes lock because other threads append to it. If none is found it returns
		 * null and scans again on the next call.
		 */
		final Echo getPreviousEcho() {
			if (previousEcho == null) {
				synchronized (rttEchoes) {
					for (int i = rttEchoes.size() - 1; i >= 0; i--) {
						if (rttEchoes.get(i).sentAt < sentAt) {
							previousEcho = rttEchoes.get(i);
							break;
						}
					}
				}
			}
			return previousEcho;
		}

		/**
		 * Reply fields are written only for a successful echo, because evalue is still null before
		 * a reply.
		 */
		public final JSONObject toJson() throws JSONException {
			JSONObject j = new JSONObject();
			j.put("seq", seq);
			j.put("cliSnd", sentAt);
			j.put("sndPkt", sntPacketCounter);
			j.put("sndByte", sntByteCounter);
			if (successful()) {
				j.put("cliRcv", receivedAt);
				j.put("rcvPkt", rcvPacketCounter);
				j.put("rcvByte", rcvByteCounter);
				j.put("srvRcv", evalue.srvReceiveTimestamp);
				j.put("proc", evalue.srvProcessingOffset);
			}

			return j;
		}

		/**
		 * Adds the session downlink offset (server time minus client time of the first echo or
		 * probe) to the client receive time. Example: first echo srv 1000, client 400, offset 600;
		 * a later echo srv 2000, client 1450 gives 1450+600-2000 = 50. Returns -1 when no offset
		 * exists yet; evalue must already be set.
		 */
		final long getRelativeDownlinkOWD() {
			if (lastSessionDownlinkRelativeOffset != null) {
				return evalue.receivedAt + lastSessionDownlinkRelativeOffset
						- evalue.srvReceiveTimestamp;
			} else {
				return -1;
			}
		}

		/**
		 * Expects lastSessionUplinkMinimumRelativeOWD to be set, which the first processed echo
		 * does.
		 */
		final long getRelativeToMinimumUplinkOWD() {
			return relativeUplinkOWD - lastSessionUplinkMinimumRelativeOWD;
		}
	}

	/**
	 * One probe datagram sent by the server, paired with the receive counters read right after it
	 * arrived.
	 */
	final class Probe implements Result {
		long packetCounter;
		long byteCounter;
		ProbeValue pvalue;
		long relativeOWD;
		int networkType;
		private Probe previousProbe;

		Probe(ProbeValue pvalue, long rxPackets, long rxBytes) {
			packetCounter = rxPackets;
			byteCounter = rxBytes;
			this.pvalue = pvalue;
			// Computed at construction, before processProbe can set the offset, so the first probe
			// of a session gets -1.
			if (lastSessionDownlinkRelativeOffset != null) {
				relativeOWD = pvalue.receivedAt
						+ lastSessionDownlinkRelativeOffset
						- pvalue.srvSendTimestamp;
			} else {
				relativeOWD = -1;
			}
			// Each new Probe registers itself as lastProbe at construction, not when processProbe
			// adds it to series.
			if (ProbeClient.this.lastProbe != null) {
				previousProbe = ProbeClient.this.lastProbe;
			}
			lastProbe = this;
			networkType = TelephonyLogic.lastNetworkType;
		}

		final long getRelativeToMinimumOWD() {
			// -1 when no downlink minimum exists yet.
			return lastSessionDownlinkMinimumRelativeOWD == null ? -1
					: (relativeOWD - lastSessionDownlinkMinimumRelativeOWD);
		}

		/**
		 * Scans series from the newest entry for probes received earlier than this one, passing
		 * over `skipped` of them. Example with skipped=2 and earlier probes A, B, C (C newest): C
		 * and B decrement the count, and A is returned. If nothing qualifies, the cached
		 * previousProbe is kept.
		 */
		final Probe getPreviousProbe(int skipped) {
			if (previousProbe == null || skipped > 0) {
				synchronized (series) {
					for (int i = series.size() - 1; i >= 0; i--) {
						if (series.get(i).pvalue.receivedAt < pvalue.receivedAt
								&& skipped-- <= 0) {
							previousProbe = series.get(i);
							break;
						}
					}
				}
			}

			return previousProbe;
		}

		public final JSONObject toJson() throws JSONException {
			JSONObject j = new JSONObject();
			j.put("seq", pvalue.seq);
			j.put("cliRcv", pvalue.receivedAt);
			j.put("srvSnd", pvalue.srvSendTimestamp);
			j.put("pkt", packetCounter);
			j.put("byte", byteCounter);
			return j;
		}
	}

	/**
	 * Incremented only under the rttEchoes lock in addEcho, so seq order matches list order.
	 */
	private volatile long echoSeq = 0;
	ArrayList<Probe> series;
	ArrayList<Echo> rttEchoes;
	private DatagramSocket socket;
	private String probeServer;
	/**
	 * 1 lets both threads wait. requestProbe sets 2, and the first probe that arrives moves it to
	 * 3. sendEcho moves 1 to 4, and a generic echo returns 4 to 1. 5 keeps the uplink thread
	 * sending.
	 */
	volatile int state = 1;
	private Thread uplinkProbingThread, receiver;
	private long lastSessionStop;
	private long lastRequestStart;
	/**
	 * A single 64-byte buffer is reused by every receive, so each datagram is parsed into new
	 * objects before the next receive overwrites it.
	 */
	private byte[] dataIn = new byte[64];
	InetAddress hostAddress;
	/**
	 * Set by the first probe or echo of a session. The minimum fields start at 0 and afterwards
	 * only move down.
	 */
	Long lastSessionDownlinkRelativeOffset = null;
	Long lastSessionDownlinkMinimumRelativeOWD = null;
	Long lastSessionUplinkRelativeOffset = null;
	Long lastSessionUplinkMinimumRelativeOWD = null;
	/**
	 * Relative delay above the session minimum, in the microsecond units of the timestamps; the
	 * interval helpers divide it by 1000 to get milliseconds.
	 */
	volatile int currentDelay = 0;
	volatile int currentInterval = 5;
	private int currentBatchCount = 1;
	private int currentPayload = 0;
	ArrayList<ProbeListener> probeListeners = new ArrayList<ProbeListener>();
	volatile int currentUplinkProbingInterval;
	private int currentUplinkProbingBatchCount = 1;
	private int currentUplinkProbingPayloadSize;
	/**
	 * Also the count of earlier probes that getPreviousProbe passes over.
	 */
	int skipped; // skipped probe count
	InetAddress localIPAddr = null;
	/**
	 * null means not yet known. Set true on any datagram; set false only from null on a receive
	 * timeout; reset to null when the local address changes.
	 */
	Boolean probeConnectivity = null; // true=connected, false=disconnected
	volatile double topUplinkSpeed;
	volatile double topDownlinkSpeed;
	Probe lastProbe = null;
	/**
	 * Index in rttEchoes of the echo most recently matched by receiveEcho.
	 */
	int lastReceivedEchoIndex = 0;
	/**
	 * Milliseconds; refreshed by the uplink thread after each batch.
	 */
	private long lastRttTimeoutStart;

	/**
	 * Floor in milliseconds for the probing intervals: one value for Wi-Fi, otherwise chosen by
	 * the last cellular network type, with 50 for types not listed.
	 */
	private static int getMinimalInterval() {
		if (PowerSave.wifiConnected) {
			return 15;
		} else {
			switch (TelephonyLogic.lastNetworkType) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return 250;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				return 80;
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				return 50;
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				return 80;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				return 250;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return 250;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				return 80;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				return 50;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				return 80;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return 160;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				return 250;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				return 40;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				return 40;
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return 30;
			case TelephonyManager.NETWORK_TYPE_LTE:
				return 15;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				return 120;
			default:
				return 50;
			}
		}
	}

	/**
	 * A listener that is already registered is not added again.
	 */
	final void addListener(ProbeListener p) {
		synchronized (probeListeners) {
			if (probeListeners.contains(p) == false) {
				probeListeners.add(p);
			}
		}
	}

	/**
	 * Estimates client UTC as server UTC minus half the round trip. Example: srvUtc 10,000,000 and
	 * rtt 40,000 give 9,980,000. Nothing is sent without a successful echo, an address and a
	 * non-zero timestamp.
	 */
	private void notifyInfo(Echo echo, String ipaddr, long srvUtcTimestamp) {
		if (srvUtcTimestamp != 0 && echo != null && echo.successful()
				&& ipaddr != null) {
			long clientUtcTimestamp = srvUtcTimestamp - echo.rtt() / 2;
			synchronized (probeListeners) {
				for (ProbeListener probeListener : probeListeners) {
					probeListener.onInfoUpdate(ipaddr, clientUtcTimestamp);
				}
			}
		}
	}

	/**
	 * rcvIat is the spacing of the two server receive times and sntIat the spacing of the two
	 * client sends. currentDelay is set from this echo before the estimate is tested.
	 */
	private void notifyEchoReceived(Echo echo) {
		Echo previous = echo.getPreviousEcho();
		if (echo.successful() && previous != null && previous.successful()) {
			long rcvIat = echo.evalue.srvReceiveTimestamp
					- previous.evalue.srvReceiveTimestamp;
			long sntIat = echo.sentAt - previous.sentAt;
			currentDelay = (int) echo.getRelativeToMinimumUplinkOWD();
			// Uplink estimate: the echo is delayed by more than its send spacing, the previous echo is
			// also delayed, and the network type matches on the previous echo's send and receive and
			// on this echo's send.
			if (echo.getRelativeToMinimumUplinkOWD() > sntIat
					&& previous.getRelativeToMinimumUplinkOWD() > 0
					&& previous.sentNetworkType == previous.receivedNetworkType
					&& echo.sentNetworkType == previous.sentNetworkType) {
			
				long byteSpan = echo.sntByteCounter - previous.sntByteCounter;
				// The send counters are read before each echo goes out, so the span includes the previous
				// echo's own packet. The extra 1 removes it.
				long packetSpan = echo.sntPacketCounter - previous.sntPacketCounter
						- 1;
				if (byteSpan > 0 && packetSpan > 0 && sntIat > 0) {
					// Requires an average above 500 bytes per packet. Example: byteSpan 12,000
					// over packetSpan 10 is 1,200, so listeners get an estimate.
					if ((byteSpan / packetSpan) > 500) {
						int networkType = echo.sentNetworkType;
						synchronized (probeListeners) {
							for (ProbeListener probeListener : probeListeners) {
								probeListener.onUplinkBWEstimateCalculated(
										byteSpan, rcvIat, networkType);
							}
						}
					}
				}
			}
		}

		// Listeners get onEchoReceived whether or not an estimate was made.
		synchronized (probeListeners) {
			for (ProbeListener probeListener : probeListeners) {
				probeListener.onEchoReceived(echo);
			}
		}
	}


	/**
	 * Both threads start here, so the client begins receiving as soon as it is constructed.
	 */
	ProbeClient(Context context, String probeServer) {
		series = new ArrayList<Probe>();
		rttEchoes = new ArrayList<Echo>();
		this.probeServer = probeServer;
		final ProbeClient client = this;

		// Resolves the server and builds a socket with a 5 second timeout before entering its
		// loop. A failure there is printed, and the loop then runs with whatever socket exists.
		receiver = new Thread() {
			public void run() {
				try {
					setUncaughtExceptionHandler(TrackerService.TrackerUncaughtExceptionHandler);
					setPriority(Thread.MAX_PRIORITY);
					android.os.Process.setThreadPriority(-20);
					socketRefresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
				while (Thread.currentThread().isInterrupted() == false) {
					try {
						DatagramPacket packet = new DatagramPacket(dataIn,
								dataIn.length);
						// A missing socket takes the IOException path, which waits to be notified
						// and then rebuilds the socket.
						if (socket == null) {
							throw new IOException();
						}
						socket.receive(packet);
						probeConnectivity = true;
						// Receive counters are read right after the datagram arrives so a probe is
						// paired with the counters at its arrival.
						long rxPackets = InterfaceStats.getRxPackets();
						long rxBytes = InterfaceStats.getRxBytes();
						Object result;
						// This local copy of client.socket is the one messageEchoReply answers on.
						DatagramSocket socket = client.socket;
						int packetLen = packet.getLength();
						ByteBuffer buf = ByteBuffer.wrap(packet.getData(), 0,
								packetLen);
						// the first byte of a datagram is the message type
						switch (ProbeProtocolHandler.getUnsignedByte(buf)) {
						// 13 bytes: the type byte, a 4-byte sequence and an 8-byte server send
						// timestamp.
						case 2:
							if (packetLen >= 13) {
								ProbeValue probeValue = new ProbeValue();
								probeValue.receivedAt = Time.getMonotonicTimeMicros();
								probeValue.seq = ProbeProtocolHandler.getUnsignedInt(buf);
								probeValue.srvSendTimestamp = buf.getLong();
								result = probeValue;
							} else {
								result = -1;
							}
							break;
						// Reads a 4-byte sequence and answers through messageEchoReply; whatever
						// that returns becomes the result.
						case 5:
							if (packetLen >= 7) {
								result = ProbeProtocolHandler
										.messageEchoReply(
												socket,
												ProbeProtocolHandler
														.getUnsignedInt(buf),
												Time.getMonotonicTimeMicros());
							} else {
								result = -1;
							}
							break;
						case 6:
							if (packetLen >= 15) {
								result = ProbeProtocolHandler.processEchoReply(buf,
										packetLen);
							} else {
								result = -1;
							}
							break;
						// Exactly 10 bytes: the type byte, one byte that is read and dropped, and
						// an 8-byte server timestamp.
						case 3:
							if (packetLen == 10) {
								RequestResponse response = new RequestResponse();
								ProbeProtocolHandler.getUnsignedByte(buf);
								response.srvSendTimestamp = buf.getLong();
								result = response;
							} else {
								result = -1;
							}
							break;
						// Types 4 and 8 both go through processRequestGranted, with lengths of
						// exactly 13 and 29.
						case 4:
							if (packetLen == 13) {
								result = ProbeProtocolHandler.processRequestGranted(buf,
										packetLen);
							} else {
								result = -1;
							}
							break;
						case 8:
							if (packetLen == 29) {
								result = ProbeProtocolHandler.processRequestGranted(
										buf, packetLen);
							} else {
								result = -1;
							}
							break;
						default:
							result = -1;
						}
						// Dispatches on the runtime type of result. The -1 for malformed or
						// unknown datagrams boxes to an Integer and matches no branch, so it is
						// dropped.
						if (result instanceof ProbeValue) {
							// A probe that arrives outside states 2 and 3, more than 1,000,000 µs
							// after the last session stop, sends a stop request to the server and
							// is still processed.
							if (state != 2 && state != 3
									&& lastSessionStop + 1000000 < Time
											.getMonotonicTimeMicros()) {
								stopDownlinkProbing();
							}
							processProbe(new Probe((ProbeValue) result, rxPackets, rxBytes));
						} else if (result instanceof EchoValue) {
							// receiveEcho returns null for an unmatched seq; notifyInfo and both
							// process methods ignore null.
							Echo e = receiveEcho(((EchoValue)result));
							notifyInfo(e, ((EchoValue)result).ipaddr, ((EchoValue)result).srvUtcTimestamp);
							if (state == 5) {
								processUplinkProbingEcho(e);
							} else {
								processGenericEcho(e);
							}
						} else if (result instanceof RequestResponse) {
							EchoValue ev = new EchoValue();
							ev.srvReceiveTimestamp = ((RequestResponse)result).srvSendTimestamp;
							ev.receivedAt = Time.getMonotonicTimeMicros();
							ev.seq = ((RequestResponse)result).seq;
							Echo e = receiveEcho(ev);
							processGenericEcho(e);
							notifyInfo(e, ((RequestResponse)result).ipaddr, ((RequestResponse)result).srvUtcTimestamp);

						}
					} catch (InterruptedIOException e) {
						if (state == 2 || state == 4) {
							try {
								socketRefresh();
								connect();
								if (state == 2) {
									requestProbe();
								}
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							if (probeConnectivity == null) {
								probeConnectivity = false;
							}
						} else if (state == 5) {
							if (probeConnectivity == null) {
								probeConnectivity = false;
							}
							if (lastRttTimeoutStart + 10000 < Time
									.getMonotonicTimeMillis()) {
								setState(1);
							}
						} else if (state == 1) {
							// `this` is the receiver thread object, the same monitor that
							// triggerReceiver notifies. Rechecking state inside the lock avoids
							// waiting after a notify that has already happened.
							synchronized (this) {
								try {
									if (state == 1) wait();
								} catch (InterruptedException e1) {
								}
							}
						}
						continue;
					} catch (IOException e) {
						Log.e(TAG, "receive IO exception");
						e.printStackTrace();
						// Other IO errors park the thread until triggerReceiver wakes it, then
						// rebuild and reconnect the socket.
						try {
							synchronized (this) {
								wait();
							}
							socketRefresh();
							connect();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}

				}
			}
		};
		receiver.start();

		// Waits on its own monitor until setState(5) notifies it, then sends a batch and sleeps to
		// the next multiple of the interval. Example: interval 40 at 1234 ms sleeps 6 ms, until
		// 1240. Leaving state 5 needs no wakeup, because the check comes at the top of each round.
		uplinkProbingThread = new Thread() {
			public void run() {
				setUncaughtExceptionHandler(TrackerService.TrackerUncaughtExceptionHandler);
				while (Thread.currentThread().isInterrupted() == false) {
					while (state != 5) {
						try {
							synchronized (this) {
								if (state != 5) wait();
							}
						} catch (Exception e) {
						}
					}
					for (int i = 0; i < currentUplinkProbingBatchCount; i++) {
						client.sendEcho(0, currentUplinkProbingPayloadSize);
					}
					lastRttTimeoutStart = Time.getMonotonicTimeMillis();
					Thread.yield();
					try {
						// The interval is recomputed from currentDelay every round, so the send
						// rate follows the measured delay.
						currentUplinkProbingInterval = getAdjustedUpInterval(currentDelay);
						Thread.sleep(currentUplinkProbingInterval
								- (Time.getMonotonicTimeMillis()
										% currentUplinkProbingInterval));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			}
		};
		uplinkProbingThread.start();
	}

	/**
	 * Resolves the server name again before replacing the socket.
	 */
	final void socketRefresh() throws IOException {
		hostAddress = InetAddress.getByName(probeServer);
		socketReconstruct();
	}

	/**
	 * The new socket is unconnected, so the next connect() binds it to the server.
	 */
	final void socketReconstruct() throws SocketException {
		if (socket != null) {
			socket.close();
		}
		socket = new DatagramSocket();
		socket.setSoTimeout(5000);
	}

	final void triggerReceiver() {
		synchronized (receiver) {
			receiver.notifyAll();
		}
	}

	/**
	 * Any state other than 1 wakes the receiver; only state 5 wakes the uplink thread.
	 */
	final void setState(int newState) {
		state = newState;
		if (state != 1) {
			triggerReceiver();
		}
		if (state == 5) {
			synchronized (uplinkProbingThread) {
				uplinkProbingThread.notifyAll();
			}
		}
	}

	/**
	 * Asks for one probe per batch with no payload at the adjusted interval. It refuses and
	 * returns false during uplink probing.
	 */
	final synchronized boolean startDownlinkProbing(int intervalMillis,
			int batchSize) {
		boolean result = false;
		if (state != 5) {
			requestProbe(getAdjustedDownInterval(currentDelay), 1, 0);
			result = true;
		}
		return result;
	}

	/**
	 * If probes are flowing (state 3) it stops them, fixes a batch of 1 with no payload, then
	 * enters state 5, which wakes the uplink thread.
	 */
	final synchronized void startUplinkProbing(int intervalMillis, int payloadSize) {
		connect();
		if (state == 3) {
			stopDownlinkProbing();
		}
		currentUplinkProbingInterval = getAdjustedUpInterval(currentDelay);
		currentUplinkProbingBatchCount = 1;
		currentUplinkProbingPayloadSize = 0;
		setState(5);
	}

	/**
	 * Repeats the last batch count and payload with a freshly adjusted interval.
	 */
	private synchronized void requestProbe() {
		requestProbe(getAdjustedDownInterval(currentDelay), currentBatchCount,
				currentPayload);
	}

	/**
	 * Each request registers a new echo and sends its seq, so the server's type 3 reply can be
	 * matched by receiveEcho. State 3 is kept so an ongoing stream is not reset to 2.
	 */
	private synchronized void requestProbe(int intervalMillis, int batchCount,
			int payloadSize) {
		long probeTimeoutMillis = 9000;
		connect();
		Echo echo = addEcho();
		ProbeProtocolHandler.messageRequestProbe(socket, intervalMillis,
				batchCount, payloadSize, probeTimeoutMillis, echo.seq);
		currentInterval = intervalMillis;
		currentBatchCount = batchCount;
		currentPayload = payloadSize;
		lastRequestStart = Time.getWallclockMonotonicTimeMillis();
		if (state != 3) {
			setState(2);
		}
	}

	/**
	 * The first echo ever sent is forced to size 12. Moving from 1 to 4 lets the receiver retry on
	 * timeouts until the reply comes back.
	 */
	final void sendEcho(int echoSize, int udpPayloadSize) {
		connect();
		if (rttEchoes.isEmpty()) {
			echoSize = 12;
		}
		Echo echo = addEcho();
		if (state == 1) {
			setState(4);
		}
		ProbeProtocolHandler.messageRequestEcho(socket, echo.seq, echoSize, udpPayloadSize);
	}

	@SuppressWarnings("boxing")
	private Echo addEcho() {
		synchronized (rttEchoes) {
			long seq = echoSeq++;
			Echo echo = new Echo(seq, InterfaceStats.getTxPackets(),
					InterfaceStats.getTxBytes());
			rttEchoes.add(echo);
			synchronized (probeListeners) {
				for (ProbeListener probeListener : probeListeners) {
					probeListener.onEchoSent(echo);
				}
			}
			return echo;
		}
	}

	@SuppressWarnings("boxing")
	private Echo receiveEcho(EchoValue echoValue) {
		synchronized (rttEchoes) {
			for (int i = rttEchoes.size() - 1; i >= 0; i--) {
				if (rttEchoes.get(i).seq == echoValue.seq) {
					Echo echo = rttEchoes.get(i);
					long rcvPacketCounter = InterfaceStats.getRxPackets();
					long rcvByteCounter = InterfaceStats.getRxBytes();
					echo.receivedNetworkType = TelephonyLogic.lastNetworkType;
					echo.rcvByteCounter = rcvByteCounter;
					echo.rcvPacketCounter = rcvPacketCounter;
					echo.evalue = echoValue;
					echo.receivedAt = echo.evalue.receivedAt;
					if (lastSessionUplinkRelativeOffset != null) {
						echo.relativeUplinkOWD = echo.evalue.srvReceiveTimestamp
								+ lastSessionUplinkRelativeOffset - echo.sentAt;
						
					} else {
						echo.relativeUplinkOWD = -1;
					}
					lastReceivedEchoIndex = i;
					return rttEchoes.get(i);
				}
			}
			return null;
		}

	}

	/**
	 * The first echo sets both offsets, with minimums of 0; later echoes can only lower the
	 * minimums. Leaving state 4 here ends a single echo exchange.
	 */
	private void processGenericEcho(Echo e) {
		if (e != null) {
			if (lastSessionDownlinkRelativeOffset == null) {
				lastSessionDownlinkRelativeOffset = e.evalue.srvReceiveTimestamp
						- e.receivedAt;
				lastSessionDownlinkMinimumRelativeOWD = 0L;
			} else if (e.getRelativeDownlinkOWD() < lastSessionDownlinkMinimumRelativeOWD) {
				lastSessionDownlinkMinimumRelativeOWD = e
						.getRelativeDownlinkOWD();
			}

			if (lastSessionUplinkRelativeOffset == null) {
				lastSessionUplinkRelativeOffset = calculateUplinkRelativeTimeOffset(e);
				lastSessionUplinkMinimumRelativeOWD = 0L;
			} else if (e.relativeUplinkOWD < lastSessionUplinkMinimumRelativeOWD) {
				lastSessionUplinkMinimumRelativeOWD = e.relativeUplinkOWD;
			}

			notifyEchoReceived(e);

			if (state == 4) {
				setState(1);
			}
		}
	}

	/**
	 * Once an offset exists, speed is taken from the matched echo and the one three entries
	 * earlier in rttEchoes, and the index must exceed 3. Example: 30,000 bytes over 100,000 µs
	 * gives 30000*8/0.1 = 2,400,000 bits per second.
	 */
	private void processUplinkProbingEcho(Echo echo) {
		if (echo != null) {
			if (lastSessionUplinkRelativeOffset == null) {
				lastSessionUplinkRelativeOffset = calculateUplinkRelativeTimeOffset(echo);
				lastSessionUplinkMinimumRelativeOWD = 0L;
			} else {
				if (echo.relativeUplinkOWD < lastSessionUplinkMinimumRelativeOWD) {
					lastSessionUplinkMinimumRelativeOWD = echo.relativeUplinkOWD;
				}

				if (rttEchoes.size() >= lastReceivedEchoIndex
						&& lastReceivedEchoIndex > 3) {
					Echo returnedEcho = rttEchoes.get(lastReceivedEchoIndex);
					Echo earlier = rttEchoes.get(lastReceivedEchoIndex - 3);
					
					if (returnedEcho.evalue != null
							&& earlier.evalue != null) {
						long probeIat = (returnedEcho.sentAt - earlier.sentAt);
						long bytesSnt = returnedEcho.sntByteCounter
								- earlier.sntByteCounter;
						double upSpeed = (bytesSnt * 8.0)
								/ (probeIat / 1000000.0);
						if (topUplinkSpeed < upSpeed) {
							topUplinkSpeed = upSpeed;
						}
						long pktsSnd = returnedEcho.sntPacketCounter
								- earlier.sntPacketCounter;
						pktsSnd -= 2;
						// Once the spacing exceeds half currentDelay, probing stops if the packets
						// beyond the two subtracted average under 600 bytes or there are none.
						if (probeIat > (currentDelay / 2)) {
							if (pktsSnd > 0 && (bytesSnt / pktsSnd) < 600) {
								stopUplinkProbing();
							} else if (pktsSnd == 0) {
								stopUplinkProbing();
							}
						}
					}
				}
			}
			notifyEchoReceived(echo);
		}
	}

	/**
	 * Client send time minus server receive time, reused by receiveEcho for every later echo.
	 */
	private static Long calculateUplinkRelativeTimeOffset(Echo echo) {
		return echo.sentAt - echo.evalue.srvReceiveTimestamp;
	}

	/**
	 * Re-requests probes when forced, when 3 s have passed since the last request, or after 2 s
	 * while still waiting in state 2.
	 */
	final void keepAlive(boolean keepIt) {
		if (keepIt
				|| lastRequestStart + 3000 < Time
						.getWallclockMonotonicTimeMillis()
				|| (state == 2 && lastRequestStart + 2000 < Time
						.getWallclockMonotonicTimeMillis())) {
			currentInterval = getAdjustedDownInterval(currentDelay);
			requestProbe(currentInterval, currentBatchCount, currentPayload);
		}
	}

	private static int getAdjustedDownInterval(int currentDelay) {
		// Delay in ms, integer-divided by 10, times 5. Example: 305,000 µs gives 305, 30, 150,
		// kept above the network floor.
		return Math.max(getMinimalInterval(), (currentDelay / 1000) / 10 * 5);
	}

	private static int getAdjustedUpInterval(int currentDelay) {
		// Half the delay in ms. Example: 300,000 µs gives 150, kept above the network floor.
		return Math.max(getMinimalInterval(), (currentDelay / 1000) / 2);
	}

	/**
	 * Connects only an unconnected socket, to port 4500. A changed local address resets
	 * connectivity to unknown.
	 */
	final void connect() {
		if (socket != null && hostAddress != null && socket.isConnected() == false) {
			socket.connect(hostAddress, 4500);
			if (probeConnectivity != null && localIPAddr.equals(socket.getLocalAddress()) == false) {
				probeConnectivity = null;
			}
			this.localIPAddr = socket.getLocalAddress();
		}
	}

	final synchronized void stopUplinkProbing() {
		stopUplinkSession();
		setState(1);
	}

	@SuppressWarnings("boxing")
	final synchronized void stopDownlinkProbing() {
		stopDownlinkSession();
		ProbeProtocolHandler.messageRequestProbe(socket, 0, 0, 0, 0, 0);
		setState(1);
	}

	/**
	 * The first probe moves 2 to 3 and, if needed, sets the downlink offset. Speed and the stop
	 * test use the newest probe and the one two entries earlier, and only spacings above 5 µs are
	 * tested.
	 */
	private void processProbe(final Probe probe) {
		if (state == 2) {
			setState(3);
		}
		if (lastSessionDownlinkRelativeOffset == null) {
			lastSessionDownlinkRelativeOffset = probe.pvalue.srvSendTimestamp
					- probe.pvalue.receivedAt;
			lastSessionDownlinkMinimumRelativeOWD = 0l;
		} else if (probe.relativeOWD < lastSessionDownlinkMinimumRelativeOWD) {
			lastSessionDownlinkMinimumRelativeOWD = probe.relativeOWD;
		}
		synchronized (series) {
			series.add(probe);
			if (series.size() >= 3) {
				Probe returnedProbe = series.get(series.size() - 1);
				Probe earlier = series.get(series.size() - 3);
				long probeIat = (returnedProbe.pvalue.receivedAt - earlier.pvalue.receivedAt);
				long bytesRec = returnedProbe.byteCounter - earlier.byteCounter;
				double downSpeed = (bytesRec * 8.0)
						/ (probeIat / 1000000.0);
				if (topDownlinkSpeed < downSpeed) {
					topDownlinkSpeed = downSpeed;
				}
				long pktsRec = returnedProbe.packetCounter - earlier.packetCounter;
				pktsRec -= 2;
				if (5 < probeIat) {
					if (probeIat > (currentDelay / 2)) {
						if (pktsRec > 0 && (bytesRec / pktsRec) < 600) {
							stopDownlinkProbing();
						} else if (pktsRec <= 0) {
							stopDownlinkProbing();
						}
					}
				}
			}
		}
		// A probe added to series just above is not received earlier than itself, so it is never
		// picked as its own previous.
		Probe previous = probe.getPreviousProbe(skipped);
		if (previous != null) {
			long rcvIat = probe.pvalue.receivedAt - previous.pvalue.receivedAt;
			currentDelay = (int) probe.getRelativeToMinimumOWD();
			// Example: interval 50 and delay 160 ms exceed 150, so probes are re-requested at
			// 160/10*5 = 80 ms.
			if (currentInterval >= 20 && (currentDelay / 1000) > (currentInterval * 3)) {
				keepAlive(true);
			}
			// An estimate is made only when this probe is delayed by more than the time since the
			// previous one, that one is also above the minimum, and the network type has not changed.
			if (probe.getRelativeToMinimumOWD() > rcvIat
					&& previous.getRelativeToMinimumOWD() > 0
					&& previous.networkType == probe.networkType) {
				long byteSpan = probe.byteCounter - previous.byteCounter;
				// skipped is subtracted because it is also the number of earlier probes skipped
				// when picking the previous one. It keeps growing while the span is too small or
				// too thin, so the next probe looks further back.
				long packetSpan = probe.packetCounter - previous.packetCounter
						- skipped;
				if (byteSpan > 0 && packetSpan > 0 && rcvIat > 0) {
					if ((byteSpan / packetSpan) > 500) {
						skipped = 0;
						int networkType = probe.networkType;
						synchronized (probeListeners) {
							for (ProbeListener probeListener : probeListeners) {
								probeListener.onDownlinkBWEstimateCalculated(
										byteSpan, rcvIat, networkType);
							}
						}
					} else {
						skipped++;
					}
				} else {
					skipped++;
				}
			} else {
				// Any failed condition resets skipped, so the next probe compares with its
				// immediate predecessor.
				skipped = 0;
			}
		}

		// Listeners get every probe, whether or not an estimate was made.
		synchronized (probeListeners) {
			for (ProbeListener probeListener : probeListeners) {
				probeListener.onProbeReceived(probe);
			}
		}
	}

	/**
	 * Both stop methods only stamp lastSessionStop, which the receiver's one-second check reads.
	 */
	private synchronized void stopUplinkSession() {
		lastSessionStop = Time.getMonotonicTimeMicros();
	}

	private synchronized void stopDownlinkSession() {
		lastSessionStop = Time.getMonotonicTimeMicros();
	}

	/**
	 * Callbacks run while the probeListeners lock is held: onEchoSent on whatever thread sends the
	 * echo, the others on the receiver thread.
	 */
	interface ProbeListener {
		void onProbeReceived(Probe probe);
		void onEchoSent(Echo echo);
		void onEchoReceived(Echo echo);
		void onUplinkBWEstimateCalculated(long byteSpan, long rcvIat, int sentNetworkType);
		void onDownlinkBWEstimateCalculated(long byteSpan, long rcvIat,
				int networkType);
		void onInfoUpdate(String ipaddr, long clientUtcTimestamp);
	}

}
