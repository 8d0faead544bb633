package com.ebay.configuration.console;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;

/**
 *
 * When registering a pattern for a resource, register from the more
 * specific to the general as getResources() iterates in LIFO mode, returning
 * resources at the first found level. The lookup is as follows:<br/>
 *<ol>
 *<li>The path passed the function is tested against the regular expressions patterns
 *registered above, and the Class objects, in the reverse order supplied. This order is
 *important as the ordering identifies the order in which the resource patterns will be applied.
 *for example, to retrieve a standard template from the framework, the first matched lookup
 *wins. This allows resources registered later to engulf specials-cases of typical whole-scale 
 *path references</li>
 *</ol>
 * 
 *
 */
public final class ResourceRegistry
{
	/**
	 * Single shared registry. All access synchronizes on it.
	 */
	private final static ResourceRegistry s_Registry = new ResourceRegistry();
	private final Map<Pattern,Class> m_Entries = new HashMap<Pattern,Class>();
	private final LinkedList<Pattern> m_patterns = new LinkedList<Pattern>();
	
	public static ResourceRegistry getInstance()
	{
		return s_Registry;
	}
	
	/**
	 * Registers the path represented as a regex string, and returns the compiled Pattern for
	 * later removal.<br/>
	 * 
	 * When registering a pattern for a resource, register from the more
	 * specific to the general as getResources() iterates in LIFO mode, returning
	 * resources at the first found level. The lookup is as follows:
	 *
	* <ol>
	 *<li>The path passed the function is tested against the regular expressions patterns
	 *registered above, and the Class objects, in the reverse order supplied. This order is
	 *important as the ordering identifies the order in which the resource patterns will be applied.
	 *for example, to retrieve a standard template from the framework, the first matched lookup
	 *wins. This allows resources registered later to engulf specials-cases of typical whole-scale 
	 *path references</li>
	 *</ol>
	 *
	 * @param regEx - The regular expression string for the resource
	 * @param clazz - The class object to be used to service the request
	 */
	public synchronized Pattern register( final String regEx, Class clazz )
	{
		Pattern pattern = Pattern.compile(regEx);
		// addFirst makes the newest pattern checked first, giving later registrations priority.
		m_patterns.addFirst(pattern);
		m_Entries.put( pattern, clazz );
		return pattern;
	}

	public synchronized InputStream getResource(String fileName)
	{
		// Falls through to the next matching pattern when a class finds no resource. Returns null
		// if none does.
		for ( Pattern pattern : m_patterns )
		{
			boolean matched = pattern.matcher( fileName ).matches();
			if(!matched) 
				continue;
			// Patterns compare by identity, so only the Pattern returned from register finds or
			// removes its entry.
			Class clazz = m_Entries.get( pattern );
			InputStream is = clazz.getResourceAsStream( fileName );
			if ( is!=null )
				return is;
		}
		return null;
	}
	
	/**
	 * Removes the path represented by the compiled Pattern.
	 *
	 * @param pattern - The compiled Pattern for the resource to remove
	 * @return true if the pattern was registered
	 */
	public synchronized boolean unRregister( Pattern pattern )
	{
		m_patterns.remove(pattern);
		return m_Entries.remove( pattern )!=null;
	}
}
