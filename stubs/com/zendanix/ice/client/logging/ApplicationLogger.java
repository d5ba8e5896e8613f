/*
 * Stand-in for the enterprise-logging client (not available here): the
 * application logger writes each record through log4j at its level.
 */
package com.zendanix.ice.client.logging;

import com.zendanix.ice.client.logging.records.ApplicationRecord;

import org.apache.log4j.Logger;

public class ApplicationLogger {
    private static final Logger logger = Logger.getLogger(ApplicationLogger.class);
    private static final ApplicationLogger instance = new ApplicationLogger();

    public static ApplicationLogger getLogger() {
        return instance;
    }

    public void error(ApplicationRecord record) {
        logger.error(record);
    }

    public void warn(ApplicationRecord record) {
        logger.warn(record);
    }

    public void info(ApplicationRecord record) {
        logger.info(record);
    }

    public void fatal(ApplicationRecord record) {
        logger.fatal(record);
    }

    public void debug(ApplicationRecord record) {
        logger.debug(record);
    }

    public void close() {
        logger.info("Application logger closed");
    }
}
