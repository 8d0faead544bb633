package com.ebay.kernel.configuration;

import javax.management.Attribute;
import javax.management.Descriptor;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;

/**
 * This class represents a configuration attribute. It will be used to set
 * metadata for the configuration attribute including data type and persistence
 * policy. Persistent policy is a descriptor field that tells the configuration
 * service how to persist these attributes when the are changed remotely or
 * programmatically.
 * 
 * Three persistent policies are available: "Default", "Always", and "Never".
 */
public class ConfigurationAttribute  extends Attribute {

    /**
     * Configuration persist type descriptor field constant.
     */
    public static final String CONFIG_PERSIST_TYPE = "persistType";

    /**
     * Default value for persist type field.
     */
    public static final String CONFIG_PERSIST_TYPE_DEFAULT = "Default";

    /**
     * Persist type value stating that the field is always persistent.
     */
    public static final String CONFIG_PERSIST_TYPE_ALWAYS = "Always";

    /**
     * Persist type value which means that the field is not persistent under any
     * condition.
     */
    public static final String CONFIG_PERSIST_TYPE_NEVER = "Never";


    /**
     * The attribute descriptor
     * 
     */
    private ModelMBeanAttributeInfo m_attributeInfo;

    /**
     * Fixed so serialized instances stay readable. Changing it breaks deserialization of data
     * written with this value.
     */
    private static final long serialVersionUID = -6935321101597599456L;

    
    /**
     * Sets the name and value of this ConfigurationAttribute, setting type
     * to String and persist type to default.
     * 
     * @param name name of config attr
     * @param value value of config attr
     */
    public ConfigurationAttribute(String name, Object value) {
        // No descriptor persistType field is set, so getPersistPolicy reports "Default".
        this(name, value, null);
    }


    /**
     * Constructor. A null or blank type defaults to String. Persist
     * type is set to default.
     * 
     * @param name  The name of this ConfigurationAttribute.
     * @param value  The value of this ConfigurationAttribute. This value may be null.
     * @param type The class name of the type of this ConfigurationAttribute.
     * 
     * @exception IllegalArgumentException if the type is an unknown class name
     */
    public ConfigurationAttribute(String name, Object value, String type) {
        super(name, value);
        
        // Surrounding whitespace is dropped, so " java.lang.Integer " is accepted.
        if (type == null || type.trim().length() == 0)
            type = String.class.getName();
        else
            type = type.trim();
        
        try {
            // Class.forName accepts only class names, so primitive names such as "int" are
            // rejected. Errors such as ExceptionInInitializerError are not caught below and
            // propagate.
            Class.forName(type);
        }
        catch (Exception e) {
            // The original exception is not attached as the cause.
            throw new IllegalArgumentException("Type " + type + " is an unknown class name.");
        }

        // Defaults: empty description, readable, not writable, not an "is" getter, generated
        // descriptor.
        setModelMBeanAttributeInfo(name, type, "", true, false, false, null);  
    }
    
    
    /**
     * Construct a new ConfigurationAttribute using the {@link ModelMBeanAttributeInfo}
     * that is passed in. The Attribute name will be set by the ModelMBeanAttributeInfo
     * name.
     * 
     * @param attributeInfo The attributeInfo. May be null (then the name is null and
     *                      the type is String).
     */
    public ConfigurationAttribute(ModelMBeanAttributeInfo attributeInfo, Object value) {
        // The name must be computed inline because super() has to come first.
        super((attributeInfo != null) ? attributeInfo.getName() : null, value);

        // Every constructor path sets m_attributeInfo, so the getters below never see it null.
        if (attributeInfo == null)
            setMBeanAttributeInfo(null);
        else
            setModelMBeanAttributeInfo(attributeInfo.getName(), attributeInfo.getType(),
                                       attributeInfo.getDescription(), attributeInfo.isReadable(),
                                       attributeInfo.isWritable(), attributeInfo.isIs(),
                                       attributeInfo.getDescriptor());  
    }


    
    /** 
    * Returns the (parameter) type of this ConfigurationAttribute.
    * <P>
     * The type is a String set from the Class.getName() value of the
    * type class.
    * 
    * @return type of attribute
    */
     public String getType() {
         return m_attributeInfo.getType();
     }


     /**
      * Returns the desription of this ConfigurationAttribute
      * 
     * @return The description of this ConfigurationAttribute.
     */
    public String getDescription() {
         return m_attributeInfo.getDescription();
     }


    /** 
    * @return true if this ConfigurationAttribute is Readable, false otherwise.
    */
    public boolean isReadable() {
        return m_attributeInfo.isReadable();
    }


