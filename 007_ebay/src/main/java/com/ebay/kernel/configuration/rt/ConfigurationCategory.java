package com.ebay.kernel.configuration.rt;

import com.ebay.kernel.configuration.ConfigurationAttribute;
import com.ebay.kernel.configuration.ConfigurationAttributeList;
import com.ebay.kernel.configuration.ConfigurationException;
import com.ebay.kernel.configuration.ExternalConfiguration;
import com.ebay.kernel.configuration.dao.rt.ConfigurationCategoryDAO;
import com.ebay.kernel.configuration.dao.rt.ConfigurationDAOException;
import com.ebay.kernel.configuration.validation.ValidationSupport;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.Descriptor;
import javax.management.InvalidAttributeValueException;
import javax.management.modelmbean.ModelMBeanAttributeInfo;

/**
 * Represents a Configuration Category.
 * 
 * Responsibilities include acting as a holder for the List of 
 * <code>com.ebay.kernel.configuration.ConfigurationAttribute</code> objects,
 * provide attribute manipulation, and perform "low-level" data-store reading 
 * and writing via the <code>com.ebay.kernel.configuration.dao.rt.ConfigurationCategoryDAO</code>.
 *
 * @see com.ebay.kernel.configuration.ConfigurationManager
 * @see com.ebay.kernel.configuration.ConfigurationAttribute
 * @see com.ebay.kernel.configuration.dao.rt.ConfigurationCategoryDAO
 *
 */
public class ConfigurationCategory
{
    private String                        m_id;
    private String                        m_alias;
    private String                        m_timeStamp;
    private String                        m_description;
    /**
     * volatile because copy replaces the whole list. Reads and changes of its contents go through
     * m_lock.
     */
    private volatile ConfigurationAttributeList m_attributes = new ConfigurationAttributeList();
    private ConfigurationCategoryDAO      m_dao;
    private boolean                       m_isPersistent;
    private boolean                       m_siteOperationsCommand;
    private String                        m_validatorClassName;
    private String                        m_group;
    private Map<ConfigurationAttribute, Map<String, Object>> validValues;
    private boolean            isDynamic = false;
    
    /**
     * Static, so one switch covers all categories. When false, store never writes.
     */
    private static boolean s_isPersistencySupported = true;
    
	/**
	 * Guards the contents of m_attributes; the other fields are read and written without it.
	 */
	private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock(); 
	private final ReentrantReadWriteLock.ReadLock  m_readLock = m_lock.readLock();
	private final ReentrantReadWriteLock.WriteLock m_writeLock = m_lock.writeLock();
    
    /**
     * Constructs an instance of a ConfigurationCategory with the given
     * id, alias, group and site operations flag.
     */
    public ConfigurationCategory(String id, String alias, String theGroup, boolean isSiteOpsCommand)
    {
        m_id         = id;
        m_alias      = alias;
        m_group      = theGroup;
        m_siteOperationsCommand = isSiteOpsCommand;
    }
    
    /**
     * Gets the category id of this configuration category.
     *
     * @return the id.
     */
    public String getId()
    {
        return m_id;
    }
    
    /**
     * Gets the alias of this configuration category.
     *
     * @return the alias.
     */
    public String getAlias()
    {
        return m_alias;
    }
    
    /**
     * @return true if this category encapsulates site operations commands.
     */
    public boolean isSiteOperationsCommand()
    {
    	return m_siteOperationsCommand;
    }
    
    /**
     * Gets the group of this configuration category.
     *
     * @return the group.
     */
    public String getGroup()
    {
        return m_group;
    }
    
    /**
     * Sets the description of this category.
     *
     * @param desc The description for this
     * configuration category.
     */
    public void setDescription(String desc)
    {
        m_description = desc;
    }
    
    /**
     * Gets this category description.
     *
     * @return the description for this
     * configuration category.
     */
    public String getDescription()
    {
        return m_description;
    }
    
    /**
     * Sets the timestamp for this configuration category.
     * @param timestamp the timestamp for this category.
     */
    public void setTimeStamp(String timestamp)
    {
        m_timeStamp = timestamp;
    }
    
    /**
     * Gets the timestamp of this category.
     * @return the timestamp of this category, when it was last refreshed.
     */
    public String getTimeStamp()
    {
        return m_timeStamp;
    }
    
    /**
     * Gets the configuration category validator that will
     * be used to validate the Attribute values of this category.
     *
     * @return the configuration category validator name.
     */
    public String getValidatorClassName()
    {
        return m_validatorClassName;
    }
    
