package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.config.MOMDefaults;
import com.zendanix.messaging.util.MessagingException;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 *
 * Encapsulated information about a producer and consumer pairs.
 *
 * 
 */
class RTContext implements Reconnectable, RTContextMBean{

    /** The mbean name prefix to be used when registered to the platform */
    static final String JMX_RT_CONTEXT_PREFIX = "MOM:type=RTContext";
    
    private final static Logger logger = Logger.getLogger(RTContext.class.getName());
    private Producer producer;
    private Consumer consumer;
    private BindingContext bindingCtx;
    private String id;
    // Indicate the availability of the context. 
    private AtomicBoolean available = new AtomicBoolean(false);
    // Indicates that reconnection in progress
    private AtomicBoolean connecting = new AtomicBoolean(false);
   
    // Prevents from reconnecting
    private volatile boolean stopReconnect = false;
    
    /*
     * Send and receive counters of this context, used to weigh it against other contexts
     * and to detect when it needs to be recycled.
     */
    private SendReceiveCounter counter;
        
    private ConnectionManager connectionManager;

    /**
     * Builds the id and the metrics key from the producer and consumer destinations and the
     * transport id, so the binding context must be non-null. Either the producer or the consumer
     * may be null.
     */
    public RTContext(Producer producer, Consumer consumer, BindingContext bCtx , boolean available, long countersResetStep, long countingLBRecycleThreshold) {
        this.producer = producer;
        this.consumer = consumer;
        this.bindingCtx = bCtx;
        this.available.set(available);
        this.connecting.set(false);
        this.id = createId();
        this.counter = new SendReceiveCounter(createMetricsId(), countersResetStep, countingLBRecycleThreshold);
        this.connectionManager = this.bindingCtx.getConnectionManager();

        // Registration happens only when the system property mom.rtcontext.jmx.enabled is "true".
        // Names are JMX_RT_CONTEXT_PREFIX plus a number, and higher numbers are tried until one is
        // not yet registered. A registration failure is only logged, so the context still works
        // without the MBean.
        if (Boolean.getBoolean("mom.rtcontext.jmx.enabled")) {
            //Register the mbean
            int i = 0;
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            try {
                ObjectName name = new ObjectName(JMX_RT_CONTEXT_PREFIX+i);
                while (mbs.isRegistered(name)) {
                    name = new ObjectName(JMX_RT_CONTEXT_PREFIX+i);
                    i++;
                }
                mbs.registerMBean(this, name);
            } catch (Exception e) {
                logger.error("Connot register MBean", e);
            }
        }
    }

    /**
     * Producer destination, consumer destination, "@", transport id; a missing side adds nothing.
     * Example: producer "Q1", no consumer, transport "T" gives "Q1@T".
     */
    private String createMetricsId() {
        StringBuilder sb = new StringBuilder();
        sb.append(null == producer ? "" : producer.getDestination());
        sb.append(null == consumer ? "" : consumer.getDestination());
        sb.append("@");
        sb.append(bindingCtx.getTransportId());
        return sb.toString();
    }

    /**
     * A recycle threshold of Long.MAX_VALUE means the no-reception count never reaches it in
     * practice, so getWeight does not request a recycle.
     */
    public RTContext(Producer producer, Consumer consumer ,BindingContext bCtx, boolean available) {
        this(producer, consumer, bCtx, available, MOMDefaults.DEFAULT_COUNTERS_RESET_STEP, Long.MAX_VALUE);
    }

    public Consumer getConsumer() {
        return consumer;
    }
    
    public Producer getProducer() {
        return producer;
    }
    
    /**
     * Transport id, then the service name (consumer preferred over producer), then the producer
     * and consumer destinations. Example: transport "T", consumer service "S" with destination
     * "Q", no producer gives "TSQ". This id keys the reconnection map, so contexts with equal ids
     * are queued only once.
     */
    private String createId() {
        StringBuilder builder = new StringBuilder();
        builder.append(bindingCtx.getTransportId());
        if (consumer != null)
            builder.append(consumer.getServiceSchema().getServiceName());
        else if (producer != null)
            builder.append(producer.getServiceSchema().getServiceName());
        builder.append(null == producer ? "" : producer.getDestination());
        builder.append(null == consumer ? "" : consumer.getDestination());

        return builder.toString();
    }

