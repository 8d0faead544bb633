package com.ebay.kernel.configuration;

import javax.management.Attribute;
import javax.management.Descriptor;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;

/**
  * This class extends <code>javax.management.Attribute</code> 
  * by adding a ModelMBeanAttributeInfo and a persist policy
  * for Configuration.
  *
 */
public class ConfigurationAttribute extends Attribute
{
   /**
    * The field name to use for persist type in the descriptor table
    * of the ModelMBeanAttributeInfo for this attribute
    */
   public static final String CONFIG_PERSIST_TYPE = "persistType";
   
   /**
    * This is the default enum value for persist type, the config
    * will only be persisted if a change to its value has been made
    */
   public static final String CONFIG_PERSIST_TYPE_DEFAULT = "Default";
   
   /**
    * This indicates that we will always persist this configuration
    */
   public static final String CONFIG_PERSIST_TYPE_ALWAYS = "Always";
   
   /**
    * This indicates that we will never persist this configuration
    */
   public static final String CONFIG_PERSIST_TYPE_NEVER = "Never";
   
   /**
    * The ModelMBeanAttributeInfo for this attribute
    */
   private ModelMBeanAttributeInfo m_attributeInfo = null;
   
   /**
    * Keep this value unchanged so serialized instances stay readable.
    */
   private static final long serialVersionUID = -6935321101597599456L;
   
   /**
    * Construct a ConfigurationAttribute with the name and value
    * given.
    * 
    * @param theName
    * @param theValue
    */
   public ConfigurationAttribute(String theName, Object theValue)
   {
      this(theName, theValue, null);
   }

   /**
    * Construct a ConfigurationAttribute with the given type, name and value
    * 
    * @param type the class (type) of the attribute
    * @param theName the name of the attribute
    * @param theValue the value to assign to the attribute
    */
   public ConfigurationAttribute(Class<?> type, String theName, Object theValue)
   {
      // The canonical name is used, so a nested class reads Outer.Inner and an int array reads
      // int[]. Anonymous and local classes have no canonical name; that null falls back to String
      // below.
      this(theName, theValue, type.getCanonicalName());
   }
   
   /**
    * Construct a ConfigurationAttribute with the given name, value and type name
    * 
    * @param theName the name of the attribute
    * @param theValue the value of the attribute
    * @param type the type name for the attribute
    */
   public ConfigurationAttribute(String theName, Object theValue, String type)
   {
      super(theName, theValue);
      
      // if type is null or length 0 after trim, we will default type to string
      String ltype = type;

      // A padded type is trimmed, so " int " becomes "int". A null or blank type becomes
      // java.lang.String. The other info defaults are an empty description, readable, not
      // writable, not "is", and the default descriptor.
      ltype = ((ltype != null) && (ltype.trim().length() != 0)) ? 
                ltype.trim() : String.class.getName();

      // using defaults for mbeanattribute info
      this.setModelMBeanAttributeInfo(theName,ltype,"",true,false,false,null);
   }

   /**
    * Constructs a ConfigurationAttribute using the name and value from the
    * passed-in attribute information.
    * 
    * @param attributeInfo
    * @param theValue value of the attribute
    */
   public ConfigurationAttribute(ModelMBeanAttributeInfo attributeInfo, Object theValue)
   {
      super(attributeInfo != null ? attributeInfo.getName() : null, theValue);
      
      if (attributeInfo == null)
      {
         // this will set to defaults mentioned in <code>setMBeanAttributeInfo</code>
         this.setMBeanAttributeInfo(null);
      }
      else
      {
         // Rebuilt through setModelMBeanAttributeInfo so that a null descriptor in the given info
         // is replaced by the default one.
         this.setModelMBeanAttributeInfo(attributeInfo.getName(),
                                         attributeInfo.getType(),
                                         attributeInfo.getDescription(),
                                         attributeInfo.isReadable(),
                                         attributeInfo.isWritable(),
                                         attributeInfo.isIs(),
                                         attributeInfo.getDescriptor());
      }
   }
   
   /**
    * Gets the type name of this attribute
    * 
    * @return type name
    */
   public String getType()
   {
      // Every constructor sets m_attributeInfo, so the delegating getters below always have an
      // info to read.
      return m_attributeInfo.getType();
   }
   
   /**
    * Gets the human-readable description associated with this
    * attribute.
    * 
    * @return user readable description
    */
   public String getDescription()
   {
      return m_attributeInfo.getDescription();
   }
   
   /**
    * Gets a boolean indicating whether this attribute is readable.
    * 
    * @return readable
    */
   public boolean isReadable()
   {
      return m_attributeInfo.isReadable();
   }
   
