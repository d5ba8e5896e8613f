/*
 * Holds the settings a message producer reads for one or more destinations: thread counts, retry
 * and time-to-live amounts with their units, delivery and acknowledge modes, pooling, compression
 * threshold, load-balancer tuning, and rppc and reply-to values. Every field starts from a
 * MOMDefaults value or a literal, and setters change it later. The string-based setters parse
 * leniently: they log a warning and keep the previous value when input is bad. Some getters
 * combine a stored amount with its unit to return milliseconds or bytes. equals and hashCode look
 * at only part of this state.
 */
package com.zendanix.messaging.config;

import com.zendanix.messaging.config.MOMConstants.CompressionThresholdUnit;
import com.zendanix.messaging.config.MOMConstants.DeliveryModeType;
import com.zendanix.messaging.config.MOMConstants.LoadBalancerType;
import com.zendanix.messaging.config.MOMConstants.SessionAckType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This does not participate in the service - it is merely a holder of attributes
 * used by a producer
 */
public class DestinationSendAttributes implements Serializable {

    /**
     * Static, so it is not part of the serialized state. Only the string-parsing setters use it,
     * to report rejected input.
     */
    private static final Logger logger = Logger.getLogger(DestinationSendAttributes.class.getName());

    /**
     * Fixed id for Java serialization. Changing it stops previously serialized instances from
     * being read back into this class.
     */
    private static final long serialVersionUID = 7545472295622776147L;

    /**
     * Because every field has a default, an instance built from just a destination string already
     * has a complete configuration.
     */
    private int minThreadCount = MOMDefaults.DEFAULT_PRODUCER_MIN_THREADS;
    private int maxThreadCount = MOMDefaults.DEFAULT_PRODUCER_MAX_THREADS;
    private int retryCount = MOMDefaults.DEFAULT_SERVICE_SEND_RETRY_COUNT;
    /**
     * The retry interval and time to live are each stored as a raw amount plus a separate
     * TimeUnit. Changing only the unit changes the effective duration that the ...InMilliSeconds
     * getters return.
     */
    private long retryInterval = MOMDefaults.DEFAULT_SERVICE_SEND_RETRY_INTERVAL;
    private TimeUnit retryIntervalUnit = MOMDefaults.DEFAULT_TIMEUNIT;
    private long timeToLive = MOMDefaults.DEFAULT_TIME_TO_LIVE;
    private TimeUnit timeToLiveUnit = MOMDefaults.DEFAULT_TIMEUNIT;

    private boolean transacted = false;
    private int priority = MOMDefaults.DEFAULT_PRIORITY;
    private DeliveryModeType deliveryMode = DeliveryModeType.NON_PERSISTENT;
    /**
     * ackMode must stay declared above ackModeValue. Field initializers run in source order, and
     * ackModeValue is initialized from ackMode.
     */
    private SessionAckType ackMode = SessionAckType.AUTO_ACKNOWLEDGE;
    /**
     * value of ackMode for this destination, the custom one for VENDOR_SPECIFIC
     */
    private int ackModeValue = ackMode.value();
    /**
     * indicates if the producer should be pooled, otherwise creates a new producer
     * for each send request
     */
    private boolean pooled = true;
    /**
     * indicates if the producer should send back reply to queue, thus expecting a
     * subsequent receive call without a destination
     */
    private boolean useReplyTo = false;

    // The value needs to be selected based on the number of producer threads
    // being used.
    private int producerPoolSize = MOMDefaults.DEFAULT_PRODUCER_POOL_SIZE;

    /**
     * This is an amount in compressionThresholdUnit, not in bytes; getCompressionThresholdInBytes
     * does the conversion.
     */
    private int compressionThreshold = MOMDefaults.DEFAULT_COMPRESSION_THRESHOLD;
    private CompressionThresholdUnit compressionThresholdUnit = MOMDefaults.DEFAULT_COMPRESSION_THRESHOLD_UNIT;
    private LoadBalancerType loadBalancerType = MOMDefaults.DEFAULT_LOAD_BALANCER_TYPE;
    private boolean isNonJMSClient;

