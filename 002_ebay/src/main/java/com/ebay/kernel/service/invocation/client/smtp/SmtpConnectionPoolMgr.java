/*
 * Keeps two static maps that resolve a logical SMTP host to a shared SmtpConnectionMgr: one maps
 * logical host to config category id, the other maps category id to manager. Several hosts mapped
 * to the same category therefore share one manager. init fills the maps at startup from
 * PoolConfig.properties (or from supplied properties) and the optional
 * SecondaryPoolConfig.properties, building one SmtpConnectionConfig and one manager per new
 * category. addSmtpConnectionMgr adds entries later. Lookups and additions go through the
 * singleton's synchronized methods, while init writes the maps without that lock.
 */
package com.ebay.kernel.service.invocation.client.smtp;

import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.ConfigCategoryCreateException;
import com.ebay.kernel.initialization.InitializationException;
import com.ebay.kernel.resource.ResourceUtil;
import com.ebay.kernel.service.invocation.client.exception.BaseClientSideException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.MessagingException;

/**
 * SmtpConnectionPoolMgr provides abstraction to manage the smtp pool. It provides an way to map connection managers to the logical hosts
 *
 */
public class SmtpConnectionPoolMgr
{

    private static final long serialVersionUID = -3399909757769932874L;
    
    private static SmtpConnectionPoolMgr s_this = new SmtpConnectionPoolMgr();
    static Map<String,SmtpConnectionMgr> m_categoryConnectionMgrMap = new HashMap<String, SmtpConnectionMgr>();
    static Map<String,String> m_logicalHostCategoryMap = new HashMap<String, String>();
    
    private SmtpConnectionPoolMgr(){}
    
    public static void init()
    {
        init(null);
    }
    
    /**
     * Initializes the SmtpConnectionPoolMgr for the given properties
     * 
     * @param p Properties of logicalhost to category Id mapping   
     */
    public static void init(Properties p)
    {
        Properties logicalHostCatProps=p;
        Properties secondaryLogicalHostCatProps = null;
        StringBuilder configResource = new StringBuilder("DefaultSmtpConnectionConfig.xml");
        // Resolved before any properties are read. A null result (resource not found) makes
        // loadCategoryMap treat the primary hosts as secondary ones, so each host loads its own
        // XML file instead.
        String persistFileUri = loadConfigResource(configResource);
        // The bundled files are read only when no properties are supplied; supplied properties
        // skip the secondary file entirely.
        if(logicalHostCatProps == null){
            try
            {
                logicalHostCatProps = new Properties();
                logicalHostCatProps.load(ResourceUtil.getResourceAsStream(SmtpConnectionPoolMgr.class, "PoolConfig.properties"));
                secondaryLogicalHostCatProps = loadSecondaryFileProps(SmtpConnectionPoolMgr.class, "SecondaryPoolConfig.properties");
            }
            catch (Exception e)
            {
                // A failure reading PoolConfig.properties aborts initialization.
                // loadSecondaryFileProps swallows its own IOExceptions, so a missing secondary
                // file does not abort.
                throw new InitializationException("Can not load pools config file (PoolConfig.properties)", e);
            }
        }
        // Primary hosts are loaded first. If the same logical host appears in both files, the
        // primary mapping wins and the secondary entry is skipped.
        loadCategoryMap(logicalHostCatProps, persistFileUri);
        // secondary logical hosts each load their own <logicalHost>.xml config
        if(secondaryLogicalHostCatProps != null){
            loadCategoryMap(secondaryLogicalHostCatProps, null);
        }
    }
    
    /**
     * Returns self
     * 
     * @return SmtpConnectionPoolMgr the singleton pool manager
     */
    public static SmtpConnectionPoolMgr getInstance()
    {
        return s_this;
    }
    
    /**
     * Creates a connection manager for the given logical host based on a category specified in the configuration.
     * 
     * @param logicalHost the logical host mapped to the connection
     * @param config      configbean for the connection
     * 
     * @throws BaseClientSideException
     * 
     * @return true if the connection manager is created false otherwise
     */
    public synchronized boolean addSmtpConnectionMgr(String logicalHost, SmtpConnectionConfig config) throws BaseClientSideException
    {
        try
        {
            String categoryId = config.getConfigCategoryId();
            // A host that is already mapped is left unchanged and false is returned, even if the
            // given config names a different category.
            if(m_logicalHostCategoryMap.containsKey(logicalHost)){
                return false;
            }
            // The host is mapped before the manager is built so the catch block can remove the
            // mapping again. If the category already has a manager, that manager is reused and
            // this config is ignored; for example, hosts a and b in category X share one manager.
            m_logicalHostCategoryMap.put(logicalHost, categoryId);
            if(!m_categoryConnectionMgrMap.containsKey(categoryId)){
                SmtpConnectionMgr connectionMgr = new SmtpConnectionMgr(config);
                m_categoryConnectionMgrMap.put(categoryId, connectionMgr);
            }
            return true;
        }catch (MessagingException e)
        {
            // Undoes the mapping so a failed manager creation leaves no host pointing at a
            // category that has no manager.
            m_logicalHostCategoryMap.remove(logicalHost);
            throw new BaseClientSideException(e.getMessage(), e);
        }
    }
    
