package com.ebay.kernel.component;

import com.ebay.kernel.exception.BaseRuntimeException;
import com.ebay.kernel.util.StringUtils;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Registration is an utility class used to register ComponentStatus instances
 * and header tabs.
 * @see ComponentStatus
 */
public class Registration {
    
    /**
     * These maps are guarded by the class monitor: every method that touches them is static
     * synchronized, or calls registerComponentInternal, which is.
     */
    private static Map<String, ComponentStatusConfig>  s_componentsRegistered = new HashMap<String, ComponentStatusConfig>();
    private static Map<String, String> s_aliasMap = new HashMap<String, String>();
    private static Map<String, HeaderTabConfig> s_headers = new HashMap<String, HeaderTabConfig>();
    /**
     * Bumped by every component or header register/remove call, including calls that throw or find
     * nothing to remove. A changed value means a call happened, not that the contents differ.
     */
    private static int s_modificationCount;
    
    /**
     * Register a component without an XSL template
     * @param component the component
     */
    public static void registerComponent(ComponentStatus component)
    {    
        // A component registered with a null template can only be re-registered with a null
        // template as well.
        registerComponentInternal(component, null);
    }

    /**
     * Register a component, using given XSL
     * @param component
     * @param xslTemplateName
     */
    public static void registerComponent(ComponentStatus component, String xslTemplateName)
    {    
        if(xslTemplateName == null)
            throw new BaseRuntimeException("Unable to register ComponentStatus " + component.getClass().getName() + " with NULL template name");
        
        // Class.getResource resolves a name without a leading '/' relative to the component
        // class's package.
        URL xslTemplate = component.getClass().getResource(xslTemplateName);
        if(xslTemplate == null)
            throw new BaseRuntimeException("Unable to find XSL template " + xslTemplateName + " for ComponentStatus " + component.getClass().getName());

        registerComponentInternal(component, xslTemplate);
    }

    /**
     * Register a component, using given XSL
     * @param component
     * @param xslTemplate
     */
    public static void registerComponent(ComponentStatus component, URL xslTemplate)
    {    
        if(xslTemplate == null)
            throw new BaseRuntimeException("Unable to register ComponentStatus " + component.getClass().getName() + " with NULL template URL");
        registerComponentInternal(component, xslTemplate);
    }

    private static synchronized void registerComponentInternal(ComponentStatus component, URL xslTemplate)
    {    
        // Counted before any validation, so a rejected registration still changes the count.
        ++s_modificationCount;
        String name = component.getName();
        // Re-registering an existing name is allowed only for the same class name and a matching
        // template. The new instance then replaces the stored config.
        ComponentStatusConfig oldCS = s_componentsRegistered.get(name); 
        if (oldCS != null)
        {
            if (!component.getClass().getName().equals(oldCS.getClassName()))
            {
            	throw new RuntimeException("Unable to re-register component status '" + component.getClass().getName()  +  "'. Component with name '" +
            			name	+ "' already exists and bound to '" + 
            			oldCS.getClassName() + "'");
            }
            if (StringUtils.sameObject(xslTemplate, oldCS.getXslTemplate()) == false){
            	throw new RuntimeException("Unable to re-register component status '" + component.getClass().getName()  +  "'. Component with name '" +
            			name	+ "' already exists and bound to a different XSL template");
            }
        	
        }
        
        String alias = component.getAlias(); 
        // A null or empty alias, or one equal to the component's own name, is not recorded.
        if (alias != null && alias.length() != 0 && !alias.equals(name))
        {
        	String primaryComponentName = s_aliasMap.get(component.getAlias());
        	// The same alias from the same name is accepted, so re-registration passes this check.
        	if (primaryComponentName != null && !primaryComponentName.equals(name))
        	{
        		// since component names must be unique, alias must be too
        		// for differnt component
        		ComponentStatusConfig otherCS = s_componentsRegistered.get(primaryComponentName);
        		throw new RuntimeException("Unable to register component status '" + component.getClass().getName()  +  "'. The Component with name '" + 
            			name + " has alias  '" + alias + "' which is already mapped to '" +
            			primaryComponentName + "(" + otherCS.getClassName() + ")");        				
        	}            	            		
        	s_aliasMap.put(component.getAlias(), component.getName());
        }
        
        ComponentStatusConfig componentStatus = 
            new ComponentStatusConfig(component, xslTemplate);
        s_componentsRegistered.put(name, componentStatus);
    }   