    /**
     * These stay null (or false) until set. This class only stores and returns them: they play no
     * part in equals, hashCode or toString.
     */
    private String rppcApplID = null;
    private String rppcSubSystemUser = null;
    private String rppcSubSystemDest = null;
    private boolean rppcConvertToEBCDIC = false;
    private String rppcClientHostName = null;
    private String rppcCarrierCode = null;
    private String rppcCityCode = null;

    /**
     * The counting load-balancer values are also only stored and returned; none of them affects
     * equality, hashing or toString.
     */
    private int countingLBThreshold = MOMDefaults.DEFAULT_COUNTING_LB_THRESHOLD;
    private int countingLBSortingFactor = MOMDefaults.DEFAULT_COUNTING_LB_SORTING_FACTOR;
    // 5 minutes in milliseconds
    private long countersResetStep = MOMDefaults.DEFAULT_COUNTERS_RESET_STEP;
    /**
     * Starts at Long.MAX_VALUE, not at a MOMDefaults value.
     */
    private long countingLBRecycleThreshold = Long.MAX_VALUE;

    private String replyToQMgr = null;
    private String replyToQ = null;

    /**
     * Holds one or more destination names; equals compares them without regard to order.
     */
    private String[] destination;

    /**
     * Goes through the parsing setter, so a comma-separated string gives several destinations. A
     * null argument throws NullPointerException.
     */
    public DestinationSendAttributes(String dest) {
        this.setDestination(dest);
    }

