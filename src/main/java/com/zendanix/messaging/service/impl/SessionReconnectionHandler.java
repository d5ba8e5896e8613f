/*
 * Rebuilds the consumer and producer resources of one runtime context, retrying at the binding
 * context's reconnect interval. It stops once both resources are created and any expected listener
 * restart succeeds, or when stopped or interrupted. The connecting flag keeps a second concurrent
 * run from starting and also serves as the monitor retries wait on, so stopConnecting can wake a
 * waiting run early. When the loop ends, the context's availability is set from the last attempt's
 * outcome.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.util.MessagingException;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Recreates the consumer and producer resources of a runtime context,
 * retrying until it succeeds or is stopped.
 */
public class SessionReconnectionHandler implements Reconnectable, Runnable {
    /** The Constant log. */
    private static final Logger log
            = Logger.getLogger(SessionReconnectionHandler.class);

    /** The connecting. */
    private final AtomicBoolean connecting = new AtomicBoolean(false);

    /** The stop connecting. */
    private final AtomicBoolean stopConnecting = new AtomicBoolean(false);

    /** The rt context. */
    private final RTContext rtContext;
    
    /** The service registry. */
    private final ServiceRegistry serviceRegistry;
    
    /**
     * Instantiates a new session reconnection handler.
     *
     * @param rtContext the rt context
     * @param serviceRegistry the service registry
     */
    public SessionReconnectionHandler(RTContext rtContext, 
                                        ServiceRegistry serviceRegistry) {
        this.rtContext = rtContext;
        this.serviceRegistry = serviceRegistry;
    }
    
    /**
     * Checks if is connecting.
     *
     * @return true, if is connecting
     */
    public boolean isConnecting() {
        return connecting.get();
    }
    
    /**
     * Sets the connecting.
     *
     * @param connecting the connecting
     * @return the previous value
     */
    public boolean setConnecting(boolean connecting) {
        // Returns the previous value, so a caller can claim the flag atomically the same way run
        // does.
        return this.connecting.getAndSet(connecting);
    }
    
    /**
     * Stop connecting.
     */
    public void stopConnecting() {
        // The stop flag is checked only at the end of each retry pass, so a run in progress
        // finishes its current pass; the notify under the connecting monitor cuts short any retry
        // wait. The flag is never cleared, so a later run makes a single pass and exits.
        stopConnecting.set(true);
        synchronized (connecting) {
            connecting.notifyAll();
        }
    }
    
    /* (non-Javadoc)
     * @see com.zendanix.messaging.service.impl.Reconnectable#getId()
     */
    public String getId() {
        // Prefixes the context's id, so an id of 7 gives S-R/7.
        return "S-R/" + rtContext.getId();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // getAndSet claims the run atomically. If another thread already holds the flag, this one
        // logs and returns before the try, so the finally below does not clear the other run's
        // claim.
        boolean isConn = connecting.getAndSet(true);
        if (isConn) {
            log.info("Already attempting session creation - " 
                      + rtContext);
            return;
        }

        try {
            log.info("Working on session creation - " 
                      + rtContext);

            BindingContext bindingCtx = rtContext.getBindingContext();
            Producer producer = rtContext.getProducer();
            Consumer consumer = rtContext.getConsumer();

            boolean crtResourcesFailed = true;
            do {
                // Consumer and producer are attempted independently on each pass, so the producer
                // is retried even when the consumer fails. Any exception, not only
                // MessagingException, counts as a failure.
                boolean consumerFailed = false, producerFailed = false;
                if (consumer != null) {
                    try {
                        consumer.createResources(bindingCtx);
                    } catch (Exception e) {
                        consumerFailed = true;
                        log.warn("Could not create consumer resources for " 
                                   + rtContext, e);
                    }
                }

                if (producer != null) {
                    try {
                        producer.createResources(bindingCtx);
                    } catch (Exception e) {
                        producerFailed = true;
                        log.warn("Could not create producer resources for " 
                                  + rtContext, e);
                    }
                }
                crtResourcesFailed = consumerFailed || producerFailed;

                if (crtResourcesFailed) {
                    try {
                        synchronized (connecting) {
                            // Waits the reconnect interval converted to milliseconds; 5 in SECONDS
                            // gives 5000 ms, and stopConnecting's notifyAll wakes it early. An
                            // interval that converts to 0 ms makes Object.wait block until
                            // notified. An interrupt abandons retrying and leaves the context
                            // unavailable.
                            connecting.wait(bindingCtx
                                    .getReconnectIntervalTimeUnit()
                                    .toMillis(bindingCtx.getReconnectInterval()));
                        }
                    } catch (InterruptedException intrEx) {
                        log.info("SessionReconnection retry wait interrupted!!!", intrEx);
                        break;
                    }
                }
                // The listener is restarted only when the registry reports the owning service's
                // listener as started. This check runs even on a pass whose resource creation
                // failed.
                if (consumer != null && 
                     serviceRegistry.isListenerRunning(
                                     consumer.getServiceSchema().getServiceName(), 
                                     consumer.getRole())){
                    try {
                        consumer.startListener();
                    } catch (MessagingException e) {
                        log.error("Cannot start listener", e);
                        // A listener failure fails the whole pass: the producer is closed and the
                        // loop waits before recreating both resources.
                        crtResourcesFailed = true;
                        if (producer != null) {
                            producer.close();
                        }
                        try {
                            synchronized (connecting) {
                                connecting.wait(bindingCtx
                                        .getReconnectIntervalTimeUnit()
                                        .toMillis(bindingCtx.getReconnectInterval()));
                            }
                        } catch (InterruptedException intrEx) {
                            log.info("SessionReconnection retry wait interrupted!!!", intrEx);
                            break;
                        }
                    }
                }
            } while (crtResourcesFailed && !stopConnecting.get());
            // Set from the last pass's outcome, so a stopped or interrupted run leaves the context
            // unavailable.
            rtContext.setAvailable(!crtResourcesFailed);
        } finally {
            // Releases the claim so a later run can retry.
            connecting.set(false);
        }
    }
    
}
