package com.ebay.kernel.service.invocation;

import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.service.invocation.transport.socket.SslProviderType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/**
 * SSL configuration that reads key and trust stores from the file system.
 */

public class FileSystemSslConfig extends SslConfig
{
    /**
     * Set lazily by getLogger.
     */
    private static Logger s_logger = null;
    private static final long serialVersionUID = -7262272233765133507L;

    private String m_trustStoreFileName;
    private String m_trustStorePassword;
    private String m_keyStoreFileName;
    private String m_keyStorePassword;

    public static final BeanPropertyInfo TRUSTSTORE = createBeanPropertyInfo(
        "m_trustStoreFileName", "SSL_TRUSTSTORE_FILEPATH", true
    );

    public static final BeanPropertyInfo KEYSTORE = createBeanPropertyInfo(
        "m_keyStoreFileName", "SSL_KEYSTORE_FILEPATH", true
    );


    /**
     * Constructor.
     * @param category - category information including where prefs get stored.
     */
    public FileSystemSslConfig(
        BeanConfigCategoryInfo category
    )
    {
        doInit(category);
    }

    /**
     * Constructor.
     * @param category - category information including where prefs get stored.
     */
    public FileSystemSslConfig(
        BeanConfigCategoryInfo category, String trustedCertDir
    )
    {
        // This path may name a single JKS file or a directory of certificates; getTrustStore
        // handles both.
        m_trustStoreFileName = trustedCertDir;
        doInit(category);
    }

    /**
     * Constructor.
     * @param category - category information including where prefs get stored.
     */
    public FileSystemSslConfig(
        BeanConfigCategoryInfo  category,
        String      trustStoreFilePath,
        String      trustStorePassword)
    {
        m_trustStoreFileName = trustStoreFilePath;
        m_trustStorePassword = trustStorePassword;
        doInit(category);
    }

    /**
     * Constructor.
     * @param category - category information including where prefs get stored.
     * @param truststoreFileName TrustStore File
     * @param truststorePassword TrustStore Password
     * @param keystoreFileName KeyStore File
     * @param keystorePassword KeyStore Password
     */
    public FileSystemSslConfig(
        BeanConfigCategoryInfo category,
        String truststoreFileName,
        String truststorePassword,
        String keystoreFileName,
        String keystorePassword)
    {
		m_trustStoreFileName = truststoreFileName;
		m_trustStorePassword = truststorePassword;
		m_keyStoreFileName = keystoreFileName;
		m_keyStorePassword = keystorePassword;
		doInit(category);
	}
    
	/**
	 * Constructor.
	 * 
	 * @param category
	 *            - category information including where prefs get stored.
	 * @param trustedCertDir
	 *            TrustStore File
	 * @param keystoreFileName
	 *            KeyStore File
	 * @param keystorePassword
	 *            KeyStore Password
	 */
	public FileSystemSslConfig(BeanConfigCategoryInfo category,
			String trustedCertDir, String keystoreFileName,
			String keystorePassword) {
		m_trustStoreFileName = trustedCertDir;
		m_keyStoreFileName = keystoreFileName;
		m_keyStorePassword = keystorePassword;
		doInit(category);
	}

    /**
     * Create a SslConfig instance.
     * @param category - category info
     * @param type - SslProviderType - ssl provider type
     */
    public FileSystemSslConfig(
        BeanConfigCategoryInfo category,
        SslProviderType type)
    {
        super(type);
        doInit(category);
    }

    /**
     * Create a SslConfig instance.
     * @param category - category info
     * @param type - SslProviderType - ssl provider type
     * @param truststoreFileName trust store file name
     * @param truststorePassword trust store password
     * @param keystoreFileName key store file name
     * @param keystorePassword key store password
     */
    public FileSystemSslConfig(
        BeanConfigCategoryInfo category,
        SslProviderType type,
        String truststoreFileName,
        String truststorePassword,
        String keystoreFileName,
        String keystorePassword)
    {
        super(type);
        m_trustStoreFileName = truststoreFileName;
        m_trustStorePassword = truststorePassword;
        m_keyStoreFileName = keystoreFileName;
        m_keyStorePassword = keystorePassword;
        doInit(category);
    }

    /**
     * Init
     * @param category
     */
    protected void doInit(
        BeanConfigCategoryInfo category)
    {
        // Listeners are added after init, so any events fired during init reach neither of them.
        init(category, true);
        // From here on, file-name changes through the setters are vetoed if the path is missing,
        // and accepted changes rebuild the SSL state.
        addVetoableChangeListener(new SslPropertyVetoableListener());
        addPropertyChangeListener(new SslPropertyChangeListener());
    }


