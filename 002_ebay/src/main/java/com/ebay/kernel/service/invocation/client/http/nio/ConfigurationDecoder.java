package com.ebay.kernel.service.invocation.client.http.nio;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.service.invocation.ProxyConfig;
import com.ebay.kernel.service.invocation.SocketConfig;
import com.ebay.kernel.service.invocation.SslConfig;
import com.ebay.kernel.service.invocation.transport.socket.SslProviderFactory;
import com.ebay.kernel.service.invocation.transport.socket.SslWrapper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.net.ssl.SSLContext;

import org.apache.ahc.AsyncHttpClient;
import org.apache.ahc.auth.BasicScheme;
import org.apache.ahc.codec.HttpRequestMessage;
import org.apache.ahc.codec.SessionCache;
import org.apache.ahc.proxy.ProxyConfiguration;

/**
 * Transfers the configuration from a NioSvcInvocationConfig to a Client or a
 * Request.
 */
class ConfigurationDecoder implements PropertyChangeListener {
    static final char OLD_HOST_SEPARATOR = '|';
    static final char NEW_HOST_SEPARATOR = ';';
    
    private SSLContext m_sslContext = null;
    private final AsyncHttpClient m_ahc;

    /**
     * Create a new decoder object
     */
    ConfigurationDecoder(AsyncHttpClient ahc, NioSvcInvocationConfig config) {        
        m_ahc = ahc;
        initClient(config);
    }

    /* (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        BeanPropertyInfo i = BaseConfigBean.getBeanPropertyInfo(evt);

        // The bean properties are compared by identity against the shared constants. Properties
        // not listed here, such as SO timeout or SSL settings, are not re-applied on change.
        if (i == NioConnectionConfig.CONNECTION_TIMEOUT_MS) {
            m_ahc.setConnectionTimeout((Integer) evt.getNewValue());
            
        } else if (i == NioConnectionConfig.CONNECTION_RETRIES) {
            m_ahc.setConnectionRetries((Integer) evt.getNewValue());
            
        } else if (i == NioHttpConfig.KEEP_ALIVE_ENABLED) {
            boolean isEnabled = ((Boolean) evt.getNewValue()).booleanValue();
            if (isEnabled) {
                // An existing session cache is kept when keep-alive is switched on again, so
                // pooled sessions are not discarded. Turning keep-alive off drops the cache.
                if (m_ahc.getSessionCache() == null) {
                    m_ahc.setSessionCache(new SessionCache());
                }
            }
            else {
                m_ahc.setSessionCache(null);
            }
        } else if (i == SocketConfig.SO_KEEPALIVE) {
            m_ahc.setKeepAlive((Boolean) evt.getNewValue());
            
        } else if (i == SocketConfig.SO_LINGER) {
            m_ahc.setSoLinger((Integer) evt.getNewValue());
            
        } else if (i == SocketConfig.SO_RCVBUF) {
            m_ahc.setReceiveBufferSize((Integer) evt.getNewValue());
            
        } else if (i == SocketConfig.SO_SNDBUF) {
            m_ahc.setSendBufferSize((Integer) evt.getNewValue());
            
        } else if (i == SocketConfig.TCP_NODELAY) {
            m_ahc.setTcpNoDelay(((Boolean) evt.getNewValue()));
        }
            
    }

    /**
     * Decodes configuration information into a client.
     * 
     * @param config
     *            the configuration data.
     */
    private void initClient(NioSvcInvocationConfig config) {
        decode(config.getConnectionConfig(), m_ahc);
        decode(config.getHttpConfig(), m_ahc);
        // This resolves to the SocketConfig overload, which also captures the SSL context used
        // later for every request.
        decode(config.getRequestConfig(), m_ahc);
    }
    
    /**
     * Decodes configuration information into a client.
     * 
     * @param config
     *            the configuration data.
     * @param client
     *            the client to contain the data
     */
    private void decode(NioConnectionConfig config, AsyncHttpClient client) {

        if ((config == null) || (client == null))
            return;

        client.setConnectionRetries(config.getConnectionRetries());
        client.setConnectionTimeout(config.getConnectionTimeoutInMs());
        config.addPropertyChangeListener(this);
     }

    /**
     * Decodes configuration information into a client.
     * 
     * @param config
     *            the configuration data.
     * @param client
     *            the client to contain the data
     */
    private void decode(NioHttpConfig config, AsyncHttpClient client) {

        if ((config == null) || (client == null))
            return;

        if (config.isKeepAliveEnabled()) {
            client.setSessionCache(new SessionCache());
        }

        config.addPropertyChangeListener(this);
    }
    
