/*
 * Models one Tomcat "Service" MBean found on a JMX MBeanServer, together with the thread-pool and
 * global-request-processor models from the same JMX domain, each kept in a map keyed by normalized
 * connector name. discoverTomcatServices queries every type=Service MBean, loads the children of
 * each one's domain and builds one instance per result. refresh asks every child model to re-read
 * its statistics. The add and remove methods let a registration listener keep the maps in step
 * with MBeans appearing and disappearing. The refresh, get, add and remove methods all synchronize
 * on the instance.
 */
package com.ebay.af.common.spi.impl;

import com.ebay.af.common.spi.JmxUtils;
import com.ebay.af.common.spi.SpiException;
import com.ebay.af.common.spi.SpiModel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.vendor.ContainerTypeEnum;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * Implementation of the SPI model service as represented by TomCat.
 */
public class TomcatModelService implements SpiModel
{
    /**
     * Matches every MBean in any domain whose keys include type=Service; the trailing wildcard
     * allows any further key properties.
     */
    private static final String      QUERY_ALL_SERVICES = "*:type=Service,*";
    private static final String      SERVICE_NAME       = "serviceName";
    private static final Logger      logger             = Logger.getInstance(TomcatModelService.class);
    
    private MBeanServer                                     m_mBeanServer;
    /**
     * Its domain scopes the child queries and is the value getDomain returns for matching
     * registration notifications to this service.
     */
    private ObjectName                                      m_serviceObjName;
    private String                                          m_name;
    /**
     * Keys are connector names passed through Util.fixConnectorName; add and remove apply the same
     * normalization, so keys from load and from notifications line up.
     */
    private Map<String, TomcatModelThreadPool>              m_threadPools;
    private Map<String, TomcatModelGlobalRequestProcessor>  m_globalRequestProcessors;

    private TomcatModelService( MBeanServer                                     mBeanServer ,
                                ObjectName                                      service ,
                                Map<String, TomcatModelThreadPool>              threadPools ,
                                Map<String, TomcatModelGlobalRequestProcessor>  globalRequestProcessors )
    {
        m_mBeanServer              = mBeanServer;
        m_serviceObjName           = service;
        // getKeyProperty returns null when the serviceName key is absent.
        m_name                     = m_serviceObjName.getKeyProperty( SERVICE_NAME );
        /*
         * The serviceName attribute may be missing or "null". Set it to
         * "EbayApplication" for CE and Geronimo 3 environments only.
         */
        if( m_name == null || "null".equals( m_name ) )
        {
            final ContainerTypeEnum containerType = ContainerTypeEnum.getDetectedContainerType(); 
            // For any other container type, a missing name stays null and the literal "null" stays
            // as it is.
            if( containerType == ContainerTypeEnum.WAS_CE ||
                containerType == ContainerTypeEnum.WAS_CE_V2 ||
                containerType == ContainerTypeEnum.GERONIMO_V3 )
            {
                m_name = "EbayApplication";
            }
        }
        m_threadPools              = threadPools;
        m_globalRequestProcessors  = globalRequestProcessors;
    }

    public synchronized void   refresh() throws SpiException
    {
        // Thread pools refresh before request processors; an SpiException from any child stops the
        // rest of the pass and reaches the caller.
        refresh( m_threadPools );
        refresh( m_globalRequestProcessors );
    }

    /**
     * Called while refresh() already holds the lock; Java monitors are re-entrant, so this
     * synchronized does not block.
     */
    private synchronized void  refresh( Map<String, ? extends SpiModel> src  ) throws SpiException
    {
        for( Iterator<? extends SpiModel> it = src.values().iterator(); it.hasNext(); )
        {
            final SpiModel model = it.next();
            model.refresh();
        }
    }

    public String              getName()
    {
        return m_name;
    }

    public String              getDomain()
    {
        return m_serviceObjName.getDomain();
    }

