/*
 * Resolves JMS connection factories and destinations by JNDI name. Each public lookup builds a
 * fresh InitialContext from the binding context's URL, factory class and optional credentials,
 * performs one lookup and closes the context. It also switches the thread's context class loader
 * to this class's loader for the duration and restores it afterwards. Loading the class sets the
 * MQCONTEXTMODE system property to BASIC for the whole JVM.
 */
package com.zendanix.messaging.service.impl;

import java.util.Hashtable;
import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class JNDIHelper  {

    private static final Logger logger = Logger.getLogger(JNDIHelper.class.getName());

    static {
        //Default to BASIC Mode
        System.setProperty("MQCONTEXTMODE", "BASIC");
    }

    /**
     * A null binding context is reported as a NamingException, so callers handle it like any other
     * lookup failure. Null or empty package prefixes, username and password are left out of the
     * environment rather than set blank.
     */
    private static Context getJNDIContext(BindingContext bindingContext) throws NamingException {
        if (bindingContext == null) {
            throw new NamingException("Invalid Binding context");
        }
        //Sets the naming environment for JNDI
        final Properties p = new Properties();
        p.setProperty(Context.PROVIDER_URL, bindingContext.getProviderURL());
        p.setProperty(Context.INITIAL_CONTEXT_FACTORY, bindingContext.getContextFactory());
        if ((bindingContext.getPkgPrefixes() != null) && (bindingContext.getPkgPrefixes().length() > 0)) {
            p.setProperty(Context.URL_PKG_PREFIXES, bindingContext.getPkgPrefixes());
        }
        p.setProperty(Context.SECURITY_AUTHENTICATION, "true");
        if ((bindingContext.getUsername() != null) && (bindingContext.getUsername().length() > 0)) {
            p.setProperty(Context.SECURITY_PRINCIPAL, bindingContext.getUsername());
        }
        if ((bindingContext.getPassword() != null) && (bindingContext.getPassword().length() > 0)) {
            p.setProperty(Context.SECURITY_CREDENTIALS, bindingContext.getPassword());
        }
        return new InitialContext(p);
    }

    public static ConnectionFactory getConnectionFactory(BindingContext bindingContext) throws NamingException {
        final ClassLoader prevCl = Thread.currentThread().getContextClassLoader();
        // The context factory named in the binding context is loaded through this class's loader.
        // The outer finally restores the caller's loader even when the lookup throws.
        Thread.currentThread().setContextClassLoader(JNDIHelper.class.getClassLoader());
        try {
            Context ctx = getJNDIContext(bindingContext);
            ConnectionFactory factory = null;
            try {
                // copy of the environment without the password, for logging
                Hashtable map = (Hashtable) ctx.getEnvironment().clone();
                map.remove(Context.SECURITY_CREDENTIALS);
                logger.log(Level.DEBUG, map.toString());
                factory = (ConnectionFactory) ctx.lookup(bindingContext.getConnectionFactory());
            } finally {
                try {
                    if (ctx != null) {
                        ctx.close();
                    }
                } catch (NamingException ex) {
                    // A close failure is logged and dropped, so a factory already found is still
                    // returned.
                    logger.log(Level.WARN, "Unable to close connection to " + bindingContext.getProviderURL(), ex);
                }
            }
            return factory;
        } finally {
            Thread.currentThread().setContextClassLoader(prevCl);
        }
    }

    /**
     * Uses the same class loader switch and context lifecycle as getConnectionFactory, with a
     * single lookup cast to Destination.
     */
    public static Destination getDestination(BindingContext bindingContext, String destinationName) throws NamingException {
        final ClassLoader prevCl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(JNDIHelper.class.getClassLoader());
        try {
            Context ctx = getJNDIContext(bindingContext);
            Destination destination = null;
            try {
                destination = (Destination) ctx.lookup(destinationName);
            } finally {
                try {
                    if (ctx != null) {
                        ctx.close();
                    }
                } catch (NamingException ex) {
                    logger.log(Level.WARN, "Unable to close JNDI context - " + bindingContext.getProviderURL(), ex);
                }
            }
            return destination;
        } finally {
            Thread.currentThread().setContextClassLoader(prevCl);
        }
    }
}
