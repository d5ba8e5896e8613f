/*
 * Stand-in for the enterprise-logging client (not available here): a
 * transaction under way, from its request to its reply.
 */
package com.zendanix.ice.client.logging.records;

public class TransactionRecord {
    private final String methodName;
    private final long startTime = System.currentTimeMillis();

    public TransactionRecord(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }

    public long getStartTime() {
        return startTime;
    }
}
