/*
 * Builds one property map that describes the running host for a component status display, and
 * returns it as the only element of a list. Values that must be current when shown, such as init
 * status, memory and time, are stored as anonymous objects whose toString computes the value, so
 * each rendering reads fresh data rather than a snapshot taken in getProperties. The configuration
 * context is looked up once per call and captured by one of those objects. Properties of a
 * separately registered PerfMon component are merged in last.
 */
package com.ebay.configuration.console;

import com.ebay.kernel.component.ComponentStatus;
import com.ebay.kernel.component.ComponentStatusConfig;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.configuration.ConfigurationContext;
import com.ebay.kernel.configuration.ConfigurationException;
import com.ebay.kernel.context.ServerContext;
import com.ebay.kernel.initialization.InitializationException;
import com.ebay.kernel.perfmon.MemoryUsage;
import com.ebay.kernel.vendor.ContainerTypeEnum;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Component which exposes host information
 */
public class HostInformationComponentStatus implements ComponentStatus {

    public String getName() {
        return "Host Information";
    }

    public List<Map<String,Object>> getProperties() {

        // Integer division by this truncates, so a used value of 5,767,168 gives 5,767,168 /
        // 1,048,576 = 5 and is shown as "5 M", not 5.5.
        final long ONE_MB = 1024L * 1024L;
        final NumberFormat numFormat = NumberFormat.getInstance();

        // getProperties declares no checked exceptions, so a ConfigurationException is rethrown as
        // an unchecked InitializationException and no map is returned.
        ConfigurationContext configurationContext;
        try {
            configurationContext = ConfigurationContext.getInstance();
        } catch (ConfigurationException e) {
            throw new InitializationException(e);
        }
        // The anonymous classes below can only capture a final local, and configurationContext is
        // assigned inside a try block, so this final copy is what they read.
        final ConfigurationContext configurationContextF = configurationContext;

        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();

        Map<String,Object> hostInfoProp = new HashMap<String,Object>();

        String host = ServerContext.serverToString();
        hostInfoProp.put("Host", host);
        hostInfoProp.put("OS", System.getProperty("os.name") + " " +
                               System.getProperty("os.version"));
        String container = ContainerTypeEnum.getDetectedContainerType().getName();
        // The server version is appended after a space only when one is known; the servlet
        // container version gets its own key instead.
        if (ContainerTypeEnum.getServerVersion() != null) container += " " + ContainerTypeEnum.getServerVersion();
        hostInfoProp.put("Container", container);
        if (ContainerTypeEnum.getContainerVersion() != null) hostInfoProp.put("ServletContainer", ContainerTypeEnum.getContainerVersion());
        // getInitSuccess is asked on each toString call, so the entry shows "Successful" or the
        // current error message at render time.
        hostInfoProp.put("Initialization Status", new Object() {
                public String toString() {
                    return configurationContextF.getInitSuccess() ? "Successful" : configurationContextF.getInitErrMsg();
                }
            });
        hostInfoProp.put("Min Used Static VM Memory", new Object() {
                public String toString() {
                    long used = MemoryUsage.getInstance().getMinUsedStaticMemory();
                    return numFormat.format(used / ONE_MB) + " M";
                }
            });
        hostInfoProp.put("EAR Re-start Time at", new Object() {
                public String toString() {
                    return ConfigurationContext.getClassLoadTime().toString();
                }
            });
        hostInfoProp.put("Host System Time", new Object() {
                public String toString() {
                    return new Date().toString();
                }
            });
        // Added after the host's own entries, so a PerfMon key with the same name as one above
        // replaces it.
        addPerfMonProperties(hostInfoProp);

        list.add(hostInfoProp);

        return list;
    }

    /**
     * Copies every entry of the first map of the component registered as "PerfMon"; it returns
     * with nothing added when that registration, its component, or its property list is missing or
     * empty.
     */
    private void addPerfMonProperties(Map<String, Object> hostInfoProps) {
        ComponentStatusConfig componentStatusConfig = Registration.getComponent( "PerfMon" );
        if ( componentStatusConfig == null ) return;
        ComponentStatus component = componentStatusConfig.getComponent();
        if ( component == null ) return;
        List<Map<String, Object>> list = component.getProperties();
        if ( list != null && list.size() > 0 )
        {
            Map<String, Object> props = list.get( 0 );
            for ( Map.Entry<String, Object> entry : props.entrySet() )
            {
                hostInfoProps.put( entry.getKey(), entry.getValue() );
            }
        }
    }

    public String getStatus() {
        return "created";
    }

    public String getAlias() {
        return "hostinformation";
    }
}
