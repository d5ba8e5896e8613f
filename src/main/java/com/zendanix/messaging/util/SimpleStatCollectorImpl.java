/*
 * Accumulates messaging statistics in thread-safe AtomicLong counters. Callers update the counters
 * through the StatCollector methods and read them back through the public getters, toString and
 * the rt-context list. Counts go up by one per call, sizes and latencies are summed, and each set
 * call overwrites one of the four lifecycle times. A separate concurrent map holds one
 * SendReceiveStats value per key. reset zeroes every counter and empties the map, which returns
 * the object to its just-constructed state, so readers see totals since construction or the last
 * reset.
 */
package com.zendanix.messaging.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * SimpleStatCollectorImpl is a default implementation of the StatCollector
 * interface. This implementation registers itself with JMX using the given id
 * and gives users access to all the counters via that interface.
 */
public class SimpleStatCollectorImpl implements StatCollector {
    /**
     * Every counter starts at zero. No code in this class reassigns these fields, so the
     * AtomicLong handed out by a getter stays the live counter for the object's lifetime.
     */
    private AtomicLong sendCount = new AtomicLong(0);
    private AtomicLong receiveCount = new AtomicLong(0);
    private AtomicLong sendMessageSize = new AtomicLong(0);
    private AtomicLong receiveMessageSize = new AtomicLong(0);
    private AtomicLong sendAPIStats = new AtomicLong(0);
    private AtomicLong sendJMSStats = new AtomicLong(0);
    private AtomicLong sendAPIProducerWaitStats = new AtomicLong(0);
    private AtomicLong sendAPIProducerCreateStats = new AtomicLong(0);
    private AtomicLong sendAPIMessageCreateStats = new AtomicLong(0);
    private AtomicLong receiveAPIStats = new AtomicLong(0);
    private AtomicLong receiveJMSStats = new AtomicLong(0);
    private AtomicLong createTime = new AtomicLong(0);
    private AtomicLong stopTime = new AtomicLong(0);
    private AtomicLong startTime = new AtomicLong(0);
    private AtomicLong destroyTime = new AtomicLong(0);
    private AtomicLong errorCount = new AtomicLong(0);
    private AtomicLong latencyStats = new AtomicLong(0);
    /**
     * ConcurrentHashMap rejects null keys and values, so setRtContextCounters with a null key
     * throws NullPointerException.
     */
    private Map<String, SendReceiveStats> rtContextSendReceiveCounters = new ConcurrentHashMap<String, SendReceiveStats>();
    private AtomicLong discardedMessagesCount = new AtomicLong(0);

    /**
     * Java runs the field initializers before the constructor body, so the object passed to
     * registration already holds its zeroed counters and empty map. A MessagingException from
     * registration propagates, and no instance is returned.
     */
    public SimpleStatCollectorImpl(String id) throws MessagingException {
        // register with JMX
        JMXRegister.register(id, this);
    }

    @Override
    public void incrementSendCount() {
        getSendCount().incrementAndGet();
    }

    @Override
    public void addSendJMSLatency(long timeInMillis) {
        // Latencies are summed, not averaged. For example, addSendJMSLatency(10) followed by
        // addSendJMSLatency(25) leaves 35, and a per-send average would need dividing by a count,
        // which this class never does.
        getSendJMSStats().addAndGet(timeInMillis);
    }

    @Override
    public void addSendAPILatency(long timeInMillis) {
        getSendAPIStats().addAndGet(timeInMillis);
    }
    
    @Override
    public void addSendMessageCreateTime(long timeInMillis) {
        getSendMessageCreateTime().addAndGet(timeInMillis);
    }
   
    @Override
    public void addSendProducerCreateTime(long timeInMillis) {
        getSendProducerCreateTime().addAndGet(timeInMillis);
    }
    
    @Override
    public void addSendProducerLockWaitTime(long timeInMillis) {
        getSendProducerLockWaitTime().addAndGet(timeInMillis);
    }
    
    @Override
    public void addReceiveAPILatency(long timeInMillis) {
        getReceiveAPIStats().addAndGet(timeInMillis);
    }

    @Override
    public void addReceiveJMSLatency(long timeInMillis) {
        getReceiveJMSStats().addAndGet(timeInMillis);
    }
    
    @Override
    public void incrementDiscardedMessagesCount() {
        // This method uses the field directly where the other methods go through a getter, but
        // both reach the same AtomicLong.
        discardedMessagesCount.incrementAndGet();
    }

    @Override
    public void addSendMsgSize(long size) {
        getSendMsgSize().addAndGet(size);
    }

    @Override
    public void incrementReceiveCount() {
        getReceiveCount().incrementAndGet();
    }

    @Override
    public void addReceiveMsgSize(long size) {
        getReceiveMsgSize().addAndGet(size);
    }

    @Override
    public void setStartTime(long timeInMillis) {
        // set overwrites instead of accumulating, so only the latest start time is kept. Zero
        // means none has been recorded since construction or reset.
        getStartTime().set(timeInMillis);
    }

    @Override
    public void setStopTime(long timeInMillis) {
        getStopTime().set(timeInMillis);
    }

    @Override
    public void setCreateTime(long timeInMillis) {
        getCreateTime().set(timeInMillis);
    }

    @Override
    public void setDestroyTime(long timeInMillis) {
        getDestroyTime().set(timeInMillis);
    }

    @Override
    public void incrementErrorCount() {
        getErrorCount().incrementAndGet();
    }

    @Override
    public void addLatency(long timeInMillis) {
        getLatency().addAndGet(timeInMillis);
    }