    /**
     * Gets the attribute with the given name.
     *
     * @param name the name of the ConfigurationAttribute to return.
     * @return the instance of a ConfigurationAttribute with
     * the given attribute name.  <code>null</code> is 
     * returned if the attribute does not exist.
     */
    public ConfigurationAttribute getAttribute(String name)
    {
    	// Blank names return null without taking the lock. Lookup is by exact, case-sensitive
    	// name.
    	if (name == null || name.trim().length() == 0)
    	{
    		return null;
    	}
    	
    	int i;
    	ConfigurationAttribute a;
    	m_readLock.lock();
    	try 
    	{
    		i = this.getAttributeIndex(name);
    		if (i < 0)
    		{
    			return null;
    		}
    		a = (ConfigurationAttribute) m_attributes.get(i);
    	}
    	finally
    	{
    		m_readLock.unlock();
    	}
    	return a;
    }
    
    /**
     * Removes a ConfigurationAttribute with the specified attribute
     * name from this ConfigurationCategory.
     * Does nothing if the attribute name is <code>null</code> or blank
     * or if the attribute does not exist.
     * 
     * @param name the attribute name for which
     * its associated ConfigurationAttribute
     * will be removed from this Configuration Category.
     */
    public void removeAttribute(String name)
    {
    	if (name == null || name.trim().length() == 0)
    	{
    		return;
    	}
    
    	int i = -1;
    	m_writeLock.lock();
    	try
    	{
    		i = this.getAttributeIndex(name);
    		if (i >= 0 && i < m_attributes.size())
    		{
    			m_attributes.remove(i);
    		}
    	}
    	finally
    	{
    		m_writeLock.unlock();
    	}
    }
    
    /**
     * Gets the List of ConfigurationAttributes for this category.
     *
     * @return a defensive copy of this category ConfigurationAttributes.
     */
    public ConfigurationAttributeList getAttributes()
    {
    	return new ConfigurationAttributeList(m_attributes);
    }

    /**
     * Creates a copy of the ConfigAttributeList, with a new instance of each attribute.
     * 
     * @return ConfigurationAttributeList a cloned copy from the cached list
     */
    public ConfigurationAttributeList makeACopy()
    {
        // Attributes are new instances built from name and value. The ModelMBeanAttributeInfo
        // reference is shared with the cached attribute, not copied.
        if (m_attributes == null) {
            return (ConfigurationAttributeList) null;
        }
            
        ConfigurationAttributeList copiedList = new ConfigurationAttributeList();
        ConfigurationAttribute     oldAttrib  = null;
    	m_readLock.lock();
    	try
    	{
            for (int i = 0; i < m_attributes.size(); i++)
	        {
	            oldAttrib = (ConfigurationAttribute) m_attributes.get(i);
	            ConfigurationAttribute newAttrib = new ConfigurationAttribute(oldAttrib.getName(), oldAttrib.getValue());
	            newAttrib.setMBeanAttributeInfo(oldAttrib.getMBeanAttributeInfo());	            
	            copiedList.add(newAttrib);
	        }
    	}
    	finally
    	{
    		m_readLock.unlock();
    	}
        
        return copiedList;
    }
    
    public ConfigurationAttributeList getAllAttributesForDisplay()
    {
    	ConfigurationAttributeList allAttributes = null;
    	ConfigurationAttributeList copiedList = null;

    	// A null or empty list yields a new empty list rather than null.
    	if ( ( m_attributes != null ) && ( m_attributes.size() > 0) )
    	{
    		copiedList = this.makeACopy();    		
    		allAttributes = new ConfigurationAttributeList( copiedList );
        	
    	}
    	else
    	{
    		allAttributes = new ConfigurationAttributeList();
    	}
    	
    	return allAttributes;
    }
    
    /**
     * Sets the category validator.
     *
     * @param validatorClassName the category validator name to be set.
     */
    public void setValidatorClassName(String validatorClassName)
    {
        m_validatorClassName = validatorClassName;
    }
    
