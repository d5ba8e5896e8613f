/*
 * Builds one file configurator for each comma-separated name in mom.config.multifile.files and
 * presents them together as a single batch configurator. The constructor creates all per-file
 * configurators up front. getServiceBindings merges every file's infrastructures and services into
 * one ServiceBindings, and rejects the result if a service names an infrastructure that no file
 * defines. checkForUpdates asks the files in turn whether they changed; at the first one that did,
 * it rebuilds the whole merged view. The set counts as read-only only when every file is
 * read-only, and then update checks are skipped.
 */
package com.zendanix.messaging.config;

import com.zendanix.messaging.util.MessagingException;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Aggregates several FileConfigurators, one per file name listed in the
 * mom.config.multifile.files property, and merges their configuration.
 */
public class MultiFileConfigurator implements IBatchConfigurator {
    private static final Logger log = org.apache.log4j.Logger.getLogger(MultiFileConfigurator.class);
    private final Map<String,IAggregableConfigurator> fileToConfigurator;
    /**
     * Volatile, so a thread calling isRead sees a flag set by a merge on another thread. It stays
     * false until a merge passes validation.
     */
    private volatile boolean read = false;
    private String name;
    private boolean readOnly;

    public MultiFileConfigurator( Properties properties ) throws MessagingException {
        if ( properties == null )
            throw new IllegalArgumentException("Properties cannot be null");
        String fileNamesProperty = properties.getProperty( "mom.config.multifile.files" );
        // Names are split on commas only, without trimming, so "a.xml, b.xml" gives the second
        // name as " b.xml".
        String[] fileNames = fileNamesProperty == null ? null : fileNamesProperty.split(",");
        if (fileNames == null || fileNames.length == 0)
            throw new MessagingException(MessagingException.C_ILLEGAL_CONFIGURATOR_CONFIGURATION, MessagingException.Severity.CRITICAL ,
                    "Illegal mom.config.multifile.files property value: "+fileNamesProperty);
        fileToConfigurator = new HashMap<String,IAggregableConfigurator>(fileNames.length);
        Properties props = new Properties();
        // The per-file keys set below go into this copy, not into the caller's Properties.
        props.putAll(properties);
        // Starts true and is ANDed with each file's flag, so one writable file makes the whole set
        // writable.
        readOnly = true;
        StringBuilder sb = new StringBuilder("MultiFileConfigurator|");
        for (String fileName : fileNames ) {
            props.setProperty( "mom.config.xml.file", fileName );
            props.setProperty( "mom.config.ommit_system_properties", "true" );
            FileConfigurator configurator = new FileConfigurator( props );
            sb.append(fileName).append("|");
            fileToConfigurator.put(fileName, configurator);
            readOnly &= configurator.isReadOnly();
        }
        // For the files a.xml and b.xml the name is "MultiFileConfigurator|a.xml|b.xml|".
        name = sb.toString();
        if ( log.isDebugEnabled())
            log.debug("Configurator's name: "+name);
    }

    /* Returns the merged configuration of all files, regardless of service and role */
    public ServiceBindings getServiceBindings( String service_name, MOMConstants.Role role ) throws MessagingException {
        return getServiceBindings();
    }

    /* Returns the merged configuration if any of the files was modified, null otherwise */
    public ServiceBindings checkForUpdates( Collection<String> serviceNames ) throws MessagingException {
        // Read-only sets are never checked, so callers get null as if nothing had changed.
        if ( isReadOnly() )
            return null;
        // Stops at the first modified file; the remaining files are not asked in this pass.
        for (IAggregableConfigurator configurator : fileToConfigurator.values() )
            if ( configurator.checkIfModified() )
                return getServiceBindings();
        return null;
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public String getName() {
        return name;
    }

    public Set<String> getFileNames() {
        return fileToConfigurator.keySet();
    }

    public ServiceBindings getServiceBindings() throws MessagingException {
        Map<String,BindingAttributes> infrastructuresMap = new HashMap<String, BindingAttributes>();
        Map<String,ServiceAttributes> servicesMap = new HashMap<String, ServiceAttributes>();
        for (IAggregableConfigurator configurator : fileToConfigurator.values() ) {
            // Null maps are skipped. When a key appears in more than one file, putAll keeps the
            // value from whichever configurator the HashMap iteration visits last, and that order
            // need not follow the file list.
            Map<String, BindingAttributes> infrastructures = configurator.getInfrastructures();
            if (infrastructures != null )
                infrastructuresMap.putAll( infrastructures );
            Map<String, ServiceAttributes> services = configurator.getServices();
            if (services != null)
                servicesMap.putAll( services );
        }
        //Every infrastructure used by a service must be defined in one of the files.
        Set<String> infraNames = infrastructuresMap.keySet();
        // Every infrastructure name of each service must be a key of the merged infrastructure
        // map. For example, a service naming "a,b" when only "a" is defined throws, and read stays
        // false.
        for (Map.Entry<String,ServiceAttributes> e : servicesMap.entrySet() ) {
            List<String> infrastructuresList = Arrays.asList(e.getValue().getInfrastructure());
            if (!infraNames.containsAll(infrastructuresList))
                throw new MessagingException( MessagingException.C_XML_INCONSISTENT_DATA, MessagingException.Severity.CRITICAL ,
                        infrastructuresMap + " has undefined infrastructure name");
        }
        read = true;
        return new ServiceBindings(infrastructuresMap,servicesMap);
    }

    public boolean isRead() {
        return read;
    }
}