    /**
     * Decodes configuration information into a client.
     * 
     * @param config
     *            the configuration data.
     * @param client
     *            the client to contain the data
     */
    private void decode(SocketConfig config, AsyncHttpClient client) {
        
        if ((config == null) || (client == null))
            return;

        Integer i;

        i = config.getSoLinger();
        if (i != null)
            client.setSoLinger(i);

        i = config.getSoRcvBuf();
        if (i != null)
            client.setReceiveBufferSize(i);

        i = config.getSoSndBuf();
        if (i != null)
            client.setSendBufferSize(i);

        
        Boolean b = config.getTcpNoDelay();
        // An unset TCP_NODELAY or SO_KEEPALIVE is applied as false, while unset linger and buffer
        // sizes leave the client's existing values untouched.
        client.setTcpNoDelay(b == null ? false : b.booleanValue());
   
        b = config.getSoKeepAlive();
        client.setKeepAlive(b == null ? false : b.booleanValue());
        
        // The SSL context is built only once here; a later change to the SSL config does not
        // replace it.
        m_sslContext = getSslContext(config);
        
        config.addPropertyChangeListener(this);
    }

    /**
     * Get the SSL Context from the socket configuration object
     */
    private SSLContext getSslContext(SocketConfig socketConfig) {

        SSLContext sslContext = null;

        SslConfig sslConfig = socketConfig.getSslConfig();

        if (sslConfig != null) {
            SslWrapper wrapper = getSslProvider(socketConfig);
            sslContext = wrapper.getSSLContext();
        }

        return sslContext;
    }

    private SslWrapper getSslProvider(SocketConfig socketConfig) {
        SslConfig sslConfig = socketConfig.getSslConfig();
        return SslProviderFactory.getInstance().create(
            sslConfig.getSslProviderType().getImplClassName(), socketConfig);
    }

    /**
     * Decodes configuration information into a request.
     * 
     * @param config
     *            the configuration data.
     * @param request
     *            the request to contain the data
     */
    public void decode(NioSvcInvocationConfig config,
            HttpRequestMessage request) {

        if ((config == null) || (request == null))
            return;

        decode(config.getHttpConfig(), request);
        decode(config.getRequestConfig(), request);
    }

    /**
     * Decodes configuration information into a request.
     * 
     * @param config
     *            the configuration data.
     * @param request
     *            the request to contain the data
     */
    private void decode(SocketConfig config, HttpRequestMessage request) {

        // Unlike the other overloads, this one does not check request for null; the public entry
        // point already rejects a null request.
        if (config == null) {
            return;
        }
        
        Integer i = config.getSoTimeout();
        if (i != null)
            request.setTimeOut(i);

        // Requests receive the SSL context only when an SslConfig was present at construction.
        if (null != m_sslContext)
            request.setSSLContext(m_sslContext);
    }
    
    /**
     * Decodes configuration information into a request.
     * 
     * @param config
     *            the configuration data.
     * @param request
     *            the request to contain the data
     */
    private void decode(NioHttpConfig config, HttpRequestMessage request) {

        if ((config == null) || (request == null))
            return;
        
        request.setFollowRedirects(config.isFollowHttpRedirect());

        ProxyConfig pc = config.getProxyConfig();
        // A proxy is applied only when proxying is enabled and a proxy config exists; otherwise
        // the request keeps whatever proxy setting it already had.
        if (config.isProxyEnabled() && pc != null) {
            request.setProxyConfiguration(getProxyConfiguration(pc));
        }
    }

    /*
     * Convert a Kernel ProxyConfig into an AHC ProxyConfiguration
     */
    private ProxyConfiguration getProxyConfiguration(ProxyConfig pc) {
        ProxyConfiguration result = new ProxyConfiguration(
                pc.getProxyHost(),
                Integer.valueOf(pc.getProxyPort()));

        result.setProxyUser(pc.getProxyUser());
        result.setProxyPassword(pc.getProxyPassword());

        String exclusionList = pc.getNonProxyHosts();
        if (exclusionList != null && exclusionList.length() > 0) {
            // The non-proxy host list is converted from '|' separators to ';' separators; for
            // example, "a|b" becomes "a;b". An empty list is not set at all.
            result.setExclusionList(exclusionList.replace(
                    OLD_HOST_SEPARATOR, NEW_HOST_SEPARATOR));
        }
        // Basic authentication is used only when both the user and the password are non-null.
        if (pc.getProxyUser() != null && pc.getProxyPassword() != null) {
            result.setAuthScheme(new BasicScheme());
        }

        return result;
    }
}
