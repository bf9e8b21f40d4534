/*
 * Plain holder for one received probe: sequence and server send time.
 */
package org.pelnevel.trafficmonitor.service;

final class ProbeValue {
    long receivedAt;
    long seq;
    long srvSendTimestamp; /* Server clock */
}
