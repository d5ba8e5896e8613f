/*
 * Reads an XML messaging configuration, validates it against a schema found next to it, and turns
 * its infrastructures and serviceDefinitions sections into maps of BindingAttributes and
 * ServiceAttributes, wrapped together as ServiceBindings. Every public read first runs
 * linkToXMLFile once. That step resolves the file's URL from the configured directory or the
 * classpath, marks it read-only when it sits in a jar, a bundle or an unwritable file, and records
 * its timestamp. parseDoc builds the DOM, and the section parsers then pass every attribute value
 * through a MomConfigVariablesProcessor made from the root's optional properties attribute.
 * checkForUpdates re-parses only a writable file whose timestamp has changed.
 */
package com.zendanix.messaging.config;

import com.zendanix.messaging.util.MessagingException;
import com.zendanix.messaging.util.PropertyNotFoundException;
import com.zendanix.messaging.util.StreamUtils;
import com.zendanix.messaging.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * FileConfigurator parses the MOMConfig xml and constructs
 * ServiceBindings containing all the definitions.
 * 
 */
public class FileConfigurator implements IBatchConfigurator, IAggregableConfigurator

{
	/**
	 * Opened through StreamUtils with the same directory as the config file, both for the normal
	 * parse and again in the setValidating fallback of parseDoc.
	 */
	private static final String SCHEMA_FILE = "momconfig.xsd";
	private static final Logger log = Logger.getLogger(FileConfigurator.class);

    /**
     * Maximum length of RPPC Application id is 8 characters
     */
    public static final int RPPC_APP_ID_MAX_LENGTH = 8;
    
	/**
	 * Default name, replaced first by the "mom.config.xml.file" entry of the given properties and
	 * then by the system property of the same name, unless system properties are switched off.
	 */
	private String xmlFile = "momconfig.xml";
	/**
	 * Null means getURLForResource goes straight to the classpath; the value is also handed to
	 * StreamUtils and to every MomConfigVariablesProcessor.
	 */
	private String directory = null;
	/**
	 * Kept so parseServiceOptionsElement can read the startup-availability default from it; may be
	 * null, in which case MOMDefaults applies.
	 */
	private Properties properties;
	/**
	 * Read without a lock as a fast path by every public reader, and checked again inside the
	 * synchronized linkToXMLFile, so the file is linked at most once.
	 */
	private volatile boolean initialized = false;
	/**
	 * URL-decoded path of the resolved config file, used to build monitoredFile and in the update
	 * log message.
	 */
	private String xmlFilePath;
	/**
	 * Becomes true in linkToXMLFile for jar or bundle URLs, unwritable files, or when a
	 * SecurityException blocks the write check; while true, checkForUpdates never reloads.
	 */
	protected boolean readOnly;
	/**
	 * Assigned only when the file is not read-only, so checkIfModified relies on checkForUpdates
	 * returning early for read-only files.
	 */
	private File monitoredFile;
	/**
	 * Timestamp seen at the last check; -1 stands for a missing file, so both deleting and
	 * recreating the file count as changes.
	 */
	private long lastModified;

	/**
	 * Built once in the constructor from directory and xmlFile and returned by getName.
	 */
	private String name;

	/**
	 * Turns true only after getServiceBindings has parsed and checked the whole file without
	 * throwing.
	 */
	private volatile boolean read = false;

	/**
	 * Precedence example: properties give file "a.xml", the system property gives "b.xml" and the
	 * omit flag is unset, so xmlFile is "b.xml"; with mom.config.ommit_system_properties "true" it
	 * stays "a.xml". With null properties, only system properties and the defaults apply.
	 */
	public FileConfigurator(Properties properties) {

		this.properties = properties;
		boolean readSystemProperties = true;
		if (properties != null) {
			xmlFile = properties.getProperty("mom.config.xml.file", xmlFile);
			directory = properties.getProperty("mom.config.dir");

			// check whether system properties should be read 
			readSystemProperties = !Boolean.valueOf(properties.getProperty("mom.config.ommit_system_properties", "false"));
		}

		// Each system property falls back to the value already held, so an unset system property
		// leaves the earlier choice in place.
		if (readSystemProperties) {
			xmlFile = System.getProperty("mom.config.xml.file", xmlFile);
			directory = System.getProperty("mom.config.dir", directory);
		}

		// Example: directory "file:/etc/mom" with the default file gives
		// "FileConfigurator|file:/etc/mom|momconfig.xml"; without a directory it gives
		// "FileConfigurator|momconfig.xml".
		StringBuilder sb = new StringBuilder("FileConfigurator|");
		if (directory != null) {
			sb.append(directory);
			sb.append("|");
		}
		sb.append(xmlFile);
		name = sb.toString();
		if (log.isDebugEnabled()) {
			log.debug("Configurator's name: " + name);
		}
	}

	/**
	 * The whole file is parsed on every call, whatever service name or role is asked for.
	 */
	public ServiceBindings getServiceBindings(final String serviceName, MOMConstants.Role role) throws MessagingException {
		// serviceName is not used since the file configurator
		// does not take advantage of this
		return getServiceBindings();
	}

	/**
	 * Links the file if needed, opens it, parses and validates it through parseDoc, and closes the
	 * stream in the finally block even when parsing throws. getInfrastructures() and getServices()
	 * each call this, so each of them re-reads and re-validates the file on its own.
	 */
	private Element getDocumentRoot() throws MessagingException {
		if (!initialized) {
			linkToXMLFile();
		}

		InputStream xmlStream = StreamUtils.getResourceAsStream(xmlFile, directory);
		try {
			Document doc = parseDoc(xmlStream);
			return doc.getDocumentElement();
		} finally {
			try {
				xmlStream.close();
			} catch (IOException e) {
				log.warn("Cannot close XML config file stream", e);
			}
		}
	}

	/**
	 * Returns null when the document has no infrastructures element; a PropertyNotFoundException
	 * from the variables processor is rethrown as a critical MessagingException with
	 * C_XML_INCONSISTENT_DATA.
	 */
	@Override
	public Map<String, BindingAttributes> getInfrastructures() throws MessagingException {
		Element root = getDocumentRoot();
		String propertiesFile = getConfigPropertiesFileName(root);
		// A new processor is built for every call from the root's properties attribute and the
		// configured directory, so property-file changes are picked up on each read.
		MomConfigVariablesProcessor processor = new MomConfigVariablesProcessor(propertiesFile, directory);

		NodeList infrastructuresNodeList = root.getElementsByTagName("infrastructures");
		Element infrastructuresElement = XMLUtils.getFirstElement(infrastructuresNodeList, true);
		try {
			return infrastructuresElement == null ? null : this.getInfrastructures(infrastructuresElement, processor);
		} catch (PropertyNotFoundException e) {
			throw new MessagingException(MessagingException.C_XML_INCONSISTENT_DATA, MessagingException.Severity.CRITICAL, e.getMessage());
		}
	}

    /**
     * Returns null rather than the empty string that getAttribute would give when the root has no
     * properties attribute.
     */
    private String getConfigPropertiesFileName(Element root) {
	    // name of the properties file used by the variables processor
	    String propertiesFile = null;
	    if (root.hasAttribute("properties")) {
	        propertiesFile = root.getAttribute("properties");
	    }
	    return propertiesFile;
    }

	/**
	 * Unlike getDocumentRoot, the stream is closed inside parseXml; read is set only when parseXml
	 * returns normally.
	 */
	public ServiceBindings getServiceBindings() throws MessagingException {
		if (!initialized) {
			linkToXMLFile();
		}
		InputStream xmlStream = StreamUtils.getResourceAsStream(xmlFile, directory);
		ServiceBindings serviceBindings = parseXml(xmlStream);
		read = true;
		return serviceBindings;
	}

	/**
	 * @return whether the service bindings have been read from the xml
	 */
	public boolean isRead() {
		return read;
	}

