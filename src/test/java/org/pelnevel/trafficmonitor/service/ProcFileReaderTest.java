/*
 * Feeds a header and three stats rows through the reader and takes tokens in column order.
 * finishLine skips whatever is left of a row. Numbers parse as int or long. Reading past the row's
 * last column, or a number containing a letter, throws. After the last row the test expects mTail
 * to be 0.
 */
package org.pelnevel.trafficmonitor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** InterfaceStats.ProcFileReader walking /proc/net/xt_qtaguid/stats rows. */
public class ProcFileReaderTest {

    @Test
    public void walksRowsAndRejectsMalformedOrMissingTokens() throws Exception {
        String stats = "idx iface acct_tag_hex uid_tag_int cnt_set rx_bytes rx_packets tx_bytes tx_packets\n"
                + "2 wlan0 0x0 10005 0 1234 12 567 8\n"
                + "3 rmnet0 0x100000000 10006 1 3000000000 -5 1 1\n"
                + "4 rmnet0 0x0 1o005 0 1 1 1 1\n";
        InterfaceStats.ProcFileReader r = new InterfaceStats.ProcFileReader(
                new ByteArrayInputStream(stats.getBytes(StandardCharsets.US_ASCII)));
        // Skips the header row.
        r.finishLine();
        assertEquals(2, r.nextInt());
        assertEquals("wlan0", r.nextString());
        assertEquals("0x0", r.nextString());
        assertEquals(10005, r.nextInt());
        assertEquals(0, r.nextInt());
        assertEquals(1234L, r.nextLong());
        assertEquals(12L, r.nextLong());
        assertEquals(567L, r.nextLong());
        assertEquals(8L, r.nextLong());
        // A fifth numeric read after the last column throws ProtocolException rather than running
        // into the next row.
        assertThrows(ProtocolException.class, r::nextLong);
        r.finishLine();

        assertEquals(3, r.nextInt());
        for (String token : new String[] {"rmnet0", "0x100000000", "10006", "1"}) {
            assertEquals(token, r.nextString());
        }
        // 3000000000 fits only in a long, and -5 shows that a sign is accepted. The remaining two
        // columns are left for finishLine.
        assertEquals(3000000000L, r.nextLong());
        assertEquals(-5L, r.nextLong());
        r.finishLine();

        assertEquals(4, r.nextInt());
        r.nextString();
        r.nextString();
        // "1o005" holds the letter o, so the int parse throws NumberFormatException.
        assertThrows(NumberFormatException.class, r::nextInt);
        r.finishLine();
        assertEquals(0, r.mTail);
    }
}
