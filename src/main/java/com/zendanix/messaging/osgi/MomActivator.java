/*
 * Ties the messaging ServiceManager's lifetime to the OSGi bundle: start publishes the shared
 * instance under the ServiceManager class name, and stop closes it before withdrawing that
 * registration.
 */
package com.zendanix.messaging.osgi;

import com.zendanix.messaging.service.ServiceManager;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class MomActivator implements BundleActivator {
  private static final Logger log = Logger.getLogger(MomActivator.class);

  /**
   * Registration of the ServiceManager with the OSGi registry. The ServiceManager is not
   * registered if the system property "mom.osgi.disableServiceManagerStart" is set to true.
   */
  private ServiceRegistration serviceManagerRegistration;

  public void start(BundleContext bundleContext) throws Exception {
    log.info("Starting MOM bundle");

    if (!Boolean.getBoolean("mom.osgi.disableServiceManagerStart")) {
      ServiceManager serviceManager = ServiceManager.getInstance();
      // Null properties register the service with no extra attributes; the returned handle is kept
      // so stop can unregister it.
      serviceManagerRegistration = bundleContext.registerService(
          ServiceManager.class.getName(), serviceManager, null);
    }

    log.info("MOM bundle started");
  }

  public void stop(BundleContext bundleContext) throws Exception {
    log.info("Stopping MOM bundle");

    // Close runs whether or not start registered anything, so only the unregister step depends on
    // the saved handle.
    ServiceManager.close();

    // The handle stays null when start skipped registration.
    if (serviceManagerRegistration != null) {
      serviceManagerRegistration.unregister();
    }

    log.info("MOM bundle stopped");
  }
}
