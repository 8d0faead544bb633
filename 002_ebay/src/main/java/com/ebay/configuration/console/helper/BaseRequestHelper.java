package com.ebay.configuration.console.helper;

import com.ebay.configuration.console.PlaceHolder;
import com.ebay.configuration.console.PlaceHolderRegistry;
import com.ebay.configuration.console.security.IConfigWebSecurityProvider;
import com.ebay.configwebpresentation.console.ConfigurationConsoleException;
import com.ebay.configwebpresentation.console.RequestHandler;
import com.ebay.kernel.component.HeaderTabConfig;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.util.xml.IXmlStreamWriter;

import java.io.IOException;
import java.io.Writer;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the console pages that answer with XML. A page writes its XML under the root element
 * started by {@link #writeRootPageElement}, wraps it with {@link #createContent} and sends it with
 * {@link #writeResponse}.
 *
 * The answer is an XML document whose xml-stylesheet instruction names the page's XSL, a console
 * resource (e.g. "resources/xsl/ValidateInternals.xsl") that the browser fetches and applies.
 * When the caller asks for plain XML (forceXml=true) the instruction is left out.
 *
 * The root element carries the page's schema location, the console theme, the registered header
 * tabs and the text of the registered place holders.
 */
public abstract class BaseRequestHelper implements RequestHandler
{
    private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String STYLESHEET_PI_START = "<?xml-stylesheet";
    /**
     * Declares UTF-8 to match the encoding writeResponse sets.
     */
    private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    private static final String[] PLACE_HOLDER_TYPES = {
        PlaceHolderRegistry.HEADER_PLACEHOLDER, PlaceHolderRegistry.USER_MESSAGE_PLACEHOLDER};

    private ServletConfig m_servletConfig;
    private Properties m_configProperties;

    /**
     * Keeps the configuration of the servlet that runs this page.
     */
    public void init(ServletConfig config) throws ServletException
    {
        m_servletConfig = config;
    }

    /**
     * Reads the page settings: the init parameters of the console servlet (e.g.
     * "default.components"). Does nothing once they are read, or before init(ServletConfig).
     */
    public void init()
    {
        // Called on every request through processRequest. The null check makes only the first call
        // read the init parameters.
        if (m_configProperties != null || m_servletConfig == null)
        {
            return;
        }
        Properties props = new Properties();
        Enumeration names = m_servletConfig.getInitParameterNames();
        while (names != null && names.hasMoreElements())
        {
            String name = (String) names.nextElement();
            String value = m_servletConfig.getInitParameter(name);
            // Properties does not accept null values, hence the check.
            if (value != null)
            {
                props.setProperty(name, value);
            }
        }
        m_configProperties = props;
    }

    /**
     * @return the page settings read by {@link #init()}, or null if they have not been read
     */
    public Properties getConfigProperties()
    {
        return m_configProperties;
    }

    public void doStart(HttpServletRequest request)
    {
    }

    public void doEnd(HttpServletRequest request)
    {
    }

    /**
     * Reads the page settings and answers the request.
     */
    public void processRequest(HttpServletRequest request, HttpServletResponse response, Principal user,
                               IConfigWebSecurityProvider securityProvider)
        throws ConfigurationConsoleException, IOException
    {
        // Calling init() here lets a page work even if only init(ServletConfig) was called.
        init();
        processRequest(request, response);
    }

    /**
     * Answers the request: writes the response and sets the "result_type" request attribute
     * ("view"), or puts an ErrorCollection in "errors" and sets "result_type" to "error".
     */
    public abstract void processRequest(HttpServletRequest request, HttpServletResponse response)
        throws ConfigurationConsoleException;

    /**
     * Starts the root element of the page, see {@link #writeRootPageElement(HttpServletRequest,
     * IXmlStreamWriter, String, String, String, String)}.
     */
    protected void writeRootPageElement(HttpServletRequest request, IXmlStreamWriter writer,
                                        String schemaLocation, String rootElement)
    {
        writeRootPageElement(request, writer, schemaLocation, rootElement, null, null);
    }

    /**
     * Starts the root element of the page and writes its common part. The caller writes the
     * page's own elements and then ends the root element.
     *
     * @param request the request
     * @param writer the page writer
     * @param schemaLocation the page's schema, a console resource path such as
     *        "resources/xsd/ValidateInternals.xsd"
     * @param rootElement the root element name
     * @param attrName an extra attribute of the root element, or null
     * @param attrValue the value of the extra attribute
     */
    protected void writeRootPageElement(HttpServletRequest request, IXmlStreamWriter writer,
                                        String schemaLocation, String rootElement, String attrName,
                                        String attrValue)
    {
        writer.writeStartElement(rootElement);
        writer.writeAttribute("xmlns:xsi", XSI_NAMESPACE);
        // The schema path is made absolute below the console servlet, so the browser resolves it
        // the same from any page URL.
        writer.writeAttribute("xsi:noNamespaceSchemaLocation", consoleUrl(request, schemaLocation));
        if (attrName != null)
        {
            // A null value is written as an empty attribute, not left out.
            writer.writeAttribute(attrName, (attrValue == null) ? "" : attrValue);
        }
        String theme = ValidateInternalsThemeHelper.getTheme();
        if (theme != null)
        {
            writer.writeAttribute("theme", theme);
        }

        List<HeaderTabConfig> tabs;
        // getHeaders is a live view; copy it under the registry's lock.
        synchronized (Registration.class)
        {
            tabs = new ArrayList<HeaderTabConfig>(Registration.getHeaders());
        }
        // When no tab is registered, no HeaderTabs element is written at all.
        if (!tabs.isEmpty())
        {
            // Only the copy is sorted. Ordering by name gives the same tab order whatever order
            // the tabs were registered in.
            Collections.sort(tabs, new Comparator<HeaderTabConfig>()
            {
                public int compare(HeaderTabConfig t1, HeaderTabConfig t2)
                {
                    return t1.getName().compareTo(t2.getName());
                }
            });
            writer.writeStartElement("HeaderTabs");
            for (HeaderTabConfig tab : tabs)
            {
                writer.writeStartElement("HeaderTab");
                writer.writeAttribute("name", tab.getName());
                writer.writeAttribute("title", tab.getTitle());
                // A missing target is written as "", so every HeaderTab has all three attributes.
                writer.writeAttribute("target", (tab.getTarget() == null) ? "" : tab.getTarget());
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }

        // The types are written in this fixed order, header first. An unregistered type, or null
        // content, adds no element.
        for (String type : PLACE_HOLDER_TYPES)
        {
            PlaceHolder placeHolder = PlaceHolderRegistry.getPlaceHolder(type);
            if (placeHolder == null)
            {
                continue;
            }
            String content = placeHolder.getContent(request);
            if (content != null)
            {
                writer.writeStartElement("PlaceHolder");
                writer.writeAttribute("type", type);
                writer.writeCharacters(content);
                writer.writeEndElement();
            }
        }
    }

    /**
     * Makes the page document: the XML declaration, an xml-stylesheet instruction naming the
     * XSL, then the page XML.
     *
     * @param request the request
     * @param xml the page XML (no declaration)
     * @param xsl the page's XSL, a console resource path such as
     *        "resources/xsl/ValidateInternals.xsl"; null for none
     * @return the document text
     */
    protected String createContent(HttpServletRequest request, String xml, String xsl)
    {
        // The extra 200 chars leave room for the declaration and the stylesheet instruction.
        StringBuilder sb = new StringBuilder(xml.length() + 200);
        sb.append(XML_DECLARATION);
        if (xsl != null)
        {
            sb.append(STYLESHEET_PI_START).append(" type=\"text/xsl\" href=\"")
              .append(escapeAttr(consoleUrl(request, xsl))).append("\"?>\n");
        }
        sb.append(xml);
        return sb.toString();
    }

    /**
     * Sends a page document made by {@link #createContent} as UTF-8 XML, not to be cached.
     *
     * @param response the response
     * @param content the page document
     * @param useXsl true to keep the xml-stylesheet instruction (the browser shows the page
     *        through its XSL); false to send the plain XML
     */
    protected void writeResponse(HttpServletResponse response, String content, boolean useXsl)
        throws IOException
    {
        // The first "<?xml-stylesheet" is the one createContent put right after the declaration,
        // ahead of the page XML. The same text inside the page is not touched.
        String body = useXsl ? content : removeStylesheetInstruction(content);
        response.setContentType("text/xml");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
        Writer out = response.getWriter();
        out.write(body);
        out.flush();
    }

    private static String removeStylesheetInstruction(String content)
    {
        int start = content.indexOf(STYLESHEET_PI_START);
        if (start == -1)
        {
            return content;
        }
        int end = content.indexOf("?>", start);
        // An instruction with no "?>" is left in place rather than cutting the rest of the
        // document.
        if (end == -1)
        {
            return content;
        }
        // Steps past "?>" and the newline createContent adds after it, so no blank line is left
        // behind.
        end += 2;
        if (end < content.length() && content.charAt(end) == '\n')
        {
            end++;
        }
        return content.substring(0, start) + content.substring(end);
    }

    /**
     * Turns a console path ("resources/...") into a URL path below the console servlet, so it
     * resolves the same whatever the page URL looks like.
     */
    private static String consoleUrl(HttpServletRequest request, String path)
    {
        // Absolute paths and full URLs pass through unchanged; null stays null.
        if (path == null || path.startsWith("/") || path.indexOf("://") != -1)
        {
            return path;
        }
        String contextPath = (request.getContextPath() == null) ? "" : request.getContextPath();
        String servletPath = (request.getServletPath() == null) ? "" : request.getServletPath();
        // Example: context "/app", servlet "/console" and path "resources/xsl/X.xsl" give
        // "/app/console/resources/xsl/X.xsl".
        return contextPath + servletPath + "/" + path;
    }

    /**
     * Only &, < and " are escaped, which is enough inside a double-quoted value; > and ' are kept
     * as they are.
     */
    private static String escapeAttr(String value)
    {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