    /**
     * Sets the specified ConfigurationAttibute value.
     * If the attribute previously exists, then it will be overwritten.
     * The value is also stored in the ExternalConfiguration.
     *
     * @param attribute The ConfigurationAttribute to be added to the category.
     * @throws IllegalArgumentException If the ConfigurationAttribute or its name
     * is blank or <code>null</code>.
     * @throws InvalidAttributeValueException If its value 
     * isn't allowed by the validators, or its name is reserved.
     */
    public void setAttribute(ConfigurationAttribute attribute) 
    	throws InvalidAttributeValueException
    {
        if (attribute == null)
        {
            throw new IllegalArgumentException("Attribute is null.");  
        }
    
        if (attribute.getName() == null || attribute.getName().trim().length() == 0)
        {
            throw new IllegalArgumentException("Attribute Name is blank.");
        }
    
        // Validation runs before the lock is taken, so a rejected attribute changes neither the
        // list nor the external store.
        validateAttribute(attribute);

        int i;
    	m_writeLock.lock();
    	try
    	{
    		// An existing name is replaced at its position; a new name is appended at the end.
    		i = getAttributeIndex(attribute.getName());
    		if ( i < 0 )
    		{
    			m_attributes.add( attribute );
    		}
    		else
    		{
    			m_attributes.set(i, attribute);
    		}
    	}
    	finally 
    	{
    		m_writeLock.unlock();
    	}
        
    	// Runs after the lock is released. If storeProperty throws, the in-memory value has
    	// already been set.
    	ExternalConfiguration.getInstance()
    		.storeProperty(getId()
    			, attribute.getName()
    			, attribute.getValue());
    }
    
    /**
     * Order: the category validator, then the attribute's own "Validator" descriptor field, then
     * the reserved-name check. The first one to throw decides the exception.
     */
    private void validateAttribute(ConfigurationAttribute newAttribute) 
		throws InvalidAttributeValueException
    {
        //The existence of the Category Validator is not mandatory
        //However, if there is a validator that was setup for this configuration category,
        //then we proceed with the validation - we might get an InvalidAttributeValueException.
        if ( (m_validatorClassName != null) && (newAttribute != null) )
        {
            //ValidationSupport is responsible to load the Specific Validator and perform validation
            //If a InvalidAttributeValueException gets thrown by the Specific Validator,
            //we let it propagate up.
            ValidationSupport.getInstance().validateAttribute(m_id, m_validatorClassName,
                newAttribute.getName(), newAttribute.getValue());
        }   
             
        //Now use the specific validator in the Attribute Descriptor, if one exists 
        if (newAttribute != null)
        {
            ModelMBeanAttributeInfo mmbai = newAttribute.getMBeanAttributeInfo();
            if (mmbai != null)
            {
                Descriptor attrDescriptor = mmbai.getDescriptor();
                if (attrDescriptor != null)
                {
                    Object validatorObj = attrDescriptor.getFieldValue("Validator");
                    if (validatorObj != null)
                    {
                        // The descriptor value must be a String class name; any other type fails
                        // with ClassCastException.
                        String attrValidatorClass = (String) validatorObj;
                        ValidationSupport.getInstance().validateAttribute(m_id, attrValidatorClass,
                            newAttribute.getName(), newAttribute.getValue());
                    }
                }
            }
        }

        // Reserved names aren't valid.
        final String[] keywords = {
            "persistent"
        };

        // The match is exact and case-sensitive, so "Persistent" passes here, although the update
        // command treats that spelling as its reserved key.
        for (int i = 0; i < keywords.length; i++)
        {
             if (keywords[i].equals(newAttribute.getName()))
             {
                 throw new InvalidAttributeValueException(
                        "Attribute name '" + newAttribute.getName() +
                        "' matches a reserved configuration keyword.");
             }
        }
                                
    }
    
    /**
     * Sets the associated ConfigurationAttributes in this category.  
     *
     * @param attributes The List of ConfigurationAttributes to be set.
     *
     * @return The list of attributes that got changed.
     * 
     * @see #setAttribute
     */
    public ConfigurationAttributeList setAttributes(ConfigurationAttributeList attributes)
    {
    	// Returns only the attributes that passed validation; for example, three given with one
    	// rejected gives two back. A null attribute or blank name throws IllegalArgumentException,
    	// which is not caught here. It stops the loop, and the earlier attributes stay applied.
    	ConfigurationAttributeList updatedAttributes = new ConfigurationAttributeList();
        if ( (attributes == null) || (attributes.size() == 0) )
        {
            return updatedAttributes;
        }
        ConfigurationAttribute attribute = null;
        int n = attributes.size();
        for (int i = 0; i < n; i++)
        {
            attribute = (ConfigurationAttribute) attributes.get(i);
            try
            {
            	this.setAttribute(attribute);
            	updatedAttributes.add(attribute);
            }
		    catch (InvalidAttributeValueException invalid)
		    {
		    	// an invalid attribute is skipped and keeps its old value
		    }
        }
        
        return updatedAttributes;
    }
    
