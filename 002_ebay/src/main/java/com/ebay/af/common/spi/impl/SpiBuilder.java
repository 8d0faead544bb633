/*
 * Builds the SPI performance report as XML: a PerformanceMonitor root stamped with the current
 * time, a Node element for the host and a Server element for the deployment slot and detected
 * container, with each registered SPI rendering its own subtree inside Server. Host and slot names
 * are read once when the builder is constructed. The request arguments decide both which SPIs run,
 * through the spi element list, and what each one receives, through its argument namespace. A
 * failing SPI is logged and replaced by an element holding its stack trace, so one broken
 * contributor does not abort the report.
 */
package com.ebay.af.common.spi.impl;

import com.ebay.af.common.spi.SpiArguments;
import com.ebay.af.common.spi.SpiRegistry;
import com.ebay.af.common.spi.SystemPerformanceInterface;
import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.context.ServerContext;
import com.ebay.kernel.exception.GenericException;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.util.xml.IIndenter;
import com.ebay.kernel.util.xml.IXmlStreamWriter;
import com.ebay.kernel.util.xml.XmlStreamWriter;
import com.ebay.kernel.vendor.ContainerTypeEnum;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Set;

public class SpiBuilder
{
    private String m_nodeName;
    private String m_appServerName;

    /**
     * Both values are captured here, so a long-lived builder keeps reporting what held when it was
     * created.
     */
    public SpiBuilder()
    {
        m_nodeName = ServerContext.getHostName();
        m_appServerName = AppBuildConfig.getInstance().getDeploymentSlotLC();
    }

    /**
     * Write SPI subtree into the specified stream
     * @param xmlWriter
     */
    public void buildAll(IXmlStreamWriter xmlWriter, SpiArguments spiArguments)
    {
        //root node
        xmlWriter.writeStartElement("PerformanceMonitor");

       //add timestamp
        SimpleDateFormat date_formatter = new SimpleDateFormat("EEE, MMMMM dd, yyyyy hh:mm:ss");
        // A new formatter is created on every call, so no SimpleDateFormat instance is shared
        // between threads; the pattern uses the default locale and time zone, a 12-hour clock
        // without an AM/PM marker, and a five-letter year zero-padded to five digits.
        xmlWriter.writeAttribute("time", date_formatter.format(Calendar.getInstance().getTime()));

        xmlWriter.writeComment(
                "****************************************************************************\n" //
        + "                   Acme SPI (System Performance Interface)                  \n" //
        + "    The output of these statistics depend on the server implementation.     \n" //
        + "    For example, more information may be displayed in a Tomcat deployment   \n" //
        + "    than a WebSphere deployment because the Tomcat source code is available.\n" //
        + "    See http://wiki.example/index.php?&page=SPI for more info...            \n" //
        + "****************************************************************************");


        //branch= Node
        xmlWriter.writeStartElement("Node");
        xmlWriter.writeAttribute("name", m_nodeName);

        //branch= Server/AppServer
        xmlWriter.writeStartElement("Server");
        xmlWriter.writeAttribute("name", m_appServerName);
        // Unlike host and slot, the container type is looked up by this builder on every render.
        xmlWriter.writeAttribute("container", ContainerTypeEnum.getDetectedContainerType().getName());

        //add registered elements to the subtree...
        addRegisteredSpis(xmlWriter, spiArguments);

        // These three closes match the Server, Node and PerformanceMonitor starts in that order;
        // addRegisteredSpis must leave the writer at the depth it found it or the tree is
        // misnested.
        xmlWriter.writeEndElement(); //end Server
        xmlWriter.writeEndElement(); //end Node
        xmlWriter.writeEndElement(); //end performance monitor
    }

