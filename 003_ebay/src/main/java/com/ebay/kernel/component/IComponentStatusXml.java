package com.ebay.kernel.component;

import com.ebay.kernel.util.xml.IXmlStreamWriter;

import java.util.Map;

/**
 * Interface for components which wish to emit their status as xml.
 */
public interface IComponentStatusXml extends ComponentStatus {
    /**
     * Renders the xml for this component.
     *
     * @param outs  the output stream
     * @param properties  the set of properties passed down to the component as part of execution parameters
     *                      example: test, force, etc.
     */
    void renderXml(IXmlStreamWriter outs, Map<String, String> properties);

}
