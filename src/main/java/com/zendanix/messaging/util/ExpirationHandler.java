package com.zendanix.messaging.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 *  An active message expiration handler
 *  Keeps track of all entries in a map, if an entry has an expiration
 *  then it is added to a delayed queue. When expired it is removed from the
 *  map.
 *  Expiration on entries is checked regularly. There can be a lag of as
 *  much as the accuracy period. Applications which require the messages to be removed
 *  as soon as expired SHOULD not use this handler. 
 *
 *  A typical example is in the consumption of correlation information whereby
 *  the replies are removed.
 *  @see ExpirationListener
 *  @see Expirable
 *  @see DelayedSet
 *  @see ConcurrentHashMap
 */
public class ExpirationHandler<T extends Expirable> implements Runnable 
{    
    /**
     * The handler keeps two views of the same entries. The map answers lookups by key, and the
     * delay set decides when each entry is handed to the run loop.
     */
    private static final Logger logger = Logger.getLogger(ExpirationHandler.class.getName());
    private ConcurrentHashMap<String, T> objectMap = new ConcurrentHashMap <String, T>();
    private DelayedSet<Expirable> objectList = new DelayedSet<Expirable>();
    private volatile boolean finished = false;     
    /**
     * A single worker thread, so at most one run loop drains the delay set at a time.
     */
    private ExecutorService pool = Executors.newFixedThreadPool(1, new DefaultThreadFactory("Expiration handler - "));
    private Future taskHandle;
    private ExpirationListener listener;
    
    /**
     *  Sets an expiration listener. In certain cases we need to be notified if
     *  a message has expired
     */
    public void setExpirationListener(ExpirationListener listener) {
        this.listener = listener;
    }

    /**
     *  Returns the expiration listener
     */
    public ExpirationListener getExpirationListener() {
        return listener;
    }

    /**
     *  Adds an object to the handler
     *  @param Key for object  
     *  @param Object
     */
    public void add(final String key, final T data)
    {
	boolean trace = logger.isEnabledFor(Level.DEBUG);
        if (key == null || data == null) {
            if(trace)
                logger.log(Level.DEBUG, "Invalid key ! " + key);
            return;
        }
        // Replacing a key must also drop the old value from the delay set. Otherwise its earlier
        // expiration would later remove the new value, because the drain removes by key.
        T previous = objectMap.put(key, data);
        if (previous != null) {
            objectList.remove(previous);
        }
        objectList.add(data);
        if (trace)
		logger.log (Level.DEBUG, "Added key ! " +key + " with timeout " + data.getExpiration());
    }

    /** 
     *  Retrieve an object 
     *  @param Key for object
     */
    public T get(final String key) 
    {
        T value = null;
        if (key != null) {
            value = objectMap.get(key);
        }
        return value;
    }

    /**
     *  Expires an object corresponding to a key 
     *  @param key Key
     */
    public T expire(final String key) {
        T value = null;
        if (key != null) {
            // The key leaves the map first and the entry is then rescheduled to now. When the
            // drain reaches it, the map no longer holds the key, so the listener is not called for
            // this entry.
            value = objectMap.remove(key);
            boolean trace = logger.isEnabledFor(Level.DEBUG);
            if(value != null) {
                if(trace)
                    logger.log (Level.DEBUG, "Expiring key ! " +key);
                objectList.reschedule(value, System.currentTimeMillis());
            }
        }
        return value;
    }

    /**
     *  Expires an Expirable
     *  @param msgContext Expirable to expire
     */
    public void expire(Expirable msgContext) {
        // msgContext must not be null; only its key is used.
        expire(msgContext.getKey());
    }

    /**
     *  Removes an object corresponding to a key
     *  @param key to object to be removed
     */
    public T remove(final String key)
    {
        T value = null;
        if (key != null) {
            value = objectMap.remove(key);
            if (value != null) {
                // Taking the value out of the delay set keeps it from ever reaching the drain, so
                // a removed entry never triggers the listener.
                objectList.remove(value);
            }
        }
        return value;
    }
    
