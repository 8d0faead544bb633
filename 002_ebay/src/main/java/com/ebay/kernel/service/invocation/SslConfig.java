package com.ebay.kernel.service.invocation;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.service.invocation.transport.socket.SslProviderType;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL configuration of a service: the provider, the key managers and trust store that
 * subclasses supply, and how the server's host name is checked. {@link #initSsl()} builds the
 * SSL context the sockets are made from.
 */
public abstract class SslConfig extends BaseConfigBean
{
    private static final long serialVersionUID = 1L;

    private final SslProviderType m_sslProviderType;

    private boolean m_verbose = false;
    public static final BeanPropertyInfo VERBOSE = createBeanPropertyInfo(
        "m_verbose", "SSL_VERBOSE", true);

    private boolean m_verifyHostname = true;
    public static final BeanPropertyInfo VERIFY_HOSTNAME = createBeanPropertyInfo(
        "m_verifyHostname", "SSL_VERIFY_HOSTNAME", true);

    private boolean m_logAsError = false;
    public static final BeanPropertyInfo LOG_AS_ERROR = createBeanPropertyInfo(
        "m_logAsError", "SSL_LOG_AS_ERROR", true);

    /**
     * Transient, so a deserialized bean has no context until getSocketFactory builds one.
     * Volatile, so readers without the lock see the context set by initSsl.
     */
    private transient volatile SSLContext m_sslContext;

    /**
     * Uses the JSSE of the running JVM.
     */
    protected SslConfig()
    {
        this(SslProviderType.DEFAULT_JVM_JSSE);
    }

    protected SslConfig(SslProviderType type)
    {
        // A null type falls back to the JVM's JSSE, so getSslProviderType never returns null.
        m_sslProviderType = type == null ? SslProviderType.DEFAULT_JVM_JSSE : type;
    }

    /**
     * @return the key managers presenting the client's certificate; null for none
     */
    protected KeyManager[] getKeyManagers() throws GeneralSecurityException, IOException
    {
        return null;
    }

    /**
     * @return the certificates trusted for servers; null for the JVM's default trust
     */
    protected KeyStore getTrustStore() throws GeneralSecurityException, IOException
    {
        return null;
    }

    /**
     * (Re)builds the SSL context from the key managers and trust store.
     */
    public synchronized void initSsl() throws GeneralSecurityException, IOException
    {
        // Null trust managers make SSLContext use the default trust of the installed providers.
        TrustManager[] trustManagers = null;
        KeyStore trustStore = getTrustStore();
        if (trustStore != null)
        {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            trustManagers = tmf.getTrustManagers();
        }
        // The context is built in a local and published only after init succeeds. A failure leaves
        // the previous context, or null, in place.
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers present no client certificate. Null randomness uses the default
        // source.
        context.init(getKeyManagers(), trustManagers, null);
        m_sslContext = context;
    }

    /**
     * @return the SSL context; null before {@link #initSsl()} succeeded
     */
    public SSLContext getSSLContext()
    {
        return m_sslContext;
    }

    /**
     * @return the factory of SSL sockets, building the context first if needed
     * @throws IllegalStateException if the context cannot be built
     */
    public SSLSocketFactory getSocketFactory()
    {
        // The field is read once, so a concurrent initSsl cannot swap the context between the
        // check and its use. Threads that find no context may each build one in turn; the last one
        // built stays.
        SSLContext context = m_sslContext;
        if (context == null)
        {
            try
            {
                initSsl();
            }
            catch (Exception e)
            {
                // Every Exception, checked or not, is wrapped, so callers see only
                // IllegalStateException.
                throw new IllegalStateException("SSL: cannot initialize SSL context: " + e, e);
            }
            context = m_sslContext;
        }
        return context.getSocketFactory();
    }

    public SslProviderType getSslProviderType()
    {
        return m_sslProviderType;
    }

    /**
     * @return true to trace SSL connects
     */
    public boolean isVerbose()
    {
        return m_verbose;
    }

    /**
     * @return true to check the server certificate's CN against the host name
     */
    public boolean getVerifyHostname()
    {
        return m_verifyHostname;
    }

    /**
     * @return true to fail a connect whose host name check fails, instead of only warning
     */
    public boolean getLogAsError()
    {
        return m_logAsError;
    }
}
