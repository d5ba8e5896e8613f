package com.zendanix.messaging.config;

import com.zendanix.messaging.util.CloneUtils;
import com.zendanix.messaging.util.MessagingException;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Configuration manager reads the configuration information from configured configurators.
 * In addition to that - the configuration manager is responsible for
 * dispatching notifications of changes in the underlying configuration.
 */
public class ConfigurationManager implements ConfigObservable, ConfigurationManagerMBean {
	private static final Logger log = Logger.getLogger(ConfigurationManager.class);

	private final IPropertiesManager propertiesManager;
	private final boolean statisticsEnabled;

	private final List<IConfigurator> configurators = new ArrayList<>();
	/**
	 * Records the configurator that first supplied each service. Entries are added only, so a name
	 * stays bound to that configurator.
	 */
	private final Map<String, String> servicesToConfigurators = new HashMap<>(MOMDefaults.DEFAULT_MAP_CAPACITY);
	/**
	 * Map with serviceName as a key and ServiceAttributes as values
	 */
	private final Map<String, ServiceAttributes> serviceStore = new HashMap<>(MOMDefaults.DEFAULT_MAP_CAPACITY);

	/**
	 * Map for bindingName as a key and BindingAttributes as a value
	 */
	private final Map<String, BindingAttributes> bindingStore = new HashMap<>(MOMDefaults.DEFAULT_MAP_CAPACITY);
	/** ConfigObservers list of objects who implement ConfigObserver interface */
    private final Set<ConfigObserver> listeners = new CopyOnWriteArraySet<>();
	/** Timer which triggers checking for configuration changes. */
	private Timer timer;

	/**
	 * Guards serviceStore, bindingStore and servicesToConfigurators. Every change to them happens
	 * under the write lock.
	 */
	private final ReadWriteLock storesLock = new ReentrantReadWriteLock();

	/** Name of the change notifier MBean, when this manager registered it. */
	private ObjectName changeNotifierName;

	public ConfigurationManager(Properties properties) throws MessagingException {
		this(null, properties);
	}

	/**
	 * @param configurators - if not supplied, will be provided in properties
	 * @param properties
	 * @throws MessagingException
	 */
	public ConfigurationManager(List<IConfigurator> configurators, Properties properties) throws MessagingException {
		this.propertiesManager = new PropertiesManager(properties);
		// An empty list is treated like null, and configurators are then read from the properties.
		if (configurators == null || configurators.size() == 0) {
			createConfigurators(propertiesManager.getProperties());
		} else {
			this.configurators.addAll(configurators);
		}
		statisticsEnabled = propertiesManager.getBooleanProperty("mom.enableApiStatistics", "false");

		// prepare a list of configurators which can be updated
		List<IConfigurator> changeableConfigurators = new ArrayList<>();
		// Only configurators that are not read-only are polled by the timer. With none, no timer
		// starts, but invoke() still checks all configurators.
		for (IConfigurator configurator : this.configurators) {
			if (!configurator.isReadOnly()) {
				changeableConfigurators.add(configurator);
			}
		}
		if (changeableConfigurators.size() > 0) {
			long refreshInterval = propertiesManager.getLongProperty("config.refresh_interval", MOMDefaults.DEFAULT_REFRESH_INTERVAL);

			// Start the configuration update timer for changeable configurators.
			scheduleUpdates(changeableConfigurators, refreshInterval);
		}

		registerMBean();
	}

