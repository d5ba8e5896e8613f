package com.zendanix.messaging.config;

import java.util.Properties;

/**
 * A wrapper for Properties object which also provides all relevant of Propertie's
 * class methods.
 */
public interface IPropertiesManager {

    /**
     * Get the entire set of properties as a Properties object
     * 
     * @return the properties maintained by this manager
     */
    public Properties getProperties();

    /**
     * Get the integer value of the property given the key name
     * 
     * @param key
     *            -- the key to look for in the properties
     * @param def
     *            -- the default value to return if there is no property
     * @return the integer value for the property key provided
     */
    public int getIntProperty(String key, int def);

    /**
     * Get the String value of the property given the key name
     * 
     * @param key
     *            -- the key to look for in the properties
     * @param def
     *            -- the default value to return if there is no property
     * @return the String value for the property key provided
     */
    public String getStringProperty(String key, String def);

    /**
     * Get the Long value of the property given the key name
     * 
     * @param key
     *            -- the key to look for in the properties
     * @param def
     *            -- the default value to return if there is no property
     * @return the Long value for the property key provided
     */
    public long getLongProperty(String key, long def);

    /**
     * Get the Double value of the property given the key name
     * 
     * @param key
     *            -- the key to look for in the properties
     * @param def
     *            -- the default value to return if there is no property
     * @return the Double value for the property key provided
     */
    public double getDoubleProperty(String key, double def);

    /**
     * Get the Boolean value of the property given the key name
     * 
     * @param key
     *            -- the key to look for in the properties
     * @param def
     *            -- the default value to return if there is no property
     * @return the Boolean value for the property key provided
     */
    public boolean getBooleanProperty(String key, String def);

}
