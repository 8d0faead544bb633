package com.ebay.kernel.service.invocation;

import com.ebay.kernel.BaseEnum;
import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.bean.configuration.ConfigCategoryCreateException;
import com.ebay.kernel.service.invocation.transport.socket.SslProviderType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

/**
 * This config attribute is used to specify the SSL provider for creating https connections
 * with client authentication. The valid values are SUN_JSSE and IBM_JSSE. SUN_JSSE is the 
 * default of all V3 deliverables excepting Payments. Payments uses IBM_JSSE. IBM_JSSE provider
 * requires IBM JDK. This config change requires a server restart.
 */
public final class ProviderForSslWithClientAuthBean extends BaseConfigBean 
	implements PropertyChangeListener
{
	// Default SslProviderType - Can be reset programmatically if need be.
	private static SslProviderType s_default_provider_type = SslProviderType.DEFAULT_JVM_JSSE;

	// Runtime state of this configuration item.
	private SslProviderType 	m_sslProviderType = s_default_provider_type;
	/**
	 * Field initializers read the default when each instance is built, so the two fields start in
	 * step. A later change of the default does not affect an existing instance.
	 */
	private String 				m_provider = s_default_provider_type.getName();

	public final static BeanPropertyInfo SSL_PROVIDER =
		createBeanPropertyInfo( "m_provider", "Provider", true );
	
	// Package-private - use static method getInstance() to get single instance
	ProviderForSslWithClientAuthBean( BeanConfigCategoryInfo categoryInfo ) 
	{
		// The defaults above are already in place when init runs.
		super.init( categoryInfo, true );
				
		createAndAddVetoCheck();
	}
	
	static public void setDefaultSslproviderType( SslProviderType type ) 
	{
		// Only affects instances created afterwards; getInstance builds at most one.
		s_default_provider_type = type;
	}
	
	public SslProviderType getSslProviderType()
	{
		return m_sslProviderType;
	}
	
	public void setSslProviderType(SslProviderType type)
	{
		// Sets both fields directly, with no veto check and no change event.
		m_sslProviderType = type;
		m_provider = type.getName();
	}
	
   /**
	* Create vetolistener.
	*/
	private void createAndAddVetoCheck()
	{
		VetoableChangeListener vetoListener = new VetoableChangeListener()
		{
			public void vetoableChange( PropertyChangeEvent evt ) throws PropertyVetoException
			{
				final BeanPropertyInfo info = getBeanPropertyInfo( evt );

				if( info == SSL_PROVIDER )
				{
					String newValue = evt.getNewValue().toString();
					if( newValue == null ||
						BaseEnum.getEnum(SslProviderType.class, newValue) == null )
					{
						// Rejects any name that is not a known SslProviderType.
						throw new PropertyVetoException( "invalid value for application state", evt );
					}
				}
			}
		};

		addVetoableChangeListener( vetoListener );				
		addPropertyChangeListener( this );
	}
	
   /**
	* Apply a changed provider setting to the runtime state.
	*/
	public void propertyChange(java.beans.PropertyChangeEvent evt)
	{
		final BeanPropertyInfo info = getBeanPropertyInfo( evt );

		if( info == SSL_PROVIDER )
		{
			String newValue = evt.getNewValue().toString();
			// The veto check has already rejected unknown names, so the lookup finds a type here.
			m_sslProviderType = (SslProviderType)
				BaseEnum.getEnum(SslProviderType.class, newValue);
			m_provider = m_sslProviderType.getName();
		}
	}
	private static ProviderForSslWithClientAuthBean m_Instance = null;
	
	/**
	 * Always use this method for getting this class object.
	 */
	public static ProviderForSslWithClientAuthBean getInstance() 
		throws ConfigCategoryCreateException 
	{
		// Built on first call and reused after that.
		if ( m_Instance == null )
		{
			final BeanConfigCategoryInfo category =
				BeanConfigCategoryInfo.createBeanConfigCategoryInfo(
					"ebay.kernel.service.invocation.Sslprovider",
					"ProviderForSslWithClientAuthBean",
					"ebay.kernel.service.invocation",
					true,
					true,
					null,
					"This config attribute is used to specify the SSL provider for creating https connections with client authentication. The valid values are SUN_JSSE and IBM_JSSE. SUN_JSSE is the default of all V3 deliverables excepting Payments. Payments uses IBM_JSSE. IBM_JSSE provider requires IBM JDK. This config change requires a server restart.",
					true );
	
			m_Instance = new ProviderForSslWithClientAuthBean( category );
		}
		
		return m_Instance;
	}
}
