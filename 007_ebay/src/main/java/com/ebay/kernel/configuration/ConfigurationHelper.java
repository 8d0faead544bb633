/*
 * Applies a batch of attribute updates to one configuration category through the
 * ConfigurationManager singleton, and checks whether a category can persist to its configured
 * location. updateConfigAttributes looks up each attribute's current value and converts String
 * inputs to the attribute's type through ObjectTypeConverter. It can also stamp a persistType on
 * the MBean descriptor, and it opens a PropertyChangeHistory per attribute, collecting failures in
 * a ConfigurationUpdateResult instead of stopping the batch. It then emits one CAL "Config" event
 * and a WARN log and hands the surviving attributes to setAttributeValues with persistence on.
 * History is marked successful only for attributes the manager reports as changed; the other
 * public overloads all funnel into this method.
 */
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
import java.util.Map;

import javax.management.Attribute;
import javax.management.Descriptor;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;

/**
 * ConfigurationHelper provides helper functions for updating the attributes
 * of a configuration category.
 */

public class ConfigurationHelper {

    public final static String PARAM_ID = "id";
    public final static String PARAM_PERSISTENT = "persistent";
    /**
     * Prefix shared by the CAL event data and the WARN log message built for each update call.
     */
    public final static String LOG_MSG_HEADER = "Configuration attribute is updated. ";

    private final static Logger LOGGER = Logger
            .getInstance(ConfigurationHelper.class);

    /**
     * Created eagerly; the class keeps no instance fields, so one shared object serves all
     * callers.
     */
    private static ConfigurationHelper INSTANCE = new ConfigurationHelper();

    private ConfigurationHelper() {
    }

