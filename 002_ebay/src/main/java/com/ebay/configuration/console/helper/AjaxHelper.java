package com.ebay.configuration.console.helper;

import com.ebay.kernel.util.xml.IIndenter;
import com.ebay.kernel.util.xml.IXmlStreamWriter;
import com.ebay.kernel.util.xml.XmlStreamWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Answers an ajax request of a console page for one component (ValidateInternals?component=X&amp;
 * ajax=true): the component's XML alone, without page root, header or stylesheet, so that the
 * page script can refresh that component in place.
 */
public final class AjaxHelper
{
    private AjaxHelper()
    {
    }

    /**
     * Writes the XML of one component to the response.
     *
     * @param response the response
     * @param args the request parameters, passed to the component as its arguments and used as
     *        property filters
     * @param componentName the name or alias of the component; an unknown one gives an "ERROR"
     *        component naming it
     */
    public static void writeResponse(HttpServletResponse response, Map<String, String> args,
                                     String componentName) throws IOException
    {
        IXmlStreamWriter xmlWriter = new XmlStreamWriter(new StringWriter(4096), IIndenter.COMPACT);
        // args is passed twice, as the component's arguments and as its property filters. The
        // one-name list renders only that component.
        ComponentStatusXmlHelper2.getXmlStringForComponents(xmlWriter,
                                                            Collections.singletonList(componentName),
                                                            args, args, true);
        // The XML is built in memory before any header is set. A failure while rendering leaves
        // the response uncommitted.
        String xml = xmlWriter.toString();

        response.setContentType("text/xml");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
        Writer out = response.getWriter();
        // Declares UTF-8 to match the character encoding set above.
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        out.write(xml);
        out.flush();
    }
}
