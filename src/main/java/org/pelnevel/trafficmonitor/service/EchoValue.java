/*
 * Plain holder for one echo reply, with local and server-clock times.
 */
package org.pelnevel.trafficmonitor.service;

final class EchoValue {
    String ipaddr;
    long receivedAt;
    long seq;
    int srvProcessingOffset;
    long srvReceiveTimestamp; /* Server clock */
    long srvUtcTimestamp;     /* Server clock */
}
