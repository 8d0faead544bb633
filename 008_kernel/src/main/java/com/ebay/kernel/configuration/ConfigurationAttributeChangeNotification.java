package com.ebay.kernel.configuration;

import javax.management.AttributeChangeNotification;

/**
 * This class is used to describe Configuration Attribute change events. This is a
 * direct extension of {@link AttributeChangeNotification}. 
 * 
 * A broadcaster can create instances of this class (or its subclasses) and broadcast them
 * to registered listeners.
 *
 */
public class ConfigurationAttributeChangeNotification extends AttributeChangeNotification {

    /**
     * Creates a new ConfigurationAttributeChangeNotification object.
     * 
     * @param source notification source
     * @param sequenceNumber notification sequence number within source
     * @param timeStamp TimeStamp
     * @param msg String message
     * @param attributeName the name of the attribute whose value should be compared
     * @param attributeType the type of the attributeValue 
     * @param oldValue The old value of the attribute
     * @param newValue The new value of the attribute
     */
    public ConfigurationAttributeChangeNotification (Object source,
                                    long sequenceNumber,
                                    long timeStamp,
                                    String msg,
                                    String attributeName,
                                    String attributeType,
                                    Object oldValue,
                                    Object newValue) {
        // Adds no state of its own; every argument goes straight to AttributeChangeNotification.
        super(source, sequenceNumber, timeStamp, msg, attributeName, attributeType, 
                        oldValue, newValue);
    }

    /**
     * Fixed so serialized notifications stay compatible. Changing it breaks reading data written
     * with this value.
     */
    private static final long serialVersionUID = -136897538801947322L;

    /**
     * @return this notification formatted for printing.
     */
    public String toString() {
        // One tab-indented field per line. Old and new values print through their own toString.
        return "ConfigurationAttributeChangeNotification: {\n" + 
        "\tsource = " + getSource()           + "\n" +
        "\tsequenceNumber = " + getSequenceNumber()           + "\n" +
        "\ttimeStamp = " + getTimeStamp()           + "\n" +
        "\tmessage = " + getMessage()           + "\n" +
        "\tattributeName = " + getAttributeName()           + "\n" +
        "\tattributeType = " + getAttributeType()           + "\n" +
        "\toldValue = " + getOldValue()           + "\n" +
        "\tnewValue = " + getNewValue()           + "\n" +
        "}";
        
    }
}
