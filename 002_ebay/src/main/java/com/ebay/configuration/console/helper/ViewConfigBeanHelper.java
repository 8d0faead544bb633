package com.ebay.configuration.console.helper;

import com.ebay.configuration.console.ErrorCollection;
import com.ebay.configwebpresentation.console.ConfigurationConsoleException;
import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.bean.configuration.ConfigBeanBag;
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
 * Provide information on ConfigBean class and its property
 * definitions. Finds request parameters "id" and "name" and
 * looks for ConfigBean with specified category ID and name.
 * If found, outputs xml stream with property info and
 * ConfiigBean XML definitions.
 *
 * The helper looks for the following request parameters:
 * <dl>
 *   <dt>"id"</dt>
 *   <dd>Config Categroy ID for ConfigBean</dd>
 *   <dt>"name</dt>
 *   <dd>ConfigBean class name</dd>
 * </dl>
 *
 * It redirects to "/resources/xsl/ConfigBean.xsl" XSL resource/viewer to display
 * results. If optional parameter "forceXml" equals "true", resource/viewer
 * is not used and XML is displayed directly.
 */
public class ViewConfigBeanHelper extends BaseRequestHelper
{
  /**
   * Name of configuration bean parameter
   */
  private final static String PARAMETER_NAME = "name";

  /**
   * Name of default XSL resource/viewer used for XML stream
   * responses.
   */
  private final static String XML_DEFAULT_XSL = "resources/xsl/ConfigBean.xsl";

  /**
   * Name of default XML schema
   */
  private final static String XML_SCHEMA_LOCATION = "resources/xsd/ViewConfigBean.xsd";

