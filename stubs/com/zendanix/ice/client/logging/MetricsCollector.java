/*
 * Stand-in for the enterprise-logging client (not available here): keeps
 * counts, items and elapsed times per method name and key for a reporting
 * group, and writes them through log4j when closed. The reporting interval
 * arguments are taken and not used: there is no metrics server to report to.
 */
package com.zendanix.ice.client.logging;

import IceATH.ATH;

import com.zendanix.ice.client.logging.records.TransactionRecord;

import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class MetricsCollector {
    private static final Logger logger = Logger.getLogger(MetricsCollector.class);

    private final String group;
    private final Map<String, Long> values = new TreeMap<String, Long>();

    public MetricsCollector(String group, char reportingType) {
        this.group = group;
    }

    private synchronized void add(String side, String methodName, String key, long value) {
        String name = side + " " + methodName + (key != null ? " " + key : "");
        Long current = values.get(name);
        values.put(name, current == null ? value : current + value);
    }

    public void updateServiceCount(ATH ath, String methodName, String key, long count, int interval) {
        add("service", methodName, key, count);
    }

    public void updateClientCount(ATH ath, String methodName, String key, long count, int interval) {
        add("client", methodName, key, count);
    }

    public void updateServiceItem(ATH ath, String methodName, String key, long value, int interval) {
        add("service", methodName, key, value);
    }

    public void updateClientItem(ATH ath, String methodName, String key, long value, int interval) {
        add("client", methodName, key, value);
    }

    public void serviceServiceUnavailable(ATH ath, String methodName) {
        add("service", methodName, "unavailable", 1);
    }

    public void clientServiceUnavailable(ATH ath, String methodName) {
        add("client", methodName, "unavailable", 1);
    }

    public void serviceCommunicationError(ATH ath, String methodName) {
        add("service", methodName, "communicationError", 1);
    }

    public void clientCommunicationError(ATH ath, String methodName) {
        add("client", methodName, "communicationError", 1);
    }

    public void serviceOtherError(ATH ath, String methodName) {
        add("service", methodName, "otherError", 1);
    }

    public void clientOtherError(ATH ath, String methodName) {
        add("client", methodName, "otherError", 1);
    }

    public void serviceTimeout(ATH ath, String methodName) {
        add("service", methodName, "timeout", 1);
    }

    public void clientTimeout(ATH ath, String methodName) {
        add("client", methodName, "timeout", 1);
    }

    public TransactionRecord serviceReceiveRequest(ATH ath, String methodName, int messageSize) {
        add("service", methodName, "requests", 1);
        return new TransactionRecord(methodName);
    }

    public TransactionRecord clientSendRequest(ATH ath, String methodName, int messageSize) {
        add("client", methodName, "requests", 1);
        return new TransactionRecord(methodName);
    }

    public void serviceTransmitReply(ATH ath, String methodName, int messageSize, TransactionRecord record) {
        add("service", methodName, "replies", 1);
        add("service", methodName, "elapsedMillis", System.currentTimeMillis() - record.getStartTime());
    }

    public void clientReceiveReply(ATH ath, String methodName, int messageSize, TransactionRecord record) {
        add("client", methodName, "replies", 1);
        add("client", methodName, "elapsedMillis", System.currentTimeMillis() - record.getStartTime());
    }

    public void close() {
        logger.info("Metrics of " + group + ": " + this);
    }

    @Override
    public synchronized String toString() {
        return values.toString();
    }
}
