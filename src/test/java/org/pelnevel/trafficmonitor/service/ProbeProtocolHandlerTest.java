/*
 * Each message builder writes one datagram through a UDP socket connected to a loopback receiver,
 * and the helper hands back exactly the received bytes. The request test checks lengths, type
 * bytes and 32-bit fields holding values above Integer.MAX_VALUE. The reply test parses one built
 * echo reply and several hand-built replies. It expects sequence numbers and offsets to be read as
 * unsigned, and address and UTC time only in the longer layouts.
 */
package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The probe protocol's datagram layouts, sent through a connected socket and parsed back. */
@RunWith(RobolectricTestRunner.class)
public class ProbeProtocolHandlerTest {

    /**
     * The receiver binds an ephemeral loopback port and times out after 10 s, so a lost datagram
     * fails the test instead of hanging. The predicate passes on the builder's result, which must
     * be true.
     */
    private static ByteBuffer send(Predicate<DatagramSocket> message) throws Exception {
        try (DatagramSocket rx = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                DatagramSocket tx = new DatagramSocket()) {
            rx.setSoTimeout(10000);
            tx.connect(InetAddress.getLoopbackAddress(), rx.getLocalPort());
            assertTrue(message.test(tx));
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            rx.receive(p);
            // Copying only the packet's length drops the unused tail of the 2048-byte buffer, so
            // limit() is the datagram size.
            return ByteBuffer.wrap(Arrays.copyOf(p.getData(), p.getLength()));
        }
    }

    @Test
    public void requestsCarryTypeAndUnsignedWrappedFields() throws Exception {
        // 17 bytes are type 1, sequence 4, size 2, then 10 zero padding bytes. 4000000000 exceeds
        // the int range, so it is read back with & 0xffffffffL.
        ByteBuffer echo = send(s -> ProbeProtocolHandler.messageRequestEcho(s, 4000000000L, 1200, 10));
        assertEquals(17, echo.limit());
        assertEquals(5, echo.get());
        assertEquals(4000000000L, echo.getInt() & 0xffffffffL);
        assertEquals(1200, echo.getShort());
        assertArrayEquals(new byte[10], Arrays.copyOfRange(echo.array(), 7, 17));

        // 15 bytes are 1+2+2+2+4+4. 70000 goes into two bytes and reads back as 4464, that is
        // 70000 - 65536, its low 16 bits.
        ByteBuffer probe = send(s -> ProbeProtocolHandler.messageRequestProbe(s, 70000, 10, 1400, 3000000000L, 7));
        assertEquals(15, probe.limit());
        assertEquals(7, probe.get());
        assertEquals(4464, probe.getShort());
        assertEquals(10, probe.getShort());
        assertEquals(1400, probe.getShort());
        assertEquals(3000000000L, probe.getInt() & 0xffffffffL);
        assertEquals(7, probe.getInt());
    }

    @Test
    public void repliesParseAndOnlyLongOnesCarryAddressAndUtc() throws Exception {
        // recv lies 1234 µs before the clock reading, and the reply is expected to carry exactly
        // that gap as the processing offset.
        long recv = Time.getMonotonicTimeMicros() - 1234;
        ByteBuffer reply = send(s -> ProbeProtocolHandler.messageEchoReply(s, 9, recv));
        assertEquals(15, reply.limit());
        // Reading the type byte first leaves the buffer at the body, where processEchoReply
        // starts. The 15-byte form has no address.
        assertEquals(6, ProbeProtocolHandler.getUnsignedByte(reply));
        EchoValue e = (EchoValue) ProbeProtocolHandler.processEchoReply(reply, 15);
        assertEquals(9, e.seq);
        assertEquals(recv, e.srvReceiveTimestamp);
        assertEquals(1234, e.srvProcessingOffset);
        assertNull(e.ipaddr);

        // The 27-byte echo layout is type 6, then a sequence of -2 read as 0xfffffffe, a
        // timestamp, an offset of -2 read as 65534, four address bytes and a UTC time. flip then
        // get skips the type byte, as the parser expects.
        ByteBuffer b = ByteBuffer.allocate(27).put((byte) 6).putInt(-2).putLong(55L).putShort((short) -2)
                .put(new byte[] {10, 0, 0, (byte) 200}).putLong(1700000000000L);
        b.flip().get();
        e = (EchoValue) ProbeProtocolHandler.processEchoReply(b, 27);
        assertEquals(0xfffffffeL, e.seq);
        assertEquals(65534, e.srvProcessingOffset);
        assertEquals("10.0.0.200", e.ipaddr);
        assertEquals(1700000000000L, e.srvUtcTimestamp);

        // The 29-byte grant layout is type 8, an int, the send timestamp, a sequence of -1 read as
        // 0xffffffff, then address and UTC time. The 13-byte grant below stops after the
        // timestamp, so its seq is null.
        b = ByteBuffer.allocate(29).put((byte) 8).putInt(1).putLong(77L).putInt(-1)
                .put(new byte[] {(byte) 192, (byte) 168, 1, 2}).putLong(1700000000001L);
        b.flip().get();
        RequestResponse r = (RequestResponse) ProbeProtocolHandler.processRequestGranted(b, 29);
        assertEquals(77L, r.srvSendTimestamp);
        assertEquals(Long.valueOf(0xffffffffL), r.seq);
        assertEquals("192.168.1.2", r.ipaddr);
        assertEquals(1700000000001L, r.srvUtcTimestamp);

        b = ByteBuffer.allocate(13).put((byte) 4).putInt(1).putLong(78L);
        b.flip().get();
        r = (RequestResponse) ProbeProtocolHandler.processRequestGranted(b, 13);
        assertEquals(78L, r.srvSendTimestamp);
        assertNull(r.seq);
    }
}