    /**
     * The getters return the live counters, not copies. A caller's incrementAndGet or set on the
     * result changes this collector's totals, including what toString reports.
     */
    public AtomicLong getSendCount() {
        return this.sendCount;
    }

    public AtomicLong getSendAPIStats() {
        return sendAPIStats;
    }
    
    public AtomicLong getSendProducerCreateTime() {
        return sendAPIProducerCreateStats;
    }

    public AtomicLong getSendProducerLockWaitTime() {
        return sendAPIProducerWaitStats;
    }

    public AtomicLong getSendMessageCreateTime() {
        return sendAPIMessageCreateStats;
    }

    public AtomicLong getSendJMSStats() {
        return sendJMSStats;
    }

    public AtomicLong getReceiveCount() {
        return this.receiveCount;
    }

    public AtomicLong getReceiveAPIStats() {
        return receiveAPIStats;
    }

    public AtomicLong getReceiveJMSStats() {
        return receiveJMSStats;
    }

    public AtomicLong getSendMsgSize() {
        return sendMessageSize;
    }

    public AtomicLong getReceiveMsgSize() {
        return receiveMessageSize;
    }

    public AtomicLong getCreateTime() {
        return createTime;
    }

    public AtomicLong getDestroyTime() {
        return destroyTime;
    }

    public AtomicLong getStartTime() {
        return startTime;
    }

    public AtomicLong getStopTime() {
        return stopTime;
    }

    public AtomicLong getErrorCount() {
        return this.errorCount;
    }

    public AtomicLong getLatency() {
        return this.latencyStats;
    }
    
    public AtomicLong getDiscardedMessagesCount() {
        return discardedMessagesCount;        
    }

    /**
     * Builds a fresh list on each call, holding one key=value string per map entry with the value
     * rendered by SendReceiveStats.toString. An empty map gives an empty list. ConcurrentHashMap
     * iteration has no fixed order and tolerates concurrent puts, so an entry stored during the
     * loop may or may not appear.
     */
    public List<String> getRtContextSendReceiveCounters() {
        List<String> entries = new ArrayList<String>();
        for (Map.Entry<String, SendReceiveStats> counterEntry : this.rtContextSendReceiveCounters.entrySet()) {
            entries.add(counterEntry.getKey() + "=" + counterEntry.getValue());
        }
        return entries;
    }

    /**
     * Each counter is zeroed on its own rather than as one step. An update racing with reset may
     * land after its field is cleared and survive into the new totals.
     */
    public void reset() {
        this.sendCount.set(0);
        this.receiveCount.set(0);
        this.sendMessageSize.set(0);
        this.receiveMessageSize.set(0);
        this.sendAPIStats.set(0);
        this.sendJMSStats.set(0);
        this.sendAPIProducerWaitStats.set(0);
        this.sendAPIProducerCreateStats.set(0);
        this.sendAPIMessageCreateStats.set(0);
        this.receiveAPIStats.set(0);
        this.receiveJMSStats.set(0);
        this.errorCount.set(0);
        this.createTime.set(0);
        this.startTime.set(0);
        this.stopTime.set(0);
        this.destroyTime.set(0);
        this.latencyStats.set(0);
        this.discardedMessagesCount.set(0);
        this.rtContextSendReceiveCounters.clear();
    }

    /**
     * Each value is read separately, so under concurrent updates the string is not one consistent
     * snapshot. The rt-context map is left out. A fresh collector renders as
     * "sendCount=0,receiveCount=0,..." with every pair followed by a comma, including the last.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("sendCount=").append(this.sendCount.get()).append(",");
        builder.append("receiveCount=").append(this.receiveCount.get()).append(",");
        builder.append("discardedCount=").append(this.discardedMessagesCount.get()).append(",");
        builder.append("sendMessageSize=").append(this.sendMessageSize.get()).append(",");
        builder.append("receiveMessageSize=").append(this.receiveMessageSize.get()).append(",");
        builder.append("sendAPIStats=").append(this.sendAPIStats.get()).append(",");
        builder.append("sendJMSStats=").append(this.sendJMSStats.get()).append(",");
        builder.append("sendAPIProducerWaitStats=").append(this.sendAPIProducerWaitStats.get()).append(",");
        builder.append("sendAPIProducerCreateStats=").append(this.sendAPIProducerCreateStats.get()).append(",");
        builder.append("sendAPIMessageCreateStats=").append(this.sendAPIMessageCreateStats.get()).append(",");
        builder.append("receiveAPIStats=").append(this.receiveAPIStats.get()).append(",");
        builder.append("receiveJMSStats=").append(this.receiveJMSStats.get()).append(",");
        builder.append("errorCount=").append(this.errorCount.get()).append(",");
        builder.append("errorCount=").append(this.errorCount.get()).append(",");
        builder.append("createTime=").append(this.createTime.get()).append(",");
        builder.append("startTime=").append(this.startTime.get()).append(",");
        builder.append("stopTime=").append(this.stopTime.get()).append(",");
        builder.append("destroyTime=").append(this.destroyTime.get()).append(",");
        builder.append("Latency=").append(this.latencyStats.get()).append(",");

        return builder.toString();
    }

    @Override
    public void setRtContextCounters(String key, long send, long receive, long usage) {
        // A new SendReceiveStats replaces any earlier one under the same key, so repeated calls
        // keep only the latest send, receive and usage values rather than adding them up.
        this.rtContextSendReceiveCounters.put(key, new SendReceiveStats(send, receive, usage));
    }
}