    /**
     * Retrieve an array of registered components
     * @return registered components in an array
     */
    public static synchronized ComponentStatusConfig[] getComponents()
    {
        // Array order follows HashMap iteration, not registration order.
        ComponentStatusConfig[] components = new ComponentStatusConfig[s_componentsRegistered.size()];
        Iterator<String> iter = s_componentsRegistered.keySet().iterator();
        int i = 0;
        while(iter.hasNext())
            components[i++] = s_componentsRegistered.get(iter.next());
        
        return components;
    }


    /**
     * Retrieve an iterator of registered components
     * @return Iterator<String> registered components' names
     */
    public static synchronized Iterator<String> getComponentNameIterator()
    {
        return getComponentNameIterable().iterator();
    }

    /**
     * Retrieve an iterable for registered components
     * @return Iterable<String> registered components' names
     */
    public static synchronized Iterable<String> getComponentNameIterable()
    {
        // Read-only live view of the key set, not a snapshot.
        return Collections.unmodifiableCollection(s_componentsRegistered.keySet());
    }

    /**
     * Retrieve the ComponentStatus object for the named component. The name is
     * either the value of {@link com.ebay.kernel.component.ComponentStatus#getName()
     * ComponentStatus.getName()} or a registered alias.
     * 
     * @param name component name or alias
     * @return the filtered component
     */
    public static synchronized ComponentStatusConfig getComponent(String name)
    {
        // Real names win over aliases. An unknown name or alias yields null.
        if (s_componentsRegistered.containsKey(name))
        	return s_componentsRegistered.get(name);
        // else it may be alias
        return s_componentsRegistered.get(s_aliasMap.get(name));
    }


    /**
     * Remove the given component from the registry.
     * @param name name or alias of the component to remove
     */
    public static synchronized void remove(String name) {
        ++s_modificationCount;	
        // For a real name, the component is dropped along with at most one alias entry pointing to
        // it. The loop stops at the first match.
        if (s_componentsRegistered.containsKey(name))
        {
        	s_componentsRegistered.remove(name);
        	if (s_aliasMap.containsValue(name))
        	{
        		for (Iterator iter = s_aliasMap.entrySet().iterator(); iter.hasNext(); )
        		{
        			Map.Entry entry = (Map.Entry)iter.next();
        			if (((String)entry.getValue()).equals(name))
        			{
        				iter.remove();
        				break;
        			}
        			
        		}
        	}
        }
        else     
        	s_componentsRegistered.remove(s_aliasMap.remove(name));
    }

    /**
     * Register a header tab
     * @param config the header configuration
     */
    public static synchronized void registerHeader(HeaderTabConfig config) {
        ++s_modificationCount;
        String name = config.getName();
        // Unlike components, a header name can never be registered twice.
        if (s_headers.containsKey(name))
            throw new RuntimeException("Header '" + name + "' has already been registered");
        s_headers.put(name, config);
    }


    /**
     * Remove the named header
     * @param name header name
     */
    public static synchronized void removeHeader(String name) {
        ++s_modificationCount;
        s_headers.remove(name);
    }

    /**
     * Retrieve the named header
     * @param name header name
     * @return the header, or null if not registered
     */
    public static synchronized HeaderTabConfig getHeader(String name) {
        return s_headers.get(name);
    }


    /**
     * Retrieve the registered headers
     * @return registered headers in an unmodifiable collection
     */
    public static synchronized Collection<HeaderTabConfig> getHeaders() {
        // Read-only live view of the header values, not a snapshot.
        return Collections.unmodifiableCollection(s_headers.values());
    }


    /**
     * @return Modification Count for components registered
     */    
    public static synchronized int getModificationCount()
    { 
        return s_modificationCount;
    }
}
