package org.pelnevel.trafficmonitor.service;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * Encodes and decodes the probe server's UDP messages. The first byte of every datagram is the
 * message type; multi-byte fields are big-endian.
 */
final class ProbeProtocolHandler {
	
	static short getUnsignedByte(ByteBuffer bb) {
		return (short) (bb.get() & 0xff);
	}
	
	private static void putUnsignedByte(ByteBuffer bb, int value) {
		bb.put((byte) (value & 0xff));
	}
	
	private static void putUnsignedShort(ByteBuffer bb, int value) {
		// Only the low 16 bits are kept, e.g. 70000 is sent as 4464.
		bb.putShort((short) (0xffff & value));
	}
	
	static long getUnsignedInt(ByteBuffer bb) {
		return bb.getInt() & 0xffffffffL;
	}
	
	private static void putUnsignedInt(ByteBuffer bb, long value) {
		bb.putInt((int) (0xffffffffL & value));
	}
	
	// Message type 5: echo request with trailing payload
	static boolean messageRequestEcho(DatagramSocket sock, long seqnum, int requestedPayload, int trailingPayload) {
		// Header is type (1) + seq (4) + requested payload (2) = 7 bytes. The trailing payload is
		// the zero fill from allocate.
		ByteBuffer sendBuffer = ByteBuffer.allocate(trailingPayload + 7);
		putUnsignedByte(sendBuffer, 5);
		putUnsignedInt(sendBuffer, seqnum);
		putUnsignedShort(sendBuffer, requestedPayload);
		boolean sent = false;
		try {
			sock.send(new DatagramPacket(sendBuffer.array(), trailingPayload + 7));
			sent = true;
		} catch (Exception e) {}
		return sent;
	}
	
	// Message type 6: echo reply with receive timestamp and processing offset
	static boolean messageEchoReply(DatagramSocket sock, long seqnum, long recvts) {
		// 15 bytes = type (1) + seq (4) + receive time (8) + offset (2), the length processEchoReply reads.
		ByteBuffer sendBuffer = ByteBuffer.allocate(15);
		putUnsignedByte(sendBuffer, 6);
		putUnsignedInt(sendBuffer, seqnum);
		sendBuffer.putLong(recvts);
		int offset = (int) (Time.getMonotonicTimeMicros() - recvts);
		putUnsignedShort(sendBuffer, offset);
		boolean sent = false;
		try {
			sock.send(new DatagramPacket(sendBuffer.array(), 15));
			sent = true;
		} catch (Exception e) {}
		return sent;
	}
	
	// Message type 7: request a batch of probes from the server
	static boolean messageRequestProbe(DatagramSocket sock, int interval, int batchcount, int payloadSize, long timeout,
			long seqnum) {
		// 15 bytes = type (1) + three 16-bit fields (6) + timeout and seq (8). Values wrap at 16
		// and 32 bits.
		ByteBuffer sendBuffer = ByteBuffer.allocate(15);
		putUnsignedByte(sendBuffer, 7);
		putUnsignedShort(sendBuffer, interval);
		putUnsignedShort(sendBuffer, batchcount);
		putUnsignedShort(sendBuffer, payloadSize);
		putUnsignedInt(sendBuffer, timeout);
		putUnsignedInt(sendBuffer, seqnum);
		boolean sent = false;
		try {
			sock.send(new DatagramPacket(sendBuffer.array(), 15));
			sent = true;
		} catch (Exception e) {}
		return sent;
	}
	
	// A 27 byte reply also carries the client's IPv4 address and the server UTC time
	static Object processEchoReply(ByteBuffer buf, int len) {
		// The caller has already consumed the type byte, and len counts it. The base reply is 1 +
		// 4 + 8 + 2 = 15 bytes, and 15 + 4 + 8 = 27. For other lengths ipaddr and srvUtcTimestamp
		// keep their defaults.
		EchoValue result = new EchoValue();
		result.receivedAt = Time.getMonotonicTimeMicros();
		result.seq = getUnsignedInt(buf);
		result.srvReceiveTimestamp = buf.getLong();
		result.srvProcessingOffset = buf.getShort() & 0xffff;
		if (len == 27) {
			byte[] ipbytes = {buf.get(), buf.get(), buf.get(), buf.get()};
			result.srvUtcTimestamp = buf.getLong();
			try {
				result.ipaddr = InetAddress.getByAddress(ipbytes).getHostAddress();
			} catch (UnknownHostException e) {}
		}
		return result;
	}
	
	// A 29 byte response also carries the sequence number, the client's IPv4 address and the server UTC time
	static Object processRequestGranted(ByteBuffer buf, int len) {
		RequestResponse result = new RequestResponse();
		// Skips the first 4-byte field so the timestamp can be read.
		getUnsignedInt(buf);
		result.srvSendTimestamp = buf.getLong();
		// 1 + 4 + 8 = 13 base bytes, and 13 + 4 + 4 + 8 = 29. For other lengths seq stays unset.
		if (len == 29) {
			result.seq = getUnsignedInt(buf);
			byte[] ipbytes = {buf.get(), buf.get(), buf.get(), buf.get()};
			result.srvUtcTimestamp = buf.getLong();
			try {
				result.ipaddr = InetAddress.getByAddress(ipbytes).getHostAddress();
			} catch (UnknownHostException e) {}
		}
		return result;
	}
}
