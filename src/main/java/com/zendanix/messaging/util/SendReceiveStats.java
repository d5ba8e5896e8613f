/*
 * Holds send, receive and usage counts as three mutable longs that can be serialized; toString
 * renders them compactly, so counts 5, 3 and 8 give "S:5 R:3 U:8".
 */
package com.zendanix.messaging.util;

import java.io.Serializable;

/**
 * SendReceiveStats.
 *
 */

public class SendReceiveStats implements Serializable
{
    /**
     * Keeps the serialized form compatible across recompiles.
     */
    private static final long serialVersionUID = -5754396192863952531L;
    private long sendCount;
    private long receiveCount;
    private long usageCount;

    /**
     * Values are stored as given; no check relates usageCount to the other two counts.
     */
    public SendReceiveStats(long sendCount, long receiveCount, long usageCount)
    {
        this.sendCount = sendCount;
        this.receiveCount = receiveCount;
        this.usageCount = usageCount;
    }

    public long getSendCount()
    {
        return sendCount;
    }

    public void setSendCount(long sendCount)
    {
        this.sendCount = sendCount;
    }

    public long getReceiveCount()
    {
        return receiveCount;
    }

    public void setReceiveCount(long receiveCount)
    {
        this.receiveCount = receiveCount;
    }

    public long getUsageCount()
    {
        return usageCount;
    }

    public void setUsageCount(long usageCount)
    {
        this.usageCount = usageCount;
    }

    /**
     * Override the toString().
     *
     * @return String
     */
    @Override
    public String toString()
    {
        return "S:" + sendCount + " R:" + receiveCount + " U:" + usageCount;
    }
}
