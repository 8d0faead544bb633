/*
 * Singleton holding the thread SLA settings: whether SLA checks run, a default SLA time in
 * milliseconds, whether an out-of-SLA thread should be killed, and per-command SLA times. The
 * constructor builds the config category, loads default overrides from an XML file, registers the
 * bean with init, and then reads the per-command times from a properties file. getCommandSLATime
 * looks these up by command name. The settings are volatile fields, so any thread can read them
 * without locking.
 */
package com.ebay.kernel.util;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.bean.configuration.ConfigCategoryCreateException;
import com.ebay.kernel.resource.ResourceUtil;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ThreadSLACheckConfigBean follows singleton pattern and serves as a central file for getting thread
 * SLA configuration parameters.
 *
 */

public class ThreadSLACheckConfigBean extends BaseConfigBean {
    public static final String CONFIG_CATEGORY_ID = "com.ebay.kernel.util.ThreadSLACheck";
    public static final String CONFIG_GROUP_ID = "com.ebay.kernel.util";
    public static final String COMMAND_SLA_SUFFIX = ".SLA";
    private static final Logger s_logger = LoggerFactory.getLogger(ThreadSLACheckConfigBean.class);

    // isThreadSLACheckEnabled
    private volatile boolean m_doSLACheck = true;
    /**
     * The first argument repeats the field name declared just above; the second is the property
     * name.
     */
    public static final BeanPropertyInfo PROPERTY_DO_SLA_CHECK = createBeanPropertyInfo("m_doSLACheck", "doSLACheck", true);

    // thread SLA time (in millisecond)
    private volatile int m_threadSLATime = 120000;
    public static final BeanPropertyInfo PROPERTY_THREAD_SLA_TIME = createBeanPropertyInfo("m_threadSLATime", "threadSLATime", true);

    // Kill the thread when it exceeds SLA
    private volatile boolean m_killOutOfSLAThread = false;
    public static final BeanPropertyInfo PROPERTY_KILL_OUT_OF_SLA_THREAD = createBeanPropertyInfo("m_killOutOfSLAThread", "killOutOfSLAThread", true);

    // per-command SLA times
    private volatile Properties m_commandProp = new Properties();


    /**
     * Static fields initialize in textual order, so this must stay below the logger and the
     * property infos, which the constructor path uses.
     */
    private static final ThreadSLACheckConfigBean s_singleton = new ThreadSLACheckConfigBean();

    /*
     * returns the instance of ThreadSLACheckConfigBean
     *
     */
    public static ThreadSLACheckConfigBean getInstance() {
        return s_singleton;
    }

    /**
     * Constructor
     */
    private ThreadSLACheckConfigBean() {
        super();

        /*
         * Defaults can be overridden through ThreadSLAConfigBean.xml; per-command SLA times
         * are read from ThreadSLACommandConfig.properties.
         */
        BeanConfigCategoryInfo beanInfo = createBeanInfo();
        // Overrides are loaded into the category before init registers the bean with it.
        loadDefaultOverrides(beanInfo, "config/ukernelcore", "ThreadSLAConfigBean.xml");
        init(beanInfo, true);
        try {
            URL commandFileUrl = ResourceUtil.getResource("config/ukernelcore", "ThreadSLACommandConfig.properties");
            // With no URL, m_commandProp stays empty and every getCommandSLATime call returns 0.
            if(commandFileUrl != null)
                m_commandProp.load(commandFileUrl.openStream());
        }
        catch(IOException x) {
            // A read failure is swallowed, so getCommandSLATime returns 0 for any key that was not
            // loaded.
            return;
        }
    }

    /*
     * creates the config bean info
     *
     */
    private static BeanConfigCategoryInfo createBeanInfo() {
        String categoryId = CONFIG_CATEGORY_ID;
        String groupId = CONFIG_GROUP_ID;

        BeanConfigCategoryInfo beanInfo = null;
        try {
            // If creation throws, null is returned and still passed to loadDefaultOverrides and
            // init.
            beanInfo = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(CONFIG_CATEGORY_ID, null, CONFIG_GROUP_ID, false, true, null,
                                                                           "Thread SLA check", true);

        }
        catch (ConfigCategoryCreateException e) {
            s_logger.error("Error creating ThreadSLACheckConfigBean", e);
        }

        return beanInfo;
    }

    /**
     * @return m_doSLACheck
     */
    public boolean isThreadSLACheckEnabled() {
        return this.m_doSLACheck;
    }

    /**
     * @return m_killOutOfSLAThread
     */
    public boolean isKillThreadEnabled() {
        return this.m_killOutOfSLAThread;
    }

    /**
     * @return m_threadSLATime
     */
    public long getThreadSLATime() {
        // The int field widens to long; the default of 120000 is two minutes.
        return this.m_threadSLATime;
    }

    /**
     * @return the configured SLA time of the command, or 0 if missing or invalid
     */
    public long getCommandSLATime(String commandName) {

        // For command "MyCmd" the key is "MyCmd.SLA": a value of "5000" returns 5000, while "abc"
        // or a missing key returns 0.
        final String time = m_commandProp.getProperty(commandName + COMMAND_SLA_SUFFIX);
        if(time == null) {
            return 0;
        }
        try {
            final long timeSLA = Long.parseLong(time);
            return timeSLA;
        }
        catch(NumberFormatException e) {
            return 0;
        }

    }

}
