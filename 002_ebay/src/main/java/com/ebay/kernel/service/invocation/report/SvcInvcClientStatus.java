/*
 * Snapshots each SvcInvocationConfig's service name, config category, channel status and state
 * change time into a small bean. It then reports those beans either as one XML document or through
 * a hidden registered component. getAllSvcInvcClientStatus builds the beans,
 * getAllSvcInvcClientStatusAsXml wraps each bean's asXmlElement in a services root, and
 * registerComponentStatus registers an anonymous component. That component's getProperties builds
 * one map per classic config and one per NIO config. Nothing is cached: each call reads the
 * configs as they are at that moment.
 */
package com.ebay.kernel.service.invocation.report;

import com.ebay.kernel.component.ComponentStatus;
import com.ebay.kernel.component.HiddenComponentStatus;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.service.invocation.SvcChannelStatus;
import com.ebay.kernel.service.invocation.SvcInvocationConfig;
import com.ebay.kernel.service.invocation.client.http.nio.NioSvcInvocationConfig;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A class provides information (such as service name, configuration category and reachability status of this service, 
 * etc) of service client invocation. All the service channels should be determined by service client invocation API prior
 * to application perspective in order the get valid data of this report. 
 * 
 */
public class SvcInvcClientStatus
{    
    private String            m_svcName;
    private String            m_configCategory;
    private SvcChannelStatus  m_status;
    /**
     * Passed to java.sql.Timestamp, so it is read as milliseconds since the epoch; it is reported
     * only while the status is a markdown state.
     */
    private long              m_stateChangeTime;
    
    private static final String EMPTY = "";

    /**
     * Package-private; getAllSvcInvcClientStatus fills one bean per config from that config's
     * getters.
     */
    SvcInvcClientStatus(String svcName, String configCategory,
            SvcChannelStatus status, long stateChangeTime)
    {
        m_svcName = svcName;
        m_configCategory = configCategory;
        m_status = status;
        m_stateChangeTime = stateChangeTime;
    }
    
    /**
     * Convert the data of this bean to XML element
     */
    public String asXmlElement()
    {
        // Values are appended without escaping, and m_status must be non-null. A null category
        // becomes an empty element, giving for example <service><name>svc</name><status
        // id='ID'>NAME</status><category></category></service>.
        StringBuilder buff = new StringBuilder();
        buff.append("<service>")
            .append("<name>").append(m_svcName).append("</name>")
            .append("<status id='").append(m_status.getId()).append("'>")
            .append(m_status.getName()).append("</status>")
            .append("<category>").append(m_configCategory==null?EMPTY:m_configCategory).append("</category>")
            .append("</service>");
        return buff.toString();
    }
    
    /**
     * Gets all service invocation client status from all registered bindings as
     * a single XML String
     * @param xslHref - XSL file reference which will be in XML as a header
     * @return Status as XML
     */
    public static String getAllSvcInvcClientStatusAsXml(String xslHref)
    {
        StringBuilder buff = new StringBuilder();
        // The encoding declaration matters only when a caller turns the returned String into
        // bytes.
        buff.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
        
            // The stylesheet instruction is added only for a non-null xslHref, whose text goes
            // into the href attribute unchanged.
            if(xslHref != null)
            {
            	buff.append("<?xml-stylesheet type=\"text/xsl\" href=\"").append(xslHref)
                .append("\"?>");
            }
            
        buff.append("<services>");
        // With no configs this loop adds nothing, and the result is just the header and
        // <services></services>.
        for(SvcInvcClientStatus status : getAllSvcInvcClientStatus())
        {
            buff.append(status.asXmlElement());
        }
        buff.append("</services>");
        
        return buff.toString();
    }
    
    public static List<SvcInvcClientStatus> getAllSvcInvcClientStatus(){
        List beanList = SvcInvocationConfig.getAllSvcConfig();
        // An empty config list is handed back as is rather than copied; because it holds no
        // elements, the raw-to-typed return is harmless.
        if(beanList.isEmpty())
            return beanList;
        List<SvcInvcClientStatus> statusList = new ArrayList<SvcInvcClientStatus>(beanList.size());
        Iterator itr = beanList.iterator();
        while(itr.hasNext())
        {
            // Every element must be a SvcInvocationConfig, or this cast throws ClassCastException
            // and the whole report fails.
            SvcInvocationConfig bean = (SvcInvocationConfig) itr.next();
            statusList.add(new SvcInvcClientStatus(bean.getSvcName(), bean.getConfigCategoryId(),
            		                    bean.getSvcChannelStatus(), bean.getStateChangeTime()));
        }
        return statusList;
    }
    