	/**
	 * Instantiate configurators registered in properties under <code>mom.config.configurators</code> property.
	 * Provided configurator class must implement <code>IConfigurator</code> and it must have a constructor with a single
	 * parameter of Properties type.
	 * If no configurators specified - default configurator will be created using provided properties.
	 *
	 * @param properties properties to be passed to configurator
	 * @throws MessagingException when cannot instantiate configurator
	 */
	private void createConfigurators(Properties properties) throws MessagingException {
		String configurators = null;
		if (properties != null) {
			configurators = properties.getProperty("mom.config.configurators");
		}

		// if no configurators, default is FileConfigurator
		if (configurators == null || "".equals(configurators.trim())) {
			log.info("Configurators not defined in properties - creating FileConfigurator");
			FileConfigurator fileConfigurator = new FileConfigurator(properties);
			this.configurators.add(fileConfigurator);
		} else {
			log.info("Configurators defined in properties - " + configurators);
			// Names are not trimmed, so the list must have no spaces around the commas.
			String[] configuratorFQNs = configurators.split(",");
			for (String configuratorClass : configuratorFQNs) {
				if (log.isDebugEnabled()) {
					log.debug("Instantiating configurator: " + configuratorClass);
				}
				try {
					// Any failure aborts construction with a MessagingException.
					Class clazz = Class.forName(configuratorClass);
					Constructor constructor = clazz.getConstructor(Properties.class);
					Object configuratorObj = constructor.newInstance(properties);
					if (configuratorObj instanceof IConfigurator) {
						this.configurators.add((IConfigurator) configuratorObj);
					} else {
						// wrong class configured in properties - it doesn't implement IConfigurator
						throw new MessagingException(MessagingException.C_ILLEGAL_CONFIGURATOR,
								MessagingException.Severity.CRITICAL,
								"Configurator class does not implement " + IConfigurator.class.getName()
								+ ": " + configuratorClass);
					}
				} catch (ClassNotFoundException e) {
					// cannot find the class
					log.error("Configurator class not found: " + configuratorClass, e);
					throw new MessagingException(MessagingException.C_ILLEGAL_CONFIGURATOR,
							MessagingException.Severity.CRITICAL,
							"Configurator class not found: " + configuratorClass,
							e);
				} catch (NoSuchMethodException e) {
					// Configurator declared in properties does not have provide constructor
					throw new MessagingException(MessagingException.C_ILLEGAL_CONFIGURATOR,
							MessagingException.Severity.CRITICAL,
							"Configurator class does not have required constructor: " + configuratorClass,
							e);
				} catch (InvocationTargetException e) {
					throw new MessagingException(MessagingException.C_ILLEGAL_CONFIGURATOR,
							MessagingException.Severity.CRITICAL,
							"Cannot call constructor: " + configuratorClass,
							e);
				} catch (InstantiationException e) {
					throw new MessagingException(MessagingException.C_ILLEGAL_CONFIGURATOR,
							MessagingException.Severity.CRITICAL,
							"Cannot instantiate: " + configuratorClass,
							e);
				} catch (IllegalAccessException e) {
					throw new MessagingException(MessagingException.C_ILLEGAL_CONFIGURATOR,
							MessagingException.Severity.CRITICAL,
							"Unable to call constructor: " + configuratorClass,
							e);
				}
			}
		}
	}

	@Override
	public void addListener(ConfigObserver observer) {
		if (log.isDebugEnabled()) {
			log.debug("Adding listener: " + observer);
		}
		listeners.add(observer);
	}

	@Override
	public void removeListener(ConfigObserver observer) {
		if (log.isDebugEnabled()) {
			log.debug("Removing listener: " + observer);
		}
		listeners.remove(observer);
	}

	@Override
	public void invoke() {
		// Passes true, so every configurator is asked even while the store is empty.
		checkForUpdates(configurators, true);
	}

	/**
	 * Asks the given configurators for updates of the known services and applies them to the stores.
	 * Unless checkOnEmptyStore is set, nothing is checked while the service store is empty
	 * and unavailable configurators are skipped.
	 */
	private void checkForUpdates(List<IConfigurator> configurators, boolean checkOnEmptyStore) {
		storesLock.writeLock().lock();
		try {
			for (IConfigurator configurator : configurators) {
				// In timer runs nothing is asked while the store is empty, and unavailable
				// configurators are skipped. With checkOnEmptyStore set, every configurator is
				// called regardless.
				if (checkOnEmptyStore || (serviceStore.size() > 0 && configurator != null && configurator.isAvailable())) {
					ServiceBindings updatedList = configurator.checkForUpdates(serviceStore.keySet());
					updateStores(updatedList, configurator.getName());
				}
			}
		} catch (MessagingException me) {
			log.warn("Error during config update task: " + me.getMessage(), me.getCause());
		} finally {
			storesLock.writeLock().unlock();
		}
	}

