/*
 * Wraps one thread-pool MBean and samples its busy-thread and total-thread counts into
 * time-weighted statistics. load queries domain plus ":type=ThreadPool,*" and builds one instance
 * per match, keyed by normalized name. refresh reads both integer attributes at a single timestamp
 * and feeds them to the two statistics. On a Geronimo 3 container the constructor binds instead to
 * the Geronimo default thread pool MBean and uses different attribute names. Those names are
 * static fields, so the most recently constructed instance decides them for every instance.
 */
package com.ebay.af.common.spi.impl;

import com.ebay.af.common.spi.JmxUtils;
import com.ebay.af.common.spi.SpiException;
import com.ebay.af.common.spi.SpiModel;
import com.ebay.af.common.spi.stat.TimeWeightedRangeStatistic;
import com.ebay.af.common.spi.stat.Unit;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.vendor.ContainerTypeEnum;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * TomcatModelThreadPool is the entry point into the AppServer 
 * service's threads. This is the SPI model component. It is bound to the TomCat MBean "ThreadPool"
 * implementation. Each {@link TomcatModelService} will contain a list of these objects.
 *   <br/>
 */
public class TomcatModelThreadPool implements SpiModel
{
    private static final Logger LOG                                             = Logger.getInstance( TomcatModelThreadPool.class );
    private final MBeanServer                  m_mBeanServer;
    private final ObjectName                   m_objectName;
    private final String                       m_name;
    
    /**
     * The leading colon is there because makeQuery prepends the domain, e.g. "Catalina" gives
     * "Catalina:type=ThreadPool,*".
     */
    private static final String QUERY_THREAD_POOLS                              = ":type=ThreadPool,*";
    private static final String CURRENT_THREADS_BUSY                            = "currentThreadsBusy";
    private static final String CURRENT_THREAD_COUNT                            = "currentThreadCount";
    
    private static final String CURRENT_THREADS_BUSY_G3                         = "activeCount";
    private static final String CURRENT_THREAD_COUNT_G3                         = "poolSize";
    
    /**
     * Static and shared by all instances; each constructor overwrites both.
     */
    private static String       threadsActiveAttributeName;
    private static String       threadsCountAttributeName;
    
    /**
     * INTEGER unit matches the int samples that refresh supplies.
     */
    private TimeWeightedRangeStatistic  m_currThreadsBusy            = new TimeWeightedRangeStatistic( Unit.INTEGER );
    private TimeWeightedRangeStatistic  m_threadCount                = new TimeWeightedRangeStatistic( Unit.INTEGER );
    
    TomcatModelThreadPool( final MBeanServer mBeanServer, final ObjectName objName ) 
    {
        m_mBeanServer = mBeanServer;
        // The name always comes from the Tomcat MBean passed in, even on Geronimo, so map keys and
        // getName follow that MBean rather than the bound one.
        m_name        = Util.fixConnectorName( objName.getKeyProperty( "name" ) );
        
        ObjectName mObjectName = null;
        
        if( ContainerTypeEnum.getDetectedContainerType().equals( ContainerTypeEnum.GERONIMO_V3 ) )
        {
            try
            {
                // The pattern may match several MBeans; only the first one in the Set is used.
                Set<ObjectInstance> oNames = m_mBeanServer.queryMBeans(new ObjectName("geronimo:J2EEServer=geronimo,ServiceModule=org.apache.geronimo.framework/rmi-naming/3.*,name=DefaultThreadPool,*"), null);
                if( oNames != null && oNames.size()>0 )
                {
                    mObjectName = oNames.toArray( new ObjectInstance[0] )[0].getObjectName();
                }
                else
                {
                    LOG.log( LogLevel.ERROR, "Could not find Geronimo DefaultThreadPool mBean" );
                }
                
                // These names are set only when the query itself succeeded without throwing.
                threadsActiveAttributeName = CURRENT_THREADS_BUSY_G3;
                threadsCountAttributeName  = CURRENT_THREAD_COUNT_G3;
            }
            catch (MalformedObjectNameException e)
            {
                LOG.log( LogLevel.ERROR, e );
            }
        }
        else
        {
            mObjectName = objName;
            threadsActiveAttributeName = CURRENT_THREADS_BUSY;
            threadsCountAttributeName  = CURRENT_THREAD_COUNT;
        }
        
        m_objectName = mObjectName;
    }

    /**
     * {@inheritDoc}
     */
    public String getName() 
    {
        return m_name;
    }
    
    /**
     * {@inheritDoc}
     */
    public String       getDomain()
    {
        // On Geronimo this is the bound Geronimo MBean's domain, not the domain given to load.
        return m_objectName.getDomain();
    }
    
    public TimeWeightedRangeStatistic getCurrentThreadsBusy()
    {
        return m_currThreadsBusy;
    }
    
    public TimeWeightedRangeStatistic getThreadCount() 
    {
        return m_threadCount;
    }
    
    /**
     * {@inheritDoc}
     */
    public void refresh() throws SpiException 
    {
        // One timestamp serves both updates so the two statistics record the same sample time.
        final long currTime = System.currentTimeMillis();
        // If this read throws, neither statistic changes; if the second read throws, the busy
        // count has already been updated.
        final int busy      = JmxUtils.getIntegerAttribute( m_mBeanServer, m_objectName, threadsActiveAttributeName );
        m_currThreadsBusy.update( busy, currTime );
        final int numThreads = JmxUtils.getIntegerAttribute( m_mBeanServer, m_objectName, threadsCountAttributeName );
        m_threadCount.update( numThreads, currTime );
    }
    
    public static Map<String, TomcatModelThreadPool> load( final String domain, final MBeanServer mBeanServer ) throws SpiException 
    {
        //  Find all of the ThreadPools in the domain
        final ObjectName query                                  = makeQuery( domain );
        final Set<ObjectInstance> results                       = mBeanServer.queryMBeans( query, null );
        final Map<String, TomcatModelThreadPool> mappedByName   = new HashMap<String, TomcatModelThreadPool>();
        
        for( Iterator<ObjectInstance> it = results.iterator(); it.hasNext();)
        {
            final ObjectInstance oiEngine                   = it.next();
            final ObjectName objName                        = oiEngine.getObjectName();
            final TomcatModelThreadPool tp     = new TomcatModelThreadPool( mBeanServer, objName );
            // If two MBeans normalize to the same name, the one iterated later replaces the
            // earlier.
            mappedByName.put( tp.getName(), tp );
        }
        
        return mappedByName;
    }
    
    //  M a k e   Q u e r y  ------------------
    private static ObjectName                   makeQuery( String withDomain )
    {
        final String queryString           = withDomain + QUERY_THREAD_POOLS;
        return JmxUtils.newObjectName( queryString );
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer( 32 );
        sb.append( "ThreadPool[name='" ).append( getName() );
        // Shows only the latest sampled values, not the time-weighted range.
        sb.append( "', currentThreadsBusy='" ).append( getCurrentThreadsBusy().getCurrent() );
        sb.append( "', threadCount='" ).append( getThreadCount().getCurrent() );
        sb.append( "']" );
        return sb.toString();
    }

}