   /**
    * Gets a boolean indicating whether this attribute is writable.
    * 
    * @return writeable
    */
   public boolean isWritable()
   {
      return m_attributeInfo.isWritable();
   }
   
   /**
    * Sets the <code>ModelMBeanAttributeInfo</code> for this Configuration
    * attribute. If null is passed in, we will default to the attribute
    * name, String type, empty description, readable, not writable,
    * not "is" and a default descriptor.
    *              
    * @param info the attribute information for this attribute, null is ok.
    */
   public void setMBeanAttributeInfo(ModelMBeanAttributeInfo info)
   {
      if (info == null)
      {
         // Uses the name already held by the Attribute, so the info and the attribute agree on the
         // name.
         this.setModelMBeanAttributeInfo(getName(),String.class.getName(),"",true,false,false,null);
      }
      else
      {
         // Takes the name from info, which may differ from getName().
         this.setModelMBeanAttributeInfo(info.getName(),
                                         info.getType(),
                                         info.getDescription(),
                                         info.isReadable(),
                                         info.isWritable(),
                                         info.isIs(),
                                         info.getDescriptor());
      }
   }
   
   /**
    * Sets the <code>ModelMBeanAttributeInfo</code> for this Configuration
    * attribute in accord with the method signature for <code>ModelMBeanAttributeInfo</code>.
    * 
    * @param name
    * @param type
    * @param description
    * @param isReadable
    * @param isWritable
    * @param isIs
    * @param descriptor
    */
   private void setModelMBeanAttributeInfo(String name, String type, String description, boolean isReadable, boolean isWritable, boolean isIs, Descriptor descriptor)
   {
      // The default descriptor has descriptorType "attribute" and uses the attribute name for both
      // name and displayName. It has no persistType field, so getPersistPolicy reports Default.
      if (descriptor == null)
      {
         // initialize a default descriptor if there is none
         descriptor = new DescriptorSupport(new String[] { "descriptorType","name", "displayName"},
                                            new Object[] { "attribute",name,name });
      }
   
      // ModelMBeanAttributeInfo rejects a descriptor it finds invalid with a
      // RuntimeOperationsException.
      m_attributeInfo = 
         new ModelMBeanAttributeInfo(name, type, description, isReadable, isWritable, isIs, descriptor);
   }
   
   /**
    * Gets the ModelMBeanAttributeInfo for this attribute
    * 
    * @return attribute information
    */
   public ModelMBeanAttributeInfo getMBeanAttributeInfo()
   {
      return m_attributeInfo;
   }
   
   /**
    * Get the persist policy for this attribute
    * 
    * @return one of <code>CONFIG_PERSIST_TYPE</code> values
    */   
   public String getPersistPolicy()
   {
      // A missing field or a non-String value yields Default. Any other String is returned as is
      // and is not checked against the three constants.
      String policy = CONFIG_PERSIST_TYPE_DEFAULT;
      
      if (m_attributeInfo != null)
      {
         Descriptor desc = m_attributeInfo.getDescriptor();
         if (desc != null)
         {
            Object persistTypeObj = desc.getFieldValue(CONFIG_PERSIST_TYPE);
            if (persistTypeObj != null && persistTypeObj instanceof String)
            {
               policy = (String)persistTypeObj;
            }
         }
      }
      
      return policy;
   }

   /**
    * Reset the persist policy for this attribute to default
    * 
    * @return true if previous value was non default
    */   
   public boolean resetPersistPolicy()
   {
      if (m_attributeInfo == null)
      {
         // we can't set anything (get creates default)
         return false;
      }
         
      Descriptor desc = m_attributeInfo.getDescriptor();
      
      if (desc == null)
      {
         return false;
      }
         
      Object persistTypeObj = desc.getFieldValue(CONFIG_PERSIST_TYPE);
      
      // if it was changed away from default we update the descriptor
      if (persistTypeObj != null && 
          persistTypeObj instanceof String &&   
          !CONFIG_PERSIST_TYPE_DEFAULT.equals(persistTypeObj))
      {
         // Returns true only when a String other than Default was replaced. A missing persistType
         // field already counts as Default, so nothing is written for it.
         desc.setField(CONFIG_PERSIST_TYPE,CONFIG_PERSIST_TYPE_DEFAULT);
         
         // this must be set again in the info for attribute
         m_attributeInfo.setDescriptor(desc);
         
         return true;
      }
            
      return false;
   }
   
   /**
    * Returns description of this object
    * 
    * @return description
    */   
   public String toString()
   {
	   // Multi-line form, one field per tab-indented line.
	   return "ConfigurationAttribute {\n" +
             "\tname=" + getName() + "\n" +
             "\tvalue=" + getValue() + "\n" +
             "\tinfo=" + getMBeanAttributeInfo() + "\n" +
             "}";
   }
}
