/*
 * Holds how a listener is to be stopped: whether concurrently, and how long to wait, as an amount
 * plus a TimeUnit. Only the constructors set the fields, since there are no setters.
 */
package com.zendanix.messaging.config;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class ListenerStoppingAttributes implements Serializable {

    private boolean concurrent;
    private long waitTime;
    private TimeUnit waitTimeUnit;

    public ListenerStoppingAttributes(boolean concurrent, long waitTime, TimeUnit waitTimeUnit) {
        this.concurrent = concurrent;
        this.waitTime = waitTime;
        this.waitTimeUnit = waitTimeUnit;
    }

    public ListenerStoppingAttributes() {
        // By default the stop is not concurrent, and the wait time and unit come from MOMDefaults.
        this(false, MOMDefaults.DEFAULT_LISTENER_STOPPING_WAIT_TIME, MOMDefaults.DEFAULT_LISTENER_STOPPING_WAIT_TIME_UNIT);
    }

    public boolean isConcurrent() {
        return concurrent;
    }

    public long getWaitTime() {
        return waitTime;
    }

    public TimeUnit getWaitTimeUnit() {
        return waitTimeUnit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class, so a subclass instance never equals this one.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ListenerStoppingAttributes that = (ListenerStoppingAttributes) o;

        if (concurrent != that.concurrent) {
            return false;
        }
        if (waitTime != that.waitTime) {
            return false;
        }
        // The amount and unit are compared separately, so 1 SECONDS does not equal 1000
        // MILLISECONDS.
        if (waitTimeUnit != that.waitTimeUnit) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = (concurrent ? 1 : 0);
        // XOR-ing the high and low halves folds the whole long into the hash. waitTimeUnit must be
        // non-null here.
        result = 31 * result + (int) (waitTime ^ (waitTime >>> 32));
        result = 31 * result + waitTimeUnit.hashCode();
        return result;
    }
}
