package com.zendanix.messaging.service.impl;

/**
 * Custom excpetion to get the rule break count when recycling is needed
 */
public class RecycleNeededException extends Exception {

    /**
     * Number of no-reception periods counted when the threshold was reached.
     */
    private long breaksCount;
    
    public RecycleNeededException(long breaksCount) {
        super();
        this.breaksCount = breaksCount;
    }

    public RecycleNeededException(String message, long breaksCount) {
        super(message);
        this.breaksCount = breaksCount;
    }

    public long getBreaksCount() {
        return breaksCount;
    }

}