    /**
     * Remove a ConfigurationAttribute from this Configuration Category.
     * Does nothing if the specified ConfigurationAttribute object
     * or its attribute name is <code>null</code> or blank.
     *
     * @param attribute the ConfigurationAttribute to be
     * removed from this Configuration Category.
     */
    public void removeAttribute(ConfigurationAttribute attribute)
    {
    	if (attribute == null || attribute.getName() == null
    			|| attribute.getName().trim().length() == 0)
    	{
    		return;
    	}
    	
	   	int i = -1;
    	m_writeLock.lock();
    	try
    	{
    		i = this.getAttributeIndex( attribute.getName() );
    		if ( (i >= 0) && (i < m_attributes.size()) )
    		{
    			m_attributes.remove(i);
    		}
    	}
    	finally
    	{
    		m_writeLock.unlock();
    	}
    }
    
   /**
     * Removes the associated ConfigurationAttributes from this
     * Configuration Category, ignoring
     * nulls and blank names.
     *
     * @param attributes the list of ConfigurationAttributes to be
     * removed from this Configuration Category.
     *
     * @see #removeAttribute( ConfigurationAttribute )
     */
    public void removeAttributes(ConfigurationAttributeList attributes)
    {
        if (attributes == null)
        {
            return;
        }
        
        int n = attributes.size();
        ConfigurationAttribute a = null;
        for (int i = 0; i < n; i++)
        {
            a = (ConfigurationAttribute) attributes.get(i);
            this.removeAttribute(a);
        }
    }
    
    /**
     * Sets the DAO for this category.
     *
     * @param dao the DAO in which this category will
     * use for accessing the backing store.
     * @throws IllegalArgumentException If the DAO is <code>null</code>.
     */
    public void setDAO(ConfigurationCategoryDAO dao)
    {
        if (dao == null)
        {
            throw new IllegalArgumentException("ConfigurationCategoryDAO is null.");
        }
        
        m_dao = dao;
    }
    
    /**
     * Gets the DAO used by this configuration category.
     *
     * @return the DAO for this category.
     */
    public ConfigurationCategoryDAO getDAO()
    {
        return m_dao;
    }
    
    /**
     * @return whether category persistence is enabled.
     */
    public boolean isPersistent()
    {
        return m_isPersistent;
    }
    
    /**
     * Enables or disables category persistence.
     * @param value the category persistence value.
     */
    public void setPersistent(boolean value)
    {
        m_isPersistent = value;
    }
    
    /**
     * Loads the ConfigurationCategory using the specified Data Access Object.
     * @throws ConfigurationException if the DAO is <code>null</code>.
     */
    public void load() throws ConfigurationException, ConfigurationDAOException
    {
        if (m_dao == null)
        {
            throw new ConfigurationException("Data Access Object is null.");
        }
        
        // A null result means the id is not in the backing store; the current values are kept.
        ConfigurationCategory cc = m_dao.loadConfigurationCategory(this.getId());
        
        if (cc == null)
        {
            //The id of this category is not defined in the backing store.
            //Do nothing.
        }
        else
        {
            copy(cc);
        }
    }
    
    /**
     * Stores the ConfigurationCategory using the specified Data Access Object.
     */
    public void store()throws ConfigurationException, ConfigurationDAOException 
    {
        // Writes only when persistence is globally on and a DAO is set. The category must also be
        // persistent, use a DAO with a temporary file, or hold an attribute that declares
        // persistType.
        if (!s_isPersistencySupported || m_dao == null)
        {
            //do nothing
        }
        else if ( m_isPersistent || m_dao.isTemporaryFile() || hasPersistentAttribute() ){
            m_dao.storeConfigurationCategory(this);
        }
    }
    
    /**
     * Copy the specified ConfigurationCategory into this category.
     *
     * @param other Another category to be copied.
     */
    public void copy(ConfigurationCategory other)
    {
        // m_id, m_alias and m_siteOperationsCommand are kept. The DAO and the valid values are not
        // touched.
        synchronized(other)
        {
            if (other == null)
            {
                other  = new ConfigurationCategory(m_id, m_alias, m_group, m_siteOperationsCommand);
            }
            
            m_description = other.getDescription();
            m_attributes  = other.getAttributes();
            // The timestamp records when this copy was made, not the source category's timestamp.
            m_timeStamp   = new Date().toString();
            m_isPersistent = other.isPersistent();
            m_validatorClassName = other.getValidatorClassName();
            m_group       = other.getGroup();
            setDynamic( other.isDynamic() );
        }
    }
    
