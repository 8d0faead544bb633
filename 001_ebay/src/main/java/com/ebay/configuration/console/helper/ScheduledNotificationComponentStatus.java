/*
 * Writes the state of every ScheduledNotificationManager into the component status XML, wrapped in
 * one ScheduledNotificationManagers element. renderXml walks the manager list and calls the
 * per-manager renderer for each manager. That renderer writes Name and CategoryId attributes, then
 * one ScheduledNotification child per sorted scheduled item and one InProgressNotification child
 * per in-progress item, each built by the per-notification renderer. Both inner renderers catch
 * any exception and write it as an Error child inside the element they opened, so the matching end
 * tag is still written. Name, alias and status are fixed strings, and no properties are reported.
 */
package com.ebay.configuration.console.helper;

import com.ebay.kernel.component.IComponentStatusXml;
import com.ebay.kernel.schedulednotify.ScheduledNotification;
import com.ebay.kernel.schedulednotify.ScheduledNotificationManager;
import com.ebay.kernel.util.StringUtils;
import com.ebay.kernel.util.xml.IXmlStreamWriter;
import com.ebay.kernel.util.xml.XmlStreamUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Renders ScheduledNotificationManager details to the component status XML. */
public class ScheduledNotificationComponentStatus implements IComponentStatusXml {
	/* Render general and specific status for a specific component */
    /*
     * State of each component
     */
	public void renderXml(IXmlStreamWriter xmlStreamWriter, Map<String,String> props) {
		// The props map is never read, so the output depends only on the managers' current state.
		xmlStreamWriter.writeStartElement("ScheduledNotificationManagers");

		/* Iterate over the managers */
    	List mgrs = ScheduledNotificationManager.getAllManagers();
        // The list is raw, so each element is cast to ScheduledNotificationManager as it is read.
        Iterator it = mgrs.iterator();
        while (it.hasNext()) {
            ScheduledNotificationManager mgr = (ScheduledNotificationManager)it.next();
            getScheduledNotificationMgrXml(xmlStreamWriter, mgr);
        }

    	xmlStreamWriter.writeEndElement();
	}

	public String getName() {
		return "ScheduledNotifications";
	}

	public String getAlias() {
		// The alias is the same fixed string as the name.
		return getName();
	}

	public String getStatus() {
		// The status is constant and is not derived from the managers.
		return "Created";
	}

	public List getProperties() {
		return Collections.EMPTY_LIST;
	}

    /*****
     * Render an XML element for an individual manager. 
     *****/
    private void getScheduledNotificationMgrXml (IXmlStreamWriter xmlWriter, ScheduledNotificationManager mgr) {
        xmlWriter.writeStartElement("ScheduledNotificationManager");
        // The start tag is written before the try so the writeEndElement below always closes it.
        // If reading an attribute or a list throws, an Error child is written and the rest of this
        // manager's items are skipped.
        try {
        	/* Send attibutes describing the manager */
            xmlWriter.writeAttribute("Name", mgr.getName());
            xmlWriter.writeAttribute("CategoryId", mgr.getCategoryId());

            /* Send the "schedule" list */
	        List items = mgr.getSortedNotifications();
	        // Items are written in the order the manager returns them.
	        Iterator it = items.iterator();
	        while (it.hasNext()) {
	            ScheduledNotification item = (ScheduledNotification)it.next();
	            getScheduledNotificationXml(xmlWriter, "ScheduledNotification", item);
	        }
	        
            /* Send the "in progress" list */
	        List inProgr = mgr.getInProgressNotifications();
	        // In-progress items come after all scheduled items and differ from them only by
	        // element name.
	        Iterator it1 = inProgr.iterator();
	        while (it1.hasNext()) {
	            ScheduledNotification item = (ScheduledNotification)it1.next();
	            getScheduledNotificationXml(xmlWriter, "InProgressNotification", item);
	        }
        } catch (Exception e) {
        	XmlStreamUtil.writeThrowable(xmlWriter, "Error", e);
        }
    	xmlWriter.writeEndElement();
    }

    /*****
     * Render one time value - if it's 0 then output N/A
     *****/
    private String timeToString(long time) {
    	// Zero becomes N/A, so a notification with TimeStarted 0 shows N/A. Any other value is
    	// formatted by StringUtils.timeToString.
    	if (time == 0L) return "N/A";
    	return (StringUtils.timeToString(time));
    }

    /*****
     * Render an XML element for an individual scheduled notification. 
     *****/
    private void getScheduledNotificationXml (IXmlStreamWriter xmlWriter, String elemName, ScheduledNotification item) {
        xmlWriter.writeStartElement(elemName);
        try {
        	/*** Simple data values ***/
        	long time = item.getTime();
        	String dataClassName = item.getDataClassName();
        	String listenerClassName = item.getListenerClassName();
        	String description = item.getDescription();
        	boolean inProgress = item.isInProgress();
        	long timeStarted = item.getTimeStarted();
        	// The clock is read once, and ExecDuration spans from timeStarted to this moment.
        	long curTime = System.currentTimeMillis();
            // The scheduled time is formatted directly rather than through timeToString, so a zero
            // value here is not turned into N/A.
            XmlStreamUtil.writeChildText(xmlWriter, "Time", StringUtils.timeToString(time));
            // A null or empty class name or description is written as a single space.
            XmlStreamUtil.writeChildText(xmlWriter, "DataClassName", getNonEmptyData(dataClassName));
            XmlStreamUtil.writeChildText(xmlWriter, "ListenerClassName", getNonEmptyData(listenerClassName));
            XmlStreamUtil.writeChildText(xmlWriter, "Description", getNonEmptyData(description));
            XmlStreamUtil.writeChildText(xmlWriter, "InProgress", Boolean.toString(inProgress));
            XmlStreamUtil.writeChildText(xmlWriter, "TimeStarted", timeToString(timeStarted));

            /*** Time millis of interest interval ***/
        	XmlStreamUtil.renderTimeElementAsDuration(xmlWriter, "ExecDuration", timeStarted, curTime, false);
        	
        } catch (Exception e) {
        	// The error is written inside this notification's element, so only this item is cut
        	// short and the caller's loop continues.
        	XmlStreamUtil.writeThrowable(xmlWriter, "Error", e);
        }
    	xmlWriter.writeEndElement();
    }

    /*****
     * Return the string passed in if non-null and non-empty, otherwise blank space.
     *****/
    private String getNonEmptyData(String str) {
    	if (str == null || str.length() == 0) return " ";
    	return str;
    }
}
