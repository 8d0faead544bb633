/*
 * Holds the metadata of one configuration category: identity, alias, group, persistence and
 * site-operations flags, validator class name, description, timestamp and a DAO URL. Every value
 * is fixed by the constructor and read through getters, except the dynamic flag, which starts
 * false and can only be set later through setDynamic.
 */
package com.ebay.kernel.configuration;

public class ConfigurationCategoryInfo 
{
	private String m_id;
	private String m_alias;
	private String m_group;
	private boolean m_isPersistent;
	private boolean m_isSiteOperationsCommand;
	private String m_validatorClassName;
	private String m_description;
	private String m_timestamp;
	private String m_daoURL;
	/**
	 * Not a constructor argument, so it stays false until setDynamic(true) is called.
	 */
	private boolean m_isDynamic;
	
	public ConfigurationCategoryInfo (String id,
			                          String alias,
			                          String theGroup,
			                          boolean isPersistent,
			                          boolean isSiteOperationsCommand,
			                          String validatorClassName,
			                          String description,
			                          String timestamp,
			                          String daoURL)
	{
		m_id = id;
		m_alias = alias;
		m_group = theGroup;
		m_isPersistent = isPersistent;
		m_isSiteOperationsCommand = isSiteOperationsCommand;
		m_validatorClassName = validatorClassName;
		m_description = description;
		m_timestamp = timestamp;
		m_daoURL = daoURL;
	}
	
	public String getId() { return m_id;}
	public String getAlias() { return m_alias;}
	public String getGroup() { return m_group;}
	public boolean isPersistent() { return m_isPersistent; }
    public boolean isSiteOperationsCommand() { return m_isSiteOperationsCommand; }
	public String getValidatorClassName() { return m_validatorClassName;}
	public String getDescription() { return m_description;}
	public String getTimestamp() { return m_timestamp;}
	public String getDaoUrl() {return m_daoURL;}
    /**
     * The only setter; all other fields cannot change after construction.
     */
    public void setDynamic(boolean isDynamic) { m_isDynamic = isDynamic; }
    public boolean isDynamic() { return m_isDynamic; }
}