	@Override
	public IPropertiesManager getPropertiesManager() {
		return propertiesManager;
	}

	@Override
	public boolean isStatisticsEnabled() {
		return statisticsEnabled;
	}

	/**
	 * Read configuration and get details of a Service,
	 * as per the model (provider or client) in which the NAS container is running in.
	 *
	 * @param serviceName Name of the service as provided in the XML
	 * @param role        Role of the Node in the application
	 * @return ServiceSchema
	 * @throws MessagingException - when unable to find related service attributes or binding attributes for infrastructure
	 */
	public ServiceSchema getServiceSchema(String serviceName, MOMConstants.Role role) throws MessagingException {
		// A read lock cannot be upgraded to a write lock, so it is released before the write lock
		// is taken. Another thread may load the same service in that gap, which is why the store
		// is checked again under the write lock.
		storesLock.readLock().lock();
		try {
			if (serviceStore.containsKey(serviceName)) {
				return buildServiceSchema(serviceName, role);
			}
		} finally {
			storesLock.readLock().unlock();
		}

		// if not found - check configurators
		storesLock.writeLock().lock();
		try {
			if (serviceStore.containsKey(serviceName)) { // perhaps a concurrent thread already took care of this?
				return buildServiceSchema(serviceName, role);
			}

			// if not available yet - ask all configurators if they can find it
			for (IConfigurator configurator : configurators) {
				// A batch configurator delivers all of its services in one call and is skipped
				// once read. Other configurators are asked for this name only.
				boolean batchConfigurator = configurator instanceof IBatchConfigurator;
				if (batchConfigurator && (((IBatchConfigurator) configurator).isRead() || !configurator.isAvailable())) {
					continue; // batch configurator already read or not available
				}

				ServiceBindings svcSchemas;
				if (batchConfigurator) {
					svcSchemas = ((IBatchConfigurator) configurator).getServiceBindings();
				} else {
					svcSchemas = configurator.getServiceBindings(serviceName, role);
				}
				updateStores(svcSchemas, configurator.getName());
			}

			if (serviceStore.containsKey(serviceName)) {
				return buildServiceSchema(serviceName, role);
			}
		} finally {
			storesLock.writeLock().unlock();
		}
		throw new MessagingException(MessagingException.C_SERVICE_NOT_DEFINED,
				MessagingException.Severity.CRITICAL,
				serviceName + " service does not exist in the configuration");
	}

	/**
	 * The cleanup method on shutdown of the configuration manager.
	 */
	public void closeManager() {
		cancelUpdates();
		try {
			// Unregisters only what this instance registered itself.
			if (changeNotifierName != null)
				ManagementFactory.getPlatformMBeanServer().unregisterMBean(changeNotifierName);
		} catch (Exception e) {
			log.warn("Could not unregister change notifier MBean: ", e);
		}
	}

	/**
	 * Loads service schemas from the given XML stream into the stores.
	 *
	 * @param inputStream
	 * @throws MessagingException
	 */
	public void loadServiceSchemas(InputStream inputStream) throws MessagingException {
		storesLock.writeLock().lock();
		try {
			/*
			  1. Instantiate StreamConfigurator
			  2. Parse the XML - get the result
			  3. Store XML information in the maps.
			  */
			StreamConfigurator sConfigurator = new StreamConfigurator(inputStream);
			ServiceBindings svcSchemas = sConfigurator.parseXml(inputStream);

			updateStores(svcSchemas, sConfigurator.getName());
		} finally {
			storesLock.writeLock().unlock();
		}
	}