    public String getId() {
        return id;
    }

    /**
     * Close the RTContext.
     *
     * @return the producer close status, true if there is no producer
     */
    public boolean close() {

        boolean closeStatus = true;
        // We should always mark this RTContext as not available upon close.
        available.set(false);
        try {
            // A consumer failure is swallowed so the producer is still closed; only the producer
            // outcome is returned.
            if (consumer != null) {
                consumer.close();
            }
        } catch (Exception e) {
            logger.log(Level.WARN, "Exception in closing the consumer");
        }
        try {
            if (producer != null) {
                closeStatus = producer.close();
            }
        } catch (Exception e) {
            closeStatus = false;
            logger.log(Level.WARN, "Exception in closing the producer", e);
        }
        // Set the flag before notifying so a run() waiting between retries wakes, sees the stop
        // and leaves its loop.
        stopReconnect = true;
        synchronized (connecting) {
            connecting.notifyAll();
        }

        return closeStatus;
    }

   
    public void setProducer(Producer producer) {
        this.producer = producer;
    }

    public void setConsumer(Consumer consumer) {
        this.consumer = consumer;
    }

    public BindingContext getBindingContext() {
        return bindingCtx;
    }

    /**
     * Computes whether the binding context of this RTContext is connected
     */
    public boolean isConnected() {
        return bindingCtx.hasConnected();
    }
    
    /**
     * Both retry getters need a non-null producer.
     */
    public int getRetryCount(){
        return producer.getRetryCount();
    }
    public long getRetryInterval(){
        return producer.getRetryInterval();
    }
    
   
    /**
     * RTContext are identical if their bindingContexts are identical. 
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Equality and hashCode use only the transport id, so two contexts on the same binding
        // with different destinations are equal.
        if (obj instanceof RTContext) {
            RTContext rtCtx = (RTContext) obj;
            return getBindingContext().getTransportId().equals(rtCtx.getBindingContext().getTransportId());
        } else 
            return false;
    }


    @Override
    public int hashCode() {
        return getBindingContext().getTransportId().hashCode();
    }

    /**
     * Whether this RTContext is available.
     * Default is false.
     *
     * @return Returns a boolean value indicating whether this RTContext available
     */
    public boolean isAvailable() {
        // Needs both the local flag and a connected binding.
        return available.get() && bindingCtx.hasConnected();
    }

    /**
     * Mark this RTContext as available. 
     *
     */
    public void setAvailable(boolean available) {
        // Any call, including setAvailable(false), clears stopReconnect and so allows reconnect
        // attempts again.
        this.available.set(available);
        stopReconnect = false;
    }

    /**
     * Returns a simple string with the binding context properties
     */
    @Override
    public String toString() {
        if (bindingCtx != null) {
            return bindingCtx.toString();
        } else {
            return "";
        }
    }

    public boolean isConnecting() {
        return connecting.get();
    }

    /**
     * Returns the previous value, letting a caller claim the flag atomically.
     */
    public boolean setConnecting(boolean connecting) {
        return this.connecting.getAndSet(connecting);
    }

