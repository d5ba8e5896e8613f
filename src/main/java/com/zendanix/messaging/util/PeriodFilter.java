/*
 * Acts as a log4j filter that drops a repeat of the same message object if it comes within the
 * period after that message was last accepted. filterMap is keyed by the message (by equals and
 * hashCode) and holds the time it was last accepted. A daemon Timer runs cleanup, which removes
 * entries untouched for more than two periods, at most spoolCount of them per run.
 */
package com.zendanix.messaging.util;

import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 *  <Filter class="PeriodFilter"> 
 *      <property name="SpoolCount">10</property>
 *      <property name="SpoolInterval">30</property> 
 *  </Filter>
 *  
 *  Spool interval indicates the interval at which the filter cleans up the stored messages.
 */

public class PeriodFilter extends Filter
{
    // ************************************************************************
    // Protected Attributes
    // ************************************************************************    
    protected ConcurrentHashMap<Object,FilterStat> filterMap = new ConcurrentHashMap<Object, FilterStat>();

    /**
     * Suppression window in milliseconds; the default is one minute.
     */
    protected long intervalInMillis = 60000L;

    /** Spoolling details. **/
    protected volatile int spoolCount = 10;
    /**
     * Passed to Timer.schedule as the repeat period, so the unit is milliseconds.
     */
    protected volatile int spoolInterval = 10;

    // Timer to use
    protected Timer timer = new Timer("PeriodFilter", true);
    
    public int getSpoolInterval()
    {
        return spoolInterval;
    }
    
    public void setSpoolInterval(int spoolPeriod)
    {
        this.spoolInterval = spoolPeriod;
        // Every call schedules one more cleanup task, so calling the setter twice leaves two tasks
        // running; Timer.schedule rejects a period that is zero or negative with
        // IllegalArgumentException.
        if(timer != null)
        {
            // The first cleanup runs 60 s after scheduling and then every spoolInterval ms.
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    cleanup();
                }
            }, 60 * 1000, spoolInterval);            
        }
    }
    
    public void setPeriod(long interval)
    {
        this.intervalInMillis = interval;
    }

    public long getPeriod()
    {
        return this.intervalInMillis;
    }
    
    public int getSpoolCount()
    {
        return this.spoolCount;
    }
    
    public void setSpoolCount(int spool)
    {
        this.spoolCount = spool;
    }
    
    // decide
    public int decide(LoggingEvent event)
    {
        Object obj = event.getMessage();
        // A null message is accepted without being tracked, because ConcurrentHashMap does not
        // allow null keys.
        if(obj == null)  return Filter.ACCEPT;

        // A message seen for the first time is accepted and gets its timestamp stored.
        FilterStat lastMsg = filterMap.get(obj);

        if(lastMsg == null)
        {
            filterMap.put(obj, new FilterStat());
            return Filter.ACCEPT;
        }

        // see if the period is over ?
        long curTime = System.currentTimeMillis();
        // The window is measured from the last accepted occurrence, because a denied event does
        // not move the timestamp. For example, with a period of 60000, accepted at t=0: an event
        // at 30000 is denied, and one at 60000 is accepted and restarts the window.
        if(curTime - lastMsg.lastModifiedTime < intervalInMillis)
        {
            lastMsg.exceptionCount++;
            // the same exception repeated again let's skip it
            return Filter.DENY;
        }

        // else it's a new exception
        lastMsg.reset();
        // Reached once the period has passed; the timestamp has just been renewed and the count
        // set back to 1.
        return Filter.ACCEPT;        
    }

    /** Clean up the map periodically. **/
    private void cleanup()
    {
        try
        {
            // Limits how many entries one run removes, not how many it examines, so a run can walk
            // the whole map without removing anything.
            int counter = spoolCount;
            Enumeration<Object> en = filterMap.keys();
    
            while (counter > 0 && en.hasMoreElements())
            {
                Object obj = en.nextElement();
                FilterStat stat = filterMap.get(obj);
    
                // With the default period, an entry must have gone more than 120000 ms without
                // being accepted before it is removed.
                if(System.currentTimeMillis() - stat.lastModifiedTime > 2L * intervalInMillis)
                {
                    filterMap.remove(obj);
                    counter--;
                }
            }
        }
        catch(ConcurrentModificationException ex)
        {
            ex.printStackTrace();
        }
    }

    // ************************************************************************
    // Inner Classes
    // ************************************************************************    
    /** Statistics for the time period. **/
    protected final class FilterStat
    {
        /**
         * Reset at creation and on each accepted occurrence.
         */
        private long lastModifiedTime;
        private long exceptionCount;
        
        FilterStat()
        {
            // Starts the entry at the current time with a count of 1.
            reset();
        }
        
        void reset()
        {
            lastModifiedTime = System.currentTimeMillis();
            exceptionCount = 1;            
        }
    }
}
