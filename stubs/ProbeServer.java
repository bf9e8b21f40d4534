// Stand-in for the probe server (UDP port 4500), written from ProbeClient's protocol; not the real
// server. It answers echo requests (type 5 -> 6) and probe requests (type 7 -> grant 8, then a
// stream of type 2 probes). Run: java stubs/ProbeServer.java [port]
//
// It also plays the busy mobile link between it and each client, one queue a direction: while a
// client keeps echoes coming, or its probe stream going, each packet waits a little longer than the
// one before (QUEUE_STEP more, up to QUEUE_CAP), and a pause of QUEUE_RESET empties the queue. The
// stamps show the wait: an echo's receive stamp is later by it, a probe's send stamp earlier. On
// loopback nothing else queues, and the client estimates bandwidth only from delayed packets.
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class ProbeServer implements AutoCloseable {
    /** The client's receive buffer is 64 bytes, so no probe is longer. */
    private static final int MAX_PROBE = 64;
    private static final long QUEUE_STEP = 2_000, QUEUE_CAP = 400_000, QUEUE_RESET = 1_000_000;

    public final AtomicLong probesSent = new AtomicLong();
    public final AtomicLong echoesAnswered = new AtomicLong();

    private final int port;
    private final Map<SocketAddress, Stream> streams = new HashMap<>();
    private final Map<SocketAddress, LinkQueue> uplinks = new HashMap<>();
    private DatagramSocket socket;
    private ScheduledExecutorService timer;
    private Thread receiver;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4500;
        ProbeServer server = new ProbeServer(port).start();
        System.out.println("probe server on udp port " + server.socket.getLocalPort());
        Thread.currentThread().join();
    }

    public ProbeServer(int port) {
        this.port = port;
    }

    public ProbeServer start() throws IOException {
        socket = new DatagramSocket(port);
        timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "probe-streams"));
        receiver = daemon(this::receive, "probe-receiver");
        receiver.start();
        return this;
    }

    @Override
    public void close() {
        if (socket != null) {
            socket.close();
            timer.shutdownNow();
            try {
                // The port is released only once the blocked receive has returned.
                receiver.join(1000);
                timer.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (streams) {
            streams.clear();
        }
    }

    /** One direction of a client's busy link; times in server µs. */
    private static final class LinkQueue {
        long wait;
        long last = Long.MIN_VALUE / 2;

        /** The wait of a packet that enters the queue now. */
        long enter(long now) {
            wait = now - last > QUEUE_RESET ? 0 : Math.min(QUEUE_CAP, wait + QUEUE_STEP);
            last = now;
            return wait;
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Server monotonic clock in µs. */
    private static long micros() {
        return System.nanoTime() / 1000;
    }

    private static long utcMicros() {
        Instant now = Instant.now();
        return now.getEpochSecond() * 1_000_000L + now.getNano() / 1000;
    }

    /** The client's IPv4 address as seen here; zeros for a non-IPv4 sender. */
    private static byte[] ipv4(SocketAddress from) {
        InetSocketAddress a = (InetSocketAddress) from;
        return a.getAddress() instanceof Inet4Address ? a.getAddress().getAddress() : new byte[4];
    }

    private void receive() {
        byte[] data = new byte[65535];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(data, data.length);
                socket.receive(packet);
                long receivedAt = micros();
                ByteBuffer in = ByteBuffer.wrap(data, 0, packet.getLength());
                int type = in.get() & 0xff;
                if (type == 5 && in.remaining() >= 6) {
                    echo(packet.getSocketAddress(), in, receivedAt);
                } else if (type == 7 && in.remaining() >= 14) {
                    request(packet.getSocketAddress(), in);
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Type 5 [seq u32][requested payload u16] -> type 6, 15 bytes, or 27 if 12 were requested. */
    private void echo(SocketAddress from, ByteBuffer in, long receivedAt) throws IOException {
        int seq = in.getInt();
        int requested = in.getShort() & 0xffff;
        ByteBuffer out = ByteBuffer.allocate(requested >= 12 ? 27 : 15);
        long queued = uplinks.computeIfAbsent(from, a -> new LinkQueue()).enter(receivedAt);
        out.put((byte) 6).putInt(seq).putLong(receivedAt + queued).putShort((short) 0);
        if (requested >= 12) {
            out.put(ipv4(from)).putLong(utcMicros());
        }
        out.putShort(13, (short) (micros() - receivedAt));
        socket.send(new DatagramPacket(out.array(), out.capacity(), from));
        echoesAnswered.incrementAndGet();
    }

    /** Type 7 [interval u16][batch u16][payload u16][timeout u32][seq u32] -> grant, stream. */
    private void request(SocketAddress from, ByteBuffer in) throws IOException {
        int interval = in.getShort() & 0xffff;
        int batch = in.getShort() & 0xffff;
        int payload = in.getShort() & 0xffff;
        long timeout = in.getInt() & 0xffffffffL;
        int seq = in.getInt();
        if (interval == 0 && batch == 0 && payload == 0 && timeout == 0 && seq == 0) {
            synchronized (streams) {
                streams.remove(from);
            }
            return;
        }
        ByteBuffer out = ByteBuffer.allocate(29);
        out.put((byte) 8).putInt(0).putLong(micros()).putInt(seq);
        out.put(ipv4(from)).putLong(utcMicros());
        socket.send(new DatagramPacket(out.array(), 29, from));
        synchronized (streams) {
            Stream s = streams.get(from);
            if (s == null) {
                s = new Stream(from);
                streams.put(from, s);
                timer.execute(s);
            }
            s.interval = Math.max(1, interval);
            s.batch = batch;
            s.length = Math.min(MAX_PROBE, 13 + payload);
            s.deadline = System.nanoTime() + timeout * 1_000_000L;
        }
    }

    /** Probe stream to one client address and port; reschedules itself every interval. */
    private final class Stream implements Runnable {
        final SocketAddress to;
        final LinkQueue downlink = new LinkQueue();
        int interval;
        int batch;
        int length;
        long deadline;
        long seq;
        long next = System.nanoTime();

        Stream(SocketAddress to) {
            this.to = to;
        }

        @Override
        public void run() {
            int count;
            int size;
            synchronized (streams) {
                if (streams.get(to) != this) {
                    return;
                }
                if (System.nanoTime() - deadline > 0) {
                    streams.remove(to);
                    return;
                }
                count = batch;
                size = length;
                next += interval * 1_000_000L;
            }
            try {
                for (int i = 0; i < count; i++) {
                    ByteBuffer out = ByteBuffer.allocate(size);
                    long now = micros();
                    out.put((byte) 2).putInt((int) seq++).putLong(now - downlink.enter(now));
                    socket.send(new DatagramPacket(out.array(), size, to));
                    probesSent.incrementAndGet();
                }
                timer.schedule(this, next - System.nanoTime(), TimeUnit.NANOSECONDS);
            } catch (IOException | RuntimeException e) {
                synchronized (streams) {
                    streams.remove(to, this);
                }
            }
        }
    }
}