    /**
     * Returns the connection pool for the given logical host
     * 
     * @param logicalHost the logical host mapped to the connection
     * 
     * @return SmtpConnectionMgr the connection manager for the logical host
     */
    public synchronized SmtpConnectionMgr getSmtpConnectionMgr(String logicalHost)
    {
        // Returns null both for an unknown host and for a mapped host whose category has no
        // manager.
        String categoryId = m_logicalHostCategoryMap.get(logicalHost);
        if(categoryId != null){
            return m_categoryConnectionMgrMap.get(categoryId);
        }
        return null;
    }
    
    /**
     * Returns the all logical host names registered in the SmtpConnectionPoolMgr
     * 
     * @return String[] all the logical host names registered in the SmtpConnectionPoolMgr
     */
    public String[] getAllLogicalHosts(){
        // Names come out in HashMap iteration order, which is unspecified.
        String[] logicalHosts = new String[m_logicalHostCategoryMap.size()];
        int count = 0;
        for (Map.Entry<String,String> entry : m_logicalHostCategoryMap.entrySet())
        {
            logicalHosts[count] = entry.getKey();
            count++;
        }
        return logicalHosts;
    }
    
    public static String loadConfigResource(StringBuilder configResource){
        String persistFileUri = null;
        try
        {
            URL configFileUrl = ResourceUtil.getResource(SmtpConnectionPoolMgr.class, configResource.toString() );

            // A resource that is not found is not an error, and null is returned. A resource that
            // is found but whose file path does not exist on disk raises an exception, wrapped as
            // an InitializationException.
            if ( null != configFileUrl )
            {
                persistFileUri = configFileUrl.getFile();

                File f = new File(persistFileUri);

                if (!f.exists())
                {
                    throw new IOException(configResource + "does not exist");
                }
            }
            return persistFileUri;
        }
        catch (Exception e)
        {
            throw new InitializationException("Missing Config file: ", e);
        }
    }
    
    private static Properties loadSecondaryFileProps(Class sourceClass, String fileName){
        Properties p = null;
        try{
            p = new Properties();
            InputStream in = ResourceUtil.getResourceAsStream(sourceClass, fileName);
            // A missing secondary file leaves p empty, and an IOException while loading is
            // ignored, so the caller gets a non-null, possibly empty Properties.
            if(in != null){
                p.load(in);
            }
        }catch(IOException e){
            //ignore
        }
        return p;
    }
    
    private static void loadCategoryMap(Properties logicalHostProps, String persistFileUri){
        boolean isSecondary = false;
        // A null or empty path switches on secondary mode, where each host loads its own file; for
        // example, host mailA reads mailA.xml. The flag is fixed before the loop because
        // persistFileUri is reassigned inside it.
        if(persistFileUri == null || "".equals(persistFileUri)){
            isSecondary = true;
        }
        for (Map.Entry entry : logicalHostProps.entrySet())
        {
            String logicalHost = (String)entry.getKey();     
            String categoryId = (String)entry.getValue();
            if(isSecondary){
                StringBuilder configFileName = new StringBuilder(logicalHost).append(".xml");
                persistFileUri = loadConfigResource(configFileName);
            }
            try
            {
                
                // The first mapping of a host wins, and a repeated host is skipped without error.
                // Each category builds its config bean and manager only once.
                if(!m_logicalHostCategoryMap.containsKey(logicalHost)){
                    m_logicalHostCategoryMap.put(logicalHost, categoryId);
                    if(!m_categoryConnectionMgrMap.containsKey(categoryId)){
                        BeanConfigCategoryInfo categoryInfo = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(categoryId, SmtpConnectionConfig.CONFIG_CATEGORY_ALIAS, 
                                SmtpConnectionConfig.CONFIG_CATEGORY_GROUP, false, true, persistFileUri, "Smtp Connection Config Bean", true);
                        SmtpConnectionConfig config = new SmtpConnectionConfig(categoryInfo);
                        SmtpConnectionMgr connectionManager = new SmtpConnectionMgr(config);
                        m_categoryConnectionMgrMap.put(categoryId, connectionManager);
                    }
                }
            }catch(ConfigCategoryCreateException e){
                throw new InitializationException(e);
            }catch (MessagingException e)
            {
                // Same rollback as in addSmtpConnectionMgr, after which initialization is aborted.
                m_logicalHostCategoryMap.remove(logicalHost);
                throw new InitializationException(e);
            } 
        }
        
    }
    

}