    /**
     * Register component status for gathering service invocation client status
     *
     */
    public static void registerComponentStatus()
    {
        // This alias, serviceclientstatus, is the one ServiceInvocationClientCombinedStatus lists
        // as a child.
        ComponentStatus component = new HiddenComponentStatus() {
			
			private static final String SERVICE_NAME = "Service Name";
			private static final String CONFIG_CATEGORY_ID = "ConfigCategory Id";
			private static final String STATUS = "Status";
			private static final String MARKDOWN_START_TIME = "MarkdownStartTime";
			private static final String NIO_SVC_CLIENT = "NioSvcClient";
			
			@Override
			public String getName() {
			    return "Service Client Status";
			}
			
			@Override
			public List getProperties() {
			    // One map per service, with all classic configs first and then all NIO configs.
			    // The NioSvcClient flag "false" or "true" is the only field that tells the two
			    // kinds apart.
			    List<Map<String, String>> propList = new ArrayList<Map<String, String>>();
			    for(SvcInvcClientStatus svcInvcClientStatus : SvcInvcClientStatus.getAllSvcInvcClientStatus()){
			        Map<String,String> prop = new HashMap<String, String>();
			        prop.put(SERVICE_NAME, svcInvcClientStatus.m_svcName);
			        // Unlike asXmlElement, a null category stays null in this map.
			        prop.put(CONFIG_CATEGORY_ID, svcInvcClientStatus.m_configCategory);
			        prop.put(NIO_SVC_CLIENT, "false");
			        // Status is rendered as name followed by the id in brackets, for example
			        // NAME[ID].
			        prop.put(STATUS, svcInvcClientStatus.m_status.getName()
			                + "[" + svcInvcClientStatus.m_status.getId() + "]");
			        // Stays empty unless the status is one of the three markdown states below;
			        // only then does the state change time mark when the markdown began.
			        String markdownTime = "";
			        if((svcInvcClientStatus.m_status == SvcChannelStatus.APP_MARK_DOWN) ||
			            (svcInvcClientStatus.m_status == SvcChannelStatus.OPS_EXTERNAL_PERSIS_MARK_DOWN) ||
			            (svcInvcClientStatus.m_status == SvcChannelStatus.OPS_MARK_DOWN) ){
			            // convert to timestamp format for convenience to read
			              markdownTime = (new Timestamp(svcInvcClientStatus.m_stateChangeTime)).toString();
			        }
			            
			        prop.put(MARKDOWN_START_TIME, markdownTime);
			        propList.add(prop);
			    }
			    // NIO configs come from their own registry and read status and time through
			    // different getters, but they fill the same keys.
			    for (NioSvcInvocationConfig config : NioSvcInvocationConfig.getAllSvcConfig()) {
			        Map<String,String> prop = new HashMap<String, String>();
			        prop.put(SERVICE_NAME, config.getServiceName());
			        prop.put(CONFIG_CATEGORY_ID, config.getConfigCategoryId());
			        prop.put(NIO_SVC_CLIENT, "true");
			        SvcChannelStatus status = config.getServiceStatus();
			        prop.put(STATUS, status.getName()
			                + "[" + status.getId() + "]");
			        String markdownTime = "";
			        if((status == SvcChannelStatus.APP_MARK_DOWN) ||
			            (status == SvcChannelStatus.OPS_EXTERNAL_PERSIS_MARK_DOWN) ||
			            (status == SvcChannelStatus.OPS_MARK_DOWN) ){
			            // convert to timestamp format for convenience to read
			              markdownTime = (new Timestamp(config.getStateChangeTime())).toString();
			        }
			            
			        prop.put(MARKDOWN_START_TIME, markdownTime);
			        propList.add(prop);
			    }
			    return propList;
			}
			
			@Override
			public String getStatus() {
			    return "created";
			}

			@Override
			public String getAlias() {
			    return "serviceclientstatus";
			}
        };
            
        // Each call builds and registers a new anonymous component.
        Registration.registerComponent(component);
    }
}
