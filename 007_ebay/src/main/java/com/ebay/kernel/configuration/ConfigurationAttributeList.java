/*
 * A JMX AttributeList that also carries a collection of exceptions and the name of the party
 * responsible for the change; both extra fields start null and are only set through their setters.
 */
package com.ebay.kernel.configuration;

import java.util.Collection;

import javax.management.AttributeList;

public class ConfigurationAttributeList extends AttributeList
{
	private static final long serialVersionUID = -7442509150759452478L;
	
	private Collection<Exception> exceptions;
   
    private String responsibleParty = null;
    
    public ConfigurationAttributeList()
    {
       // default constructor
       super();
    }
    
    public ConfigurationAttributeList(ConfigurationAttributeList list)
    {
       // Only the list elements are copied; the exceptions and responsible party of the source
       // list are not carried over.
       super(list);
    }
    
    public ConfigurationAttributeList(int initialCapacity)
    {
       super(initialCapacity);
    }
    
	public Collection<Exception> getExceptions()
	{
		return exceptions;
	}
	
	public void setExceptions(Collection<Exception> exceptions)
	{
		this.exceptions = exceptions;
	}
	
    public void setResponsibleParty(String user)
    {
       this.responsibleParty = user;
    }
    
    public String getResponsibleParty()
    {
       return this.responsibleParty;
    }	
}