	/**
	 * Updates stores when new service schemas are loaded.
	 *
	 * @param serviceBindings the schema representation
	 * @return true when an entry is added or updated
	 * @throws MessagingException
	 */
	private boolean updateStores(ServiceBindings serviceBindings, String configuratorName) throws MessagingException {
		boolean hasUpdates = false;
		// A null batch changes nothing and reports no update.
		if (serviceBindings == null) return hasUpdates;

		Map<String, ServiceAttributes> newSvcAttrsMap = serviceBindings.getServiceAttributes();
		Map<String, BindingAttributes> newBindAttrsMap = serviceBindings.getBindingAttributes();
		List<String> updateList = new ArrayList<>(); //List of updated service schemas

		// Iterate over the new services
		for (Map.Entry<String, ServiceAttributes> e : newSvcAttrsMap.entrySet()) {
			String serviceName = e.getKey();

			String registeredConfiguratorName = servicesToConfigurators.get(serviceName);
			// A configurator may redefine its own services. The same name from a second
			// configurator aborts the whole batch, and services of the batch handled before it
			// stay stored.
			if (registeredConfiguratorName != null && !registeredConfiguratorName.equals(configuratorName)) {
				// services must be unique across all configurators. Two configurators with the same service is a misconfiguration
				log.error(serviceName + " is defined by more than one configurator");
				throw new MessagingException(MessagingException.C_DUPLICATE_SERVICE_NAMES, MessagingException.Severity.CRITICAL, serviceName + " is defined by more than one configurator");
			}

			if (serviceStore.containsKey(serviceName)) {
				if (!serviceStore.get(serviceName).equals(e.getValue())) {
					log.info("");
					hasUpdates = true;
					serviceStore.put(serviceName, e.getValue());
					addBindingToStore(e.getValue().getInfrastructure(), newBindAttrsMap);
					updateList.add(serviceName);
				} else {
					/*
					 * If the Service name is same as the existing service but
					 * the infrastructure section is changed, then also notify the listeners
					 * so that they can fetch updates from configuration manager
					 */
					for (String infra : e.getValue().getInfrastructure()) {
						if (newBindAttrsMap.containsKey(infra) && !newBindAttrsMap.get(infra).equals(bindingStore.get(infra))) {
							hasUpdates = true;
							addBindingToStore(e.getValue().getInfrastructure(), newBindAttrsMap);
							updateList.add(serviceName);
							break;
						}
					}
				}
			} else {
				// A service seen for the first time is stored without being added to updateList,
				// so listeners hear only of changes to services already known.
				hasUpdates = true;
				serviceStore.put(serviceName, e.getValue());
				addBindingToStore(e.getValue().getInfrastructure(), newBindAttrsMap);
				servicesToConfigurators.put(serviceName, configuratorName);
			}
		}

		// Callers hold the write lock while listeners run. A listener may call getServiceSchema on
		// the same thread, because the holder of the write lock may also take the read lock, but
		// other threads wait until it returns.
		if (updateList.size() > 0) {
			//Notify Observers
			notifyObservers(updateList);
		}

		return hasUpdates;
	}

	/**
	 * Notifies the listeners about updated services.
	 */
	private void notifyObservers(List<String> updateList) {
		// The set iterates over a snapshot, so listeners may be added or removed during
		// notification. A listener that throws stops the ones after it.
		for (ConfigObserver listener : listeners) {
			listener.onChange(updateList);
		}
	}

	/**
	 * Updates Binding Store with the bindings of the batch; a binding the batch lacks stays as it is.
	 *
	 * @param bindingNames
	 * @param newBindAttrsMap
	 */
	private void addBindingToStore(String[] bindingNames, Map<String, BindingAttributes> newBindAttrsMap) {
		for (String bName : bindingNames) {
			// A binding missing from the batch keeps its stored value.
			if (newBindAttrsMap.containsKey(bName)) {
				bindingStore.put(bName, newBindAttrsMap.get(bName));
			}
		}
	}

