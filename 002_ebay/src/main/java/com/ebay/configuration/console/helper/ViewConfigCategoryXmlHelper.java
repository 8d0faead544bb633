package com.ebay.configuration.console.helper;

import com.ebay.configwebpresentation.console.ConfigurationConsoleException;
import com.ebay.kernel.configuration.ConfigurationAttribute;
import com.ebay.kernel.configuration.ConfigurationCategoryInfo;
import com.ebay.kernel.configuration.ConfigurationManager;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.util.xml.IIndenter;
import com.ebay.kernel.util.xml.IXmlStreamWriter;
import com.ebay.kernel.util.xml.XmlStreamUtil;
import com.ebay.kernel.util.xml.XmlStreamWriter;

import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Console action ViewConfigCategoryXml: one configuration category, given by its id or alias in
 * the parameter "id", with all its attributes and their current values, as XML. The ECV servlet
 * answers load-balancer checks with it for the serve-traffic category.
 *
 * The XML is rooted at "ConfigCategoryList" (schema resources/xsd/ConfigCategoryList.xsd) and
 * holds one "config-category" element. With forceXml=true the plain XML is sent, otherwise it
 * names resources/xsl/ConfigBean.xsl to show it. A missing or unknown category ends in a
 * ConfigurationConsoleException.
 */
public class ViewConfigCategoryXmlHelper extends BaseRequestHelper
{
    private static final String PARAMETER_ID = "id";
    private static final String XML_DEFAULT_XSL = "resources/xsl/ConfigBean.xsl";
    private static final String XML_SCHEMA_LOCATION = "resources/xsd/ConfigCategoryList.xsd";

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response)
        throws ConfigurationConsoleException
    {
        try
        {
            String id = request.getParameter(PARAMETER_ID);
            // A value of only whitespace counts as missing.
            if (id == null || id.trim().length() == 0)
            {
                throw new Exception("You must provide a Configuration Category Id.");
            }
            id = id.trim();

            ConfigurationManager configMgr = ConfigurationManager.getInstance();
            // The manager finds a category by its id or by its alias.
            ConfigurationCategoryInfo categoryInfo = configMgr.getConfigurationCategoryInfo(id);
            if (categoryInfo == null)
            {
                throw new Exception("Configuration Category '" + id + "' does not exist.");
            }
            // Looked up with the trimmed id as given; a null result writes the category with no
            // attributes.
            Collection attributes = configMgr.getAttributes(id);

            IXmlStreamWriter xmlWriter = new XmlStreamWriter(new StringWriter(4096), IIndenter.COMPACT);
            // Opens the root element; the second writeEndElement below closes it.
            writeRootPageElement(request, xmlWriter, XML_SCHEMA_LOCATION, "ConfigCategoryList");

            xmlWriter.writeStartElement("config-category");
            // Falls back to the requested id when the category reports none.
            xmlWriter.writeAttribute("id", (categoryInfo.getId() == null) ? id : categoryInfo.getId());
            XmlStreamUtil.safeWriteAttr(xmlWriter, "alias", categoryInfo.getAlias());
            XmlStreamUtil.safeWriteAttr(xmlWriter, "group", categoryInfo.getGroup());
            XmlStreamUtil.safeWriteAttr(xmlWriter, "category-desc", categoryInfo.getDescription());
            xmlWriter.writeAttribute("persist-updates", categoryInfo.isPersistent() ? "true" : "false");
            XmlStreamUtil.safeWriteAttr(xmlWriter, "timestamp", categoryInfo.getTimestamp());
            XmlStreamUtil.safeWriteAttr(xmlWriter, "Validator", categoryInfo.getValidatorClassName());
            xmlWriter.writeAttribute("site-ops-command", categoryInfo.isSiteOperationsCommand() ? "true" : "false");
            xmlWriter.writeAttribute("isDynamic", String.valueOf(categoryInfo.isDynamic()));

            if (attributes != null)
            {
                Iterator attrIter = attributes.iterator();
                while (attrIter.hasNext())
                {
                    ConfigurationAttribute ca = (ConfigurationAttribute) attrIter.next();
                    xmlWriter.writeStartElement("attribute");
                    XmlStreamUtil.safeWriteAttr(xmlWriter, "name", ca.getName());
                    XmlStreamUtil.safeWriteAttrObject(xmlWriter, "value", ca.getValue());
                    XmlStreamUtil.safeWriteAttr(xmlWriter, "description", ca.getDescription());
                    xmlWriter.writeAttribute("isReadable", ca.isReadable() ? "true" : "false");
                    xmlWriter.writeAttribute("isWritable", ca.isWritable() ? "true" : "false");
                    XmlStreamUtil.safeWriteAttr(xmlWriter, "type", ca.getType());
                    XmlStreamUtil.safeWriteAttr(xmlWriter, "persist-policy", ca.getPersistPolicy());
                    xmlWriter.writeEndElement();
                }
            }
            // First closes "config-category", the next closes the root.
            xmlWriter.writeEndElement();
            xmlWriter.writeEndElement();

            String content = createContent(request, xmlWriter.toString(), XML_DEFAULT_XSL);
            request.setAttribute("result_type", "view");
            // Only forceXml equal to "true", in any case, sends plain XML; an absent or other
            // value gets the stylesheet view.
            writeResponse(response, content, !"true".equalsIgnoreCase(request.getParameter("forceXml")));
        }
        catch (Exception e)
        {
            // Thrown, not put in the "errors" attribute: the ECV servlet does not show error
            // views, it answers a failed handler with 202 "FAILED - <message>", as the console
            // front controller does.
            Logger.getInstance(ViewConfigCategoryXmlHelper.class).log(LogLevel.WARN, e);
            // Only the message is passed on, e.g. "Error processing ViewConfigCategoryXml -
            // Configuration Category 'x' does not exist."; the stack trace goes only to the log.
            throw new ConfigurationConsoleException("Error processing ViewConfigCategoryXml - " + e.getMessage());
        }
    }
}
