package com.zendanix.messaging.util;

/**
 * Sink for messaging metrics. add* methods accumulate, set* methods overwrite, and increment*
 * methods count single events.
 */
public interface StatCollector {
	/**
	 * Records the send, receive and usage counters for one runtime context key.
	 */
	public void setRtContextCounters(String key, long send, long receive, long usage);

	public void incrementSendCount();

	public void addSendJMSLatency(long timeInMillis);

	public void addSendAPILatency(long timeInMillis);

	public void addSendMsgSize(long size);

	// aggregate the producer create time (APIs to create producer)
	public void addSendProducerCreateTime(long time);

	// aggregate the producer wait time (time between trying to lock producer and acquiring lock)
	public void addSendProducerLockWaitTime(long time);
	
	// aggregate message create time (time taken to create message before sending)
	public void addSendMessageCreateTime(long time);
	
	public void incrementReceiveCount();

	public void addReceiveMsgSize(long size);

	public void addReceiveAPILatency(long timeInMillis);

	public void addReceiveJMSLatency(long timeInMillis);

	public void incrementDiscardedMessagesCount();  
	
	public void addLatency(long timeInMillis);

	public void setStartTime(long timeInMillis);

	public void setStopTime(long timeInMillis);

	public void setCreateTime(long timeInMillis);

	public void setDestroyTime(long timeInMillis);

	public void incrementErrorCount();
}