  /**
   * Processes request and returns response.
   *
   * @param request Http request object
   * @param response Http response object
   * @exception ConfigurationConsoleException to indicate an error
   */
  @Override
  public void processRequest(HttpServletRequest request,
                             HttpServletResponse response)
          throws ConfigurationConsoleException
  {

    try
    {
      BaseConfigBean configBean = null;
      String configCategoryId = request.getParameter("id");
      String configBeanName = request.getParameter(PARAMETER_NAME);
      // At least one parameter is required. A whitespace-only value is rejected rather than
      // ignored.
      if ((configCategoryId == null && configBeanName == null))
      {
        throw new Exception(" You must provide either a Configuration Category Id or ConfigBean class name.");
      } else if (configCategoryId != null && configCategoryId.trim().length() == 0)
      {
        throw new Exception("Configuration Category ID is blank.");
      } else if (configBeanName != null && configBeanName.trim().length() == 0)
      {
        throw new Exception("ConfigBean class name is blank.");
      } else
      {
        // get the config bean being queried
        Iterator iterator = ConfigBeanBag.getBeans();
        while (iterator.hasNext())
        {
          BaseConfigBean cb = (BaseConfigBean) iterator.next();
          if (configBeanName != null && configBeanName.equalsIgnoreCase(cb.getClass().getName()))
          {
            configBean = cb;
            break;
          } else if (configCategoryId != null && configCategoryId.equalsIgnoreCase(cb.getConfigCategoryId()))
          {
            configBean = cb;
            break;
          }
        }
        if (configBean == null)
        {
          throw new Exception("Requested ConfigBean doesn't exist or it has been garbage collected.");
        } else
        {

          // 4096 is only the initial buffer size.
          IXmlStreamWriter xmlWriter = new XmlStreamWriter(new StringWriter(4096), IIndenter.COMPACT);
          writeRootPageElement(request, xmlWriter, XML_SCHEMA_LOCATION, "ViewConfigBean");
          xmlWriter.writeStartElement("ConfigBean");
          xmlWriter.writeAttribute("name", configBean.getClass().getName());

          // get the properties
          Iterator propIter = ConfigBeanBag.getPropertyInfos(configBean);
          xmlWriter.writeStartElement("Properties");

          while (propIter.hasNext())
          {
            BeanPropertyInfo propInfo = (BeanPropertyInfo) propIter.next();
            // create a Property node for each attribute
            xmlWriter.writeStartElement("Property");
            String name = propInfo.getName() == null ? "" : propInfo.getName();
            // Null names and values are written as empty strings.
            String value = configBean.getPropertyValue(propInfo) == null ? "" : configBean.getPropertyValue(propInfo).toString();
            xmlWriter.writeAttribute("name", name);// propertyName
            xmlWriter.writeAttribute("value", value);

            xmlWriter.writeEndElement();
          }
          xmlWriter.writeEndElement();

          // The category section is written only when the bean has a category. From here on, the
          // id is the bean's own value rather than the request parameter.
          if (configBean.getConfigCategoryId() != null)
          {
            configCategoryId = configBean.getConfigCategoryId();
            ConfigurationManager configMgr = ConfigurationManager.getInstance();
            ConfigurationCategoryInfo categoryInfo = configMgr.getConfigurationCategoryInfo(configCategoryId);
            Collection attributes = configMgr.getAttributes(configCategoryId);

            // write out a category node
            xmlWriter.writeStartElement("config-category");
            xmlWriter.writeAttribute("id", configCategoryId);
            XmlStreamUtil.safeWriteAttr(xmlWriter, "alias", categoryInfo.getAlias());
            XmlStreamUtil.safeWriteAttr(xmlWriter, "group", categoryInfo.getGroup());
            XmlStreamUtil.safeWriteAttr(xmlWriter, "category-desc", categoryInfo.getDescription());
            xmlWriter.writeAttribute("persist-updates", categoryInfo.isPersistent() ? "true" : "false");
            XmlStreamUtil.safeWriteAttr(xmlWriter, "timestamp", categoryInfo.getTimestamp());
            XmlStreamUtil.safeWriteAttr(xmlWriter, "Validator", categoryInfo.getValidatorClassName());
            xmlWriter.writeAttribute("site-ops-command", categoryInfo.isSiteOperationsCommand() ? "true" : "false");
            xmlWriter.writeAttribute("isDynamic", String.valueOf(categoryInfo.isDynamic()));

            // loop through the attributes
            Iterator attrIter = attributes.iterator();
            while (attrIter.hasNext())
            {
              xmlWriter.writeStartElement("attribute");
              ConfigurationAttribute ca = (ConfigurationAttribute) attrIter.next();
              XmlStreamUtil.safeWriteAttr(xmlWriter, "name", ca.getName());
              XmlStreamUtil.safeWriteAttrObject(xmlWriter, "value", ca.getValue());
              XmlStreamUtil.safeWriteAttr(xmlWriter, "description", ca.getDescription());
              xmlWriter.writeAttribute("isReadable", ca.isReadable() ? "true" : "false");
              xmlWriter.writeAttribute("isWritable", ca.isWritable() ? "true" : "false");
              XmlStreamUtil.safeWriteAttr(xmlWriter, "type", ca.getType());
              XmlStreamUtil.safeWriteAttr(xmlWriter, "persist-policy", ca.getPersistPolicy());
              xmlWriter.writeEndElement();
            }
            xmlWriter.writeEndElement();
          }

          // The first end closes ConfigBean. The second closes the element left open by
          // writeRootPageElement.
          xmlWriter.writeEndElement();
          xmlWriter.writeEndElement();

          String xmlString = xmlWriter.toString();
          String content = createContent(request, xmlString, XML_DEFAULT_XSL);

          request.setAttribute("result_type", "view");

          String forceXml = request.getParameter("forceXml");

          // if forceXml equals true, then return the response in XML format
          writeResponse(response, content, !"true".equalsIgnoreCase(forceXml));
          return;


        }
      }
    }
    catch (Exception e)
    {
      // Every failure, including the parameter checks above, is logged and turned into an error
      // view. Nothing is written to the response here.
      Logger.getInstance(ViewConfigBeanHelper.class).log(LogLevel.WARN, e);
      ErrorCollection errors = new ErrorCollection();
      errors.addError("Error processing ViewConfigBean - " + e.getMessage());
      request.setAttribute("result_type", "error");
      request.setAttribute("errors", errors);
    }
  }
}