    /**
     * @return a String representation of this Configuration Category.
     */
    @Override
    public String toString()
    {
        return 
            "ConfigurationCategory {" +
            "\n\tid=" + this.getId() +
            "\n" +
            "\tdescription=" + this.getDescription() +
            "\n" +
            "\ttimestamp=" + this.getTimeStamp() +
            "\n" +
            "\tattributes=" + this.getAttributes() +
            "\n" +
            "\n" +
            "\tdao=" + this.getDAO() +
            "\n" +
            "}";
    }
    
    /**
     * Returns the index position of the specified attribute
     * in this category's internal List. The comparison
     * is done on the attribute names. If the attribute
     * does not exist, then -1 is returned.
     *
     * @param attributeName the attribute name for which to get
     * the index position within the internal List.
     *
     * @return the index position of the specified attribute in the
     * internal List. -1 if the attribute does not exist in the List.
     */
    private int getAttributeIndex(String attributeName)
    {
        // The caller must hold m_readLock or m_writeLock. Returns the first exact, case-sensitive
        // name match.
        int n = m_attributes.size();
        ConfigurationAttribute a = null;
        
        for (int i = 0; i < n; i++)
        {
            a = (ConfigurationAttribute) m_attributes.get(i);
            if ( attributeName.equals( a.getName() ) )
            {
            	return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Any attribute whose descriptor sets persistType to "Always" or "Never" makes the whole
     * category eligible for store.
     */
    private boolean hasPersistentAttribute()
    {
        if (m_attributes == null)
        {
            return false;
        }
        ConfigurationAttribute attrib = null;
        
        for ( int i=0; i < m_attributes.size() ; i++ )
        {
            m_readLock.lock();
            try
            {
            	attrib = ( ConfigurationAttribute ) m_attributes.get(i);
            }
            finally
            {
            	m_readLock.unlock();
            }
            ModelMBeanAttributeInfo mmbai = attrib.getMBeanAttributeInfo();
            if ( mmbai != null )
            {
                Descriptor desc = mmbai.getDescriptor();
                if ( desc != null )
                {
                    Object persistTypeObj = desc.getFieldValue( "persistType" );
                    if ( persistTypeObj != null  && persistTypeObj instanceof String  )
                    {
                        String persistType = (String)persistTypeObj;
                        if ( "Always".equals(persistType) || "Never".equals(persistType) )
                        {
                            return true;
                        }
                    }
                }                
            }
        }
        
        return false;        
    }
    
    public static void setPersistencySupported( boolean value )
    {
        s_isPersistencySupported = value;
    }
    
    public static boolean isPersistencySupported()
    {
        return s_isPersistencySupported;
    }
    
    /**
     * Returns a read-only view, or null when nothing was registered for this attribute.
     */
    public Map<String, Object> getValidValues(ConfigurationAttribute ca){
    	if (validValues == null){
    		return null;
    	}
    	Map<String, Object> map = validValues.get(ca);
    	if (map != null){
    		map = Collections.unmodifiableMap( map );
    	}
    	return map;
    }

	/**
	 * Values are kept per attribute in a TreeMap, so they come back sorted by uiName. A repeated
	 * uiName replaces the earlier value, and a null uiName throws NullPointerException.
	 */
	public void addValidValue( ConfigurationAttribute ca, String uiName, Object value ) {
		if (validValues == null) {
		    validValues = new HashMap<ConfigurationAttribute, Map<String, Object>>();
		}
		Map<String,Object> values = validValues.get( ca );
		if (values == null) {
			values = new TreeMap<String,Object>();
			validValues.put( ca, values );
		}
		values.put( uiName, value );
	}
	
	/**
	 * The parameter shadows the field: here validValues is the caller's map, while addValidValue
	 * writes into the field. A null map is ignored.
	 */
	public void addValidValues( ConfigurationAttribute attr, Map<String, Object> validValues ) {
		if( validValues == null ) {
			return;
		}
		for( Map.Entry<String, Object> entry: validValues.entrySet() ) {
			this.addValidValue( attr, entry.getKey(), entry.getValue() );
		}
	}
	
	public boolean isDynamic (){
	    return isDynamic;
	}
	
	public void setDynamic(boolean isDynamic){
	    this.isDynamic = isDynamic;
	}
}
