/*
 * Turns path-separated strings into URL arrays for class loading, and prints a class loader's
 * parent chain as text. There are two URL forms: one URL per classpath entry, or one per file with
 * a given suffix found under listed directories. The classpath form builds each URL through
 * formatURL and drops entries that fail to parse. The directory form walks each directory with
 * getFileListing. getClassLoaderTree collects the chain that displayClassLoaderTree prints, boot
 * loader first.
 */
package com.zendanix.messaging.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ClassLoaderUtils
{
	private static final Logger logger = Logger.getLogger (ClassLoaderUtils.class.getName());	
	
    /**
     * Parse a token as an URL
     *
     * @param token
     */
    private static URL formatURL(String token)
    {
    	// Stays null when the URL constructor rejects the text, which tells getURLs to skip the
    	// entry.
    	URL	url = null;
    	
    	try {
    		// Absolute paths get "file:" and relative ones "file:/", so "/opt/lib/a.jar" becomes
    		// "file:/opt/lib/a.jar" and "lib/classes" becomes "file:/lib/classes/". Entries not
    		// ending in "jar" or "/" get a trailing slash, which URLClassLoader reads as a
    		// directory.
    		String prefix = token.startsWith("/") ? "file:" : "file:/";
    		if (token.endsWith("jar")) url = new URL(prefix + token);
    		else if (token.endsWith("/")) url = new URL(prefix + token);
    		else url = new URL(prefix + token + "/");
    		
    	} catch (MalformedURLException e) {
    		logger.log (Level.INFO, "Invalid url specified - [" + token + "]");
    	}
    	return url;
    }

    /**
     * Get an array of URLs from a classPath
     *
     * @param classPath
     * @return
     */
    public static URL[] getURLs(String classPath)
    {
    	final 	ArrayList<URL>	urlArray = new ArrayList<URL>();         	
        
        // Splits on the platform path separator, so an empty string yields an empty array.
        final StringTokenizer tokenizer = new StringTokenizer(classPath, File.pathSeparator);
        
        while (tokenizer.hasMoreTokens())
        {
            final String 	token = tokenizer.nextToken();
            
            final URL url = formatURL(token);
            
            if (url != null) {
            	urlArray.add(url);
            }
        }

    	final URL[] urls = new URL[urlArray.size()];         	
        return urlArray.toArray(urls);
    }

    /**
     * Get the URLs of all files of type suffix below directoryList
     * separated by File.pathSeparator
     *
     * @param directoryList
     * @param suffix
     * @param recursive
     * @return
     */
    public static URL[] getURLs(String directoryList, String suffix, boolean recursive)
    {
    	if (directoryList == null) throw new IllegalArgumentException();
    	
        final 	ArrayList<URL> urlArray = new ArrayList<URL>();         	
        
        final StringTokenizer tokenizer = new StringTokenizer(directoryList, File.pathSeparator);
        
        while (tokenizer.hasMoreTokens())
        {
            final File dir = new File(tokenizer.nextToken());

            // Missing or unreadable entries are skipped rather than failing the whole list.
            if (dir.exists() && dir.canRead()) {
                final List<File> fileList = getFileListing(dir, suffix, recursive);

                for (File file : fileList) {
                    try {
                        urlArray.add(file.toURL());
                    } catch (MalformedURLException e) {     // shouldn't happen
                        logger.log (Level.DEBUG, "Invalid file " + file);
                    }
                }
            }
        }
        
    	final URL[] urls = new URL[urlArray.size()];         	
        return urlArray.toArray(urls);
    }

    /*
     * Return a list of Files under aStartingDir with suffix.
     */
    public static List<File>getFileListing( File aStartingDir, String suffix, boolean recursive) {
        List<File> result = new ArrayList<File>();

        // listFiles returns null when the path is not a directory or cannot be read, which gives
        // an empty result.
        File[] filesAndDirs = aStartingDir.listFiles();

        if (filesAndDirs != null) {
            for (File file : filesAndDirs) {
                // Readable subdirectories are searched only when recursive is set. Otherwise a
                // directory, like an unreadable one, is kept only if its own name ends with the
                // suffix.
                if (recursive && file.isDirectory() && file.canRead()) {
                    List<File> deeperList = getFileListing(file, suffix, recursive);
                    result.addAll(deeperList);
                } else if (file.getName().endsWith(suffix)) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    /**
     * Return an ArrayList containing the classloader chain
     *
     * @param classloader
     * @return
     */
    private static ArrayList getClassLoaderTree(ClassLoader classloader)
    {
    	ArrayList<ClassLoader> loaderList = new ArrayList<ClassLoader>();

        while(classloader != null)
        {
        	loaderList.add(classloader);
            classloader = classloader.getParent();
        }

        //Add the boot classloader
        loaderList.add(null);

        //Put in proper heirarchical order
        Collections.reverse(loaderList);

        // Runs from the boot loader, stored as null, down to the given loader. An application
        // loader whose parent is the extension loader gives [null, extension, application], and a
        // null argument gives just [null].
        return loaderList;
    }

    /**
     * Return a pretty-printed class loader tree for a classloader
     *
     * @param classloader
     * @return
     */
    public static String displayClassLoaderTree(ClassLoader classloader)
    {
        ArrayList	loaderList = getClassLoaderTree(classloader);
        StringBuilder	buf = new StringBuilder("");

        // The level count includes the boot entry.
        buf.append("ClassLoader Tree has " + loaderList.size() + " levels").append("\n");
        buf.append("  cl0 -- Boot ClassLoader ").append("\n");

        ClassLoader	curClassLoader = null;

        // Starts at 1 because index 0 is the null boot entry, already printed as cl0.
        for (int i = 1; i < loaderList.size(); i++)
        {
        	buf.append("   |").append("\n");
            curClassLoader = (ClassLoader)loaderList.get(i);
            buf.append("  cl" + i +" -- ClassLoader " + curClassLoader + ": " + "").append("\n");

            // Only URLClassLoader instances expose their search path; other loaders print just
            // their toString.
            if (curClassLoader instanceof URLClassLoader)
            {
                URL[]	urls = ((URLClassLoader)curClassLoader).getURLs();

                if (urls != null && urls.length > 0)
                {
                	// The first URL goes on its own line, and each later one on a new line
                	// prefixed with a comma.
                	buf.append(urls[0]).append("\n");

                	for (int j = 1; j < urls.length; j++)
                    {
                    	buf.append(", " + urls[j]).append("\n");
                    }
                }
            }
            buf.append("\n");
        }
        buf.append("\n");

        return buf.toString();
    }
}
