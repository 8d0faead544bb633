/*
 * Renders the CPU time counters of several time windows as XML for component status. renderXml
 * takes the shared JavaCpuTimeCounters instance and the configured window size, then writes one
 * Stats block for each of maps 0 to 3, labelled by age. renderStatsXml writes each block's period
 * and entries, and renderCounterXml writes one Counter per entry. Each start element is closed in
 * a finally block, so an exception becomes an Error child of the element that is open and the XML
 * stays balanced.
 */
package com.ebay.kernel.perfmon;

import com.ebay.kernel.component.IComponentStatusXml;
import com.ebay.kernel.util.xml.IXmlStreamWriter;
import com.ebay.kernel.util.xml.XmlStreamUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Component status for CPU time metrics.  Renders the counters of each time window as XML.
 */
public class JavaCpuTimeStatus implements IComponentStatusXml
{

    @Override
    public String getName()
    {
        return "JavaCpuTimeStats";
    }

    @Override
    public String getStatus()
    {
        return "created";
    }

    @Override
    public String getAlias()
    {
        return null;
    }

    @Override
    public List getProperties()
    {
        return Collections.EMPTY_LIST;
    }

    @Override
    public void renderXml(IXmlStreamWriter xmlWriter, Map<String, String> props)
    {
        JavaCpuTimeCounters counters = JavaCpuTimeCounters.getInstance();
        int windowSize = JavaCpuTimeConfigBean.getBean().getJctWindowSize();
        
        xmlWriter.writeStartElement("JavaCpuTimeStats");
        try {
            renderStatsXml(xmlWriter, counters.getMap(0), "Now");
            // Labels are multiples of the window size: with a size of 5, maps 1, 2 and 3 read "5
            // Minutes Ago", "10 Minutes Ago" and "15+ Minutes Ago".
            renderStatsXml(xmlWriter, counters.getMap(1), windowSize + " Minutes Ago");
            renderStatsXml(xmlWriter, counters.getMap(2), 2 * windowSize + " Minutes Ago");
            renderStatsXml(xmlWriter, counters.getMap(3), 3 * windowSize + "+ Minutes Ago");
        } catch (Exception ex) {
            XmlStreamUtil.renderErrorXml(xmlWriter, "Error", ex);
        } finally {
            xmlWriter.writeEndElement();
        }
    }
    
    private void renderStatsXml(IXmlStreamWriter xmlWriter, Map<String, JavaCpuTimeCounters.JavaCpuTimeElement> statsMap, String timePeriod)
    {
        xmlWriter.writeStartElement("Stats");
        try {
            XmlStreamUtil.writeChildText(xmlWriter, "TimePeriod", timePeriod);
            // If one entry fails, the counters already written stay, and an Error element is added
            // before Stats is closed.
            for (Map.Entry<String, JavaCpuTimeCounters.JavaCpuTimeElement> entry : statsMap.entrySet()) {
                renderCounterXml(xmlWriter, entry);
            }
        } catch (Exception ex) {
            XmlStreamUtil.renderErrorXml(xmlWriter, "Error", ex);
        } finally {
            xmlWriter.writeEndElement();
        }
    }
    
    private void renderCounterXml(IXmlStreamWriter xmlWriter, Map.Entry<String, JavaCpuTimeCounters.JavaCpuTimeElement> entry)
    {
        JavaCpuTimeCounters.JavaCpuTimeElement jctElem = entry.getValue();
        
    	// Entries with a zero request count produce no Counter element at all.
    	if (jctElem.getRequestCount() > 0) {
          xmlWriter.writeStartElement("Counter");
          try {
              XmlStreamUtil.writeChildText(xmlWriter, "Name", entry.getKey());
              XmlStreamUtil.writeChildElement(xmlWriter, "Count", jctElem.getRequestCount());
              XmlStreamUtil.writeChildElement(xmlWriter, "AvgCpuTime", jctElem.getAvgJavaCpuTime());
              XmlStreamUtil.writeChildElement(xmlWriter, "AvgElapsedTime", jctElem.getAvgElapsedTime());
              XmlStreamUtil.writeChildElement(xmlWriter, "MaxCpuTime", jctElem.getMaxJavaCpuTime());
              XmlStreamUtil.writeChildElement(xmlWriter, "MaxElapsedTime", jctElem.getMaxElapsedTime());
              XmlStreamUtil.writeChildElement(xmlWriter, "CpuTimeVariance", jctElem.getJctVariance());
          } catch (Exception ex) {
              XmlStreamUtil.renderErrorXml(xmlWriter, "Error", ex);
          } finally {
              xmlWriter.writeEndElement();
          }
    	}
    }
}