    /**
     * Hand off xml stream to reistered contributors for adding their respective counters.
     * @param xmlWriter
     * @param globalArguments
     */
    private void addRegisteredSpis(IXmlStreamWriter xmlWriter, SpiArguments globalArguments)
    {
        SystemPerformanceInterface[] registeredSpis = SpiRegistry.getInstance().getRegisteredSpis();

        // Element names to include (empty means all)
        Set exclusionSet = globalArguments.getSpiElementNameExclusions();

        // The set acts as an include list in includeSpi: for spi=A,B where only A is a known
        // element name, the set holds a and only the SPI whose lowercased root name is a renders;
        // an absent or empty spi argument renders every SPI.
        for(int i=0; i< registeredSpis.length; i++)
        {
            if (includeSpi(registeredSpis[i], exclusionSet))
            {
                // Arguments are resolved before renderXml so each SPI receives only the keys under
                // its own root element name.
                SpiArguments spiArgs = parseSpiArguments(registeredSpis[i], globalArguments);
                try
                {
                    registeredSpis[i].renderXml(xmlWriter, spiArgs);
                }
                catch(Exception e)
                {
                    // Any exception from renderXml, checked or runtime, becomes an element named
                    // after the SPI root and the loop carries on with the next SPI; whatever the
                    // SPI already wrote before failing stays in the stream.
                    String spiName = registeredSpis[i].getRootElementName().getName();
                    translateException(xmlWriter, e, spiName);
                }
            }
        }
    }

    private SpiArguments parseSpiArguments(SystemPerformanceInterface spi, SpiArguments globalArguments)
    {
        String spiEltName = spi.getRootElementName().getName();
        // Example: for root name Foo and global arguments {foo.Depth=3, bar.x=1}, the prefix match
        // ignores case and the result is {Depth=3}, keeping the remainder's original case; the
        // result is cached per namespace inside the global arguments object.
        SpiArguments spiArgs = globalArguments.argumentsWithNamespace(spiEltName);
        return spiArgs;
    }

    private boolean includeSpi(SystemPerformanceInterface spi, Set inclusionSet)
    {
        // A null registry entry is skipped rather than dereferenced.
        if (spi == null)
        {
            return false;
        }
        else if (inclusionSet.size()<1)
        {
            return true;
        }
        else if (inclusionSet.contains(spi.getRootElementName().getName().toLowerCase()))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the string representation of the statistics gathered by SPI.
     * @param spiArguments SPI arguments
     * @return String XML representation of SPI statistics.
     */
    public String asString(SpiArguments spiArguments)
    {
        // Writes into an in-memory StringWriter with pretty indentation; 4095 is only the initial
        // buffer capacity and it grows as needed.
        IXmlStreamWriter xmlWriter = new XmlStreamWriter(new StringWriter(4095), new IIndenter.Pretty());
        buildAll(xmlWriter, spiArguments);
        return xmlWriter.toString();
    }

    /**
     * Convenience method to translate exception to xml stream.
     * @param xmlWriter
     * @param e
     * @param spiName
     */
    private void translateException(IXmlStreamWriter xmlWriter, Exception e, String spiName)
    {
        // The full exception is logged at WARN before the same trace text is written into the
        // report.
        Logger.getInstance(SpiBuilder.class).log(LogLevel.WARN, "SPI Component with name " + spiName + " failed during getRootElement(...)", e);
        xmlWriter.writeStartElement(spiName);
        String stringForm = null;
        // GenericException supplies its own extended trace text via getStackTraceX; every other
        // exception uses standard printStackTrace output.
        if (e instanceof GenericException)
        {
            GenericException ge = (GenericException)e;
            stringForm  = ge.getStackTraceX();
        }
        else
        {
            stringForm = stringForm(e);
        }
        // Wrapped as CDATA so characters in the trace such as < and & need no escaping.
        xmlWriter.writeCData(stringForm);
        xmlWriter.writeEndElement();
    }

    /**
     * Convenience method to get the stack trace of an exception as a string.
     * @return String
     */
    private String stringForm(Exception e)
    {
        StringWriter sw = null;
        PrintWriter pw = null;
        try
        {
            sw = new StringWriter(256);
            pw = new PrintWriter(sw);
            // printStackTrace also prints the cause chain, so nested exceptions appear in the
            // report.
            e.printStackTrace(pw);
            return sw.getBuffer().toString();
        } finally
        {
            try
            {
                // The IOException that StringWriter.close declares is caught and ignored, and the
                // string already chosen for return is unaffected.
                if (sw != null)
                {
                    sw.close();
                }
                if (pw != null)
                {
                    pw.close();
                }
            } catch (IOException ioe)
            {
            }
        }
    }

}
