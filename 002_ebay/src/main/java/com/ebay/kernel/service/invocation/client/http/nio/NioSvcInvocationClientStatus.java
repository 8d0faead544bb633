/*
 * Publishes a status component that renders each NIO service invocation configuration as XML. A
 * single instance is created when the class is initialized, and its constructor registers it.
 * renderXml asks NioSvcInvocationConfig for all service configurations and writes a Services
 * element holding one Service element per configuration. Each Service element holds the name,
 * status, category id and, for marked-down services, the time of the last state change. The
 * component reports a fixed name, alias and status, and no properties.
 */
package com.ebay.kernel.service.invocation.client.http.nio;

import com.ebay.kernel.component.HiddenComponentStatus;
import com.ebay.kernel.component.IComponentStatusXml;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.service.invocation.SvcChannelStatus;
import com.ebay.kernel.util.xml.IXmlStreamWriter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements component for status/debug info in NIO service invocation client.
 *
 */
public class NioSvcInvocationClientStatus implements IComponentStatusXml, HiddenComponentStatus
{
    /**
     * Created eagerly, so initializing the class triggers the registration.
     */
    private static final NioSvcInvocationClientStatus INSTANCE = new NioSvcInvocationClientStatus();
    public static final String COMPONENT_DISPLAY_NAME = "NIO Service Client Status";
    public static final String COMPONENT_NAME = "NioAsyncSvcClientStatus";
    private static final String COMPONENT_ALIAS = "NIO Asynchronous Service Invocation Status";
    private static final String COMPONENT_STATUS = "Created";
    /**
     * A shared empty list, returned by getProperties on every call.
     */
    private static final List<Map<String, String>> EMPTY_PROPS_LIST = new ArrayList<Map<String, String>>(0);
    private static final String SERVICES = "Services";
    private static final String SERVICE = "Service";
    private static final  String SVC_NAME = "Name";
    private static final  String STATUS = "Status";
    private static final  String CATEGORY_ID = "CategoryId";
    private static final  String MARKDOWN_TIME = "MarkdownTime";

    private NioSvcInvocationClientStatus() {
        Registration.registerComponent(this);
    }

    static NioSvcInvocationClientStatus getInstance() {
        return INSTANCE;
    }
    
    public String getName() {
        return COMPONENT_NAME;
    }

    public String getAlias() {
        return COMPONENT_ALIAS;
    }
    
    public String getStatus() {
        return COMPONENT_STATUS;
    }

    @SuppressWarnings("rawtypes")
    public List getProperties() {
        return EMPTY_PROPS_LIST;
    }
    
    public void renderXml(IXmlStreamWriter writer, Map<String,String> props) {
        try {
            writer.writeStartElement(SERVICES);
            List<NioSvcInvocationConfig> beanList = NioSvcInvocationConfig.getAllSvcConfig();
            // With no configurations, the output is an empty Services element.
            if(beanList.size() > 0) {
                for(NioSvcInvocationConfig b:beanList) {
                    writeService(writer, b);
                }
            }            
        } finally{
            // Closes Services in finally even when fetching or writing a service throws, which
            // keeps start and end elements paired.
            writer.writeEndElement();                
        }
    }
    
    private void writeService(IXmlStreamWriter writer, NioSvcInvocationConfig config) {
        try {
            writer.writeStartElement(SERVICE);
            writer.writeStartElement(SVC_NAME);
            writer.writeCData(config.getServiceName());
            writer.writeEndElement();
            writer.writeStartElement(STATUS);
            writer.writeCData(getStatus(config.getServiceStatus()));
            writer.writeEndElement();
            writer.writeStartElement(CATEGORY_ID);
            writer.writeCData(config.getConfigCategoryId());
            writer.writeEndElement();            
            // The state change time is passed for every service, but getMarkdownTime uses it only
            // for marked-down ones.
            String markdownTime = getMarkdownTime(config.getServiceStatus(), config.getStateChangeTime());
            if(markdownTime != null) {
                writer.writeStartElement(MARKDOWN_TIME);
                writer.writeCData(markdownTime);
                writer.writeEndElement();
            }
        } finally {
            // Closes the Service element in finally for the same pairing reason as in renderXml.
            writer.writeEndElement();
        }
    }

    private String getStatus(SvcChannelStatus status) {
        // For example, a status with name N and id 3 renders as "N[3]".
        return status.getName() + "[" + status.getId() + "]";
    }

    private String getMarkdownTime(SvcChannelStatus status, long stateChangedTime) {
        // Only marked-down services report a markdown time.
        String markdownTime = null;
        // Three mark-down statuses qualify; any other status yields null, and the MarkdownTime
        // element is left out.
        if (status == SvcChannelStatus.APP_MARK_DOWN || 
            status == SvcChannelStatus.OPS_EXTERNAL_PERSIS_MARK_DOWN ||
            status == SvcChannelStatus.OPS_MARK_DOWN) {
            // The value is treated as epoch milliseconds and formatted by Timestamp.toString as
            // yyyy-mm-dd hh:mm:ss.fffffffff in the JVM default time zone.
            markdownTime = new Timestamp(stateChangedTime).toString();
        }
        return markdownTime;
    }
   
}
