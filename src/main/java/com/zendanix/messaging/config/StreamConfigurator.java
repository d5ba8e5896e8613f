/*
 * Serves configuration parsed from an InputStream given at construction, using the file
 * configurator's XML parsing with no file behind it. It is always read-only and refuses update
 * checks. Its name joins a fixed prefix with the stream's toString.
 */
package com.zendanix.messaging.config;

import com.zendanix.messaging.util.MessagingException;

import java.io.InputStream;
import java.util.Collection;

/**
 * This will be used when the configuration is supplied as an input stream.
 * This does not support update on a fly.
 */
class StreamConfigurator extends FileConfigurator {

    private InputStream inputStream;
    private String name;

    StreamConfigurator(InputStream inputStream) throws MessagingException {
        // The superclass gets no properties, and the stream is checked only after super returns.
        super(null);
        if ( inputStream == null )
            throw new MessagingException(MessagingException.C_XML_FILE_NOT_ACCESSIBLE,
                                         MessagingException.Severity.CRITICAL, "Invalid input stream");
        this.readOnly = true;
        this.inputStream = inputStream;
        StringBuilder sb = new StringBuilder("StreamConfigurator|");
        sb.append(inputStream.toString());
        name = sb.toString();
    }

    @Override
    public ServiceBindings getServiceBindings( String svcname, MOMConstants.Role role ) throws MessagingException {
        // The service name and role are ignored; each call parses the stream held since
        // construction.
        return parseXml( inputStream );

    }

    @Override
    public synchronized ServiceBindings checkForUpdates( Collection<String> svcNames ) throws MessagingException {
        // Always throws, since there is no source to re-read for changes.
        throw new MessagingException(MessagingException.C_XML_PROBLEM_WRITING_UPDATES, MessagingException.Severity.CRITICAL, "Not supported");
    }

    @Override
    public String getName() {
        return name;
    }
}
