package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.logging.MOMLoggingConstants;
import com.zendanix.messaging.logging.MOMMetricsCollector;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class is created to better track send and receive events 
 */
public class SendReceiveCounter implements Serializable {

    private static final long serialVersionUID = 1741411505991881429L;

    // Number of consecutive reset periods that ended with messages sent but none received;
    // once it reaches countingLBRecycleThreshold a recycle is requested
    private AtomicLong noReception;

    // Counters to compute LB health (sendCounter - receiveCounter).
    // At every reset step the counts of the previous period are subtracted from
    // sendCounter and receiveCounter and the remainders are kept as the old values.
    private AtomicLong usageCounter,
            sendCounter,
            receiveCounter,
            sendCounterOld,
            receiveCounterOld;
    private String key;
    private long resetStep;
    private AtomicLong countersResetTime;
    private long countingLBRecycleThreshold;

    /**
     * A null id is rejected. The first reset is due resetStep milliseconds after construction.
     */
    public SendReceiveCounter(String id, long resetStep, long countingLBRecycleThreshold) {
        if (id == null) {
            throw new IllegalArgumentException("Cannot use null id");
        }

        this.key = createKey(id);
        sendCounter = new AtomicLong(0);
        receiveCounter = new AtomicLong(0);
        sendCounterOld = new AtomicLong(0);
        receiveCounterOld = new AtomicLong(0);

        usageCounter = new AtomicLong(0);
        this.resetStep = resetStep;
        countersResetTime = new AtomicLong(System.currentTimeMillis() + resetStep);

        this.countingLBRecycleThreshold = countingLBRecycleThreshold;
        noReception = new AtomicLong(0);
    }

    /**
     * Atomic increase the sent counter
     */
    public long sent(String endPoint, String serviceName, MOMConstants.Role role) {
        long count = sendCounter.incrementAndGet();
        // Metrics are recorded under the shortened key, not the full id.
        MOMMetricsCollector.updateCountWithKey(endPoint,serviceName, role, "rtCtxSnd", key);
        return count;
    }

    /**
     * Atomic increase the receive counter
     */
    public long received(String endPoint, String serviceName, MOMConstants.Role role) {
        long count =  receiveCounter.incrementAndGet();
        MOMMetricsCollector.updateCountWithKey(endPoint,serviceName, role, "rtCtxRcv", key);
        return count;
    }

    /**
     * Results the smallest number means the healthiest
     *
     * @return the difference between sent and received counts
     */
    public Long getWeight() throws RecycleNeededException{
        long resetTime = countersResetTime.get();
        long now = System.currentTimeMillis();
        // Only the thread that wins the compareAndSet rolls the counters, once per period. The
        // next deadline is now + resetStep, so late calls do not catch up on missed periods.
        if ((now >= resetTime) && (countersResetTime.compareAndSet(resetTime, now + resetStep))) {
            //time has expired, reset the stats
            RecycleNeededException ex = null;
            // The counters still hold the previous period here, so after the first roll this fires
            // only when nothing was received over two periods. Breaks are not cleared by a period
            // with receptions; only resetNoReception or reset clears them.
            if ((receiveCounter.get() == 0) && (sendCounter.get() > 0)) {
                long breaks = noReception.incrementAndGet();
                if (breaks >= countingLBRecycleThreshold) {
                    ex = new RecycleNeededException(breaks);
                }
            }
            long receiveOld = receiveCounterOld.get();
            long sendOld = sendCounterOld.get();
            // Subtracting the previous remainder leaves only the last period's count. Example: 10
            // sends in period 1 leave sendCounter 10 and old 10. After 4 more, the roll leaves 14
            // - 10 = 4, so the weight covers the previous period plus the current one.
            receiveCounterOld.set(receiveCounter.addAndGet(-receiveOld));
            sendCounterOld.set(sendCounter.addAndGet(-sendOld));
            // Thrown only after the counters are rolled, so the reset is never skipped.
            if (ex != null)
                throw ex; 
        }
        // Negative when more messages were received than sent.
        return sendCounter.get() - receiveCounter.get();
    }

    /**
     * Increase the usage count
     *
     */
    public long hit() {
        return usageCounter.incrementAndGet();
    }

    /**
     * Create the key for this from given base
     *
     * @param keyBase
     * @return the base cut to at most 64 characters
     */
    private String createKey(String keyBase) {
        String key;
        // Ids longer than MAX_COUNT_KEY_LENGTH are truncated, so ids sharing that prefix share one
        // metrics key.
        if (keyBase.length() > MOMLoggingConstants.MAX_COUNT_KEY_LENGTH) {
            key = keyBase.substring(0, MOMLoggingConstants.MAX_COUNT_KEY_LENGTH);
        } else {
            key = keyBase;
        }
        return key;
    }

    /**
     * @return the sent
     */
    public long getSent() {
        return sendCounter.get();
    }

    /**
     * @return the received
     */
    public long getReceived() {
        return receiveCounter.get();
    }

    /**
     * @return the usage count
     */
    public long getUsage() {
        return usageCounter.get();
    }

    public long getNoReception() {
        return this.noReception.get();
    }

    /**
     * Reset all counters
     *
     */
    public synchronized void reset() {
        // Leaves the usage counter and the next reset time untouched.
        sendCounter.set(0);
        receiveCounter.set(0);
        sendCounterOld.set(0);
        receiveCounterOld.set(0);
        resetNoReception();
    }

    /**
     * @return the key
     */
    String getKey() {
        return key;
    }


    /**
     * reset the no reception counter
     */
    public void resetNoReception() {
        this.noReception.set(0);
    }

   
}
