package com.zendanix.messaging.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class StreamUtils {
	private static final Logger log = Logger.getLogger(StreamUtils.class);

	/**
	 * Search order is the directory, then relative to this class, then the classpath root, then
	 * the thread context class loader. The first hit wins, and the caller owns and must close the
	 * returned stream.
	 */
	public static InputStream getResourceAsStream(String filename, String directory) throws MessagingException {

		InputStream inputStream = null;
		
		// Check the optional directory path, which might be on the filesystem.
		if (directory != null) {
			log.log(Level.DEBUG, "Checking for " + filename + " in directory " + directory);

			try {
				String absolutefName = directory + File.separator + filename;
				// The directory is parsed as a URL, so it needs a scheme such as "file:/etc/app".
				// A bare path throws MalformedURLException, which is logged, and the search then
				// falls through to the classpath.
				URL fileUrl = new URL(absolutefName);
				File file = new File(fileUrl.getFile());

				if (file.exists()) {
					log.log(Level.DEBUG, "Using file: " + file);
					
					return new FileInputStream(file);
				}
			}
			catch (MalformedURLException mue) {
				log.log(Level.WARN, "Error opening file: " + filename + " in directory " + directory, mue);
			} catch (FileNotFoundException e) {				
			}
		}

		log.log(Level.DEBUG, "Checking (Class) CLASSPATH for " + filename);
		// A name without a leading slash resolves relative to this class's package; the next try
		// with "/" searches the classpath root.
		inputStream = StreamUtils.class.getResourceAsStream(filename);
		if (inputStream != null)
			return inputStream;

		log.log(Level.DEBUG, "Checking (Class) CLASSPATH for /" + filename);
		inputStream = StreamUtils.class.getResourceAsStream("/" + filename);
		if (inputStream != null)
			return inputStream;

		//If we get here, give one more try using thread's classloader
		log.log(Level.DEBUG, "Checking (Thread) CLASSPATH for " + filename);
		
		// Class loader resource names are always absolute and take no leading slash.
		inputStream =  (Thread.currentThread().getContextClassLoader().getResourceAsStream(filename));
		
		if (inputStream == null) 
			//Even after searching in all these places the stream is null: throw a critical exception
			//as this is the end of the search.
			throw new MessagingException(MessagingException.C_XML_FILE_NOT_ACCESSIBLE, MessagingException.Severity.CRITICAL,
				"Resource not found: " + filename);

		return inputStream;
	}
}