	/**
	 * Read the service attributes and the binding attributes from the Datastores
	 * and create a Service Schema for the given Service.
	 *
	 * @param svcName
	 * @param role - in which the NAS container is running in
	 * @return ServiceSchema, or null when the copy cannot be built
	 */
	private ServiceSchema buildServiceSchema(String svcName, MOMConstants.Role role) {
		ServiceAttributes serviceAttributes = serviceStore.get(svcName);
		// Bindings the store does not hold are left out of the schema without an error.
		List<BindingAttributes> bindingAttributes = getBindingAttributes(serviceAttributes.getInfrastructure());

		ServiceSchema serviceSchema = new ServiceSchema(svcName, serviceAttributes, bindingAttributes);
		ServiceSchema svcSchema = null;
		try {
			// The swap works on a deep copy, so neither the stores nor earlier callers see it.
			svcSchema = (ServiceSchema) CloneUtils.deepCopy(serviceSchema);
			/**
			 * If the container is running in provider model, the destinations and
			 * transformation types are swapped.
			 */
			if (role == MOMConstants.Role.PROVIDER) {
				String[] destSend = svcSchema.getServiceAttributes().getServiceOptions().getDestSendAttrs().getDestination();
				String[] destRecv = svcSchema.getServiceAttributes().getServiceOptions().getDestReceiveAttrs().getDestination();
				svcSchema.getServiceAttributes().getServiceOptions().getDestSendAttrs().setDestination(destRecv);
				svcSchema.getServiceAttributes().getServiceOptions().getDestReceiveAttrs().setDestination(destSend);

				int sendTransformation = svcSchema.getServiceAttributes().getSendTransformationType();
				int receiveTransformation = svcSchema.getServiceAttributes().getReceiveTransformationType();
				svcSchema.getServiceAttributes().setSendTransformationType(receiveTransformation);
				svcSchema.getServiceAttributes().setReceiveTransformationType(sendTransformation);
			}
		} catch (Exception e) {
			log.error("Error in building a deep copy of serviceSchema ", e);
		}

		return svcSchema;
	}

	/**
	 * Get BindingAttributes for a list of Infrastructure.
	 *
	 * @param bindNames
	 * @return
	 */
	private List<BindingAttributes> getBindingAttributes(String[] bindNames) {
		List<BindingAttributes> bindAttrList = new ArrayList<>(4);
		for (String name : bindNames) {
			if (bindingStore.containsKey(name)) {
				bindAttrList.add(bindingStore.get(name));
			}
		}

		return bindAttrList;
	}

	/**
	 * Register the MBean for ConfigurationManager.
	 */
	private void registerMBean() {
		try {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			// The name is fixed, so only the first manager in the JVM registers. Later ones leave
			// changeNotifierName null and do not unregister on close.
			ObjectName objName = new ObjectName("MOMConfig:type=ChangeNotifier");
			// register mBean only if not registered already
			if (!mbs.isRegistered(objName))
				changeNotifierName = mbs.registerMBean(this, objName).getObjectName();
		} catch (MalformedObjectNameException mone) {
			log.warn("Could not register change notifier MBean: ", mone);
		} catch (InstanceAlreadyExistsException iaee) {
			log.warn("Could not register change notifier MBean: ", iaee);
		} catch (NotCompliantMBeanException ncme) {
			log.warn("Could not register change notifier MBean: ", ncme);
		} catch (MBeanRegistrationException mre) {
			log.warn("Could not register change notifier MBean: ", mre);
		} catch (Exception e) {
			log.warn(e);
		}
	}

	/**
	 * Returns the end point name.
	 */
	@Override
	public String getEndPoint() {
		return "MOM";
	}

	public List<IConfigurator> getConfigurators() {
		// The live list is returned.
		return configurators;
	}

	public Set<ConfigObserver> getListeners() {
		return listeners;
	}

	/**
	 * Schedules timer with regular updates
	 * @param configurators list of configurators to periodically fetch new data
	 * @param period update period in milliseconds
	 */
	private void scheduleUpdates(List<IConfigurator> configurators, long period) {
		// A daemon thread, so the timer does not keep the JVM alive.
		timer = new Timer("MOM ConfigurationReader", true);
		// schedule() uses fixed delay, so a run that starts late pushes back the runs after it.
		timer.schedule(new UpdateTask(configurators), MOMDefaults.DEFAULT_INITIAL_DELAY, period);
	}

	/**
	 * Cancels the timer
	 */
	private void cancelUpdates() {
		if (timer != null) {
			// A running task is not interrupted, and a cancelled timer cannot be reused.
			timer.cancel();
		}
	}

	/**
	 * The timer task which is responsible for synchronizing the list of messaging services.
	 * This task is scheduled to run periodically.
	 */
	private class UpdateTask extends TimerTask {
		List<IConfigurator> configurators;

		public UpdateTask(List<IConfigurator> configurators) {
			this.configurators = configurators;
		}

		@Override
		public void run() {
			ConfigurationManager.this.checkForUpdates(configurators, false);
		}
	}

}
