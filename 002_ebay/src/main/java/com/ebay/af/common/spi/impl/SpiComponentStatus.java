/*
 * Exposes the SPI report as a component status entry: renderXml copies the request's property map
 * into SpiArguments and hands it to an SpiBuilder, unless the SPI config bean reports SPI as
 * disabled, in which case only an explanatory PerformanceMonitor element is written. An
 * SpiRuntimeException raised while building is logged at ERROR and written as an Exception element
 * carrying its trace; other exceptions pass out of renderXml. Name, alias and status are fixed
 * strings and the plain property list is always empty, so the XML rendering carries all the
 * content.
 */
package com.ebay.af.common.spi.impl;

import com.ebay.af.common.spi.SpiArguments;
import com.ebay.af.common.spi.SpiConfigBean;
import com.ebay.af.common.spi.SpiRuntimeException;
import com.ebay.kernel.component.IComponentStatusXml;
import com.ebay.kernel.exception.GenericException;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.util.xml.IXmlStreamWriter;
import com.ebay.kernel.util.xml.XmlStreamUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SpiComponentStatus implements IComponentStatusXml {

    /**
     * Created eagerly at class load and returned by getInstance; the implicit public constructor
     * still lets other code create separate instances.
     */
    private static SpiComponentStatus s_singleton = new SpiComponentStatus();

    private static final String COMPONENT_NAME = "SPI";
    private static final String COMPONENT_ALIAS = "System Performance Interface";
    private static final String COMPONENT_STATUS = "Created";

    /**
     *
     * @return instance of service status
     */
    public static SpiComponentStatus getInstance() {
        return s_singleton;
    }

    /**
     * Each instance owns one builder, whose host and slot names are read when the instance is
     * created.
     */
    private SpiBuilder m_statsBuilder = new SpiBuilder();

    /**
     * Write stats as XML
     *
     * @param xmlWriter
     * @param componentStatusArguments
     */
    private void getPropertiesAsXml(IXmlStreamWriter xmlWriter, Map<String, String> componentStatusArguments) {
        try {
            // The map is copied into a fresh SpiArguments on every call, so its namespace cache
            // lives only for this render; a null map fails here with a NullPointerException that
            // the catch below does not handle.
            SpiArguments spiArguments = new SpiArguments(componentStatusArguments);
            buildAll(xmlWriter, spiArguments);
        } catch (SpiRuntimeException sre) {
            Logger.getInstance(SpiComponentStatus.class).log(LogLevel.ERROR, sre);
            translateException(xmlWriter, sre);
        }
    }

    public void renderXml(IXmlStreamWriter xmlWriter, Map<String, String> props) {
        getPropertiesAsXml(xmlWriter, props);
    }

    private void buildAll(IXmlStreamWriter xmlWriter, SpiArguments spiArguments) {
        // The flag is read on every render, so a change to ENABLED takes effect on the next
        // request.
        if (SpiConfigBean.getInstance().isEnabled()) {
            m_statsBuilder.buildAll(xmlWriter, spiArguments);
        } else {
            String msg = "SPI has been disabled. To enable SPI set  "
                    + "ENABLED"
                    + "='true' on attribute id='" + SpiConfigBean.CONFIG_CATEGORY_ID + "'";
            // Disabled output keeps the same PerformanceMonitor root name but holds only the
            // message text.
            XmlStreamUtil.writeChildCData(xmlWriter, "PerformanceMonitor", msg);
        }
    }

    /**
     * Returns component's name
     *
     * @return component name
     */
    public String getName() {
        return COMPONENT_NAME;
    }

    /**
     * Returns detailed name
     *
     * @return detailed name
     */
    public String getAlias() {
        return COMPONENT_ALIAS;
    }

    /**
     *
     * @return component's Status
     */
    public String getStatus() {
        return COMPONENT_STATUS;
    }

    /**
     * Status properties
     *
     * @return properties
     */
    public List getProperties() {
        return Collections.EMPTY_LIST;
    }

    /**
     * Writes the SPI exception into the xml stream as an Exception element.
     *
     * @param xmlWriter
     * @param sre
     */
    private void translateException(IXmlStreamWriter xmlWriter, SpiRuntimeException sre) {
        xmlWriter.writeStartElement("Exception");
        xmlWriter.writeAttribute("type", sre.getClass().getName());
        // translate to kernel exception to get string form: code, message, strackTrace, etc
        GenericException ge = (GenericException) sre;
        xmlWriter.writeCData(ge.getStackTraceX());
        xmlWriter.writeEndElement();
    }
}