    public static ConfigurationHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Updates configuration attributes in configuration category.
     * 
     * @param configCategoryId a non-null String configuration category ID.
     * @param attributesToUpdate a non-null ConfigurationAttributeList attributes to update. 
     * CheckClient and ClientAddress are not used.
     * @return updated ConfigurationAttributeList attributes.
     * @throws ConfigurationException if there was an error in updating the attributes.
     * @deprecated use {@link #updateConfigurationAttributes(String, ConfigurationAttributeList)}
     */
    @Deprecated
    public ConfigurationAttributeList updateConfigurationAttributes(
            String configCategoryId,
            ConfigurationAttributeList attributesToUpdate,
            boolean checkClient,
            String clientAddress)
            throws ConfigurationException {
        // checkClient and clientAddress are dropped, so this behaves exactly like the two-argument
        // overload.
        return updateConfigurationAttributes(configCategoryId, attributesToUpdate);
    }

    public ConfigurationAttributeList updateConfigurationAttributes(
            String configCategoryId,
            ConfigurationAttributeList attributesToUpdate)
            throws ConfigurationException {
        // A null persistType leaves every attribute descriptor untouched, because the persistType
        // branch needs a non-empty string.
        return updateConfigurationAttributes(configCategoryId, attributesToUpdate, null);
    }

    /**
     * Updates configuration attributes in configuration category.
     * 
     * @param configCategoryId a non-null String configuration category ID.
     * @param attributesToUpdate a non-null ConfigurationAttributeList attributes to update. 
     * CheckClient and ClientAddress are not used.
     * @param persistType the persist type set on the attribute descriptors, if not empty.
     * @return updated ConfigurationAttributeList attributes.
     * @throws ConfigurationException if there was an error in updating the attributes.
     * @deprecated use {@link #updateConfigurationAttributes(String, ConfigurationAttributeList, String)}
     */
    @Deprecated
    public ConfigurationAttributeList updateConfigurationAttributes(
            String configCategoryId,
            ConfigurationAttributeList attributesToUpdate,
            String persistType,
            boolean checkClient,
            String clientAddress)
            throws ConfigurationException {
        // The client flags are dropped; behavior matches the three-argument overload.
        return updateConfigurationAttributes(configCategoryId, attributesToUpdate,
                persistType);
    }

    public ConfigurationAttributeList updateConfigurationAttributes(
            String configCategoryId,
            ConfigurationAttributeList attributesToUpdate, String persistType)
            throws ConfigurationException {
        // setAttributeValues has already run inside this call, so some attributes may be applied
        // even when an exception is thrown below.
        ConfigurationManager.ConfigurationUpdateResult updateResult = updateConfigAttributes(
                configCategoryId, attributesToUpdate, persistType);
        if (!updateResult.getExceptions().isEmpty()) {
            // Only the first collected exception, in the order it was added, is thrown; the others
            // and the changed list are not returned to the caller.
            throw updateResult.getExceptions().iterator().next();
        }

        // Returns the list that the manager stored into the result, which stays null if no list
        // was ever set.
        return updateResult.get();
    }

    /**
     * Updates configuration attributes in configuration category.
     * 
     * @param configCategoryId a non-null String configuration category ID.
     * @param attributesToUpdate a non-null ConfigurationAttributeList attributes to update. 
     * @param persistType the persist type set on the attribute descriptors, if not empty.
     * @return the result of the update, with the changed attributes and any exceptions.
     * @throws ConfigurationException if the category ID or the attribute list is missing.
     */
    public ConfigurationManager.ConfigurationUpdateResult updateConfigAttributes(
            String configCategoryId,
            ConfigurationAttributeList attributesToUpdate, String persistType)
            throws ConfigurationException {

        // Built up across the loop so that each accepted attribute appends its name, old value and
        // new value in input order.
        StringBuilder eventMessage = new StringBuilder(LOG_MSG_HEADER);

        // Argument errors are thrown directly rather than collected, so nothing is logged, emitted
        // or applied.
        if (configCategoryId == null || configCategoryId.length() <= 0) {
            throw new ConfigurationException(
                    "Configuration Category ID is null or empty.");
        }

        if (attributesToUpdate == null) {
            throw new ConfigurationException(
                    "List of configuration attributes to updated is null.");
        }
        if (attributesToUpdate.size() == 0) {
            throw new ConfigurationException(
                    "No configuration attribute was specified.");
        }
        ConfigurationManager configMgr = ConfigurationManager.getInstance();
        ConfigurationAttributeList actualAttributesUpdated = new ConfigurationAttributeList();

        Map<String, PropertyChangeHistory> changeHistoryMap = new HashMap<String, PropertyChangeHistory>();

        // An inner class of ConfigurationManager, so it needs the manager instance to be created;
        // the same object later receives the manager's own results and exceptions.
        ConfigurationManager.ConfigurationUpdateResult updateResult = configMgr.new ConfigurationUpdateResult();

        for (Object anAttributesToUpdate : attributesToUpdate) {

            // The cast happens before the try, so a non-ConfigurationAttribute element throws
            // ClassCastException out of the method instead of being collected.
            ConfigurationAttribute nextAttr = (ConfigurationAttribute) anAttributesToUpdate;

            String attrName = nextAttr.getName();
            Object attrObj;
            attrObj = null;
            try {
                // unknown attributes are skipped unless the category is externally mutable
                Object externalMutableObj = null;
                try {
                    attrObj = configMgr.getAttributeValue(configCategoryId, attrName);
                } catch (Exception attrNotFound) {
                    // A missing attribute is skipped silently, with no exception recorded; if this
                    // EXTERNAL_MUTABLE lookup throws, the outer catch records it under the
                    // attribute's name.
                    externalMutableObj = configMgr.getAttributeValue(configCategoryId,
                            "EXTERNAL_MUTABLE");
                    if (externalMutableObj == null) {
                        continue;
                    }
                }

                // Reached when the current value is null or the attribute is new to an externally
                // mutable category; the target type then comes from the declared list, and if no
                // name matches, the value is used as given.
                if (attrObj == null) {
                    // look up the declared type among the category's attributes
                    ConfigurationAttributeList attributesList = configMgr
                            .getAttributes(configCategoryId);
                    for (Object attribObj : attributesList) {
                        if (attribObj instanceof ConfigurationAttribute) {
                            ConfigurationAttribute confAttribute = (ConfigurationAttribute) attribObj;
                            if (confAttribute.getName().equals(attrName)) {
                                String type = confAttribute.getType();
                                // getAttrValue casts the value to String, so only String values
                                // are converted. Other values pass through as given.
                                if (nextAttr.getValue() instanceof String) {
                                    // A failed conversion throws ConfigurationException, which the
                                    // outer catch records as "Could not update attribute", so the
                                    // attribute is left out of the update.
                                    nextAttr = getAttrValue(nextAttr, attrName, type);
                                }
                                break;
                            }
                        }

                    }

                } else {
                    // A non-String current value with a String input drives conversion by its
                    // runtime class name: a current Integer 5 with new value "7" passes type
                    // "java.lang.Integer". A String current value keeps the input unconverted.
                    if (!(attrObj instanceof String)
                            && nextAttr.getValue() instanceof String) {
                        String type = attrObj.getClass().getName();
                        nextAttr = getAttrValue(nextAttr, attrName, type);
                    }
                }

                // Existing descriptors are changed and set back; an existing attribute info with
                // no descriptor is left as it is.
                if (persistType != null && persistType.length() > 0) {
                    if (nextAttr.getMBeanAttributeInfo() != null) {
                        ModelMBeanAttributeInfo mmAttribInfo = nextAttr
                                .getMBeanAttributeInfo();
                        if (mmAttribInfo.getDescriptor() != null) {
                            Descriptor desc = mmAttribInfo.getDescriptor();
                            desc.setField("persistType",
                                    persistType);
                            mmAttribInfo.setDescriptor(desc);
                        }
                    } else {
                        // ToDo
                        // need to store the type too ....
                        nextAttr.setMBeanAttributeInfo(null);
                        Descriptor attrDescriptor = new DescriptorSupport();
                        attrDescriptor.setField("name", nextAttr.getName());
                        attrDescriptor.setField("descriptorType", "attribute");
                        attrDescriptor.setField("displayName", nextAttr.getName());
                        attrDescriptor.setField("persistType", persistType);
                        nextAttr.getMBeanAttributeInfo().setDescriptor(
                                attrDescriptor);
                    }
                }

                // Only attributes that passed lookup and conversion reach the update list; the
                // failed ones appear as exceptions instead.
                actualAttributesUpdated.add(nextAttr);

                // For Cal Logging
                eventMessage.append("AttributeName=");
                eventMessage.append(nextAttr.getName());
                eventMessage.append("&");
                eventMessage.append("OldValue=");
                if (attrObj != null) {
                    eventMessage.append(attrObj.toString());
                }
                eventMessage.append("&");
                eventMessage.append("UpdatedNewValue=");
                Object value = nextAttr.getValue();
                if (value != null) {
                    eventMessage.append(value.toString());
                }

                // change history logging
                PropertyChangeHistory changeHistory = new PropertyChangeHistory(
                        configCategoryId, nextAttr.getName(), attrObj, value,
                        attributesToUpdate.getResponsibleParty());
                // History is opened for every accepted attribute but is completed only after the
                // manager reports the change; it is keyed by name, so a repeated name keeps only
                // its last entry.
                changeHistory.updateStartNoCAL();
                changeHistoryMap.put(nextAttr.getName(), changeHistory);

            } catch (Exception e) {
                // Logged at INFO and collected, and the loop goes on with the next attribute.
                Logger.getInstance(ConfigurationHelper.class).log(
                        LogLevel.INFO, e.getMessage());
                // A not-found error gets a message naming the category; every other failure wraps
                // its cause.
                if (e instanceof AttributeNotFoundException) {
                    updateResult
                            .add(new ConfigurationException("Attribute ["
                                    + nextAttr.getName()
                                    + "] was not found for the Configuration Category ID: "
                                    + configCategoryId));
                } else {
                    updateResult
                            .add(new ConfigurationException(
                                    "Could not update attribute ["
                                            + nextAttr.getName() + "]", e));
                }
            }
        }

        // The exception is added, but the method still logs, emits the event and calls
        // setAttributeValues with the empty list.
        if (actualAttributesUpdated.size() == 0) {
            updateResult
                    .add(new ConfigurationException(
                            "No valid configuration attribute/value was specified for Configuration Category ID: "
                                    + configCategoryId));
        }

        // add Responsible Party to Cal log
        // responsibleParty is used to logging.
        if (attributesToUpdate.getResponsibleParty() != null) {
            eventMessage.append("&ResponsibleParty=").append(
                    attributesToUpdate.getResponsibleParty());
        }

        CalEvent event = CalEventFactory
                .create("Config");
        // One event per call, named by the category ID and always given status 0, whatever
        // exceptions were collected.
        event.setName(configCategoryId);
        event.setStatus("0");

        event.addData(eventMessage.toString());
        event.completed();

        // The three inserts at index 0 run in reverse, giving "Config Id: <id>. " before the
        // header; this happens after the CAL event, so the event data lacks the prefix.
        eventMessage.insert(0, ". ").insert(0, configCategoryId)
                .insert(0, "Config Id: ");

        LOGGER.log(LogLevel.WARN, eventMessage.toString());

        // Persist is always true here, and the manager reports its changed list and exceptions
        // into the same result object.
        configMgr.setAttributeValues(configCategoryId, actualAttributesUpdated,
                true, updateResult);

        ConfigurationAttributeList changedList = updateResult.get();

        if (changedList != null) {
            ConfigChangeHistory configChangeHistory = ConfigChangeHistory
                    .getInstance();

            // Each changed entry is cast to javax.management.Attribute; only changed attributes
            // with a matching history entry are marked successful and added to the shared
            // ConfigChangeHistory.
            for (Object anAttributesToUpdate : changedList) {
                Attribute attr = (Attribute) anAttributesToUpdate;
                PropertyChangeHistory ch = changeHistoryMap.get(attr.getName());
                if (ch != null) {
                    ch.updateSuccess("Config attribute updated");
                    configChangeHistory.addChangeHistory(ch);
                }
            }
        }
        return updateResult;
    }

    /**
     * Precondition: the attribute's value is a String. The result is built from the name and the
     * converted value alone, and it replaces the caller's object in the loop.
     */
    private static final ConfigurationAttribute getAttrValue(
            ConfigurationAttribute nextAttr, String attrName, String type)
            throws ConfigurationException {
        Object newVal;
        newVal = ObjectTypeConverter.convertToObject((String) nextAttr
                .getValue(), type);
        // A null conversion result is treated as an invalid string for the type, and the message
        // shows the raw value and the attribute name.
        if (newVal == null) {
            throw new ConfigurationException("" + nextAttr.getValue()
                    + " is not valid for " + attrName);
        }
        return new ConfigurationAttribute(nextAttr.getName(), newVal);
    }

    /**
     * Throws unless the category's DAO URL names a writable file location; otherwise it returns
     * without writing anything.
     */
    public void checkPersistentLocation(String configCategoryId)
            throws ConfigurationException {
        ConfigurationManager configMgr = ConfigurationManager.getInstance();
        ConfigurationCategoryInfo configInfo = configMgr
                .getConfigurationCategoryInfo(configCategoryId);
        String daoURL = configInfo.getDaoUrl();

        if (daoURL == null || daoURL.length() == 0) {
            throw new ConfigurationException(
                    "Cannot persist the configuration attribure - persistent location is null or blank.");
        }

        // The literal "unspecified", in any case, marks a category with no configured location.
        if ("unspecified".equalsIgnoreCase(daoURL)) {
            throw new ConfigurationException(
                    "Cannot persist the configuration attribure - persistent location is unspecified.");
        }


        if (!daoURL.toLowerCase().startsWith("file:")) {
            throw new ConfigurationException(
                    "Cannot persist the configuration attribure - persistent location is not a file URL.");
        }

        File daoFile = null;
        try {
            // File(URI) accepts only an absolute hierarchical file URI; shapes it rejects raise
            // IllegalArgumentException, which is not converted to ConfigurationException here.
            daoFile = new File(new URI(daoURL));
        } catch (URISyntaxException ex) {
            throw new ConfigurationException("URI syntax error: " + daoURL);
        }

        // A file that doesn't exist yet still passes when its parent is an existing writable
        // directory, so file:/tmp/new.properties passes if /tmp is writable; an existing read-only
        // file fails.
        boolean canWrite = daoFile.canWrite();
        if (!canWrite && !daoFile.exists()) {
            File parentDir = daoFile.getParentFile();
            if (parentDir != null && parentDir.isDirectory() 
                    && parentDir.canWrite()) {
                canWrite = true;
            }
        }
        
        if (!canWrite) {
            throw new ConfigurationException(
                    "Cannot persist the configuration attribure - persistent file "
                            + daoURL + " is not writable.");
        }
    }
}