    /** 
     *  Removes a list of Expirables and notifies the registered listener
     *  @param msgContextList List of expired Expirables
     */
    public void removeWithNotification(List<Expirable> msgContextList) {
        for(Iterator<Expirable> it = msgContextList.listIterator(); it.hasNext(); ) {
            Expirable exp = it.next();
            String key = exp.getKey();
            T value = objectMap.remove(key);
            if (value != null) {
                listener.onExpiration(value);
            }
            if(logger.isEnabledFor(Level.DEBUG))
                logger.log(Level.DEBUG, "Message with ID - " + key + " removed - " + exp.getExpiration());
        }
    }
    
    /**
     *  Removes a list of Expirables 
     *  @param msgContextList List of expired Expirables 
     */
    public void remove(List<Expirable> msgContextList) {
        for(Iterator<Expirable> it = msgContextList.listIterator(); it.hasNext(); ) {
            Expirable exp = it.next();
            String key = exp.getKey();
            if (key != null) {
                objectMap.remove(key);
                if(logger.isEnabledFor(Level.DEBUG))
                    logger.log(Level.DEBUG, "Message with ID - " + key + " removed - " + exp.getExpiration());
            }
        }
    }

    /** 
     *  Handles the expirartion of objects. A <code>DelayedSet</code> is drained to a 
     *  <code>List</code> and removed from the map. The expiration listener is notified
     *  for each entry if there is one.
     *  @see DelayedSet
     */
    public void run() 
    {
        try {
            List<Expirable> expList = new ArrayList<Expirable>();
            while(!finished) {
                try {
                    // expList is reused on every pass, so it is emptied before each drain.
                    expList.clear();
                    objectList.drainTo(expList);
                    if(logger.isEnabledFor(Level.DEBUG))
                        logger.log(Level.DEBUG, "Expiration list size " + expList.size());
                    // The listener is read on every pass, so setting it after start applies from
                    // the next batch.
                    if (listener != null) {
                        removeWithNotification(expList);
                    }
                    else {
                        remove(expList);
                    }
                }
                catch(InterruptedException e) {                
                    //  Should the thread quietly die ?
                    logger.log (Level.INFO, "Expiration handler interrupted");
                }
            }
        }
        catch (Throwable t) {
            // Any other failure ends the run loop for good. taskHandle stays set, so start will
            // not resubmit until stop has run.
            logger.log (Level.ERROR, "Exception in expiration handler",t);
        }
        logger.log (Level.DEBUG, "Stopping Expiration handler");
    }

    /**
     *  Get the size of the map
     */
    public int getSize() {
        return objectMap.size();
    }

    /**
     *  Obtain the number of items in the delay set
     */
    public int getObjectListSize() {
        return objectList.size();
    }

    /**
     *  Start the expiration handler
     */
    public void start() {
        // Calling start again while a task is held does nothing.
        if (taskHandle == null) {
            finished = false;
            taskHandle = pool.submit(this);
            logger.log(Level.DEBUG, "Started Expiration Handler task");
        }
    }

    /**
     *  Stop the expiration handler
     */
    public void stop() {  
        if (taskHandle != null && !taskHandle.isCancelled()) {
            try {          
                // finished must be set before the interrupt. Otherwise the interrupted loop would
                // log and keep running.
                finished = true;
                taskHandle.cancel(true);
                taskHandle = null;
                // Pending entries are discarded here without notifying the listener.
                objectMap.clear();
                objectList.clear();
            }
            catch (Exception e) {
                logger.log(Level.WARN,"Exception while stopping expiration handler ",e);
            }
            if(logger.isEnabledFor(Level.DEBUG))
                logger.log(Level.DEBUG, "Cancelled Expiration Handler task");
        }
    }
    
    /**
     *  Destroy the handler
     */
    public void destroy() {
        try {
            if (pool != null) {
                // After shutdownNow the pool rejects new work, so start cannot be used again on
                // this handler.
                pool.shutdownNow();
            }
        } 
        catch (Exception e) {
            
            logger.log(Level.DEBUG, "Exception in destroying Expiration handler");
        }
    }
}
