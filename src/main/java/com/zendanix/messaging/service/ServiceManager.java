package com.zendanix.messaging.service;

import com.zendanix.messaging.config.ConfigObserver;
import com.zendanix.messaging.config.ConfigurationManager;
import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.service.alert.AlertListener;
import com.zendanix.messaging.service.impl.ServiceManagerImpl;
import com.zendanix.messaging.util.MessagingException;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p>
 * Title: ServiceManager
 * 
 */
public abstract class ServiceManager implements ConfigObserver 
{
  private static final Logger logger = Logger.getLogger(ServiceManager.class.getName());
  protected String self = "endPoint";
  /**
   * volatile is what makes the double-checked locking in getInstance work. Without it, another
   * thread could see a reference to a partly built manager.
   */
  private static volatile ServiceManagerImpl serviceManager = null;
  

  public static ServiceManager getInstance() throws MessagingException
  {
    return getInstance(null);
  }

  
  /**
   * prop only matters on the first successful call. Later calls return the existing manager and
   * ignore prop until close() resets it.
   */
  public static ServiceManager getInstance(Properties prop) throws MessagingException
  {
    if (serviceManager == null)
    {
      synchronized (ServiceManager.class)
      {
        if (serviceManager == null)
        {
          // The thread's context class loader is saved here and restored in finally, so a change
          // made during construction does not leak to the caller's thread.
          ClassLoader prevCl = Thread.currentThread().getContextClassLoader();
          try
          {
            serviceManager = new ServiceManagerImpl(prop);
            logger.log(Level.DEBUG, "ServiceManager created for EndPoint "+serviceManager.getName());
          }
          catch(MessagingException me) 
          {
            logger.log(Level.WARN, (me.getUniqueId() +me.getMessage()), me.getCause());
            // The field is still null at this point, so the next getInstance call tries the
            // construction again.
            throw me;
          }
          catch (Throwable e)
          {
            // serviceManager is still null here, so its name is not available
            logger.log(Level.WARN, "Unable to create ServiceManager", e);
            // Errors as well as runtime exceptions are wrapped here, so callers only ever see
            // MessagingException.
            throw new MessagingException(MessagingException.S_SVCMGR_CREATION_FAILED, MessagingException.Severity.CRITICAL, "Unable to create ServiceManager", e);
          }
          finally 
          {
            Thread.currentThread().setContextClassLoader(prevCl);
          }
        }
      }
    }
    return serviceManager;
  }

  
  

  public abstract String getName();

  public abstract Service getProviderService(String serviceID) throws MessagingException;

  public abstract Service getProviderService(String serviceID, Service.Mode mode) throws MessagingException;

  public abstract Service getSenderService(String serviceID) throws MessagingException;

  public abstract Service getReceiverService(String serviceID) throws MessagingException;

  public abstract Service getService(String serviceID) throws MessagingException;

  /**
   * Returns a consumer service with a specific Service.Mode 
   * @param serviceID
   * @param mode 
   * @return
   * @throws MessagingException
   */
  public abstract Service getConsumerService(String serviceID, Service.Mode mode) throws MessagingException;
  
  /**
   * Returns a service based in a Service.Mode 
   * @param serviceID
   * @param mode
   * @return
   * @throws MessagingException
   */
  public abstract Service getService(String serviceID, Service.Mode mode) throws MessagingException;
  
  /**
   * Return copy of a configured service from the ServiceManager persisted state 
   * @param name
   * @return
   * @throws MessagingException
   */
  public abstract Service getServiceReference(String name) throws MessagingException;
  
  
  /**
   * Load service definitions from the input stream,
   * replacing the current configuration for a particular service
   * @param is
   * @throws MessagingException
   */
  public abstract void loadServiceDefinitions(InputStream is) throws MessagingException;

  public abstract void setAlertListener(AlertListener listener) throws MessagingException; 
  
  public abstract AlertListener getAlertListener();
  
  public abstract List<Service> getRegisteredServices(); 
  
  
  /**
   * Closes the current <code>ServiceManager</code>.
   * 
   * @throws MessagingException
   */
  public static synchronized void close() throws MessagingException
  {
    // close() synchronizes on ServiceManager.class, the same monitor getInstance uses, so closing
    // and creating never interleave. Closing twice is a no-op.
    if (serviceManager == null)
    {
      return;
    }
    ClassLoader prevCl = Thread.currentThread().getContextClassLoader();
    try
    {
      serviceManager.closeManager();
    }
    catch (Throwable e)
    {
      logger.log(Level.WARN, "Unable to close ServiceManager "+ serviceManager.getName(), e);
      throw new MessagingException(MessagingException.S_SVCMGR_CLOSE_FAILED, MessagingException.Severity.MINOR, "Unable to close ServiceManager "+e.getMessage(), e.getCause() );
    }
    finally
    {
      // The manager is cleared even when closeManager throws. The next getInstance then builds a
      // fresh manager, and a failed close is not attempted again.
      serviceManager = null;
      Thread.currentThread().setContextClassLoader(prevCl);
    }
    logger.log(Level.DEBUG, "ServiceManager close");
  }
 
  /**
   * Unregister a service with EPR at the management tree.  
   * <p>This the the case of discrepancy between target MT state and MOM, be it broken target or disaster case.
   *     Has to keep manual records about what/when to de-register  
   * 
   * @param name
   * @param role
   * @throws MessagingException
   */
  public abstract void unregisterService(String name, MOMConstants.Role role) throws MessagingException;
  
  public abstract void unregisterService(Service service) throws MessagingException;

  /**
   * Access to ConfigurationManager instance in the same ClassLoader 
   */
  public abstract ConfigurationManager getConfigurationManager();

}
