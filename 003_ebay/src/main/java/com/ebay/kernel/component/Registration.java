package com.ebay.kernel.component;

import com.ebay.raptor.componentstatus.api.IComponentStatusRegistry;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * This class manages the registration of components by delegating to the
 * current component status registry, if one has been set.
 *
 */
@Deprecated
public class Registration {

    /** Current ComponentStatusRegistry. */
    private static IComponentStatusRegistry s_componentStatusRegistry;

    /**
     * This static method registers a new component for view in the component
     * page.
     * @param component     the component status object
     */
    public static void registerComponent(final ComponentStatus component) {
        // Every registration call is silently dropped while no registry is set, so components
        // registered before setComponentStatusRegistry are never seen by a registry set later.
        if(s_componentStatusRegistry != null)
        	s_componentStatusRegistry.registerComponent(component);
    }

    /**
     * This static method registers a new component for view in the component
     * page.  In this case, the name of the xsl template is provided, to format
     * the report.
     * @param component     the component to examine, a component status
     * @param xslTemplate the name of xsl file in the WebContent directory
     * of the application.
     */
    public static void registerComponent(final ComponentStatus component, final String xslTemplate) {
    	if(s_componentStatusRegistry != null)
    		s_componentStatusRegistry.registerComponent(component, xslTemplate);
    }

    /**
     * This static method registers a new component for view in the component
     * page.  In this case, the URL of the xsl template is provided, to format
     * the report.
     * @param component     the component to examine, a component status
     * @param xslTemplate the URL of the xsl template
     */
    public static void registerComponent(final ComponentStatus component, final URL xslTemplate) {
    	if(s_componentStatusRegistry != null)
    		s_componentStatusRegistry.registerComponent(component, xslTemplate);
    }

    /**
     * This static method provides the registered components.
     * @return an array containing ComponentStatusConfig objects, or null if no registry is set
     */
    public static ComponentStatusConfig[] getComponents() {
    	// Returns null rather than an empty array when no registry is set, so callers must check
    	// for null.
    	return s_componentStatusRegistry != null ? s_componentStatusRegistry.getComponents() : null;
    }

    /**
     * This static method provides an iterator over the component names.
     * @return an iterator
     */
    public static Iterator<String> getComponentNameIterator() {
    	// Without a registry this iterates an empty set, so it never returns null.
    	return getComponentNameIterable().iterator();
    }

    /**
     * This static method provides the component names.
     * @return a collection, empty if no registry is set
     */
    public static Collection<String> getComponentNameIterable() {
    	// Unlike getComponents, the no-registry case yields an empty collection instead of null.
    	return s_componentStatusRegistry != null ? s_componentStatusRegistry.getComponentNames() : Collections.<String>emptySet();
    }

    /**
     * This static method returns one component, presumably to query for some
     * reason.  If there is no component for the name, it returns null.  However,
     * since the majority of usage is by the system, it makes sense to look up
     * the component and then decide what to do.
     * @param name  the name of the component to look up
     * @return null if not found, else the component status config
     */
    public static synchronized ComponentStatusConfig getComponent(String name) {
    	// Null here means either that no registry is set or that the name is unknown; callers
    	// cannot tell which.
    	return s_componentStatusRegistry != null ? s_componentStatusRegistry.getComponent(name) : null;
    }

    /**
     * Removes the named component from the current registry; does nothing when no registry is set.
     */
    public static synchronized void remove(String name) {
        if(s_componentStatusRegistry != null)
        	s_componentStatusRegistry.remove(name);
    }

    /**
     * This method is used solely to add a style sheet URL.
     *
     * @param component a ComponentStatus
     * @param xslUrl    a URL for the style sheet
     * @deprecated use {@link #registerComponent(ComponentStatus,URL)} instead
     */
    public static synchronized void registerXslTemplate(ComponentStatus component, URL xslUrl) {
        // Same effect as registerComponent(ComponentStatus, URL); it only adds class-level locking
        // around the call.
        registerComponent(component, xslUrl);
    }

    /**
     * Sets the current ComponentStatusRegistry.
     *
     * @param registry     the current ComponentStatusRegistry
     */
    public static void setComponentStatusRegistry(IComponentStatusRegistry registry) {
    	// Not synchronized and the field is not volatile, so other threads are not guaranteed to
    	// see a new registry at once. Passing null turns every other method into a no-op or empty
    	// result.
    	s_componentStatusRegistry = registry;
    }

    /**
     * Retrieves the current modification count of components.
     *
     * @return an integer representing the total number of components registered/unregistered
     */
    public static synchronized int getModificationCount() {
        // Yields 0 when no registry is set, the same value a fresh registry could return, so 0
        // does not prove a registry exists.
        return s_componentStatusRegistry == null ? 0 : s_componentStatusRegistry.getModificationCount();
    }
}