    public void run() {
        // Claims the connecting flag atomically so only one reconnect runs per context at a time;
        // a concurrent call returns at once.
        boolean isConn = this.connecting.getAndSet(true);
        if (isConn) {
            logger.log(Level.INFO, "Already attempting recycle of - " + this.bindingCtx.getTransportId());
            return;
        }
        logger.log(Level.INFO, "Working on reconnecting - " + this.bindingCtx.getTransportId());
        boolean updateTaskFailed = false;
        try {
            do {

                // Each attempt hides the context and restarts the no-reception count, so stale
                // breaks do not trigger a recycle right after reconnecting.
                setAvailable(false);
                this.counter.resetNoReception();
                try {
                    Consumer consumer = getConsumer();
                    if (consumer != null) {
                        consumer.createResources(bindingCtx);
                        consumer.startListener();
                    }            
                    Producer producer = getProducer();
                    if (producer != null) {
                        // The producer is closed before its resources are recreated on the
                        // binding.
                        producer.close();
                        producer.createResources(bindingCtx);
                    }
                    updateTaskFailed = false;
                } 
                catch (MessagingException ex) {
                    updateTaskFailed = true;
                    if (ex.getErrorCode() == MessagingException.S_DESTINATION_IN_USE) {
                        logger.log(Level.DEBUG, "Destination is already in use");
                        // continue still runs the finally block, so this case also waits one
                        // reconnect interval; it only skips the warning.
                        continue;
                    } else
                        logger.log(Level.WARN, "Unable to initialize consumer", ex);
                }
                catch (Throwable t) {
                    logger.log(Level.WARN, "Error reconnecting to context " + this.bindingCtx.getTransportId() , t);
                    updateTaskFailed = true;
                }
                finally {
                    if (updateTaskFailed) {
                        try {
                            synchronized (connecting) {
                                // Waits one reconnect interval on the connecting monitor; close()
                                // and stopConnecting() notify it to end the wait early.
                                connecting.wait(bindingCtx.getReconnectIntervalTimeUnit().toMillis(bindingCtx.getReconnectInterval()));
                            }
                            
                        }
                        catch (InterruptedException intrEx) {
                            logger.log(Level.INFO, "RTContext retry wait interrupted!!!", intrEx);
                            // An interrupt ends retrying; the outer finally still clears the
                            // connecting flag.
                            break;
                        }
                    } 
                }
            } while (updateTaskFailed && !this.stopReconnect);
        } finally {
            // Cleared before re-queueing so the reconnection handler sees this context as not
            // connecting and can resubmit it.
            this.connecting.set(false);
        }
        // A failed attempt is re-queued unless reconnecting was stopped, in which case the context
        // is marked available again. Success always marks it available.
        if (updateTaskFailed) {
            if (!stopReconnect)
                connectionManager.getReconnectionHandler().addReconnectable(this);
            else{
                //set the RTContext back to available
                setAvailable(true);
            }
        }
        else
            setAvailable(true);

    }

    /**
     * Gives access to the send/receive counter of this context
     */
    public SendReceiveCounter getCounter() {
        return this.counter;
    }

    /**
     * Weight of this RTContext used for set default destination into the LoadBalancer.
     * When the recycle threshold is broken the context is marked not available, handed
     * to the connection manager for validation and given the highest possible weight.
     */
    public Long getWeight() {
        // Once the counter reports a broken recycle threshold, the context is hidden and handed to
        // the connection manager. Long.MAX_VALUE ranks it last, but it can still be used if
        // nothing else is left.
        try {
            return counter.getWeight();
        } catch (RecycleNeededException e) {
            logger.warn("Recycle threshold broken after " + e.getBreaksCount() + " tries");
            //mark it to not available
            setAvailable(false);
            //and call the connection manager to kill the one
            connectionManager.validateRTContext(this);
            //mark it with hughest possible weight, so it can be chosen if no other option available
            return Long.MAX_VALUE;
        }

    }

    public String getStatistics() {
        // Example output: "<id> stats:\tSend=5, Receive=3, Counter=8".
        StringBuilder sb = new StringBuilder(id);
        sb.append(" stats:\t");
        sb.append("Send=").append(counter.getSent()).append(", ");
        sb.append("Receive=").append(counter.getReceived()).append(", ");
        sb.append("Counter=").append(counter.getUsage());                
        return sb.toString();
    }


    /**
     * Increase the usage counter
     */
    public void hit(){
        counter.hit();
    }
    
    public void stopConnecting() {
        if (logger.isDebugEnabled())
            logger.debug("Stopping connecting task for " + getId());
        
        // Ends a reconnect loop after its current attempt; notifyAll cuts a pending retry wait
        // short.
        this.stopReconnect=true;
        synchronized (connecting) {
            connecting.notifyAll();
        }
    }
    
    /**
     * JMX accessible method to stop the consumer listener
     * @throws MessagingException 
     */
    public void stopListener() throws MessagingException {
        // Both listener methods require a non-null consumer.
        consumer.stopListener();
    }

    /**
     * JMX accessible method to start the consumer listener
     * @throws MessagingException 
     */
    public void startListener() throws MessagingException {
        consumer.startListener();;
    }

}