	/**
	 * @param xmlStream reads xml document from input stream to pull
	 *           infrastructures section and services section to create
	 *           ServiceBindings
	 * @return ServiceBindings object
	 * @throws MessagingException is thrown if any error is encountered while
	 *            reading from xml stream
	 */
	protected ServiceBindings parseXml(InputStream xmlStream) throws MessagingException {
		// Parses the document, builds the infrastructures and services maps with one shared
		// processor, checks that every service refers only to defined infrastructures, and closes
		// the stream in the finally block on every path.
		try {
			Document doc = parseDoc(xmlStream);
			Element root = doc.getDocumentElement();

			String propertiesFile = getConfigPropertiesFileName(root);
			MomConfigVariablesProcessor processor = new MomConfigVariablesProcessor(propertiesFile, directory);

			// parse infrastructures
			NodeList infrastructuresElement = root.getElementsByTagName("infrastructures");
			// Infrastructures are parsed first because their key set is needed for the consistency
			// check below.
			Map<String, BindingAttributes> bindingAttributesMap = this.getInfrastructures(
			        XMLUtils.getFirstElement(infrastructuresElement, false), processor);

			// parse services
			NodeList servicesElement = root.getElementsByTagName("serviceDefinitions");
			Map<String, ServiceAttributes> serviceAttributesMap = this.getServices(
			        XMLUtils.getFirstElement(servicesElement, false), processor);

			// Check if there is any service which uses undefined infrastructure
			Set<String> infraNames = bindingAttributesMap.keySet();
			for (Map.Entry<String, ServiceAttributes> e : serviceAttributesMap.entrySet()) {
				List<String> infrastructures = Arrays.asList(e.getValue().getInfrastructure());
				if (!infraNames.containsAll(infrastructures)) {
					log.error(infrastructures + " has undefined infrastructure name");
					throw new MessagingException(MessagingException.C_XML_INCONSISTENT_DATA, MessagingException.Severity.CRITICAL,
					        infrastructures + " has undefined infrastructure name");
				}
			}

			return (new ServiceBindings(bindingAttributesMap, serviceAttributesMap));
		} catch (PropertyNotFoundException e) {
			// Any unresolved variable in either section ends up here as a critical
			// C_XML_INCONSISTENT_DATA error carrying the processor's message.
			throw new MessagingException(MessagingException.C_XML_INCONSISTENT_DATA, MessagingException.Severity.CRITICAL, e.getMessage());
		} finally {
			// The null check only guards the close call.
			if (xmlStream != null) {
				try {
					xmlStream.close();
				} catch (IOException e) {
					log.warn("Cannot close XML config file stream", e);
				}
			}
		}
	}

	/**
	 * Returns null when there is nothing to reload and fresh ServiceBindings when the file
	 * changed. Linking comes first, so readOnly, monitoredFile and lastModified are set before
	 * they are tested.
	 */
	public ServiceBindings checkForUpdates(Collection<String> serviceNames) throws MessagingException {
		// serviceNames is not used since the file configurator does not take
		// advantage of this
		if (!initialized) {
			linkToXMLFile();
		}

		if (log.isDebugEnabled()) {
			log.debug("Checking for Timestamp Changes to file.." + xmlFilePath);
			log.debug("Current timestamp: " + lastModified);
		}

		// Files inside a jar or bundle, or files that cannot be written, are never reloaded, so
		// this always returns null for them.
		if (isReadOnly()) {
			return null;
		}

		if (checkIfModified()) {
			return getServiceBindings();
		} else {
			return null;
		}
	}

	/**
	 * Uses inequality, not a later-than test, so a timestamp moving backwards also counts as a
	 * change. lastModified is updated before it returns true, so the next call reports no change
	 * until the file changes again.
	 */
	public boolean checkIfModified() {
		// default is to check the timestamp
		long newModified = monitoredFile.exists() ? monitoredFile.lastModified() : -1;
		if (log.isDebugEnabled()) {
			log.debug("New timestamp: " + newModified);
		}

		if (newModified != lastModified) {
			lastModified = newModified;
			log.log(Level.INFO, "Config XML has been updated, fetching data..");
			return true;
		} else {
			log.log(Level.DEBUG, "XML was not modified since the last fetch");
			return false;
		}
    }

