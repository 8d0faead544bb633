package com.ebay.kernel.configuration;

import com.ebay.kernel.bean.configuration.ConfigChangeHistory;
import com.ebay.kernel.bean.configuration.PropertyChangeHistory;
import com.ebay.kernel.calwrapper.CalEvent;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.Attribute;
import javax.management.Descriptor;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;

/**
 * A configuration helper provides convenience methods for common configuration
 * operations.
 */
public class ConfigurationHelper
{
    /**
     * Runtime parameter name. Attribute <code>id</code> specifies the
     * unique id of a configuration category.
     */
    public static final String PARAM_ID = "id";

    /**
     * Runtime parameter name <code>persistent</code>.
     */
    public static final String PARAM_PERSISTENT = "persistent";

    /**
     * Header to be used for any configuration change log message
     */
    public static final String LOG_MSG_HEADER = "Configuration attribute is updated. ";

    /**
     * Created on first use by getLogger(); the null check is not synchronized, so concurrent first
     * calls may each fetch an instance, which only repeats the Logger.getInstance call.
     */
    private static Logger s_logger = null;

    private static Logger getLogger()
    {
        if(s_logger == null)
        {
            s_logger = Logger.getInstance(ConfigurationHelper.class);
        }

        return s_logger;
    }

    private static ConfigurationHelper s_Singleton = new ConfigurationHelper();

    private ConfigurationHelper()
    {
    }

    /**
     * Get the configuration helper singleton.
     *
     * @return the current configuration helper.
     */
    public static ConfigurationHelper getInstance()
    {
        return s_Singleton;
    }

    /**
     * This method updates configuration attributes which must be dynamically
     * configurable. If for any reason, any or a few attributes cannot be set,
     * the exception is ignored and the rest is set.
     *
     * @param  configCategoryId    unique ID of the configuration category
     * @param  attributesToUpdate  list of attributes to update
     * @return a list of attributes that are actually updated.
     *
     * @throws ConfigurationException
     *
     * @deprecated use {@link #updateConfigurationAttributes(String, ConfigurationAttributeList)} instead.
     */
    @Deprecated
    public ConfigurationAttributeList updateConfigurationAttributes(
            String                       configCategoryId,
            ConfigurationAttributeList   attributesToUpdate,
            boolean checkClient,
            String clientAddress)
        throws ConfigurationException
    {
        return updateConfigurationAttributes(configCategoryId, attributesToUpdate);
    }

    /**
     * This method updates configuration attributes which must be dynamically
     * configurable. If for any reason, any or a few attributes cannot be set,
     * the exception is ignored and the rest is set.
     *
     * @param  configCategoryId    unique ID of the configuration category
     * @param  attributesToUpdate  list of attributes to update
     * @return a list of attributes that are actually updated.
     *
     * @throws ConfigurationException
     */
    public ConfigurationAttributeList updateConfigurationAttributes(
            String                       configCategoryId,
            ConfigurationAttributeList   attributesToUpdate)
        throws ConfigurationException
    {
        return updateConfigurationAttributes(configCategoryId, attributesToUpdate, null);
    }

/**
     * This method updates configuration attributes which must be dynamically
     * configurable. If for any reason, any or a few attributes cannot be set,
     * the exception is ignored and the rest is set.
     *
     * @param  configCategoryId    unique ID of the configuration category
     * @param  attributesToUpdate  list of attributes to update
     * @return a list of attributes that are actually updated.
     *
     * @throws ConfigurationException
     *
     * @deprecated use {@link #updateConfigurationAttributes(String, ConfigurationAttributeList, String)} instead.
     */
    @Deprecated
    public ConfigurationAttributeList updateConfigurationAttributes(
            String                       configCategoryId,
            ConfigurationAttributeList   attributesToUpdate,
            String                       persistType,
            boolean checkClient,
            String clientAddress)
        throws ConfigurationException
    {
        return updateConfigurationAttributes(configCategoryId, attributesToUpdate, persistType);
    }

