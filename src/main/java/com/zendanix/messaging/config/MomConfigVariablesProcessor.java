package com.zendanix.messaging.config;

import com.zendanix.messaging.util.MessagingException;
import com.zendanix.messaging.util.PropertyNotFoundException;
import com.zendanix.messaging.util.StreamUtils;
import com.zendanix.messaging.util.TextVariableParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Recognizes variables notation (${...}) in configuration properties The
 * following sources are scanned: <br/>
 * <li>- system (JRE) properties (e.g. 'user.dir'),
 * <li>- properties read externally during configuration.
 */
public class MomConfigVariablesProcessor {
	private static final Logger log = Logger.getLogger(MomConfigVariablesProcessor.class);

	/**
	 * Variables are resolved against the properties file first, then against JVM system
	 * properties. The file is read once in this constructor, but system properties are read again
	 * on every call to process.
	 */
	private final TextVariableParser systemPropertiesParser;
	private final TextVariableParser propertiesFileParser;
	private final Properties properties;

	public MomConfigVariablesProcessor(String propertiesFile,
			String configurationDirectory) throws MessagingException {
		if (log.isDebugEnabled()) {
			log.debug("Initializing variables processor. File: "
					+ propertiesFile + " directory: " + configurationDirectory);
		}

		systemPropertiesParser = new TextVariableParser();
		// A null file name disables the file pass. properties and propertiesFileParser are then
		// both null, and processFileProperties checks only the parser.
		if (propertiesFile == null) {
			log.info("Properties file based variables parser is disabled");
			properties = null;
			propertiesFileParser = null;
		} else {
			propertiesFileParser = new TextVariableParser();

			properties = new Properties();
			// try-with-resources closes the stream. An IOException from load or close becomes a
			// CRITICAL MessagingException, so construction fails instead of continuing without the
			// file.
			try (InputStream in = StreamUtils.getResourceAsStream(propertiesFile,
					configurationDirectory)) {
				properties.load(in);
			} catch (IOException e) {
				log.error("Cannot load variables' properties file");
				throw new MessagingException(
						MessagingException.C_XML_FILE_NOT_ACCESSIBLE,
						MessagingException.Severity.CRITICAL, "Cannot load resource: " + propertiesFile);
			}
		}
	}

	/**
	 * Performs replacement of variables found in the input with corresponding
	 * values found in one of the scopes. It also resolves dependencies among
	 * variables in a given scope. If a value of a variable contains a reference
	 * to another variable, then the latter should be defined in this scope or
	 * broader.
	 * 
	 * @param inputString
	 *            - string with variable references to be replaced with their
	 *            values
	 * @return input string with variable references replaced with their values
	 * @throws PropertyNotFoundException
	 *             when a variable is not found in any scope
	 */
	public String process(String inputString) throws PropertyNotFoundException {
		// A null input returns null, and neither parser runs.
		if (inputString == null) {
			return null;
		}

		String result = inputString;

		// If the file pass throws, result keeps the unchanged input, so the system pass sees the
		// original text. A PropertyNotFoundException from the system pass is not caught and
		// reaches the caller.
		try {
			result = processFileProperties(inputString);
			if (log.isDebugEnabled()) {
				log.debug("String after processing by properties file based parser: "
						+ result);
			}
		} catch (PropertyNotFoundException e) {
			// This is accepted
			log.warn("External property not found in file ", e);
		}

		// this is not accepted
		result = processSystemProperties(result);
		if (log.isDebugEnabled()) {
			log.debug("String after processing by system properties based parser: "
					+ result);
		}

		return result;
	}

	private String processFileProperties(String inputString)
			throws PropertyNotFoundException {
		if (propertiesFileParser == null) {
			return inputString;
		} else {
			return propertiesFileParser.renderValue(inputString, properties);
		}
	}

	private String processSystemProperties(String inputString)
			throws PropertyNotFoundException {
		// This reads the current System.getProperties() on each call, so system properties set
		// after construction are still applied.
		return systemPropertiesParser.renderValue(inputString,
				System.getProperties());
	}
}
