package org.pelnevel.trafficmonitor.service;

/**
 * seq is a boxed Long, so it stays null when unset.
 */
final class RequestResponse {
    String ipaddr;
    Long seq;
    long srvSendTimestamp; /* Server clock */
    long srvUtcTimestamp; /* Server clock */
}