    /**
     *  discoverTomcatServices()
     *
     *  Method to discover all of the "Service" instances in the specified MBeanServer. These
     *  instances are guaranteed `type=Service`. 
     */
    public static TomcatModelService[]  discoverTomcatServices( MBeanServer mBeanServer ) throws SpiException
    {
        //  Create the query object name. The query string is very simple:
        //      *:type=Service,*
        //
        final ObjectName query = JmxUtils.newObjectName( QUERY_ALL_SERVICES );
        // A null QueryExp applies no extra filter; the returned Set has no defined order, so the
        // array order may differ between calls.
        final Set<ObjectInstance> results = mBeanServer.queryMBeans( query , null );
        // No Service MBeans gives a zero-length array rather than null.
        if( results.size() < 1 )
        {
            return new TomcatModelService[0];
        }
        else
        {
            final ObjectInstance[]  oiServices = results.toArray( new ObjectInstance[0] );
            final TomcatModelService[]  tomcatServices = new TomcatModelService[ oiServices.length ];
            
            for( int i = 0; i < oiServices.length; i++ )
            {
                final ObjectName objName = oiServices[i].getObjectName();
                final String                                                            domain                      = objName.getDomain();
                // Children are loaded per domain, so two services in one domain each get separate
                // maps built from the same MBeans.
                final Map<String, TomcatModelThreadPool>                                threadPools                 = TomcatModelThreadPool.load( domain , mBeanServer );
                final Map<String, TomcatModelGlobalRequestProcessor>                    globalRequestProcessors     = TomcatModelGlobalRequestProcessor.load( domain , mBeanServer );
                tomcatServices[i]                                                       = new TomcatModelService( mBeanServer , objName , threadPools , globalRequestProcessors );
                
                if( logger.isDebugEnabled() )
                {
                    logger.debug( "discoverTomcatServices found service='" + objName.getCanonicalName() 
                                               + "'. Num ThreadPools:" + threadPools.size()
                                               + ", Num GlobalRequestProcessors:" + globalRequestProcessors.size());
                }
            }
            
            //  Bubble back to the caller.
            return tomcatServices;
        }
    }

    public String toString()
    {
        // 32 is only the starting capacity; the builder grows as the children are appended.
        final StringBuilder sb = new StringBuilder( 32 );
        sb.append( "Service[name='" ).append( getName() );
        sb.append( "', domain='" ).append( getDomain() );
        // Each child ends with a newline, so the closing bracket sits on its own line after the
        // last child.
        for( Iterator<TomcatModelThreadPool> it = m_threadPools.values().iterator(); it.hasNext(); )
        {
            final TomcatModelThreadPool tp = it.next();
            sb.append( tp.toString() ).append( "\n" );
        }
        for( Iterator<TomcatModelGlobalRequestProcessor> it = m_globalRequestProcessors.values().iterator(); it.hasNext(); )
        {
            final TomcatModelGlobalRequestProcessor rp = it.next();
            sb.append( rp.toString() ).append( "\n" );
        }
        sb.append( "]" );
        return sb.toString();
    }

    //  +===========================================================+
    //  +                                                           +
    //  +     S y n c h r o n i z e d   M e t h o d s               +
    //  +     -----------------------------------------             +
    //  +===========================================================+
    
    synchronized TomcatModelThreadPool[]        getThreadPools()
    {
        // Returns a snapshot array; later adds or removes do not change it.
        return m_threadPools.values().toArray( new TomcatModelThreadPool[0] );
    }

    synchronized TomcatModelThreadPool          getThreadPool( String withName )
    {
        // The argument must already be the normalized name, since map keys went through
        // Util.fixConnectorName.
        return m_threadPools.get( withName );
    }

    synchronized void                           addThreadPool( final ObjectName withObjName )
    {
        final String name = Util.fixConnectorName( withObjName.getKeyProperty("name") );
        // A repeated registration for a known name is ignored, so the existing model and its
        // accumulated statistics are kept.
        if( !m_threadPools.containsKey( name ) )
        {
            final TomcatModelThreadPool tp = new TomcatModelThreadPool( m_mBeanServer , withObjName );
            m_threadPools.put( name , tp );
        }
    }

    synchronized void                           removeThreadPool( final ObjectName withObjName )
    {
        final String name = Util.fixConnectorName( withObjName.getKeyProperty("name") );
        // Removing a name that is not present leaves the map unchanged.
        m_threadPools.remove( name );
    }

    synchronized TomcatModelGlobalRequestProcessor[]        getGlobalRequestProcessors()
    {
        return m_globalRequestProcessors.values().toArray( new TomcatModelGlobalRequestProcessor[0] );
    }

    synchronized TomcatModelGlobalRequestProcessor          getGlobalRequestProcessor( String withName )
    {
        return m_globalRequestProcessors.get( withName );
    }

    synchronized void                           addGlobalRequestProcessor( final ObjectName withObjName )
    {
        final String name = Util.fixConnectorName( withObjName.getKeyProperty("name") );
        // Same duplicate rule as for thread pools: the first model built for a name is the one
        // kept.
        if( !m_globalRequestProcessors.containsKey( name ) )
        {
            final TomcatModelGlobalRequestProcessor rp = new TomcatModelGlobalRequestProcessor( m_mBeanServer , withObjName );
            m_globalRequestProcessors.put( name , rp );
        }
    }

    synchronized void                           removeGlobalRequestProcessor( final ObjectName withObjName )
    {
        final String name = Util.fixConnectorName( withObjName.getKeyProperty("name") );
        // An unknown name is a no-op here as well.
        m_globalRequestProcessors.remove( name );
    }
}
