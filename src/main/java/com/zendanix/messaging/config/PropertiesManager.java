/*
 * Holds the middleware's key/value settings and serves them as strings, numbers or booleans, with
 * defaults supplied by the caller. The settings come either from a Properties object passed in,
 * which is kept as given, or, when null is passed, from a file located through system properties,
 * with a secondary file as fallback. If no file can be read the store stays empty, so every getter
 * returns its default.
 */
package com.zendanix.messaging.config;

import com.zendanix.messaging.util.MessagingException;
import com.zendanix.messaging.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is used for reading middleware properties configuration file.
 * If neither the primary nor the secondary properties file can be loaded,
 * the default configuration is used.
 */

public class PropertiesManager implements IPropertiesManager {

    private static Logger LOGGER =
            Logger.getLogger(PropertiesManager.class.getName());
    private Properties momProperties;

    public PropertiesManager(Properties prop) {
        if(prop == null) {
            initMOMProperties();
        } else {
            // The caller's object is kept, not copied, so changes the caller makes to it later are
            // seen here.
            momProperties = prop;
        }
    }

    private void initMOMProperties() {
        // The file name and its directory come from system properties, so they must be set before
        // this constructor runs.
        String filename = System.getProperty("mom.config.property.file",
                    "middleware.properties");
            momProperties  = new Properties();
            InputStream propertiesStream = null;
            try {
                try {
                    LOGGER.log(Level.INFO, "Checking for " + filename);
                    propertiesStream = StreamUtils.getResourceAsStream(filename,
                       System.getProperty("mom.config.dir"));
                } catch (MessagingException e) {
                    String secFilename = System.getProperty("mom.config.secondary.property.file");
                    LOGGER.log (Level.INFO, "Checking for " + secFilename);
                    if (secFilename != null && secFilename.length() > 0) {
                        propertiesStream = StreamUtils.getResourceAsStream(secFilename,
                        System.getProperty("mom.config.dir"));
                    }
                }
                // A null stream makes load throw, and the outer catch turns that into a warning,
                // leaving momProperties empty rather than null.
                momProperties.load(propertiesStream);
            } catch (Exception e) {
                LOGGER.log(Level.WARN, "Unable to find resource - " +
                    filename  + " . Default configuration will be used.");
            } finally {
                try {
                    if (propertiesStream != null) {
                        propertiesStream.close();
                    }
                } catch (IOException ioe) {
                    LOGGER.log(Level.WARN, "Could not release system resources" +
                                " associated with mom.config.property.file file", ioe);
                }
            }

        }
    public Properties getProperties() {
        // Returns a copy, so callers can change it without altering the settings held here.
        return momProperties !=null ? (Properties) momProperties.clone() : null;
    }


    public int getIntProperty(String key, int defaultValue) {
        try {
            // When the key is missing, the default is turned into a string and parsed back. A
            // stored value such as "12a" or " 5" fails parseInt, is logged, and the default is
            // returned.
            String value = getStringProperty(key, String.valueOf(defaultValue));
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            LOGGER.log(Level.WARN, "Invalid Config Data for " + key +  " , so using default value of " +
                defaultValue, nfe);
        }
        return(defaultValue);
    }

    public String getStringProperty(String key, String defaultValue) {
        return(momProperties != null ? momProperties.getProperty(key, defaultValue) : defaultValue);
    }

    public long getLongProperty(String key, long defaultValue) {
        try {
            String value = getStringProperty(key, String.valueOf(defaultValue));
            return Long.parseLong(value);
        } catch (NumberFormatException nfe) {
            LOGGER.log(Level.WARN, "Invalid Config Data for " + key +  " , so using default value of " + defaultValue, nfe);
        }
        return(defaultValue);
    }
    
    /**
     * Obtains the the double property from a given key
     */
    public double getDoubleProperty(String key, double defaultValue) {
        try {
        	// parseDouble accepts surrounding whitespace and exponents, so " 1e3 " yields 1000.0.
        	String value = getStringProperty(key, String.valueOf(defaultValue));
            return Double.parseDouble(value);
        } catch (NumberFormatException nfe) {
            LOGGER.log(Level.WARN, "Invalid Config Data for " + key +  " , so using default value of " + defaultValue, nfe);
        }
        return(defaultValue);
    }
    
    /**
     * Obtains the boolean property from the a given key.
     */
    public boolean getBooleanProperty(String key, String defaultValue) {
        // The default is a string. Only "true" in any letter case gives true, so a missing key
        // with a null default gives false.
        String value = momProperties.getProperty(key, defaultValue);
        return Boolean.parseBoolean(value);
    }
}
