/*
 * Handles a console request that searches configuration categories. It reads the Query parameter,
 * falling back to a fixed default query when it is absent, and asks the runtime configuration
 * manager for matching category ids. The ids are written as ConfigCategory elements under a root
 * page element, and the XML is turned into response content through the search stylesheet. Any
 * failure is logged and recorded on the request as an error result instead of being thrown.
 */
package com.ebay.configuration.console.helper;

import com.ebay.configuration.console.ErrorCollection;
import com.ebay.configwebpresentation.console.ConfigurationConsoleException;
import com.ebay.kernel.configuration.ConfigurationManager;
import com.ebay.kernel.configuration.rt.ConfigurationManagerRt;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.util.xml.IIndenter;
import com.ebay.kernel.util.xml.IXmlStreamWriter;
import com.ebay.kernel.util.xml.XmlStreamWriter;

import java.io.StringWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigCategorySearchHelper extends BaseRequestHelper {

   private static final String PARAMETER_QUERY = "Query";
   private static final String PARAMETER_DEFAULT_QUERY = "*:*";

   private static final String XML_DEFAULT_XSL = "resources/xsl/ConfigCategorySearch.xsl";
   private static final String XML_SCHEMA_LOCATION = "resources/xsd/ConfigCategoryList.xsd";

   public ConfigCategorySearchHelper() {
   }

   @Override
   public void processRequest(HttpServletRequest request, HttpServletResponse response) throws ConfigurationConsoleException {
      try {
         String query = (request.getParameter(PARAMETER_QUERY) == null) ? PARAMETER_DEFAULT_QUERY : request.getParameter(PARAMETER_QUERY);

         // The cast requires the manager instance to be the runtime implementation. Any other type
         // raises a ClassCastException, which the outer catch turns into an error result.
         ConfigurationManagerRt configMgr = (ConfigurationManagerRt) ConfigurationManager.getInstance();
         Set categoryCollection = null;
         try {
            categoryCollection = configMgr.searchForConfigCategories(query);
         } catch (Exception e) {
            categoryCollection = new HashSet();
         }
         Iterator iter = categoryCollection.iterator();
         IXmlStreamWriter xmlWriter = new XmlStreamWriter(new StringWriter(4096), IIndenter.COMPACT);

         writeRootPageElement(request, xmlWriter, XML_SCHEMA_LOCATION, "ConfigCategorySearch", "query", query);
         while (iter.hasNext()) {
            String id = (String) iter.next();
            xmlWriter.writeStartElement("ConfigCategory");
            // Null ids are written as an empty id attribute, so each result still produces one
            // ConfigCategory element.
            xmlWriter.writeAttribute("id", (id == null) ? "" : id);
            xmlWriter.writeEndElement();
         }
         // Closes the root page element opened by writeRootPageElement. It must come after the
         // loop, so that every ConfigCategory is nested inside it.
         xmlWriter.writeEndElement();

         String xmlString = xmlWriter.toString();
         String content = createContent(request, xmlString, XML_DEFAULT_XSL);
         
         request.setAttribute("result_type", "view");
         String forceXml = request.getParameter("forceXml");
         // A forceXml value of "true", in any letter case, makes doRedirect false. A missing or
         // other value makes it true.
         boolean doRedirect = (!"true".equalsIgnoreCase(forceXml));
         writeResponse(response, content, doRedirect);
         
      } catch (Exception e) {
         // Failures from any step, including writing the response, end here. The message goes into
         // an ErrorCollection stored on the request with result_type "error", and nothing is
         // written to the response by this handler.
         Logger.getInstance(ConfigCategorySearchHelper.class).log(LogLevel.ERROR, e);

         ErrorCollection errors = new ErrorCollection();
         errors.addError("Error processing ConfigCategorySearch - " + e.getMessage());

         request.setAttribute("result_type", "error");
         request.setAttribute("errors", errors);
      }
   }
}