	/**
	 * Always true: a file source is treated as reachable regardless of the file's state.
	 */
	public boolean isAvailable() {
		return true;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public String getName() {
		return name;
	}

	public String getXmlFile() {
		return xmlFile;
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * Walks the element children of serviceDefinitions and turns each into ServiceAttributes keyed
	 * by its processed name. Names are compared after processing, so two raw names that resolve to
	 * the same value collide and raise C_DUPLICATE_SERVICE_NAMES.
	 */
	private Map<String, ServiceAttributes> getServices(Element srvsElement, final MomConfigVariablesProcessor processor)
	        throws MessagingException, PropertyNotFoundException {
		Map<String, ServiceAttributes> svcAttrsMap = new HashMap<String, ServiceAttributes>(MOMDefaults.DEFAULT_MAP_CAPACITY);

		// The svcDefnElement is a <serviceDefinition> tag
		// Sample:
		// <serviceDefinition name="defn1" infrastructure="bindingname" recvTimeOut="60">
		// <destination reply="testQueue" request="testQueue">
		// <serviceOptions>
		// <send maxThreads="" minThreads=""/>
		// <receive ASF="" ackMode="" maxThreads="" minThreads="" transacted=""/>
		// </serviceOptions>
		// </destination>
		// </serviceDefinition>

		// The <serviceDefinition> tag
		NodeList svcDefnList = srvsElement.getChildNodes();
		// Whitespace text and other non-element children are skipped, so only element children
		// count as definitions.
		for (int j = 0; j < svcDefnList.getLength(); j++) {
			if (svcDefnList.item(j).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			Element svcDefnElement = (Element) svcDefnList.item(j);

			String svcDefnName = processor.process(svcDefnElement.getAttribute("name"));
			if (svcAttrsMap.containsKey(svcDefnName)) {
				log.error("Configuration file defines more than one service with the same name: " + svcDefnName);
				throw new MessagingException(MessagingException.C_DUPLICATE_SERVICE_NAMES, MessagingException.Severity.CRITICAL,
				        "Duplicate service definition found: " + svcDefnName);
			}

			// Infrastructure name e.g. WMQ1
			String infraName = processor.process(svcDefnElement.getAttribute("infrastructure"));
			if (log.isDebugEnabled()) {
				log.debug("Infrastructure Name: " + infraName);
			}

			// reply timeout is optional attribute
			int recvTimeOut = MOMDefaults.DEFAULT_MOM_RECV_TIMEOUT;
			// DOM getAttribute returns an empty string for an absent attribute; an empty result
			// keeps the default timeout.
			String tmpRecvTime = processor.process(svcDefnElement.getAttribute("recvTimeOut"));

			// A non-numeric or out-of-range value becomes a critical C_XML_VALIDATION_FAILED error
			// through parseInteger.
			if ((tmpRecvTime != null) && (tmpRecvTime.length() > 0)) {
				recvTimeOut = parseInteger(tmpRecvTime, "recvTimeOut");
			}

			// Only the exact strings "SECONDS" and "MILLISECONDS" are recognised; anything else,
			// including lowercase spellings, keeps MOMDefaults.DEFAULT_TIMEUNIT without an error.
			TimeUnit recvTimeOutUnit = MOMDefaults.DEFAULT_TIMEUNIT;
			String tunit = processor.process(svcDefnElement.getAttribute("recvTimeOutTimeUnit"));
			if ("SECONDS".equals(tunit)) {
				recvTimeOutUnit = TimeUnit.SECONDS;
			} else if ("MILLISECONDS".equals(tunit)) {
				recvTimeOutUnit = TimeUnit.MILLISECONDS;
			}

			// send transformation optional attribute
			int sendTransformationType = MOMConstants.TransformationType.BYTES.value();
			// The result is a bit set that starts with the BYTES value; every listed token's value
			// is ORed into it.
			String tmpSendTransType = processor.process(svcDefnElement.getAttribute("sendTransformation"));

			// Spaces are removed and tokens are upper-cased before the enum lookup. Example:
			// "bytes, Bytes" gives two BYTES tokens and leaves the value unchanged. A leading
			// comma yields an empty token, and valueOf("") fails with C_XML_VALIDATION_FAILED;
			// trailing empty tokens are dropped by split.
			if ((tmpSendTransType != null) && (tmpSendTransType.length() > 0)) {
				String tokens[] = tmpSendTransType.replace(" ", "").split(",");

				for (String token : tokens) {
					String transformation = token.toUpperCase();
					try {
						sendTransformationType |= MOMConstants.TransformationType.valueOf(transformation).value();
					} catch (IllegalArgumentException e) {
						log.error("Wrong value for send transformation type: " + transformation);
						throw new MessagingException(MessagingException.C_XML_VALIDATION_FAILED, MessagingException.Severity.CRITICAL,
						        "Wrong value for send transformation type: " + transformation);
					}
				}
			}
			log.log(Level.DEBUG, "Send Transformation Type: " + sendTransformationType);

			int receiveTransformationType = MOMConstants.TransformationType.BYTES.value();
			// Same token handling as for sendTransformation, applied to the receive side.
			String tmpReceiveTransType = processor.process(svcDefnElement.getAttribute("receiveTransformation"));

			if ((tmpReceiveTransType != null) && (tmpReceiveTransType.length() > 0)) {
				String tokens[] = tmpReceiveTransType.replace(" ", "").split(",");

				for (String token : tokens) {
					String transformation = token.toUpperCase();
					try {
						receiveTransformationType |= MOMConstants.TransformationType.valueOf(transformation).value();
					} catch (IllegalArgumentException e) {
						log.error("Wrong value for receive transformation type: " + transformation);
						throw new MessagingException(MessagingException.C_XML_VALIDATION_FAILED, MessagingException.Severity.CRITICAL,
						        "Wrong value for receive transformation type: " + transformation);
					}
				}
			}
			log.log(Level.DEBUG, "Receive Transformation Type: " + receiveTransformationType);

			// Boolean.valueOf yields true only for "true" in any letter case, so any other present
			// value gives false; an absent attribute keeps the default given here.
			boolean enableExceptionUnMarshalling = getBooleanAttributeSafe(svcDefnElement,
			        "enableExceptionUnMarshalling", false, processor);

			boolean oneway = getBooleanAttributeSafe(svcDefnElement, "oneway", false, processor);

			// multiReply optional attribute
			boolean multiReply = getBooleanAttributeSafe(svcDefnElement, "multiReply", false, processor);

            // Create a map of outstanding messages - threading and performance
            // tradeoffs
            boolean useAsyncMap = getBooleanAttributeSafe(svcDefnElement, "useAsyncMessageMap", true, processor);

			if (log.isDebugEnabled()) {
				log.debug("Service Definition Name: " + svcDefnName);
			}

			// only one child <destination> tag
			NodeList svcDefnChildren = svcDefnElement.getChildNodes();

			// The <destination> tag
			Element destElement = XMLUtils.getFirstElement(svcDefnChildren, false);

			// When reply is absent, the receive side uses the request destination, so both
			// directions share one destination.
			String sendDestName = processor.process(destElement.getAttribute("request"));
			log.log(Level.DEBUG, "Send Destination Name: " + sendDestName);

			DestinationSendAttributes dstnSendAttrs = new DestinationSendAttributes(sendDestName);

			DestinationReceiveAttributes dstnRecvAttrs;
			if (destElement.hasAttribute("reply")) {
				String receiveDestName = processor.process(destElement.getAttribute("reply"));
				log.log(Level.DEBUG, "Receive Destination Name: " + receiveDestName);
				dstnRecvAttrs = new DestinationReceiveAttributes(receiveDestName);
			} else {
				dstnRecvAttrs = new DestinationReceiveAttributes(sendDestName);
			}

			// The non-JMS client flag applies to both send and receive side
			if (destElement.hasAttribute("nonJMSClient")) {
				String type = processor.process(destElement.getAttribute("nonJMSClient"));
				if (dstnSendAttrs != null) {
					dstnSendAttrs.setNonJMSClient(Boolean.valueOf(type));
				}
				if (dstnRecvAttrs != null) {
					dstnRecvAttrs.setNonJMSClient(Boolean.valueOf(type));
				}
			}

			// Service options are parsed last because they set more fields on the send and receive
			// attributes created just above.
			ServiceOptions svcOptions = parseServiceOptionsElement(destElement, dstnSendAttrs, dstnRecvAttrs, processor);

			ServiceAttributes svc = new ServiceAttributes(infraName, recvTimeOut, recvTimeOutUnit,
			        enableExceptionUnMarshalling, oneway, multiReply, useAsyncMap,
			        sendTransformationType, receiveTransformationType, svcOptions);

			log.debug(" Created service definition " + svcDefnName + svc.toString());

			// Put only after every attribute has parsed, so a failing definition leaves nothing
			// half-registered.
			svcAttrsMap.put(svcDefnName, svc);
		}

		return svcAttrsMap;
	}

	/**
	 * Walks the element children of infrastructures and turns each into BindingAttributes keyed by
	 * its processed name. No duplicate check is made here, so a later infrastructure with the same
	 * name replaces the earlier entry.
	 */
	private Map<String, BindingAttributes> getInfrastructures(Element infrasElement,final MomConfigVariablesProcessor processor)
	        throws PropertyNotFoundException, MessagingException {
		Map<String, BindingAttributes> bindNameAttrsMap = new HashMap<String, BindingAttributes>(MOMDefaults.DEFAULT_MAP_CAPACITY);

		// The infraElement is an <infrastructure> tag in the XML
		// the name of this tag is what will key into it from the service
		// definitions
		// Sample:
		// <infrastructures>
		// <infrastructure name="name1" host="mq.example" port="8080" channel="foo"
		// connectionFactory="cf1"
		// connectionType="weblogic"
		// contextFactory="xyz"
		// connUser="foo"/>
		// </infrastructures>
		NodeList infraList = infrasElement.getChildNodes();
		for (int i = 0; i < infraList.getLength(); i++) {
			if (infraList.item(i).getNodeType() != Node.ELEMENT_NODE) {
				// Must be a text node
				continue;
			}

			Element infraElement = (Element) infraList.item(i);

			String infraName = processor.process(infraElement.getAttribute("name"));
			if (log.isDebugEnabled()) {
				log.debug("Infra name: " + infraName);
			}
			String host = processor.process(infraElement.getAttribute("host"));
			// Parsed with Integer.parseInt directly rather than through parseInteger, so a bad
			// port surfaces as NumberFormatException instead of MessagingException.
			int port = Integer.parseInt(processor.process(infraElement.getAttribute("port")));
			String channel = processor.process(infraElement.getAttribute("channel"));

			String connectionFactory = processor.process(infraElement.getAttribute("connectionFactory"));

			String connectionType = processor.process(infraElement.getAttribute("connectionType"));

			String contextFactory = processor.process(infraElement.getAttribute("contextFactory"));
			// Optional string attributes come back as an empty string when absent, never null.
			String pkgPrefixes = getStringAttributeSafe(infraElement, "pkgPrefixes", processor);
			// With no reconnectAttempts attribute the attempt count is Integer.MAX_VALUE.
			int reconnectAttempts = getIntAttributeSafe(infraElement, "reconnectAttempts", Integer.MAX_VALUE, processor);
			long reconnectInterval = MOMDefaults.DEFAULT_RECONNECT_INTERVAL;
			// Present but non-numeric values become C_XML_VALIDATION_FAILED through parseLong; an
			// absent attribute keeps MOMDefaults.DEFAULT_RECONNECT_INTERVAL.
			if (infraElement.hasAttribute("reconnectInterval")) {
                reconnectInterval = parseLong(processor.process(infraElement.getAttribute("reconnectInterval")), "reconnectInterval");
            }
			
			TimeUnit reconnectTimeUnit = MOMDefaults.DEFAULT_TIMEUNIT;
			// As with other unit attributes, only "SECONDS" or "MILLISECONDS" change the unit;
			// other values silently keep the default.
			if (infraElement.hasAttribute("reconnectIntervalTimeUnit")) {
				String tunit = processor.process(infraElement.getAttribute("reconnectIntervalTimeUnit"));
				if ("SECONDS".equals(tunit)) {
					reconnectTimeUnit = TimeUnit.SECONDS;
				}
				else if ("MILLISECONDS".equals(tunit)) {
					reconnectTimeUnit = TimeUnit.MILLISECONDS;
				}
			}

			String user = getStringAttributeSafe(infraElement, "connUser", processor);
			String password = getStringAttributeSafe(infraElement, "connPassword", processor);
			String brokerPubQueue = getStringAttributeSafe(infraElement, "brokerPubQueue", processor);
			String brokerSubQueue = getStringAttributeSafe(infraElement, "brokerSubQueue", processor);
			String failoverType = getStringAttributeSafe(infraElement, "failoverType", processor);
			log.debug("Connection Type" + connectionType);
			long onGetInhibitSleepTimeMillis = MOMDefaults.DEFAULT_ON_GET_INHIBIT_SLEEP_TIME;
			// Optional; an absent attribute keeps MOMDefaults.DEFAULT_ON_GET_INHIBIT_SLEEP_TIME.
			if (infraElement.hasAttribute("onGetInhibitSleepTimeMillis")) {
			    onGetInhibitSleepTimeMillis = parseLong(processor.process(infraElement.getAttribute("onGetInhibitSleepTimeMillis")), "onGetInhibitSleepTimeMillis");
			}
			
			bindNameAttrsMap.put(infraName, new BindingAttributes(infraName, host, port, channel, contextFactory,
			        connectionFactory, pkgPrefixes, connectionType, failoverType, reconnectAttempts, reconnectInterval, reconnectTimeUnit,
			        user, password, brokerPubQueue, brokerSubQueue, onGetInhibitSleepTimeMillis));
		}

		return bindNameAttrsMap;
	}

	/**
	 * Compiles the schema from SCHEMA_FILE, tries to attach it with
	 * DocumentBuilderFactory.setSchema through reflection, and falls back to setValidating with
	 * JAXP schema attributes when that call throws InvocationTargetException. It then configures
	 * the factory, parses with FileErrorHandler and maps failures to critical MessagingExceptions.
	 */
	private Document parseDoc(InputStream xmlStream) throws MessagingException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		Method method = null;
		try {
			// If the lookup fails, method stays null and the reflective invoke below is skipped.
			method = DocumentBuilderFactory.class.getMethod("setSchema", javax.xml.validation.Schema.class);
		} catch (NoSuchMethodException nsme) {
			log.log(Level.INFO, "setSchema method not found");
		}

		// This first schema stream is closed in the finally block right after compilation, whether
		// or not compilation succeeds.
		InputStream schemaStream = StreamUtils.getResourceAsStream(SCHEMA_FILE, directory);
		Source schemaSource = new javax.xml.transform.stream.StreamSource(schemaStream);

		SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		Schema schema;
		DocumentBuilder builder;

		try {
			// A schema that cannot be compiled stops parsing with C_XML_PARSING_FAILED before the
			// config file is read.
			schema = schemaFactory.newSchema(schemaSource);
		} catch (SAXException se) {
			throw new MessagingException(MessagingException.C_XML_PARSING_FAILED, MessagingException.Severity.CRITICAL,
			        "Schema file for config could not be parsed", se);
		} finally {
			try {
				schemaStream.close();
			} catch (IOException ioe) {
				log.log(Level.DEBUG, "Could not close schema stream", ioe);
			}
		}

		try {
			if (method != null) {
				method.invoke(factory, schema);
			}
		} catch (IllegalArgumentException iare) {
			throw new MessagingException(MessagingException.C_XML_VALIDATION_FAILED, MessagingException.Severity.CRITICAL,
			        "Error validating  XML configuration file", iare);
		} catch (IllegalAccessException iae) {
			throw new MessagingException(MessagingException.C_XML_VALIDATION_FAILED, MessagingException.Severity.CRITICAL,
			        "Error validating  XML configuration file", iae);
		} catch (InvocationTargetException ite) {
			// The schema stream is opened again because the first one was already closed; the new
			// stream is handed to the factory as the schema source attribute.
			log.log(Level.INFO, "Using setValidating() for validating the XML");

			String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
			String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
			String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";

			factory.setValidating(true);

			// Set Schema to be used
			factory.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
			schemaStream = StreamUtils.getResourceAsStream(SCHEMA_FILE, directory);

			factory.setAttribute(JAXP_SCHEMA_SOURCE, schemaStream);

		} catch (Exception e) {
			// Any other exception thrown by invoke is only logged, and parsing goes on with
			// whatever validation settings the factory has.
			log.log(Level.INFO, "Exception invoking setSchema - method not found", e);
		}

		// These settings reduce comment and whitespace nodes in the tree, but the child walks in
		// this class still skip non-element nodes themselves.
		factory.setIgnoringComments(true);
		factory.setIgnoringElementContentWhitespace(true);
		factory.setNamespaceAware(true);

		// Do not resolve external entities from the configuration file
		try {
			// If the parser rejects either feature, the failure is logged at DEBUG and parsing
			// continues.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException pce) {
			log.log(Level.DEBUG, "Could not disable external entities", pce);
		}

		Document doc = null;

		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException pce) {
			throw new MessagingException(MessagingException.C_XML_PARSING_FAILED, MessagingException.Severity.CRITICAL,
			        "Error parsing  XML configuration file", pce);

		}

		try {
			// FileErrorHandler rethrows warnings as well as errors, so any schema complaint
			// becomes C_XML_VALIDATION_FAILED; I/O and other failures become C_XML_PARSING_FAILED.
			builder.setErrorHandler(new FileErrorHandler());
			doc = builder.parse(xmlStream);
		} catch (SAXException se) {
			throw new MessagingException(MessagingException.C_XML_VALIDATION_FAILED, MessagingException.Severity.CRITICAL,
			        "XML does not adhere to Schema - validation errors: ", se);
		} catch (Exception e) {
			throw new MessagingException(MessagingException.C_XML_PARSING_FAILED, MessagingException.Severity.CRITICAL,
			        "Error parsing  XML configuration file", e);
		} finally {
			try {
				// Closes whichever schema stream the variable holds now, which in the fallback
				// path is the one handed to the factory.
				schemaStream.close();
			} catch (IOException ioe) {
				log.log(Level.DEBUG, "Could not close schema stream", ioe);
			}
		}
		return doc;
	}

	/**
	 * Returns the default when the attribute is absent; a present value goes through the processor
	 * and Long.parseLong, so a bad number throws NumberFormatException.
	 */
	private static long getLongAttributeSafe(Element element, String attribute, long defaultValue,
			final MomConfigVariablesProcessor processor) throws PropertyNotFoundException {
		long value = defaultValue;

		if (element.hasAttribute(attribute)) {

			value = Long.parseLong(processor.process(element.getAttribute(attribute)));
		}
		return value;
	}

	/**
	 * Same pattern for int values; used for reconnectAttempts.
	 */
	private static int getIntAttributeSafe(Element infraElement, String attribute, int defaultValue,
			final MomConfigVariablesProcessor processor) throws PropertyNotFoundException {
		int value = defaultValue;

		if (infraElement.hasAttribute(attribute)) {
			value = Integer.parseInt(processor.process(infraElement.getAttribute(attribute)));
		}
		return value;
	}

	/**
	 * Absent attributes yield an empty string, so callers never receive null.
	 */
	private String getStringAttributeSafe(Element infraElement, String attribute, final MomConfigVariablesProcessor processor)
			throws PropertyNotFoundException {
		String value = "";

		if (infraElement.hasAttribute(attribute)) {
			value = processor.process(infraElement.getAttribute(attribute));
		}
		return value;
	}

	/**
	 * Reads the element that follows destination as a sibling. Its first element child must be the
	 * send element and the next one the receive element; any later elements are optional, unknown
	 * names are ignored, and a repeated name keeps the last value. Without such a sibling,
	 * defaults are returned.
	 */
	private ServiceOptions parseServiceOptionsElement(Element destElement, DestinationSendAttributes dstnSendAttrs,
			DestinationReceiveAttributes dstnRecvAttrs, final MomConfigVariablesProcessor processor)
			throws MessagingException {
		Element sendElement, receiveElement;
		boolean supportJMSProperties = false;
		// Precedence example: the MOMDefaults value, then
		// "mom.startup.infrastructures.at_least_one_available" from properties, then an
		// atLeastOneInfrastructureAvailable element, each overriding the one before.
		boolean atLeastOneAvailable = MOMDefaults.DEFAULT_AT_LEAST_ONE_INFRASTRUCTURE_AVAILABLE_AT_STARTUP;
		if (properties != null) {
			atLeastOneAvailable = Boolean.valueOf(properties.getProperty("mom.startup.infrastructures.at_least_one_available",
			        MOMDefaults.DEFAULT_AT_LEAST_ONE_INFRASTRUCTURE_AVAILABLE_AT_STARTUP.toString()));
		}
		boolean noLocal = false;
		ListenerStoppingAttributes listenerStoppingAttributes = null;

		try {
			Element svcOptionsElement = XMLUtils.getNextSiblingElement(destElement);

			if (null != svcOptionsElement) {
				NodeList svcOptionsChildren = svcOptionsElement.getChildNodes();
				// The send and receive parsers are called before the optional loop; they mutate
				// the attribute objects passed into this method.
				sendElement = XMLUtils.getFirstElement(svcOptionsChildren, false);
				parseSendElement(dstnSendAttrs, sendElement, processor);

				receiveElement = XMLUtils.getNextSiblingElement(sendElement);
				parseReceiveElement(dstnRecvAttrs, receiveElement, processor);

				// optional service options follow the receive element
				Element serviceOption = XMLUtils.getNextSiblingElement(receiveElement);
				while (serviceOption != null) {
					if ("supportJMSProperties".equals(serviceOption.getNodeName())) {
						// Element text is processed like attribute values, so variables can appear
						// there too; anything but "true" gives false.
						supportJMSProperties = Boolean.valueOf(processor.process(serviceOption.getTextContent()));
					} else if ("atLeastOneInfrastructureAvailable".equals(serviceOption.getNodeName())) {
						atLeastOneAvailable = Boolean.valueOf(processor.process(serviceOption.getTextContent()));
					} else if ("noLocal".equals(serviceOption.getNodeName())) {
						noLocal = Boolean.valueOf(processor.process(serviceOption.getTextContent()));
					} else if ("listenerStopping".equals(serviceOption.getNodeName())) {
						// listenerStopping reads waitTime and concurrent with defaults when
						// absent.
						long waitTime = getLongAttributeSafe(serviceOption,
								"waitTime", 
								MOMDefaults.DEFAULT_LISTENER_STOPPING_WAIT_TIME,
								processor);
						boolean concurrent = getBooleanAttributeSafe(serviceOption,
								"concurrent", 
								false,
								processor);
						TimeUnit waitTimeUnit = MOMDefaults.DEFAULT_LISTENER_STOPPING_WAIT_TIME_UNIT;
						if (serviceOption.hasAttribute("waitTimeUnit")) {
							// Unlike the other unit fields, this uses TimeUnit.valueOf, so any
							// TimeUnit constant name such as MINUTES is accepted, and an unknown
							// name throws IllegalArgumentException out of this method.
							waitTimeUnit = TimeUnit.valueOf(processor.process(serviceOption.getAttribute("waitTimeUnit")));
						}
						listenerStoppingAttributes = new ListenerStoppingAttributes(concurrent, waitTime, waitTimeUnit);
					}
					serviceOption = XMLUtils.getNextSiblingElement(serviceOption);
				}

				log.log(Level.DEBUG, "Support JMS properties: " + supportJMSProperties);
				log.log(Level.DEBUG, "At least one infrastructure must be available on startup: "
						+ atLeastOneAvailable);
				log.log(Level.DEBUG, "NoLocal: " + noLocal);
				// A default ListenerStoppingAttributes is used when no listenerStopping element
				// appeared.
				if (listenerStoppingAttributes == null) {
					listenerStoppingAttributes = new ListenerStoppingAttributes();
				}

				// Create the serviceOption object

				return new ServiceOptions(dstnSendAttrs, dstnRecvAttrs, supportJMSProperties, atLeastOneAvailable, noLocal, listenerStoppingAttributes);
			}
		} catch (PropertyNotFoundException e) {
			// An unresolved variable anywhere in the options becomes a critical
			// C_XML_INCONSISTENT_DATA error.
			throw new MessagingException(MessagingException.C_XML_INCONSISTENT_DATA, MessagingException.Severity.CRITICAL, e.getMessage());
		}

		// Reached only when the destination has no following sibling element; the JMS-properties
		// and noLocal flags are then false.
		return new ServiceOptions(dstnSendAttrs, dstnRecvAttrs, false, atLeastOneAvailable, false, new ListenerStoppingAttributes());
	}

	/**
	 * Every receive attribute is optional and is set only when present, except transacted, which
	 * is always set and is false when absent.
	 */
	private void parseReceiveElement(DestinationReceiveAttributes dstnRecvAttrs, Element receiveElement, final MomConfigVariablesProcessor processor)

	        throws PropertyNotFoundException, MessagingException {

		if (receiveElement.hasAttribute("minThreads")) {
			// Numbers go through parseInteger, so bad values give C_XML_VALIDATION_FAILED naming
			// the attribute.
			int minThreads = parseInteger(processor.process(receiveElement
					.getAttribute("minThreads")), "minThreads");
			
			log.log(Level.DEBUG, "Min threads: " + minThreads);
			dstnRecvAttrs.setMinThreadCount(minThreads);
		}

		if (receiveElement.hasAttribute("maxThreads")) {
			int maxThreads = parseInteger(processor.process(receiveElement
					.getAttribute("maxThreads")), "maxThreads");
			
			log.log(Level.DEBUG, "Max threads: " + maxThreads);
			dstnRecvAttrs.setMaxThreadCount(maxThreads);
		}

		// Transacted is an optional attribute in the configuration
		if (receiveElement.hasAttribute("transacted")) {
			boolean transacted = Boolean.valueOf(processor.process(receiveElement
					.getAttribute("transacted")));
			
			log.log(Level.DEBUG, "Transacted: " + transacted);
			dstnRecvAttrs.setTransacted(transacted);
		} else {
			log.log(Level.DEBUG, "Transacted: " + false);
			dstnRecvAttrs.setTransacted(false);
		}

		if (receiveElement.hasAttribute("selector")) {
			String selector = processor.process(receiveElement
					.getAttribute("selector"));
			
			log.log(Level.DEBUG, "Selector: " + selector);
			dstnRecvAttrs.setSelector(selector);
		}

		if (receiveElement.hasAttribute("ASF")) {
			String asfModel = processor.process(receiveElement.getAttribute("ASF"));
			
			log.log(Level.DEBUG, "ASF: " + asfModel);
			// Only "true" in any letter case turns the ASF model on.
			dstnRecvAttrs.setAsfModel(Boolean.valueOf(asfModel));
		}

		if (receiveElement.hasAttribute("ackMode")) {
			String ackMode = processor.process(receiveElement
					.getAttribute("ackMode"));
			
			log.log(Level.DEBUG, "Receive Ack Mode: " + ackMode);
			
			String ackModeValue = null;
			// customAckModeValue is read only together with ackMode; null is passed when it is
			// absent.
			if (receiveElement.hasAttribute("customAckModeValue")) {
			    ackModeValue = processor.process(receiveElement
                   .getAttribute("customAckModeValue"));
			}
			dstnRecvAttrs.setAckMode(ackMode, ackModeValue);
		}
		
		if (receiveElement.hasAttribute("dispatchPolicy")) {
			String dispatchPolicy = processor.process(receiveElement
					.getAttribute("dispatchPolicy"));
			log.log(Level.DEBUG, "Dispatch policy: " + dispatchPolicy);
			// An empty value leaves the policy unset; otherwise valueOf needs the exact,
			// case-sensitive constant name, and an unknown name raises C_XML_VALIDATION_FAILED.
			if (dispatchPolicy.length() > 0) {
				try {
					dstnRecvAttrs.setDispatchPolicy(MOMConstants.DispatchPolicy.valueOf(dispatchPolicy));
				} catch (IllegalArgumentException e) {
					log.error("Wrong value for DispatchPolicy: " + dispatchPolicy);
					throw new MessagingException(MessagingException.C_XML_VALIDATION_FAILED, MessagingException.Severity.CRITICAL,
							"Wrong value for DispatchPolicy: " + dispatchPolicy);
				}
			}
		}

		if (receiveElement.hasAttribute("dispatchTimeoutMillis")) {
			// Stored as a boxed Long produced by parseLong.
			Long dispatchTimeout = parseLong(processor.process(receiveElement
					.getAttribute("dispatchTimeoutMillis")), "dispatchTimeoutMillis");
			dstnRecvAttrs.setDispatchTimeoutMillis(dispatchTimeout);
		}
		if (receiveElement.hasAttribute("dispatchRetriesCount")) {
			Long retriesCount = parseLong(processor.process(receiveElement
					.getAttribute("dispatchRetriesCount")), "dispatchRetriesCount");
			dstnRecvAttrs.setDispatchRetriesCount(retriesCount);
		}
	}

	/**
	 * Integer.valueOf accepts an optional sign and digits only. Example: "60" gives 60, while "",
	 * " 60" or "3000000000" throw NumberFormatException, which becomes C_XML_VALIDATION_FAILED
	 * naming the attribute.
	 */
	private int parseInteger(String attributeValue, String attributeName) throws MessagingException {
		try {
		    return Integer.valueOf(attributeValue);
        } catch (NumberFormatException e) {
            log.error("Attribute " + attributeName + "=" + attributeValue + " is not a number");
            throw new MessagingException(MessagingException.C_XML_VALIDATION_FAILED, MessagingException.Severity.CRITICAL,
                    attributeName +  " is not a number: " + attributeValue);
        }
	}
	
	/**
	 * Same as parseInteger but for the long range.
	 */
	private long parseLong(String attributeValue, String attributeName) throws MessagingException {
		try {
		    return Long.valueOf(attributeValue);
        } catch (NumberFormatException e) {
            log.error("Attribute " + attributeName + "=" + attributeValue + " is not a number");
            throw new MessagingException(MessagingException.C_XML_VALIDATION_FAILED, MessagingException.Severity.CRITICAL,
                    attributeName +  " is not a number: " + attributeValue);
        }
	}
	
	/**
	 * Sets send attributes only when present, except transacted, which is always set, and
	 * compressionThreshold, which falls back to its default. Numeric values go through
	 * parseInteger or parseLong; fixed-width fields are checked by validateLength.
	 */
	private void parseSendElement(DestinationSendAttributes dstnSendAttrs, Element sendElement,
			final MomConfigVariablesProcessor processor) throws PropertyNotFoundException,
			MessagingException {

		if (sendElement.hasAttribute("minThreads")) {
			int minThreads = parseInteger(processor.process(sendElement
					.getAttribute("minThreads")), "minThreads");
			
			log.log(Level.DEBUG, "Min threads: " + minThreads);
			dstnSendAttrs.setMinThreadCount(minThreads);
		}

		if (sendElement.hasAttribute("maxThreads")) {
			int maxThreads = parseInteger(processor.process(sendElement
					.getAttribute("maxThreads")), "maxThreads");
			
			log.log(Level.DEBUG, "Max threads: " + maxThreads);
			dstnSendAttrs.setMaxThreadCount(maxThreads);
		}

		TimeUnit timeToLiveUnit = MOMDefaults.DEFAULT_TIMEUNIT;
		// When the attribute is present, an unrecognised value still stores the default unit on
		// the send attributes.
		if (sendElement.hasAttribute("timeToLiveTimeUnit")) {
			String ttlunit = processor.process(sendElement.getAttribute("timeToLiveTimeUnit"));
			if ("SECONDS".equals(ttlunit)) {
				timeToLiveUnit = TimeUnit.SECONDS;
			}
			else if ("MILLISECONDS".equals(ttlunit)) {
				timeToLiveUnit = TimeUnit.MILLISECONDS;
			}

			log.log(Level.DEBUG, "TimeToLiveUnit: " + timeToLiveUnit);
			dstnSendAttrs.setTimeToLiveUnit(timeToLiveUnit);
		}

		if (sendElement.hasAttribute("timeToLive")) {
			int timeToLive = parseInteger(processor.process(sendElement
					.getAttribute("timeToLive")), "timeToLive");
			
			log.log(Level.DEBUG, "TimeToLive: " + timeToLive);
			dstnSendAttrs.setTimeToLive(timeToLive);
		}

		if (sendElement.hasAttribute("producerPooled")) {
			boolean pooled = Boolean.valueOf(processor.process(sendElement
					.getAttribute("producerPooled")));
			
			log.log(Level.DEBUG, "Pooled: " + pooled);
			dstnSendAttrs.setProducerPooled(pooled);
		}

		if (sendElement.hasAttribute("useReplyTo")) {
			boolean useReplyTo = Boolean.valueOf(processor.process(sendElement
					.getAttribute("useReplyTo")));
			
			log.log(Level.DEBUG, "useReplyTo: " + useReplyTo);
			dstnSendAttrs.setUseReplyTo(useReplyTo);
		}

		if (sendElement.hasAttribute("transacted")) {
			boolean transactedSend = Boolean.valueOf(processor.process(sendElement
					.getAttribute("transacted")));
			
			log.log(Level.DEBUG, "Transacted: " + transactedSend);
			dstnSendAttrs.setTransacted(transactedSend);
		} else {
			log.log(Level.DEBUG, "Transacted: " + false);
			dstnSendAttrs.setTransacted(false);
		}

		if (sendElement.hasAttribute("producerPoolSize")) {
			int poolSize = parseInteger(processor.process(sendElement
					.getAttribute("producerPoolSize")), "producerPoolSize");
			
			log.log(Level.DEBUG, "Producer PoolSize: " + poolSize);
			dstnSendAttrs.setProducerPoolSize(poolSize);
		}

		MOMConstants.LoadBalancerType loadBalancerType = MOMDefaults.DEFAULT_LOAD_BALANCER_TYPE;
		if (sendElement.hasAttribute("loadBalancerType")) {
			String lbType = processor.process(sendElement.getAttribute("loadBalancerType"));
			// An empty value keeps DEFAULT_LOAD_BALANCER_TYPE, which is still stored because the
			// attribute was present; an unknown name fails validation.
			if (lbType.length() > 0) {
				try {
					loadBalancerType = MOMConstants.LoadBalancerType.valueOf(lbType);
				} catch (IllegalArgumentException e) {
					log.error("Wrong load balancer type: " + lbType);
					throw new MessagingException(MessagingException.C_XML_VALIDATION_FAILED, MessagingException.Severity.CRITICAL,
							"Wrong load balancer type: " + lbType);
				}
			}

			log.log(Level.DEBUG, "LoadBalancerType: " + loadBalancerType);
			dstnSendAttrs.setLoadBalancerType(loadBalancerType);
		}

		if (sendElement.hasAttribute("priority")) {
			int priority = parseInteger(processor.process(sendElement
					.getAttribute("priority")), "priority");
			
			log.log(Level.DEBUG, "Priority: " + priority);
			dstnSendAttrs.setPriority(priority);
		}

		if (sendElement.hasAttribute("ackMode")) {
			String ackMode = processor.process(sendElement.getAttribute("ackMode"));
			log.log(Level.DEBUG, "Ack Mode: " + ackMode);
			
			String ackModeValue = null;
			if (sendElement.hasAttribute("customAckModeValue")) {
			    ackModeValue = processor.process(sendElement
                   .getAttribute("customAckModeValue"));
			}
			dstnSendAttrs.setAckMode(ackMode, ackModeValue);
		}

		if (sendElement.hasAttribute("deliveryMode")) {
			String deliveryMode = processor.process(sendElement.getAttribute("deliveryMode"));
			
			log.log(Level.DEBUG, "Delivery Mode: " + deliveryMode);
			dstnSendAttrs.setDeliveryMode(deliveryMode);
		}

		if (sendElement.hasAttribute("msgRetryAttempts")) {
			int msgRetryAttempts = parseInteger(processor.process(sendElement
					.getAttribute("msgRetryAttempts")), "msgRetryAttempts");
			
			log.log(Level.DEBUG, "MsgRetryAttempts: " + msgRetryAttempts);
			dstnSendAttrs.setRetryCount(msgRetryAttempts);
		}

		TimeUnit msgRetryIntervalUnit = MOMDefaults.DEFAULT_TIMEUNIT;
		// Same recognition rule as timeToLiveTimeUnit: only SECONDS or MILLISECONDS change it, and
		// the result is stored whenever the attribute exists.
		if (sendElement.hasAttribute("msgRetryIntervalTimeUnit")) {
			String retryUnit = processor.process(sendElement.getAttribute("msgRetryIntervalTimeUnit"));
			if ("SECONDS".equals(retryUnit)) {
				msgRetryIntervalUnit = TimeUnit.SECONDS;
			}
			else if ("MILLISECONDS".equals(retryUnit)) {
				msgRetryIntervalUnit = TimeUnit.MILLISECONDS;
			}

			log.log(Level.DEBUG, "msgRetryIntervalUnit: " + msgRetryIntervalUnit);
			dstnSendAttrs.setRetryIntervalUnit(msgRetryIntervalUnit);
		}

		if (sendElement.hasAttribute("msgRetryInterval")) {
			int msgRetryInterval = parseInteger(processor.process(sendElement
					.getAttribute("msgRetryInterval")), "msgRetryInterval");
			
			log.log(Level.DEBUG, "msgRetryInterval: " + msgRetryInterval);
			dstnSendAttrs.setRetryInterval(msgRetryInterval);
		}

		if (sendElement.hasAttribute("compressionThreshold")) {
			int compressionThreshold = parseInteger(processor.process(sendElement
					.getAttribute("compressionThreshold")), "compressionThreshold");
			
			log.log(Level.DEBUG, "compressionThreshold: " + compressionThreshold);
			dstnSendAttrs.setCompressionThreshold(compressionThreshold);
		} else {
			log.log(Level.DEBUG, "compressionThreshold: 0");
			// With no compressionThreshold attribute, MOMDefaults.DEFAULT_COMPRESSION_THRESHOLD is
			// stored.
			dstnSendAttrs.setCompressionThreshold(MOMDefaults.DEFAULT_COMPRESSION_THRESHOLD);
		}

		if (sendElement.hasAttribute("compressionThresholdUnit")) {
			String compressionThresholdUnit = processor.process(sendElement
					.getAttribute("compressionThresholdUnit"));
			// Only the four exact names change the unit; any other value stores
			// DEFAULT_COMPRESSION_THRESHOLD_UNIT.
			MOMConstants.CompressionThresholdUnit thresholdUnit = MOMDefaults.DEFAULT_COMPRESSION_THRESHOLD_UNIT;
			if ("BYTES"
					.equals(compressionThresholdUnit)) {
				thresholdUnit = MOMConstants.CompressionThresholdUnit.BYTES;
			} else if ("KILOBYTES"
					.equals(compressionThresholdUnit)) {
				thresholdUnit = MOMConstants.CompressionThresholdUnit.KILOBYTES;
			} else if ("MEGABYTES"
					.equals(compressionThresholdUnit)) {
				thresholdUnit = MOMConstants.CompressionThresholdUnit.MEGABYTES;
			} else if ("GIGABYTES"
					.equals(compressionThresholdUnit)) {
				thresholdUnit = MOMConstants.CompressionThresholdUnit.GIGABYTES;
			}

			log.log(Level.DEBUG, "compressionThresholdUnit: " + thresholdUnit);
			dstnSendAttrs.setCompressionThresholdUnit(thresholdUnit);
		}

		// RPPC Specific Attributes
		if (sendElement.hasAttribute("RPPCApplID")) {
			String applId = processor.process(sendElement.getAttribute("RPPCApplID"));
			// Length limits: ApplID up to RPPC_APP_ID_MAX_LENGTH, city code, client host name,
			// subsystem user and destination up to 4, carrier code up to 3. Example: a
			// nine-character ApplID fails with C_XML_VALIDATION_FAILED.
			validateLength("RPPCApplID", applId, RPPC_APP_ID_MAX_LENGTH);
			
			log.log(Level.DEBUG, "ApplID: " + applId);
			dstnSendAttrs.setRppcApplID(applId);
		}

		if (sendElement.hasAttribute("RPPCSubSystemUser")) {
			String ssu = processor.process(sendElement
					.getAttribute("RPPCSubSystemUser"));
			validateLength("RPPCSubSystemUser", ssu, 4);
			
			log.log(Level.DEBUG, "SSU: " + ssu);
			dstnSendAttrs.setRppcSubSystemUser(ssu);
		}

		if (sendElement.hasAttribute("RPPCSubSystemDest")) {
			String ssdest = processor.process(sendElement
					.getAttribute("RPPCSubSystemDest"));
			validateLength("RPPCSubSystemDest", ssdest, 4);
			
			log.log(Level.DEBUG, "SSDest: " + ssdest);
			dstnSendAttrs.setRppcSubSystemDest(ssdest);
		}

		if (sendElement.hasAttribute("RPPCClientHostName")) {
			String chname = processor.process(sendElement
					.getAttribute("RPPCClientHostName"));
			validateLength("RPPCClientHostName", chname, 4);
			
			log.log(Level.DEBUG, "ClientHostname: " + chname);
			dstnSendAttrs.setRppcClientHostName(chname);
		}

		if (sendElement.hasAttribute("RPPCCarrierCode")) {
			String carrier = processor.process(sendElement
					.getAttribute("RPPCCarrierCode"));
			validateLength("RPPCCarrierCode", carrier, 3);
			
			log.log(Level.DEBUG, "CarrierCode: " + carrier);
			dstnSendAttrs.setRppcCarrierCode(carrier);
		}

		if (sendElement.hasAttribute("RPPCCityCode")) {
			String citycode = processor.process(sendElement
					.getAttribute("RPPCCityCode"));
			validateLength("RPPCCityCode", citycode, 4);
			log.log(Level.DEBUG, "CityCode: " + citycode);
			
			dstnSendAttrs.setRppcCityCode(citycode);
		}

		if (sendElement.hasAttribute("RPPCEbcdicConversion")) {
			// Only "true" in any letter case turns on the conversion.
			boolean convertToEBCDIC = Boolean.valueOf(processor.process(sendElement
					.getAttribute("RPPCEbcdicConversion")));
			
			log.log(Level.DEBUG, "ConvertToEBCDIC: " + convertToEBCDIC);
			dstnSendAttrs.setRppcConvertToEBCDIC(convertToEBCDIC);
		}
		// end RPPC specific attributes

		if (sendElement.hasAttribute("countingLBThreshold")) {
			// The counting load-balancer settings are independent and each is set only when its
			// attribute is present.
			int countingLBThreshold = parseInteger(processor.process(sendElement
					.getAttribute("countingLBThreshold")), "countingLBThreshold");
			log.log(Level.DEBUG, "CountingLBThreshold: " + countingLBThreshold);
			dstnSendAttrs.setCountingLBThreshold(countingLBThreshold);
		}

		if (sendElement.hasAttribute("countingLBSortingFactor")) {
			int countingLBSortingFactor = parseInteger(processor.process(sendElement
					.getAttribute("countingLBSortingFactor")), "countingLBSortingFactor");
			log.log(Level.DEBUG, "CountingLBSortingFactor: " + countingLBSortingFactor);
			dstnSendAttrs.setCountingLBSortingFactor(countingLBSortingFactor);
		}

		if (sendElement.hasAttribute("countersResetStep")) {
			long countersResetStep = parseLong(processor.process(sendElement
					.getAttribute("countersResetStep")), "countersResetStep");
			log.log(Level.DEBUG, "CountersResetStep: " + countersResetStep);
			dstnSendAttrs.setCountersResetStep(countersResetStep);
		}

		if (sendElement.hasAttribute("countingLBRecycleThreshold")) {
			long recycleThreshold = parseLong(processor.process(sendElement
					.getAttribute("countingLBRecycleThreshold")), "countingLBRecycleThreshold");
			log.log(Level.DEBUG, "CountingLBRecycleThreshold: " + recycleThreshold);
			dstnSendAttrs.setCountingLBRecycleThreshold(recycleThreshold);
		}

		if (sendElement.hasAttribute("replyToQMgr")) {
			// replyToQMgr and replyToQ are stored as processed strings without checks.
			String replyToQMgr = processor.process(sendElement.getAttribute("replyToQMgr"));
			log.log(Level.DEBUG, "ReplyToQMgr: " + replyToQMgr);
			dstnSendAttrs.setReplyToQMgr(replyToQMgr);
		}

		if (sendElement.hasAttribute("replyToQ")) {
			String replyToQ = processor.process(sendElement.getAttribute("replyToQ"));
			log.log(Level.DEBUG, "ReplyToQ: " + replyToQ);
			dstnSendAttrs.setReplyToQ(replyToQ);
		}
	}
	
	/**
	 * Only an upper bound is checked, in UTF-16 chars; an empty value passes.
	 */
	private void validateLength(String attributeName, String attributeValue, int attributeMaxLength) throws MessagingException {
		if (attributeValue.length() > attributeMaxLength) {
			log.error("Too long attribute value: " + attributeName + "=" + attributeValue);
			throw new MessagingException(MessagingException.C_XML_VALIDATION_FAILED, MessagingException.Severity.CRITICAL,
					attributeName + " is too long: " + attributeValue);
		}
	}

	/**
	 * Tries, in order, the configured directory, this class's loader with a leading slash, and the
	 * context loader with and then without the slash; if all miss, C_XML_FILE_NOT_ACCESSIBLE is
	 * thrown.
	 */
	private URL getURLForResource(String filename) throws MessagingException {
		if (directory != null) {
			log.log(Level.DEBUG, "Checking for " + filename + " in directory " + directory);
			try {
				String absolutefName = directory + File.separator + filename;
				// The directory must be in URL form. Example: "file:/opt/cfg" plus "momconfig.xml"
				// gives "file:/opt/cfg/momconfig.xml" on Unix; a plain path throws
				// MalformedURLException, which is logged, and the classpath is tried instead.
				URL fileUrl = new URL(absolutefName);

				File file = new File(fileUrl.getFile());

				// A directory URL is returned only when the file exists there; otherwise the
				// search falls through to the classpath.
				if (file.exists()) {
					log.log(Level.DEBUG, "Using file: " + file);
					return fileUrl;
				}
			} catch (MalformedURLException mue) {
				log.log(Level.WARN, "Error opening file: " + filename + " in directory " + directory, mue);
			}
		}

		log.log(Level.DEBUG, "Checking CLASSPATH for /" + filename);
		// A leading slash makes Class.getResource resolve from the classpath root rather than from
		// this class's package.
		URL url = FileConfigurator.class.getResource("/" + filename);

		if (url == null)
		{
			log.log(Level.DEBUG, "Checking context CLASSPATH for /" + filename);
			url = Thread.currentThread().getContextClassLoader().getResource("/" + filename);
		}

		if (url == null) {
			log.log(Level.DEBUG, "Checking Context CLASSPATH for " + filename);
			url = Thread.currentThread().getContextClassLoader().getResource(filename);
		}

		if (url == null) {

			throw new MessagingException(MessagingException.C_XML_FILE_NOT_ACCESSIBLE, MessagingException.Severity.CRITICAL,
			        "Resource not found: " + filename);
		}

		return url;
	}

	/**
	 * Locate the xml configuration file and determine whether
	 * it can be monitored for changes
	 * 
	 * @throws MessagingException if the XML file is not found
	 */

	private synchronized void linkToXMLFile() throws MessagingException {
		// Rechecked under the lock because callers test initialized without it, so several threads
		// may reach this method.
		if (initialized) {
			return;
		}
		try {
			URL xmlFileUrl = getURLForResource(xmlFile);

			// files inside a jar or bundle cannot be written
			if ((xmlFileUrl != null) && ((xmlFileUrl.getPath().indexOf("!/") > 0) || (xmlFileUrl.getProtocol()
					.startsWith("bundle")))) {
				// A "!/" in the path marks an entry inside a jar, for example
				// jar:file:/x.jar!/momconfig.xml; such files, and bundle URLs, cannot be monitored
				// or written.
				log.log(Level.INFO, "Config XML file " + xmlFile + " resides in a jar or bundle");
				readOnly = true;
			}

			// Percent escapes are decoded, so "%20" in the URL becomes a space, letting the File
			// below point at the real path.
			xmlFilePath = URLDecoder.decode(xmlFileUrl.getPath(), "UTF-8");
			log.log(Level.INFO, "XML file used for config: " + xmlFileUrl);
		} catch (UnsupportedEncodingException uee) {
			throw new MessagingException(MessagingException.C_XML_FILE_NOT_ACCESSIBLE, MessagingException.Severity.CRITICAL,
			        "Unable to access XML configuration file using UTF-8 encoding", uee);
		}

		if (!readOnly) {

			monitoredFile = new File(xmlFilePath);
			if (monitoredFile != null) {
				// A missing file is recorded as -1, the same marker checkIfModified uses.
				lastModified = monitoredFile.exists() ? monitoredFile.lastModified() : -1;
			}

			try {
				// An unwritable file is treated like a jar entry, so checkForUpdates never reloads
				// it.
				if (!monitoredFile.canWrite()) {
					readOnly = true;
				}
			} catch (SecurityException e) {
				// if there is any security manager - we do not want to write
				readOnly = true;
			}
		}

		// Set last, after readOnly, monitoredFile and lastModified, so a thread that sees the
		// volatile flag as true also sees those fields.
		initialized = true;
	}

	/**
	 * Returns the default when the attribute is absent; otherwise only "true" in any letter case
	 * gives true.
	 */
	private boolean getBooleanAttributeSafe(Element element, String attribute, boolean defaultValue,
			final MomConfigVariablesProcessor processor) throws PropertyNotFoundException {
		boolean value = defaultValue;

		if (element.hasAttribute(attribute)) {
			value = Boolean.valueOf(processor.process(element.getAttribute(attribute)));
		}
		return value;
	}

	/**
	 * Returns null when the document has no serviceDefinitions element. Unlike parseXml, it does
	 * not check the infrastructure names against the infrastructures section.
	 */
	@Override
	public Map<String, ServiceAttributes> getServices() throws MessagingException {
		Element root = getDocumentRoot();
		String propertiesFile = getConfigPropertiesFileName(root);
		MomConfigVariablesProcessor processor = new MomConfigVariablesProcessor(propertiesFile, directory);

		NodeList serviceDefsNodeList = root.getElementsByTagName("serviceDefinitions");
		Element serviceDefsElement = XMLUtils.getFirstElement(serviceDefsNodeList, true);
		try {
			return serviceDefsElement == null ? null : this.getServices(serviceDefsElement, processor);
		} catch (PropertyNotFoundException e) {
			throw new MessagingException(MessagingException.C_XML_INCONSISTENT_DATA, MessagingException.Severity.CRITICAL, e.getMessage());
		}
	}

	/**
	 * Rethrows every warning, error and fatal error, so even a parser warning aborts the parse and
	 * reaches parseDoc as a SAXException.
	 */
	public class FileErrorHandler implements ErrorHandler {
		@Override
		public void warning(SAXParseException spe) throws SAXParseException {
			throw spe;
		}

		@Override
		public void error(SAXParseException spe) throws SAXParseException {
			throw spe;
		}

		@Override
		public void fatalError(SAXParseException spe) throws SAXParseException {
			throw spe;
		}
	}
}