    /**
    * @return true if this ConfigurationAttribute is Writable, false otherwise.
    */
    public boolean isWritable() {
        return m_attributeInfo.isWritable();
    }


 
    
     /**
      * Sets the ModelMBeanAttributeInfo for this ConfigurationAttribute.
      * NOTE: The value of this ConfigurationAttribute will not be changed, only
      * the info associated with it!
      * 
      * @param info The ModelMBeanAttributeInfo to use for this Attribute
     */
    public void setMBeanAttributeInfo(ModelMBeanAttributeInfo info) {
          // Null keeps the current name but resets type to String, read-only, and a fresh
          // descriptor. The value itself is untouched.
          if (info == null)
              //null mean new attribute
            setModelMBeanAttributeInfo(getName(), String.class.getName(), "", true, false, false, null);
        else
            setModelMBeanAttributeInfo(info.getName(), info.getType(),
                                       info.getDescription(), info.isReadable(), info.isWritable(), 
                                       info.isIs(), info.getDescriptor());
    }
     
 
    /**
     * INTERNAL Sets the ModelMBeanAttributeInfo for this ConfigurationAttribute.
     * NOTE: The value of this ConfigurationAttribute will not be changed, only the
     * info associated with it!
     * 
     * @param name name of attribute
     * @param type type of attribute
     * @param description description of attribute
     * @param isReadable attribute is readable
     * @param isWritable attribute is writable
     * @param isIs attribute is is
     * @param descriptor descriptor for attribute
     */
    private void setModelMBeanAttributeInfo(String name, String type, String description, boolean isReadable, 
                                            boolean isWritable, boolean isIs, Descriptor descriptor)
    {
        // The generated descriptor uses the attribute name for both name and displayName.
        // ModelMBeanAttributeInfo rejects a supplied descriptor whose name field differs from
        // name.
        if (descriptor == null)
            descriptor = new DescriptorSupport(
                    new String[] {"descriptorType", "name", "displayName"},
                    new Object[] {"attribute", name, name});
        m_attributeInfo = new ModelMBeanAttributeInfo(name, type, description, isReadable, 
                                                      isWritable, isIs, descriptor);

    }
    
    
     /**
      * @return The ModelMBeanAttributeInfo for this ConfigurationAttribute.
      */
    public ModelMBeanAttributeInfo getMBeanAttributeInfo() {
         return m_attributeInfo;
     }

      /**
      * Returns the policy for persisting the ConfigurationAttribute in its
      * current value. This is a description field within MBeanInfo.
      * If no policy value is set, the "Default" value is returned.
      * 
      * @return String  persistence policy. "Default", "Always", or "Never".
      */
    public String getPersistPolicy () {
        
        // Returned when there is no info, no descriptor, or no String persistType field.
        String policy = CONFIG_PERSIST_TYPE_DEFAULT;
        
        if (m_attributeInfo != null) {
            Descriptor desc = m_attributeInfo.getDescriptor();
            if (desc != null) {
                Object persistTypeObj = desc.getFieldValue(CONFIG_PERSIST_TYPE);
                if (persistTypeObj != null && persistTypeObj instanceof String)
                    policy = (String) persistTypeObj;
            }
        }
        return policy;
    }
    
    /**
     * Reset Persist Policy to Default. 
     * @return true if success, otherwise return false.
     */
    public boolean resetPersistPolicy () {
        if ( m_attributeInfo == null ) return false;
        Descriptor desc = m_attributeInfo.getDescriptor();
        if ( desc == null ) return false;
        Object persistTypeObj = desc.getFieldValue( CONFIG_PERSIST_TYPE );
        // Returns true only when the policy actually changed. An absent or already-Default field
        // gives false.
        if ( persistTypeObj != null && persistTypeObj instanceof String 
        		&& !CONFIG_PERSIST_TYPE_DEFAULT.equals(persistTypeObj) ) {
        	desc.setField(CONFIG_PERSIST_TYPE, CONFIG_PERSIST_TYPE_DEFAULT);
        	// ModelMBeanAttributeInfo.getDescriptor returns a copy, so the edited descriptor has
        	// to be written back.
        	m_attributeInfo.setDescriptor(desc);
        	return true;
        }
        return false;
    }
    
    // override the @see javax.management.Attribute.toString() method
    /**
     * @return A ConfigurationAttribute formatted for printing.
     * 
     * 
     */
    public String toString() {
        return "ConfigurationAttribute {\n" + "\tname=" + getName() + "\n"
                + "\tvalue=" + getValue() + "\n" + "\tinfo="
                + getMBeanAttributeInfo() + "\n" + "}";
    }


}
