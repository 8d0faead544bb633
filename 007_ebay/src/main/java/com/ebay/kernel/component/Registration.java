/*
 * Keeps a process-wide static registry of component status entries keyed by component name, with a
 * side map from alias to primary name, plus a separate registry of header tab configs. The three
 * registerComponent overloads check the template argument and then share one synchronized routine
 * that enforces the re-registration and alias rules before storing a new ComponentStatusConfig.
 * Lookups and removals accept either the primary name or an alias. A counter rises on
 * registerComponent, remove, registerHeader and removeHeader, so callers can poll
 * getModificationCount to learn whether the registry changed.
 */
package com.ebay.kernel.component;

import com.ebay.kernel.exception.BaseRuntimeException;
import com.ebay.kernel.util.StringUtils;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Registration 
{
   /**
    * Primary store: component name to its config; a re-registration under the same name replaces
    * the entry.
    */
   private static Map<String, ComponentStatusConfig> s_componentsRegistered = new HashMap<String, ComponentStatusConfig>();
   /**
    * Alias to primary component name; only filled when the alias is non-empty and differs from the
    * name.
    */
   private static Map<String, String> s_aliasMap = new HashMap<String, String>();
   private static Map<String, HeaderTabConfig> s_headers = new HashMap<String, HeaderTabConfig>();
   /**
    * Guarded by the class lock like the maps, since every method that reads or writes it is static
    * synchronized.
    */
   private static int s_modificationCount = 0;

   public static void registerComponent(ComponentStatus component)
   {
       // Registers with a null template URL, which a later re-registration must match.
       registerComponentInternal(component, null);
   }
   
   public static void registerComponent(ComponentStatus component, String xslTemplateName)
   {
        if (xslTemplateName == null)
            throw new BaseRuntimeException("Unable to register ComponentStatus " + component.getClass().getName() + 
                                           " with NULL template name");
        // Class.getResource resolves a relative name against the component class's package, and a
        // name starting with "/" from the classpath root.
        URL xslTemplate = component.getClass().getResource(xslTemplateName);
        if (xslTemplate == null)
            throw new BaseRuntimeException("Unable to find XSL template " +
                                           xslTemplateName + 
                                           " for ComponentStatus " + 
                                           component.getClass().getName());
        registerComponentInternal(component, xslTemplate);
   }
   
   public static void registerComponent(ComponentStatus component, URL xslTemplate)
   {
        if (xslTemplate == null)
            throw new BaseRuntimeException("Unable to register ComponentStatus " + component.getClass().getName() + 
                                           " with NULL template URL");
        registerComponentInternal(component, xslTemplate);
   }
   
   /**
    * All three public overloads end here, so the checks below apply to each of them.
    */
   private static synchronized void registerComponentInternal(ComponentStatus component, URL xslTemplate)
   {
      // Incremented before the checks, so a call that then throws still counts as a modification.
      s_modificationCount++;
      String name = component.getName();
      //re-register case: class and XSL template should be the same
      ComponentStatusConfig oldCS = s_componentsRegistered.get(name);
      if (oldCS != null) {
          // A repeated name is accepted only when the same class name and the same template are
          // given, so a duplicate registration does not throw.
          if (!component.getClass().getName().equals(oldCS.getClassName())) {  
            throw new RuntimeException("Unable to re-register component status '" + 
                                       component.getClass().getName() + "'. Component with name '" + name + 
                                       "' already exists and bound to '" + oldCS.getClassName() + "'");
          }
          //same class, we should have same XSL template
          if (!StringUtils.sameObject(xslTemplate, oldCS.getXslTemplate())) {  
            throw new RuntimeException("Unable to re-register component status '" + 
                                       component.getClass().getName() + "'. Component with name '" + name + 
                                       "' already exists and bound to a different XSL template");
          }
      }

      String alias = component.getAlias();
      // Example: name "jvm", alias "jvm" or "" skips alias mapping, while alias "jvminformation"
      // is mapped to "jvm".
      if(alias != null && alias.length() != 0 && !alias.equals(name))
      {
         // 'name' and 'alias' are not the same. Need alias-mapping
         String primaryComponentName = s_aliasMap.get(component.getAlias());
         // The alias is free, or already points at this same name from an earlier registration, so
         // mapping it again is harmless.
         if((primaryComponentName == null) || primaryComponentName.equals(name))
         {
            // Not been registered yet
         }
         else
         {
            // Reached when the alias already belongs to another component, e.g. "x" mapped to "A"
            // while registering "B" with alias "x".
            ComponentStatusConfig otherCS = s_componentsRegistered.get(primaryComponentName);
            throw new RuntimeException("Unable to register component status '" +
               component.getClass().getName() + "'. The Component with name '" + name +
               " has alias  '" + alias + "' which is already mapped to '" +
               primaryComponentName + "(" + otherCS.getClassName() + ")");
         }
         s_aliasMap.put(component.getAlias(), component.getName());
      }

      // Always a fresh config object, even on a permitted re-registration.
      ComponentStatusConfig componentStatus = new ComponentStatusConfig(component, xslTemplate);
      s_componentsRegistered.put(name, componentStatus);
   }
   
   /**
    * @return a new array holding the registered component configurations
    */
   public synchronized static ComponentStatusConfig[] getComponents()
   {
      // Holding the class lock keeps the map size fixed while the array is filled; order follows
      // HashMap iteration and is not stable.
      ComponentStatusConfig[] components = new ComponentStatusConfig[s_componentsRegistered.size()];
      Object key;
      Iterator keyIterator;
      int i = 0;

      keyIterator = s_componentsRegistered.keySet().iterator();
      while (keyIterator.hasNext()) {   
        key = keyIterator.next();
        components[i] = s_componentsRegistered.get(key);
        i++;
      }
      return components;
   }
   
   public synchronized static Iterator<String> getComponentNameIterator()
   {
       // The iterator comes from a read-only view, so its remove() is unsupported.
       return getComponentNameIterable().iterator();
   }
   
   public synchronized static Collection<String> getComponentNameIterable()
   {
       // A live read-only view of the key set: later registrations and removals show through it
       // after this lock is released.
       return Collections.unmodifiableCollection(
               s_componentsRegistered.keySet());
   }
   
   public synchronized static ComponentStatusConfig getComponent(String name)
   {
      // A primary name wins over an alias of the same text; otherwise the name is resolved through
      // the alias map.
      if (s_componentsRegistered.containsKey(name))
      {
         return s_componentsRegistered.get(name);
      }
      return s_componentsRegistered.get(s_aliasMap.get(name));
   }
   
   public synchronized static void remove(String name)
   {
      s_modificationCount++;
      // Removing by primary name also drops an alias that points at it; the scan stops after the
      // first such alias entry.
      if(s_componentsRegistered.containsKey(name))
      {
         s_componentsRegistered.remove(name);
         if(s_aliasMap.containsValue(name))
         {
            Iterator iter = s_aliasMap.entrySet().iterator();
            while (iter.hasNext())
            {
               Map.Entry entry = (Map.Entry) iter.next();
               if (((String)entry.getValue()).equals(name))
               {
                  iter.remove();
                  break;
               }
            }
         }
      }
      else
      {
         // Otherwise the name is treated as an alias: its alias entry is removed and the component
         // it pointed to goes with it.
         s_componentsRegistered.remove(s_aliasMap.remove(name));
      }
   }
   
   public synchronized static void registerHeader(HeaderTabConfig config)
   {
      s_modificationCount++;
      String name = config.getName();
      // Unlike components, a header name can never be registered twice, even with an identical
      // config.
      if (s_headers.containsKey(name))
      {
         throw new RuntimeException("Header '" + name + "' has already been registered");
      }
      s_headers.put(name, config);
   }
   
   public synchronized static void removeHeader(String name)
   {
      // Counts as a modification even when no header of that name existed.
      s_modificationCount++;
      s_headers.remove(name);
   }
   
   public synchronized static HeaderTabConfig getHeader(String name)
   {
      return s_headers.get(name);
   }
   
   public synchronized static Collection<HeaderTabConfig> getHeaders()
   {
       return Collections.unmodifiableCollection(s_headers.values());
   }
   
   /**
    * This will return the modification count of 
    * the registry. This will be incremented whenever
    * a component or header is registered or removed.
    * @return modificationCount
    */
   public synchronized static int getModificationCount()
   {
      return s_modificationCount;   
   }
   
   public synchronized static void registerXslTemplate(ComponentStatus component, URL xslTemplate)
   {
      // Stores the config directly under the name, skipping the class, template and alias checks
      // and replacing any existing entry.
      String name = component.getName();
      ComponentStatusConfig componentStatus = new ComponentStatusConfig(component, xslTemplate);
      s_componentsRegistered.put(name, componentStatus);
   }
}