    /**
     * This method updates configuration attributes which must be dynamically
     * configurable. If for any reason, any or a few attributes cannot be set,
     * the exception is ignored and the rest is set.
     *
     * @param configCategoryId    unique ID of the configuration category
     * @param attributesToUpdate  list of attributes to update
     * @param persistType         if not empty, <code>persistType</code> is set
     *                            in the <code>ModelMBeanAttributeInfo.Descriptor</code>
     *                            of <code>attributesToUpdate</code>.
     *
     * @return a list of attributes that are actually updated.
     *
     * @throws ConfigurationException
     */
    public ConfigurationAttributeList updateConfigurationAttributes(
            String                       configCategoryId,
            ConfigurationAttributeList   attributesToUpdate,
            String                       persistType)
        throws ConfigurationException
    {
        StringBuffer eventMessage = new StringBuffer(LOG_MSG_HEADER);

        // Validation happens before any attribute is read, so a bad call never emits an event or
        // touches the manager.
        if (configCategoryId == null || configCategoryId.length() <= 0) {
            throw new ConfigurationException(
                    "Configuration Category ID is null or empty."
            );
        }

        if (attributesToUpdate == null) {
            throw new ConfigurationException(
                    "List of configuration attributes to updated is null."
                );
        }

        if (attributesToUpdate.size() == 0) {
            throw new ConfigurationException("No configuration attribute was specified.");
        }

        ConfigurationManager configMgr = ConfigurationManager.getInstance();
        ConfigurationAttributeList actualAttributesUpdated = new ConfigurationAttributeList();

        // Each attribute is handled on its own; any exception inside the loop drops only that
        // attribute, which then is neither logged in the event nor sent to setAttributeValues.
        Iterator attrIterator = attributesToUpdate.iterator();

        Map<String, PropertyChangeHistory> changeHistoryMap = new HashMap<String, PropertyChangeHistory>(); 

        while (attrIterator.hasNext())
        {
            ConfigurationAttribute nextAttr = (ConfigurationAttribute)attrIterator.next();
            String attrName = nextAttr.getName();

            try {
                Object attrObj = null;
                Object externalMutableObj = null;
                
                try {
                    // If reading the current value fails, the attribute is kept only when the
                    // category answers for EXTERNAL_MUTABLE; otherwise it is skipped silently,
                    // without the INFO log line. In the kept case attrObj stays null, so no type
                    // conversion happens and the old value is recorded as null.
                    attrObj = configMgr.getAttributeValue(configCategoryId,attrName);
                    } catch(Exception e) {
                        externalMutableObj = configMgr.getAttributeValue(configCategoryId,"EXTERNAL_MUTABLE");
                        if(externalMutableObj == null) continue;}
                            
                        // A String value sent for a non-String attribute is converted to the
                        // current value's class, e.g. "42" becomes Integer 42 when the current
                        // value is an Integer. A value that does not parse throws inside the
                        // converter and drops the attribute; a null result (such as the text
                        // "null") is also rejected here.
                        if (attrObj!=null && !(attrObj instanceof String) && (nextAttr.getValue() instanceof String)) {
                            Object newVal = ObjectTypeConverter.convertToObject((String)nextAttr.getValue(), attrObj.getClass().getName());
                            if (newVal == null)
                                throw new ConfigurationException(nextAttr.getValue()+" is not valid for "+attrName);
                    
                            // A new attribute is built with the converted value, so any MBean info
                            // set on the caller's attribute is not carried over to it.
                            nextAttr = new ConfigurationAttribute(nextAttr.getName(), newVal);
                }

                // The persist type is applied only when non-empty; an existing descriptor is
                // edited in place, and an attribute without MBean info gets a fresh descriptor
                // with name, type, display name and persist type.
                if (persistType != null && persistType.length() > 0) {
                    if (nextAttr.getMBeanAttributeInfo() != null){
                        ModelMBeanAttributeInfo mmAttribInfo = nextAttr.getMBeanAttributeInfo();
                        if (mmAttribInfo.getDescriptor() != null){
                            Descriptor desc = mmAttribInfo.getDescriptor();
                            desc.setField("persistType", persistType);
                            mmAttribInfo.setDescriptor(desc);
                        }
                    }
                    else {
                        // Passing null here must leave getMBeanAttributeInfo() non-null, since the
                        // descriptor is set on it two lines below; otherwise this attribute is
                        // dropped by the catch.
                        nextAttr.setMBeanAttributeInfo(null);
                        Descriptor attrDescriptor = new DescriptorSupport();
                        attrDescriptor.setField("name", nextAttr.getName());
                        attrDescriptor.setField("descriptorType", "attribute");
                        attrDescriptor.setField("displayName", nextAttr.getName());
                        attrDescriptor.setField("persistType", persistType);
                        nextAttr.getMBeanAttributeInfo().setDescriptor(attrDescriptor);
                    }
                }

                actualAttributesUpdated.add(nextAttr);

                // The event message accumulates one AttributeName/OldValue/UpdatedNewValue group
                // per kept attribute; a null old or new value is written as an empty field.
                eventMessage.append("AttributeName=").append(nextAttr.getName())
                            .append("&OldValue=");
                if(attrObj != null) {
                    eventMessage.append(attrObj.toString());
                }
                eventMessage.append("&UpdatedNewValue=");
                Object value = nextAttr.getValue();
                if(value != null) {
                    eventMessage.append(value.toString());
                }

              PropertyChangeHistory changeHistory = new PropertyChangeHistory(
                      configCategoryId,
                      nextAttr.getName(),attrObj,value);

              // History is started now but only finished and recorded further down, for names the
              // manager reports as changed.
              changeHistory.updateStartNoCAL();

              // Keyed by name, so a repeated name in the input keeps only the last entry's
              // history.
              changeHistoryMap.put(nextAttr.getName(),changeHistory);

            } catch (Exception e) {

                Logger.getInstance(ConfigurationHelper.class).log(LogLevel.INFO, e.getMessage());
                //ignore exception and continue
            }
        }

        // Fails only when every attribute was dropped; partial success still proceeds.
        if (actualAttributesUpdated.size() == 0) {
            throw new ConfigurationException(
                    "No valid configuration attribute was specified for Configuration Category ID: " +
                    configCategoryId
                );
        }
        //append to event
        CalEvent event = CalEventFactory.create("Config");
        event.setName(configCategoryId);
        event.setStatus("0");
        event.addData(eventMessage.toString());
        // The event and the WARN log are issued before setAttributeValues, so they describe the
        // requested changes, not the ones the manager actually applied.
        event.completed();

        getLogger().log(LogLevel.WARN,
                    new StringBuilder("Config Id: ").append(configCategoryId)
                            .append(". ").append(eventMessage.toString()).toString());

        // Only attributes returned here are treated as changed; the third argument is passed as
        // true.
        ConfigurationAttributeList changedList = configMgr.setAttributeValues(configCategoryId, actualAttributesUpdated, true);

        Iterator iter = changedList.iterator();

        ConfigChangeHistory configChangeHistory = ConfigChangeHistory.getInstance();
        while (iter.hasNext()) {
            Attribute attr = (Attribute)iter.next();
            PropertyChangeHistory ch = changeHistoryMap.get(attr.getName());

            // Attributes returned without a matching history entry are skipped rather than causing
            // a failure.
            if (ch != null) {
                ch.updateSuccess("Config attribute updated");
                configChangeHistory.addChangeHistory(ch);
            }
        }
        return changedList;
    }
    /**
     * Convenience method to check if the persistent location of a configuration
     * category if specified and is writable. This method throws exception right
     * away if there is a problem.
     *
     * @throws ConfigurationException
     */
    public void checkPersistentLocation(String configCategoryId)
        throws ConfigurationException
    {
        ConfigurationManager configMgr = ConfigurationManager.getInstance();
        ConfigurationCategoryInfo configInfo = configMgr.getConfigurationCategoryInfo(configCategoryId);
        // configInfo is used without a null check, so an unknown category id fails here with a
        // NullPointerException rather than a ConfigurationException.
        String daoURL = configInfo.getDaoUrl();

        if (daoURL == null || daoURL.length() == 0){
            throw new ConfigurationException("Cannot persist the configuration attribure - persistent location is null or blank.");
        }

        if ("unspecified".equalsIgnoreCase(daoURL))
        {
            throw new ConfigurationException("Cannot persist the configuration attribure - persistent location is unspecified.");
        }

        // Only file: URLs can be checked for writability; the prefix test ignores case.
        if (!daoURL.toLowerCase().startsWith("file:")) {
            throw new ConfigurationException("Cannot persist the configuration attribure - persistent location is not a file URL.");
        }

        File daoFile = null;
        try {
            daoFile = new File(new URI(daoURL));
        } catch (URISyntaxException e) {
            throw new ConfigurationException("URI syntax error: "+daoURL);
        }

        boolean canWrite = daoFile.canWrite();

        // A file that does not yet exist still counts as writable when its parent is an existing
        // writable directory, since it can be created there.
        if (!canWrite && !daoFile.exists()) {
            File parentDir = daoFile.getParentFile();

            if (parentDir != null &&
                    parentDir.isDirectory() &&
                    parentDir.canWrite()) {
                canWrite = true;
            }
        }

        if (!canWrite) {
            throw new ConfigurationException("Cannot persist the configuration attribure - persistent file "+daoURL+" is not writable.");
        }
    }
}