    void setDestination(String dest) {
        // Removes every space before splitting on commas, so "q1, q2" becomes ["q1", "q2"]. Spaces
        // inside a name go too, so "my q" becomes "myq". Tabs and other whitespace are kept.
        this.destination = dest.replace(" ", "").split(",");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // instanceof also returns false for null, and it accepts subclasses.
        if (!(o instanceof DestinationSendAttributes)) {
            return false;
        }

        DestinationSendAttributes svcAttr = (DestinationSendAttributes) o;

        // The two arrays must have the same length and each must contain every entry of the other,
        // so order is ignored: "a,b" equals "b,a".
        boolean destEq = this.destination.length == svcAttr.destination.length;
        if (destEq) {
            ArrayList<String> sdList = new ArrayList<String>(Arrays.asList(svcAttr.destination));
            destEq = sdList.containsAll(new ArrayList<String>(Arrays.asList(this.destination)))
                    && Arrays.asList(this.destination).containsAll(sdList);
        }

        // Only the fields listed here decide equality. pooled, producerPoolSize, useReplyTo,
        // loadBalancerType, and the counting, rppc and replyTo fields do not.
        // compressionThresholdUnit is compared with equals, so it must be non-null on this side.
        return destEq && this.retryCount == svcAttr.retryCount && this.retryInterval == svcAttr.retryInterval &&
                this.retryIntervalUnit == svcAttr.retryIntervalUnit &&
                this.minThreadCount == svcAttr.minThreadCount && this.maxThreadCount == svcAttr.maxThreadCount &&
                this.timeToLive == svcAttr.timeToLive && this.timeToLiveUnit == svcAttr.timeToLiveUnit &&
                this.priority == svcAttr.priority &&
                this.deliveryMode == svcAttr.deliveryMode && this.compressionThreshold == svcAttr.compressionThreshold &&
                this.isNonJMSClient == svcAttr.isNonJMSClient &&
                this.compressionThresholdUnit.equals(svcAttr.compressionThresholdUnit) &&
                this.transacted == svcAttr.transacted && ackMode == svcAttr.ackMode && ackModeValue == svcAttr.ackModeValue;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Multiplies in each hashed field, using 1 for a zero or null so that one zero value does
        // not force the whole hash to 0. With minThreadCount 0, for example, the factor is 1.
        // Every field used here is also compared in equals, so equal objects hash alike.
        // Destination and timeToLiveUnit are left out. The product wraps on int overflow.
        int hash = 1;
        hash = hash * (0 == this.minThreadCount ? 1 : this.minThreadCount);
        hash = hash * (0 == this.maxThreadCount ? 1 : this.maxThreadCount);
        hash = hash * (0 == this.retryCount ? 1 : this.retryCount);
        // The cast keeps only the low 32 bits of the long; the time-to-live factor below is cast
        // the same way.
        hash = hash * (int) (0L == this.retryInterval ? 1 : this.retryInterval);
        hash = hash * (null == this.retryIntervalUnit ? 1 : this.retryIntervalUnit.hashCode());
        hash = hash * (int) (0L == this.timeToLive ? 1 : this.timeToLive);
        // transacted is added rather than multiplied, so it moves the hash by at most one.
        hash = hash + (this.transacted ? 1 : 0);
        hash = hash * (0 == this.priority ? 1 : this.priority);
        hash = hash * (null == this.deliveryMode ? 1 : this.deliveryMode.hashCode());
        hash = hash * (null == this.ackMode ? 1 : this.ackMode.hashCode());

        return hash;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Package-private, like setRetryInterval and the string-based setDestination and setAckMode,
     * so only code in this package can call it.
     */
    void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public long getRetryInterval() {
        return retryInterval;
    }

    /**
     * TimeUnit.toMillis does the conversion: 5 with SECONDS gives 5000. The result caps at
     * Long.MAX_VALUE instead of overflowing. A null unit throws NullPointerException.
     */
    public long getRetryIntervalInMilliSeconds() {
        return retryIntervalUnit.toMillis(retryInterval);
    }

    void setRetryInterval(long retryInterval) {
        this.retryInterval = retryInterval;
    }

    public SessionAckType getAckMode() {
        return ackMode;
    }

    /**
     * @return the acknowledge mode value of this destination, the custom one for VENDOR_SPECIFIC
     */
    public int getAckModeValue() {
        return ackModeValue;
    }

    /**
     * Matches the name without regard to case, so "auto_acknowledge" finds AUTO_ACKNOWLEDGE. A
     * null or unknown name leaves both ackMode and ackModeValue as they were; an unknown name is
     * also logged.
     */
    void setAckMode(String ackModeStr, String value) {
        try {
            if (ackModeStr != null) {
                this.ackMode = SessionAckType.valueOf(ackModeStr.toUpperCase());
                // The value is reset together with the mode, so a custom number left from an
                // earlier VENDOR_SPECIFIC setting does not carry over.
                this.ackModeValue = ackMode.value();
            }
        } catch (IllegalArgumentException ex) {
            logger.log(Level.WARNING, "Invalid Acknowlege mode - " + ackModeStr + " using " + ackMode);
        }

        // If we are using VENDOR_SPECIFIC - then get the custom value
        if (ackMode == SessionAckType.VENDOR_SPECIFIC) {
            // Reached for the mode just set, or for the mode already held when the name was null
            // or invalid. A parseable value replaces ackModeValue. A null or non-numeric value
            // leaves ackModeValue unchanged.
            if (value != null) {
                try {
                    // Any int is accepted; no range is checked.
                    ackModeValue = Integer.parseInt(value);
                    logger.log(Level.WARNING, "Using custom acknowledge mode value: " + ackModeValue);
                } catch (NumberFormatException ex) {
                    logger.log(Level.WARNING,
                            "Incorrect acknowledge mode value provided - using default: " + ackMode.value());
                }
            } else {
                logger.log(Level.WARNING, "No custom acknowledge mode value provided - using default: " + ackMode.value());
            }
        }
    }

    public DeliveryModeType getDeliveryMode() {
        return deliveryMode;
    }

    /**
     * Parses like setAckMode: case is ignored, null keeps the current mode, and an unknown name is
     * logged and ignored.
     */
    public void setDeliveryMode(String deliveryModeStr) {
        try {
            if (deliveryModeStr != null) {
                this.deliveryMode = DeliveryModeType.valueOf(deliveryModeStr.toUpperCase());
            }
        } catch (IllegalArgumentException ex) {
            logger.log(Level.WARNING, "Invalid Delivery mode - " + deliveryModeStr + " using " + deliveryMode);
        }
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getTimeToLive() {
        return timeToLive;
    }

    /**
     * Converts the same way as the retry interval, using timeToLiveUnit. For example, 2 with
     * MINUTES gives 120000.
     */
    public long getTimeToLiveInMilliSeconds() {
        return timeToLiveUnit.toMillis(timeToLive);
    }

    public void setTimeToLive(long timeToLive) {
        this.timeToLive = timeToLive;
    }

    public TimeUnit getRetryIntervalUnit() {
        return retryIntervalUnit;
    }

    public void setRetryIntervalUnit(TimeUnit retryIntervalUnit) {
        this.retryIntervalUnit = retryIntervalUnit;
    }

    public TimeUnit getTimeToLiveUnit() {
        return timeToLiveUnit;
    }

    public void setTimeToLiveUnit(TimeUnit timeToLiveUnit) {
        this.timeToLiveUnit = timeToLiveUnit;
    }

    public int getMaxProducerThreadCount() {
        return maxThreadCount;
    }

    public void setMaxThreadCount(int maxThreadCount) {
        this.maxThreadCount = maxThreadCount;
    }

    public int getMinProducerThreadCount() {
        return minThreadCount;
    }

    public void setMinThreadCount(int minThreadCount) {
        this.minThreadCount = minThreadCount;
    }

    public boolean isTransacted() {
        return transacted;
    }

    public void setTransacted(boolean transacted) {
        this.transacted = transacted;
    }

    public void setProducerPooled(boolean pooled) {
        this.pooled = pooled;
    }

    public void setUseReplyTo(boolean replyTo) {
        this.useReplyTo = replyTo;
    }

    /**
     * Always sets ackModeValue to the enum's own value, discarding any custom VENDOR_SPECIFIC
     * number set through the string overload. A null argument throws NullPointerException.
     */
    public void setAckMode(SessionAckType ackMode) {
        this.ackMode = ackMode;
        this.ackModeValue = ackMode.value();
    }

    public void setDeliveryMode(DeliveryModeType deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Writes each destination followed by "/", then the listed settings separated by "/",
        // ending with the compression unit's name without a trailing slash. timeToLiveUnit and the
        // load-balancer, rppc and replyTo fields are not included.
        StringBuilder str = new StringBuilder();

        for (String s : destination) {
            str.append(s + "/");
        }
        str.append(minThreadCount + "/");
        str.append(maxThreadCount + "/");
        str.append(retryCount + "/");
        str.append(retryInterval + "/");
        str.append(retryIntervalUnit + "/");
        str.append(timeToLive + "/");
        str.append(transacted + "/");
        str.append(priority + "/");
        str.append(deliveryMode + "/");
        str.append(ackMode + "/");
        str.append(pooled + "/");
        str.append(producerPoolSize + "/");
        str.append(useReplyTo + "/");
        str.append(compressionThreshold + "/");
        str.append(compressionThresholdUnit.name());

        return str.toString();
    }

    /**
     * @return the destination
     */
    public String[] getDestination() {
        // Returns the internal array itself, so writing into it changes this object's destinations
        // and its equality.
        return destination;
    }

    /**
     * @param destination
     *            the destination to set
     */
    public void setDestination(String[] destination) {
        // Stores the array reference as given, without the splitting or space removal that the
        // String overload does.
        this.destination = destination;
    }

    public boolean isProducerPooled() {
        return pooled;
    }

    public boolean isUseReplyTo() {
        return useReplyTo;
    }

    public void setProducerPoolSize(int poolSize) {
        this.producerPoolSize = poolSize;
    }

    public int getProducerPoolSize() {
        return producerPoolSize;
    }

    public long getCompressionThresholdInBytes() {
        // A null unit here throws NullPointerException.
        switch (compressionThresholdUnit) {
        case KILOBYTES:
            // Multiplying by a long literal widens the value before multiplying, so large
            // thresholds do not overflow int: 3 GIGABYTES gives 3,221,225,472, which is beyond int
            // range.
            return compressionThreshold * 1024L;
        case MEGABYTES:
            return compressionThreshold * 1024L * 1024L;
        case GIGABYTES:
            return compressionThreshold * 1024L * 1024L * 1024L;
        default:
            // Any other unit returns the stored number unchanged, taken as bytes.
            return compressionThreshold;
        }
    }

    public void setCompressionThreshold(int limit) {
        this.compressionThreshold = limit;
    }

    public int getCompressionThreshold() {
        return compressionThreshold;
    }

    public void setCompressionThresholdUnit(CompressionThresholdUnit unit) {
        this.compressionThresholdUnit = unit;
    }

    public boolean isNonJMSClient() {
        return isNonJMSClient;
    }

    public void setNonJMSClient(boolean isNonJMSClient) {
        this.isNonJMSClient = isNonJMSClient;
    }

    public LoadBalancerType getLoadBalancerType() {
        return this.loadBalancerType;
    }

    public void setLoadBalancerType(LoadBalancerType lbt) {
        this.loadBalancerType = lbt;
    }

    public String getRppcApplID() {
        return rppcApplID;
    }

    public void setRppcApplID(String rppcApplID) {
        this.rppcApplID = rppcApplID;
    }

    public String getRppcSubSystemUser() {
        return rppcSubSystemUser;
    }

    public void setRppcSubSystemUser(String rppcSubSystemUser) {
        this.rppcSubSystemUser = rppcSubSystemUser;
    }

    public String getRppcSubSystemDest() {
        return rppcSubSystemDest;
    }

    public void setRppcSubSystemDest(String rppcSubSystemDest) {
        this.rppcSubSystemDest = rppcSubSystemDest;
    }

    public boolean isRppcConvertToEBCDIC() {
        return rppcConvertToEBCDIC;
    }

    public void setRppcConvertToEBCDIC(boolean rppcConvertToEBCDIC) {
        this.rppcConvertToEBCDIC = rppcConvertToEBCDIC;
    }

    public String getRppcClientHostName() {
        return rppcClientHostName;
    }

    public void setRppcClientHostName(String rppcClientHostName) {
        this.rppcClientHostName = rppcClientHostName;
    }

    public String getRppcCarrierCode() {
        return rppcCarrierCode;
    }

    public void setRppcCarrierCode(String rppcCarrierCode) {
        this.rppcCarrierCode = rppcCarrierCode;
    }

    public String getRppcCityCode() {
        return rppcCityCode;
    }

    public void setRppcCityCode(String rppcCityCode) {
        this.rppcCityCode = rppcCityCode;
    }

    public int getCountingLBThreshold() {
        return countingLBThreshold;
    }

    /**
     * Stored as given, with no range check.
     */
    public void setCountingLBThreshold(int countingLBThreshold) {
        this.countingLBThreshold = countingLBThreshold;
    }

    public int getCountingLBSortingFactor() {
        return countingLBSortingFactor;
    }

    public void setCountingLBSortingFactor(int countingLBSortingFactor) {
        this.countingLBSortingFactor = countingLBSortingFactor;
    }

    public long getCountersResetStep() {
        return countersResetStep;
    }

    public void setCountersResetStep(long countersResetStep) {
        this.countersResetStep = countersResetStep;
    }

    /**
     * Any long is accepted, negative ones included.
     */
    public void setCountingLBRecycleThreshold(long countingLBRecycleThreshold) {
        this.countingLBRecycleThreshold = countingLBRecycleThreshold;
    }

    public long getCountingLBRecycleThreshold() {
        return countingLBRecycleThreshold;
    }

    public void setReplyToQMgr(String replyToQMgr) {
        this.replyToQMgr = replyToQMgr;
    }

    public String getReplyToQMgr() {
        return replyToQMgr;
    }

    /**
     * Stored and returned only; no other method here reads it.
     */
    public void setReplyToQ(String replyToQ) {
        this.replyToQ = replyToQ;
    }

    public String getReplyToQ() {
        return replyToQ;
    }
}
