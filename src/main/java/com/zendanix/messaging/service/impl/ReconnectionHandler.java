/*
 * Runs a background thread that moves queued reconnect tasks from the connection manager's
 * reconnection map into its connect thread pool. Callers queue work with addReconnectable, which
 * puts the task into the map under its id and signals a condition. When the map is empty, the loop
 * waits on that condition for at most interval milliseconds. Each pass then queues every
 * connection handler that is neither connected nor connecting, keyed by its transport id, and
 * submits each idle task. cancel sets the finished flag, wakes the waiting loop and interrupts the
 * thread so the loop exits.
 */
package com.zendanix.messaging.service.impl;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

class ReconnectionHandler extends Thread {

    private final static Logger logger = Logger.getLogger(ReconnectionHandler.class.getName());
    private Condition availCondition;
    private ReentrantLock lock = new ReentrantLock(false);
    private long initialDelay;
    private long interval;
    private AtomicBoolean finished;
    private final ConnectionManager connectionManager;

    /**
     * Only stores settings; the loop starts when the thread is started, and it first sleeps
     * initialDelay milliseconds.
     */
    public ReconnectionHandler(long initialDelay, long interval, ConnectionManager connectionManager) {
        availCondition = lock.newCondition();
        this.interval = interval;
        this.initialDelay = initialDelay;
        finished = new AtomicBoolean(false);
        this.connectionManager = connectionManager;
        logger.log(Level.DEBUG, "Created ReconnectionHandler ");
    }

    /**
     * Adds the task to the reconnection map, unless one with the same id is already there,
     * and wakes up the handler thread.
     * @param reconnectable
     */
    public void addReconnectable(Reconnectable reconnectable) {

        // putIfAbsent keeps the first task queued for an id, so a second add with the same id
        // before the loop drains it is dropped, though the signal is still sent.
        connectionManager.getReconnectionMap().putIfAbsent(reconnectable.getId(), reconnectable);
        // signalAll may only be called while holding the lock the condition was created from, or
        // it throws IllegalMonitorStateException.
        lock.lock();
        try {
            availCondition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public void cancel() {
        finished.set(true);
        lock.lock();
        try {
            availCondition.signalAll();
        } finally {
            lock.unlock();
        }
        // The interrupt cuts the initial sleep short; if it lands during await, the Throwable
        // handler in the loop logs it and the finished check then ends the loop.
        interrupt();

    }

    @Override
    public void run() {
        try {
            // An interrupt here is only logged, and control falls through to the loop, which
            // checks finished first.
            Thread.sleep(initialDelay);
        } catch (InterruptedException e) {
            logger.log(Level.DEBUG, "Inital delay interrupted - " + this.initialDelay);
        }

        while (!finished.get()) {
            try {
                ConcurrentHashMap<String, Reconnectable> reconnectMap = connectionManager.getReconnectionMap();
                ConcurrentHashMap<String, ConnectionHandler> connectMap = connectionManager.getConnectionMap();
                ThreadPoolExecutor connectPool = connectionManager.getConnectPool();

                // The loop waits only when nothing is queued and wakes early on a signal; the scan
                // below runs after every wait, so handlers are rechecked at least once per
                // interval.
                if (reconnectMap.size() <= 0) {
                    lock.lock();

                    try {
                        logger.log(Level.DEBUG, "Awaiting next re-connect job");
                        availCondition.await(interval, TimeUnit.MILLISECONDS);
                    } finally {
                        lock.unlock();
                    }
                }

                for (Iterator<ConnectionHandler> cit = connectMap.values().iterator(); cit.hasNext();) {
                    ConnectionHandler conn = cit.next();
                    if ((!conn.isConnected()) && (!conn.isConnecting())) {
                        logger.log(Level.DEBUG, "Added task for - " + conn.getContext().getTransportId());
                        reconnectMap.putIfAbsent(conn.getContext().getTransportId(), conn);
                    }
                }

                for (Iterator<Reconnectable> it = reconnectMap.values().iterator(); it.hasNext();) {
                    if (finished.get()) {
                        break;
                    }

                    Reconnectable reconnectable = it.next();
                    try {
                        // A task that is already connecting is removed without being submitted and
                        // is left to its running attempt. remove is reached only when execute does
                        // not throw, so a rejected task stays in the map and is retried on the
                        // next pass.
                        if (!(reconnectable.isConnecting())) {
                            connectPool.execute(reconnectable);
                            logger.log(Level.INFO, "Task submitted - " + reconnectable.getId());
                        }
                        it.remove();
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Could not execute task for connection " + reconnectable.getId(), ex);
                    }
                }
            } catch (Throwable t) {
                // Catching Throwable keeps the thread alive after a failing pass, and the loop
                // goes on until finished is set.
                logger.log(Level.WARN, "ReconnectionHandler - exception ", t);
            }
        }
        logger.log(Level.DEBUG, "ReconnectionHandler shutdown");
    }
}
