/*
 * Exposes scheduled notification managers as a console component. init creates one instance and
 * registers it, and rendering then calls renderXml, which writes one ScheduledNotificationManager
 * element per manager, listing its queued notifications and then the ones in progress. It reports
 * no property maps, because its content is written directly as XML, and its status is the constant
 * "Created". Failures while rendering one manager or notification are written into the output as
 * an Error element instead of propagating, so the remaining entries still render.
 */
package com.ebay.configuration.console.helper;

import com.ebay.kernel.component.IComponentStatusXml;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.schedulednotify.ScheduledNotification;
import com.ebay.kernel.schedulednotify.ScheduledNotificationManager;
import com.ebay.kernel.util.StringUtils;
import com.ebay.kernel.util.xml.IXmlStreamWriter;
import com.ebay.kernel.util.xml.XmlStreamUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// -------------------------------------------------------------------
// Class used to provide component status about scheduled notifications
// -------------------------------------------------------------------
class ScheduledNotificationComponentStatus implements IComponentStatusXml {
    // Singleton so only one is created.
    private static ScheduledNotificationComponentStatus s_instance = null;

    // Private ctor as only one instance
    private ScheduledNotificationComponentStatus() {

    }

    // One time initializer
    static synchronized void init() {
        // The class lock plus the null check ensure that repeated or concurrent calls create and
        // register only one instance.
        if (s_instance == null) {
            s_instance = new ScheduledNotificationComponentStatus();
            Registration.registerComponent(s_instance);
        }
    }

    public void renderXml(final IXmlStreamWriter xmlStreamWriter, final Map<String, String> props) {
        // The props argument is not used, so the output is the same for every request.
        xmlStreamWriter.writeStartElement("ScheduledNotificationManagers");
        final List mgrs = ScheduledNotificationManager.getAllManagers();
        Iterator it = mgrs.iterator();
        while (it.hasNext()) {
            ScheduledNotificationManager mgr = (ScheduledNotificationManager)it.next();
            getScheduledNotificationMgrXml(xmlStreamWriter, mgr);
        }
        xmlStreamWriter.writeEndElement();
    }


    public String getName() {
        // This name is what a console request must use to find the component through Registration.
        return "ScheduledNotifications";
    }

    public String getAlias() {
        return getName();
    }

    public String getStatus() {
        return "Created";
    }

    /**
     * An empty list makes the generic property rendering write no Properties elements for this
     * component.
     */
    public List getProperties() {
        // We're not returning anything as we're producing content directly
        return Collections.EMPTY_LIST;
    }

    /**
     * The element is opened before the try and closed after it. A failure midway therefore still
     * closes it, with an Error child following whatever was already written.
     */
    private void getScheduledNotificationMgrXml(final IXmlStreamWriter xmlWriter,
                                              final ScheduledNotificationManager mgr) {
        xmlWriter.writeStartElement("ScheduledNotificationManager");
        try {
            xmlWriter.writeAttribute("Name", mgr.getName());
            xmlWriter.writeAttribute("CategoryId", mgr.getCategoryId());

            // Queued notifications are listed before in-progress ones, and each group is tagged by
            // its element name, so the two lists can be told apart.
            List items = mgr.getSortedNotifications();
            Iterator it = items.iterator();
            while (it.hasNext()) {
                ScheduledNotification item = (ScheduledNotification)it.next();
                getScheduledNotificationXml(xmlWriter, "ScheduledNotification", item);
            }
            List inProgr = mgr.getInProgressNotifications();
            it = inProgr.iterator();
            while (it.hasNext()) {
                ScheduledNotification item = (ScheduledNotification)it.next();
                getScheduledNotificationXml(xmlWriter, "InProgressNotification", item);
            }


        } catch (Exception e) {
            XmlStreamUtil.writeThrowable(xmlWriter, "Error", e);
        }
        xmlWriter.writeEndElement();

    }

    private String timeToString(final long time) {
        // Zero marks a notification that has not started and is shown as "N/A". Time, by contrast,
        // is formatted directly without this check.
        if (time == 0) {
            return "N/A";
        }
        else {
            return StringUtils.timeToString(time);
        }
    }

    private void getScheduledNotificationXml(final IXmlStreamWriter xmlWriter,
                                             final String elemName,
                                             final ScheduledNotification item) {
        xmlWriter.writeStartElement(elemName);
        try {
            final long time = item.getTime();
            final String dataClassName = item.getDataClassName();
            final String listenerClassName = item.getListenerClassName();
            final String description = item.getDescription();

            final boolean inProgress = item.isInProgress();
            final long timeStarted = item.getTimeStarted();

            // The current time is read once, so ExecDuration measures from TimeStarted to a single
            // clock reading.
            final long curTime = System.currentTimeMillis();

            XmlStreamUtil.writeChildText(xmlWriter, "Time", StringUtils.timeToString(time));
            XmlStreamUtil.writeChildText(xmlWriter, "DataClassName", getNonEmptyData(dataClassName));
            XmlStreamUtil.writeChildText(xmlWriter, "ListenerClassName", getNonEmptyData(listenerClassName));
            XmlStreamUtil.writeChildText(xmlWriter, "Description", getNonEmptyData(description));
            XmlStreamUtil.writeChildText(xmlWriter, "InProgress", Boolean.toString(inProgress));
            XmlStreamUtil.writeChildText(xmlWriter, "TimeStarted", timeToString(timeStarted));
            XmlStreamUtil.renderTimeElementAsDuration(xmlWriter, "ExecDuration", timeStarted, curTime, false);

        }
        catch(Exception e) {
            XmlStreamUtil.writeThrowable(xmlWriter, "Error", e);
        }
        xmlWriter.writeEndElement();
    }
    
    /**
     * Null or empty strings become a single space, so each child element still carries text. For
     * example, "" becomes " " and "abc" stays "abc".
     */
    private String getNonEmptyData(String str) {
        if (str == null || str.length() == 0) 
            return " ";
        
        return str;
    }
}