    /**
     * Vetoable Listener
     */
    private static class SslPropertyVetoableListener implements
            VetoableChangeListener {
        public void vetoableChange(java.beans.PropertyChangeEvent evt)
                throws java.beans.PropertyVetoException {
            String propName = evt.getPropertyName();
            if (propName.equals(KEYSTORE.getName())) {
                String fileName = (String) evt.getNewValue();
                // Null or empty is always accepted.
                if (fileName == null || fileName.equals("")) {
                    return;
                }
                File file = new File(fileName);
                if (!file.exists() && !file.isFile()) {
                    throw new PropertyVetoException(
                            "SSL: Keystore file not found. " + fileName, evt);
                }
            } else
                if (propName.equals(TRUSTSTORE.getName())) {
                    String fileName = (String) evt.getNewValue();
                    // Unlike the key store check, a directory is accepted here.
                    if (fileName == null || fileName.equals("")) {
                        return;
                    }
                    
                    if (!new File(fileName).exists())
                        throw new PropertyVetoException(
                                "SSL: Truststore file/directory not found. "
                                        + fileName, evt);
                }
        }
    }

    /**
     * Not static: it calls initSsl on the owning config.
     */
    private class SslPropertyChangeListener implements PropertyChangeListener
    {
		public void propertyChange(java.beans.PropertyChangeEvent evt) {
			try {
				// Failures are logged, not rethrown. The veto only checks that the path exists, so
				// a bad password or format still ends up here.
				initSsl();
			} catch (Exception x) {
				getLogger()
						.log(
								LogLevel.ERROR,
								"SSL: Problem initializing key/trust stores. Validation should have caught this.",
								x);
			}
		}
    }

    /**
     * Get trust store file name
     */
    public String getTrustStoreFileName()
    {
        return m_trustStoreFileName;
    }
    
    /**
     * Set trust store file name
     */
    public void setTrustStoreFileName(String truststoreFileName)
    {
        changeProperty(TRUSTSTORE, m_trustStoreFileName, truststoreFileName);
    }

    /**
     * Get trust store password
     */
    public String getTrustStorePassword()
    {
        return m_trustStorePassword;
    }
    
    /**
     * Set trust store password
     */
    public void setTrustStorePassword(String password)
    {
         // Goes straight to the field: no veto, no event, and no SSL rebuild until a file name
         // changes.
         m_trustStorePassword = password;
    }
    
    /**
     * Get key store file name
     */
    public String getKeyStoreFileName()
    {
        return m_keyStoreFileName;
    }
    
    /**
     * Set key store file name
     */
    public void setKeyStoreFileName(String keystore)
    {
        changeProperty(KEYSTORE, m_keyStoreFileName, keystore);
    }

    /**
     * Get key store password
     */
    public String getKeyStorePassword()
    {
        return m_keyStorePassword;
    }
    
    /**
     * Set key store password
     */
    public void setKeyStorePassword(String password)
    {
         // As with the trust store password, no veto and no event.
         m_keyStorePassword = password;
    }
    
    /**
     * Get Key Managers 
     */
    @Override
    protected KeyManager[] getKeyManagers() throws GeneralSecurityException,
            IOException {
        String alg = KeyManagerFactory.getDefaultAlgorithm();

        KeyManagerFactory kmFact = KeyManagerFactory.getInstance(alg);

        String keymgr = getKeyStoreFileName();
        KeyManager[] kms = null;

        // With no key store file name this returns null.
        if (keymgr != null) {
            FileInputStream fis = new FileInputStream(keymgr);
            // The key store is read as PKCS12, and the same password opens the store and its keys.
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(fis, getKeyStorePassword().toCharArray());
            fis.close();
            kmFact.init(ks, getKeyStorePassword().toCharArray());
            kms = kmFact.getKeyManagers();
        }

        return kms;
    }

    /**
     * Get Trust store 
     */
    @Override
    protected KeyStore getTrustStore() throws GeneralSecurityException,
            IOException {
		if ((m_trustStoreFileName != null) && (!m_trustStoreFileName.equals(""))) {
			File certDir = new File(m_trustStoreFileName);
			if (certDir.isFile()) {
				// A plain file is loaded as a JKS store with the trust store password.
				KeyStore trustStore = KeyStore.getInstance("JKS");
			    FileInputStream fis = new FileInputStream(certDir);
			    trustStore.load(fis, m_trustStorePassword == null ? null : m_trustStorePassword.toCharArray());
			    fis.close();
			    return trustStore;
			}

			// Otherwise the path is treated as a directory; an empty or unlistable one gives no
			// trust store.
			String[] certs = certDir.list();
			if (certs == null || certs.length == 0)
				return null;

			KeyStore trustStore = KeyStore.getInstance("JKS");
			// Starts an empty JKS store to fill with the certificates.
			trustStore.load(null, null);

			CertificateFactory certFactory = CertificateFactory
					.getInstance("X509");

			for (int i = 0; i < certs.length; i++) {
				InputStream cert = new FileInputStream(new File(certDir,
						certs[i]));
				// Every directory entry must parse as an X.509 certificate; each is stored under
				// its file name, for example "ca.pem".
				trustStore.setCertificateEntry(certs[i], certFactory
						.generateCertificate(cert));
				cert.close();
			}

			return trustStore;
		}
		// A null or empty path gives no trust store.
		return null;
	}

    private static Logger getLogger()
    {
        if (s_logger == null)
        {
            // Logs under the SslConfig class, not this subclass.
            s_logger = Logger.getInstance(SslConfig.class);
        }
        return s_logger;
    }
}
