package com.ebay.kernel.context;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.bean.configuration.ConfigCategoryCreateException;
import com.ebay.kernel.exception.BaseRuntimeException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Provides configuration details for readset tracking, ie. the tracking
 * of certain db.dos being read from on a particular request.
 */
public class ReadsetTrackingConfigBean extends BaseConfigBean {
    private static final long serialVersionUID = 6513381128027011826L;

    /** Name of configuration category */
    private static final String CONFIG_CATEGORY_ID = ReadsetTrackingConfigBean.class.getName();
    /** Alias of configuration category */
    private static final String CONFIG_CATEGORY_ALIAS = ReadsetTrackingConfigBean.class.getSimpleName();
    /** Configuration group */
    private static final String CONFIG_GROUP = ReadsetTrackingConfigBean.class.getPackage().getName();

    /** 17min timer after which config needs refresh */
    private static final long TIMEOUT = 1020000;
    
    /** Maximum number of db.do's to track */
    private static final int MAX_DO_NUM = 5; 
    
    /** property name of the list of db.do's to report */
    private static final String DOS_TO_REPORT_STR = "DoToReport";
    
    private String m_dosToReport="";
    /**
     * Starts at construction, so the bean reports current for its first 17 minutes even if no
     * property ever changes.
     */
    private long m_lastUpdate=System.currentTimeMillis();
    
    public static final BeanPropertyInfo DOS_TO_REPORT =createBeanPropertyInfo("m_dosToReport", DOS_TO_REPORT_STR, true);

    /**
     * Singleton instance.
     */
    private static ReadsetTrackingConfigBean s_instance = new ReadsetTrackingConfigBean();


    /**
     * The value of dosToReport
     *
     * For dos to report on tracking l1 cache information, they can be separated
     * by simicolon,  eg. db.do1;db.do2;db.do3 etc.
     *
     * Up to 5 db.dos are tracked; anything more than that is dropped.
     */
    public void setDosToReport(String dos) {
        // Passing the old value lets listeners see both values; the registered listener then
        // refreshes m_lastUpdate.
        changeProperty(DOS_TO_REPORT, m_dosToReport, dos);
    }

    /***
     * Sets to the current time stamp the last "fresh" update from the bean
     * this is not a lock mechanism, but constant setting of the value will
     * intentionally have the same effect
     * @param updateTime
     */
    protected void setLastUpdate(long updateTime)
    {
        m_lastUpdate=updateTime;
    }

    public boolean isCurrent()
    {

    	// True while less than TIMEOUT (1,020,000 ms = 17 × 60 × 1000) has passed since the last
    	// update. Every property change resets the clock through the listener added in the static
    	// block.
    	if (System.currentTimeMillis() < m_lastUpdate+TIMEOUT)
    	{
    		return true;
    	}else
    	{
    		return false;
    	}

    }

    public String getDosToReport()
    {
        return m_dosToReport;
    }

    public String[] getDosToReportAsArray()
    {
    	/* manage the array as we may get fewer than 5 db.do's;
    	 * any beyond the 5 max are dropped
    	 */
    	String[] dos= new String[MAX_DO_NUM];
    	// An empty m_dosToReport splits into one "" element. split never returns null or an empty
    	// array here, so len is at least 1.
    	String[] rawDos = m_dosToReport.split(";");
    	int len=0;
    	if ((rawDos != null) && (rawDos.length > 0)) {
    		if (rawDos.length < MAX_DO_NUM) {
    			len=rawDos.length;
    		}else {
    			len = MAX_DO_NUM;
    		}
    	}
    	// The result always has MAX_DO_NUM slots, and unused ones stay null, e.g. "a;b" gives [a,
    	// b, null, null, null]. Entries are not trimmed, and names past the fifth are dropped.
    	System.arraycopy(rawDos, 0, dos, 0, len);

    	return dos;
    }
    /**
     * Get the singleton instance.
     *
     * @return ReadsetTrackingConfigBean instance.
     */
    public static ReadsetTrackingConfigBean getInstance() {
        return s_instance;
    }

    /**
     * Constructor.
     */
    private ReadsetTrackingConfigBean() {

        try {
            BeanConfigCategoryInfo categoryInfo = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(
                                            CONFIG_CATEGORY_ID, CONFIG_CATEGORY_ALIAS, CONFIG_GROUP,
                                            false, true, null,
                                            "Enables CAL transaction logging for stages and/or pipeline handlers", true);

            init(categoryInfo, true);
        } catch (ConfigCategoryCreateException e) {
            throw new BaseRuntimeException("Failed to create BeanConfigCategoryInfo", e);
        }
    }

    static {
        // Static initializers run in textual order, so this block must stay after s_instance is
        // created or it would dereference null.
        s_instance.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                ReadsetTrackingConfigBean.getInstance().setLastUpdate(System.currentTimeMillis());
            }
        });
    }
}
