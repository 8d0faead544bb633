/*
 * Renders registered components as XML on a stream writer supplied by the caller. For each
 * requested name it looks up the registration and writes a Component element with name, alias and
 * status attributes. A component that renders its own XML then adds its content, and each of its
 * property maps follows as sorted Property elements. A complex component is followed, after its
 * own element closes, by elements for each child name, produced by the same recursive path. A
 * case-insensitive substring filter can drop property maps, and names with no registration can be
 * collected and reported in one closing ERROR component.
 */
package com.ebay.configuration.console.helper;

import com.ebay.kernel.component.ComplexComponentStatus;
import com.ebay.kernel.component.ComponentStatus;
import com.ebay.kernel.component.ComponentStatusConfig;
import com.ebay.kernel.component.IComponentStatusXml;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.util.xml.IXmlStreamWriter;
import com.ebay.kernel.util.xml.XmlStreamUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ComponentStatusXmlHelper2 {
	private static final Logger LOGGER = Logger.getInstance(ComponentStatusXmlHelper2.class);

	private static final String ERROR = "error";
	private static final String HREF = "href";
	private static final String ALIAS = "alias";
	private static final String STATUS = "status";
	private static final String PROPERTIES = "Properties";
	private static final String COMPONENT = "Component";
	private static final String PROPERTY = "Property";
	private static final String NAME = "name";
	private static final String IS_COMPLEX = "isComplex";
	private static final String HTTP_URL = "http://";
	private static final String HTTPS_URL = "https://";
	private static final char ASTERISK = '*';

	/**
	 * Passing true for renderUnknownComponentsWarning creates the list that gathers unregistered
	 * names. False leaves the list null, so unknown names are skipped without any log entry or
	 * warning element.
	 */
	public static void getXmlStringForComponents(IXmlStreamWriter xmlWriter, Collection<String> requestedComponentNames,
			Map<String, String> filterMap, Map<String, String> params, boolean renderUnknownComponentsWarning) {
		List<String> unknownComponents = null;
		if (renderUnknownComponentsWarning) {
			unknownComponents = new ArrayList<String>();
		}

		getXmlStringForComponents(xmlWriter, requestedComponentNames, filterMap, params, unknownComponents);

		// The warning is written after every requested component and its children, so it is the
		// last Component sibling. For example, unknown names a and b produce the CDATA text
		// "Unknown components: a, b", while a single name keeps the singular "component".
		if (unknownComponents != null && !unknownComponents.isEmpty()) {
			xmlWriter.writeStartElement(COMPONENT);
			xmlWriter.writeAttribute(NAME, "ERROR");
			xmlWriter.writeStartElement(PROPERTIES);
			xmlWriter.writeStartElement(PROPERTY);
			xmlWriter.writeAttribute(NAME, ERROR);
			StringBuilder sb = new StringBuilder();
			sb.append("Unknown component");
			if (unknownComponents.size() > 1) {
				sb.append("s");
			}
			sb.append(": ");
			for (String s : unknownComponents) {
				sb.append(s).append(", ");
			}
			// Drops the trailing ", " left by the loop. The list is non-empty in this branch, so
			// at least one separator is always there to remove.
			sb.setLength(sb.length() - 2);
			xmlWriter.writeCData(sb.toString());
			xmlWriter.writeEndElement();
			xmlWriter.writeEndElement();
			xmlWriter.writeEndElement();
		}
	}

	private static void getXmlStringForComponents(IXmlStreamWriter xmlWriter, Collection<String> requestedComponentNames,
			Map<String, String> filterMap, Map<String, String> params, List<String> unknownComponents) {
		for (String componentName : requestedComponentNames) {
			addComponentData(xmlWriter, filterMap, params, unknownComponents, componentName);
		}
	}

	private static void addComponentData(IXmlStreamWriter xmlWriter, Map<String, String> filterMap,
			Map<String, String> params, List<String> unknownComponents, String componentName) {

		ComponentStatusConfig componentStatus = Registration.getComponent(componentName);
		// A null lookup means the name has no registration; no element is written for it, and it
		// is recorded and logged only when the caller asked for the warning.
		if (componentStatus == null) {
			if (unknownComponents != null) {
				unknownComponents.add(componentName);
				if (LOGGER.isLogEnabled(LogLevel.WARN)) {
					LOGGER.log(LogLevel.WARN, "Requested AdminConsole component [" + componentName + "] was not found");
				}
			}
			return;
		}

		ComponentStatus component = componentStatus.getComponent();

		// The isComplex attribute must be written right after the start element, before any child
		// content, which is why it precedes the name, alias and status attributes.
		xmlWriter.writeStartElement(COMPONENT);

		if (component instanceof ComplexComponentStatus) {
			xmlWriter.writeAttribute(IS_COMPLEX, "true");
		}

		// The finally closes the Component element even when the status, the custom rendering or
		// the properties throw. This keeps the writer's nesting balanced while the exception still
		// propagates to the caller.
		try {
			ComponentStatusXmlHelper2.addNameAliasStatus(xmlWriter, component, false);
			if (component instanceof IComponentStatusXml) {
				IComponentStatusXml componentStatusXml = (IComponentStatusXml) component;
				componentStatusXml.renderXml(xmlWriter, params);
			}

			renderProperties(xmlWriter, filterMap, component);
		}
		finally {
			xmlWriter.writeEndElement();
		}

		// Children are written after the parent's end element, so they appear as siblings of the
		// parent rather than inside it. The same filter, params and unknown-name list are passed
		// down the recursion.
		if (component instanceof ComplexComponentStatus) {
			ComplexComponentStatus complexComponent = (ComplexComponentStatus) component;
			Collection<String> componentNames = complexComponent.getComponentStatuses();
			getXmlStringForComponents(xmlWriter, componentNames, filterMap, params, unknownComponents);
		}

	}

	/**
	 * Returns true, meaning the whole property map is skipped, when any property named in the
	 * filter has a value that does not contain the filter value, ignoring case. For example, the
	 * filter {state: "up"} drops a map whose state is "DOWN" and keeps one whose state is "Running
	 * UP". A null filter map, a filter key the map lacks, or a null value on either side never
	 * causes filtering.
	 */
	private static boolean shouldFilterOut(Map<String, String> filterMap, Map componentProperties) {
		if (filterMap == null)
			return false;
		for (Map.Entry entry:(Iterable<Map.Entry>)componentProperties.entrySet()) {
		       String propName = entry.getKey().toString();
		       if (filterMap.containsKey(propName)) {
		          String filterValue = filterMap.get(propName);
		          Object propObject = entry.getValue();
		          String propValue = (propObject == null) ? null : propObject.toString();
		          if ((filterValue != null) && (propValue != null)) {
		        	  if (propValue.toLowerCase().indexOf(filterValue.toLowerCase()) == -1) {
		        		  return true;
		        	  }
		          }
		       }
		   }
		return false;
	}


	private static void renderProperties(IXmlStreamWriter xmlWriter, Map<String, String> filterMap, ComponentStatus componentStatus) {
		Iterator iter;
		try {
			// If getProperties throws, the exception is written as an error Properties element
			// inside the still-open Component element, and rendering continues with the next
			// component.
			iter = componentStatus.getProperties().iterator();
		}
		catch (Exception e) {
			addErrorElement(xmlWriter, e);
			return;
		}

		while (iter.hasNext()) {
			// Each map in the list becomes its own Properties element. Null maps and empty maps
			// write nothing.
			Map componentProperties = (Map) iter.next();
			if (componentProperties != null) {
				if (shouldFilterOut(filterMap, componentProperties)) {
					continue;
				}

				Object [] keys = componentProperties.keySet().toArray();
				if(keys != null && keys.length != 0) {
					// Sorting gives a stable, natural-order listing of property names. The keys
					// must be mutually comparable, or Arrays.sort throws a ClassCastException.
					Arrays.sort(keys);
					xmlWriter.writeStartElement(PROPERTIES);
					for (int i = 0; i < keys.length; i++) {
						if(null == keys[i])
							continue;

						// Entries whose key or value is null are omitted entirely, with no empty
						// Property element written for them.
						Object propObject = componentProperties.get(keys[i]);
						if (null == propObject)
							continue;

						String propName = keys[i].toString();
						String propValue = propObject.toString();

						xmlWriter.writeStartElement(PROPERTY);
						String _name = (propName == null) ? "" : propName.trim();
						String _value = (propValue == null) ? "" : propValue.trim();
						xmlWriter.writeAttribute(NAME, _name);

						// Check to see if the value string contains a URL
						if (_value.startsWith(HTTP_URL) || _value.startsWith(HTTPS_URL)) {

							// The syntax uses asterisk as a delimiter. If the asterisk does not appear, then the entire text
							// is treated as a URL. In this case, both href and value contain the entire text
							
							int pos = _value.lastIndexOf(ASTERISK);
							String href = null;
							// lastIndexOf splits at the final asterisk, so any earlier asterisks
							// stay part of the href. For a value ending in "*Logs", the text
							// before that asterisk becomes href and "Logs" becomes the displayed
							// CDATA.
							if (pos > 0) {
								href = _value.substring(0, pos);    // text before the asterisk is URL
								_value = _value.substring(pos + 1); // text after the asterisk is to be displayed
							}
							else {
								href = _value;	// entire text is to be used as the link and also to be displayed
							}
							xmlWriter.writeAttribute(HREF, href);
						}
						xmlWriter.writeCData(_value);
						xmlWriter.writeEndElement();
					}
					xmlWriter.writeEndElement();
				}
			}
		}
		return;
	}


	/**
	 * Only the getStatus call is timed. When logLongCalls is true, a call longer than 50 ms is
	 * logged at error level with the implementing class name. The internal rendering path passes
	 * false, so it never logs timing. All three values are written through
	 * XmlStreamUtil.safeWriteAttr instead of writeAttribute.
	 */
	public static void addNameAliasStatus(IXmlStreamWriter xmlWriter, ComponentStatus component, boolean logLongCalls) {

		String name = component.getName();
		String alias = component.getAlias();
		long startTime = System.currentTimeMillis();

		String status = component.getStatus();

		long duration = System.currentTimeMillis() - startTime;
		// getStatus() calls taking more than 50 milliseconds are reported as too slow
		if (logLongCalls) {
			if (duration > 50) {
				LOGGER.log(LogLevel.ERROR, "ComponentStatus " + name + " implemented by " + component.getClass().getName() + " took " + duration
						+ "ms to complete getStatus call. "
						+ "This is considered too long as ComponentStatus.getStatus "
						+ "is not supposed to use complicated logic or database");
			}
		}

		XmlStreamUtil.safeWriteAttr(xmlWriter, NAME, name);
		XmlStreamUtil.safeWriteAttr(xmlWriter, ALIAS, alias);
		XmlStreamUtil.safeWriteAttr(xmlWriter, STATUS, status);
	}

	/**
	 * Writes a self-contained Properties/Property pair with the exception's class name as the
	 * property name and its message as the text. A null message is replaced by fixed text.
	 */
	private static void addErrorElement(IXmlStreamWriter xmlWriter, Exception e) {

		xmlWriter.writeStartElement(PROPERTIES);
		xmlWriter.writeStartElement(PROPERTY);
		xmlWriter.writeAttribute(NAME, e.getClass().getName());
		xmlWriter.writeCData(e.getMessage() == null ? "NullPointerException" : e.getMessage());
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
		return;
	}
}
