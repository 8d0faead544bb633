package com.ebay.raptor.componentstatus.api;

import com.ebay.kernel.component.ComponentStatus;
import com.ebay.kernel.component.ComponentStatusConfig;

import java.net.URL;
import java.util.Collection;

/**
 * This component manages the registration of components and provides
 * access to the registered components.
 *
 */
public interface IComponentStatusRegistry {

	/**
	 * This method registers a new component for view in the component
	 * page.
	 *
	 * @param component the component status object
	 */
	public void registerComponent(ComponentStatus component);

	/**
	 * This method registers a new component for view in the component
	 * page. In this case, the name of the xsl template is provided, to format
	 * the report.
	 *
	 * @param component the component to examine, a component status
	 * @param xslTemplate the name of xsl file in the WebContent directory of
	 *            the application.
	 */
	public void registerComponent(ComponentStatus component, String xslTemplate);

	/**
	 * This method registers a new component for view in the component
	 * page. In this case, the URL of the xsl template is provided, to format
	 * the report.
	 *
	 * @param component the component to examine, a component status
	 * @param xslTemplate the URL of the xsl template
	 */
	public void registerComponent(ComponentStatus component, URL xslTemplate);

	/**
	 * This method returns one component, presumably to query for some
	 * reason. If there is no component for the name, it returns null. However,
	 * since the majority of usage is by the system, it makes sense to look up
	 * the component and then decide what to do.
	 *
	 * @param name the name of the component to look up
	 * @return null if not found, else the component status config
	 */
	public ComponentStatusConfig getComponent(String name);

	/**
	 * Removes the component registered under this name. The interface does not define what happens
	 * when the name is absent.
	 */
	public void remove(String name);

	/**
	 * This method provides the registered components.
	 *
	 * @return an array of component status configs
	 */
	public ComponentStatusConfig[] getComponents();

	/**
	 * This method provides the names of the registered components.
	 *
	 * @return a collection of names
	 */
	public Collection<String> getComponentNames();

	/**
	 * Retrieves the current modification count of components.
	 *
	 * @return an integer representing the total number of components
	 *         registered/unregistered
	 */
	public int getModificationCount();

}
