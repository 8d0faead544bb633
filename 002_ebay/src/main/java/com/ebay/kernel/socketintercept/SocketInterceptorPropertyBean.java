/*
 * Keeps the socket interceptor's settings in a DynamicConfigBean and registers itself as both
 * change and veto listener on it, so each property change is validated first and then either
 * copied into a field here or marks the cached timeouts as stale. The effective timeout for a
 * socket is computed by starting from the global timeout, connect, read and write values plus
 * their block times, and overlaying the values of each layer key in turn. Global values are
 * rebuilt lazily: a non-member change sets m_needValueRefresh, and the next timeout query rebuilds
 * m_globalTimeout and replaces the per-layer Memoizer under m_refreshLock. Layer-scoped property
 * names take the form layer.<key>.<suffix> and are accepted only when their key matches one of the
 * parsed layerPatterns. Both constructors run _init, which must finish before any other method is
 * used because all of them go through m_dynBean.
 */
package com.ebay.kernel.socketintercept;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.bean.configuration.DynamicBeanPropertyCreationException;
import com.ebay.kernel.bean.configuration.DynamicConfigBean;
import com.ebay.kernel.bean.configuration.PropertyChangeHistory;
import com.ebay.kernel.bean.configuration.PropertyUpdateStatus;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.util.Computable;
import com.ebay.kernel.util.Memoizer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Property class that wraps a dynamic configuration bean and listens for changes to its properties.
 */
public class SocketInterceptorPropertyBean implements PropertyChangeListener, VetoableChangeListener {
    /**
     * The string form of a constant is what gets stored under PROP_IMPLTYPE and what
     * assignImplTypeMemberVariable and isValidPropNameAndValue compare against.
     */
    public enum ImplTypeEnum { JAVA_ONLY , WINSOCK, NATIVE }

    // default global timeout values
    private final static int CONNECT_DEFAULT = 30000;
    private final static int READ_DEFAULT = 90000;
    private final static int WRITE_DEFAULT = 30000;
    /**
     * resetBlockTimes writes -1 into every *BlockTime property, and propertyChange writes it into
     * a forceDrop property after it fires. A forceDrop change equal to -1 is skipped, so that
     * write-back does not close sockets a second time.
     */
    private final static Integer s_resetIntTriggerValue = -1;

    public final static String PROP_ENABLED = "enabled";           // if enabled then SocketInterceptor does socket adjustment
    /**
     * Holds a ';'-separated list of dot-separated patterns, parsed by getLayerPatterns; a
     * layer-scoped property name is valid only if its layer detail matches one of them.
     */
    public final static String PROP_LAYER_PATTERNS = "layerPatterns";
    /**
     * Matches exactly one segment at the same position; it never stands for a variable number of
     * segments.
     */
    public final static String WILDCARD_PATTERN ="*";

    // This is prefix we will want to remove
    public final static String DEFAULT_ASSOCIATION_KEY_PREFIX = "DAL.datasource.";

    // we have a global and optional layers specific values
    public final static String PROP_CONNECT_TIMEOUT = "connectTimeout";
    /**
     * Each timeout and block-time name is used both as a global property and, through
     * makePropName, as the last segment of a layer property such as layer.<key>.connectBlockTime.
     */
    public final static String PROP_CONNECT_BLOCKTIME = "connectBlockTime";
    public final static String PROP_READ_TIMEOUT ="readTimeout";
    public final static String PROP_READ_BLOCKTIME = "readBlockTime";
    public final static String PROP_WRITE_TIMEOUT ="writeTimeout";
    public final static String PROP_WRITE_BLOCKTIME = "writeBlockTime";

    public final static String PROP_IMPLTYPE ="implType";  //  JAVA_ONLY | WINSOCK | NATIVE
    /**
     * Writing REINIT here makes handleMemberProp reinitialize the interceptor and then set the
     * property back to NONE.
     */
    public final static String PROP_ACTION ="action";
    /**
     * Parsed as an integer and passed to SocketInterceptor.setOutputlevel at init and on each
     * change.
     */
    public final static String PROP_OUTPUTLEVEL = "outputLevel";
    public final static String PROP_EBOX_ENV = "eboxEnv";
    /**
     * eboxEnv changes update the same m_bOverridePC field as this property.
     */
    public final static String PROP_OVERRIDEPC = "overridePC";
    public final static String PROP_SIMULATE_TIMEOUT_BLOCKTIMESEC = "simulateTimeoutBlockTimeSec"; // in seconds

    public final static String PROP_LAYER_PART ="layer";
    public  final static String PROP_SEPERATOR = ".";
    /**
     * The "layer." prefix; getLayerPart requires it at position 0.
     */
    final static String PROP_LAYER_AND_SEP = PROP_LAYER_PART+PROP_SEPERATOR;
    /**
     * Only checked to be an integer. Since handleMemberProp does not claim it, a change to it just
     * sets the refresh flag.
     */
    public final static String PROP_DONE_ADJUSTING_TIMEOUT = "doneAdjustingTimeout";
    /**
     * Handled in propertyChange, where a value other than -1 closes the sockets associated with
     * the layer and resets the property to -1.
     */
    public final static String PROP_FORCE_DROP = "forceDrop";

    /**
     * Validated as a boolean but ignored by handleMemberProp.
     */
    public final static String PROP_LOAD_FACTORY_ON_STARTUP = "LOAD_FACTORY_ON_STARTUP";

    // block time property names end in this suffix; they are reset when the bean is initialized
    private final static String PROP_BLOCKTIME_SUBSTR = "BlockTime";

    // Set of suffix values that compose the layer specific overrides
    private static final String[] LAYER_SUFFIXES = {
            PROP_CONNECT_TIMEOUT, PROP_CONNECT_BLOCKTIME,
            PROP_READ_TIMEOUT, PROP_READ_BLOCKTIME,
            PROP_WRITE_TIMEOUT, PROP_WRITE_BLOCKTIME,
            PROP_FORCE_DROP
            };
    /**
     * Filled by the static block below. It serves as the allowed suffixes in getLayerPart and as
     * the allowed names in validateIntProp, so a bare global name like readTimeout also validates.
     */
    private static final Set<String> LAYER_SUFFIXES_SET = new HashSet<String>(LAYER_SUFFIXES.length);

    static {
        // Convert string array to set
        for (int i=0; i<LAYER_SUFFIXES.length; i++)
            LAYER_SUFFIXES_SET.add(LAYER_SUFFIXES[i]);
    }

    /**
     * Base for per-layer lookups. Every call passes copyOnWrite true, so populateTimeoutValues
     * copies it before the first setter and never changes it. When a layer sets nothing, this same
     * instance is returned.
     */
    static private final TimeoutValues s_notSetTimeouts = new TimeoutValues();

    // Simple layer pattern: each layer pattern is a List of strings which contains wildcards or exact matches
    private volatile List<List<String>> m_layerPatterns = new ArrayList<List<String>>();


    /**
     * Overwritten by assignImplTypeMemberVariable during _init. WINSOCK here only matters as the
     * fallback default that _init writes into the bean.
     */
    volatile ImplTypeEnum implType = ImplTypeEnum.WINSOCK;

    /**
     * Stays 0 if the property is missing or not an integer at init.
     */
    private volatile Integer  m_simulateTimeoutBlockTimeSec = 0;

    /**
     * Created in _init. Every property read and write in this class goes through it.
     */
    private DynamicConfigBean m_dynBean;

    private boolean m_enabled = true;
    private Boolean m_bOverridePC = false;

    /**
     * Starts true so the first timeout query builds m_globalTimeout.
     */
    private volatile boolean m_needValueRefresh = true;
    /**
     * Makes the check-and-clear of m_needValueRefresh and the rebuild that follows run as one
     * step.
     */
    private final Object m_refreshLock = new Object();
    /**
     * Null until the first refresh. getGlobalTimeout and fetchEffectiveTimeout both refresh before
     * reading it.
     */
    private volatile TimeoutValues m_globalTimeout = null;

    private String m_loadFromFile = null;
    /**
     * Besides being reported by isLoadedFromFile, this decides in _init whether the default
     * property values are written into the bean.
     */
    private boolean m_loadedFromFile = true;  // was it loaded from file initially?

    /**
     * Resolves a layer key through PopulateTimeoutValues. checkAndDoRefresh swaps in a new
     * instance, so lookups after a property change go through a fresh one.
     */
    private volatile Memoizer<String, TimeoutValues> m_layerTimeouts = new Memoizer(new PopulateTimeoutValues());

    private static volatile Logger s_logger = null;
    /**
     * Created on first call. Two threads racing here may each call Logger.getInstance, and the
     * last write wins.
     */
    private static Logger getLogger() {
        if (s_logger == null)
            s_logger = Logger.getInstance(SocketInterceptorPropertyBean.class);
        return s_logger;
    }

    /**
     * Per-name veto message. isValidPropNameAndValue clears it at the start of each check and sets
     * it only for a rejected JAVA_ONLY impl type; validateProp prefers it over the generic text.
     */
    private Hashtable m_htInvalidPropMsg = new Hashtable();

    Date m_lastActionTime = new Date();     // the time of the last "REINIT" action


    /**
     * Passes no impl-type default, so _init falls back to the current implType field value.
     */
    public SocketInterceptorPropertyBean(BeanConfigCategoryInfo categoryInfo, String fromFile, boolean loadedFromFile, Boolean enabled, String layerPattern)  {
         _init(categoryInfo, fromFile, loadedFromFile, enabled, layerPattern, null);
    }
    public SocketInterceptorPropertyBean(BeanConfigCategoryInfo categoryInfo, String fromFile, boolean loadedFromFile, Boolean enabled, String layerPattern, ImplTypeEnum implTypeDefault)  {
        _init(categoryInfo, fromFile, loadedFromFile, enabled, layerPattern, implTypeDefault);
    }

    /**
     * Returns the raw stored object, which may be a String or a boxed value, or null after a
     * warning when there is no bean.
     */
    public Object getProperty(String name) {
        Object value=null;
        if (m_dynBean != null)
             value = m_dynBean.getPropertyValue(name);
        else SocketInterceptor.warn("SocketInterceptorPropertyBean.getProperty() m_dynBean is null");
        return value;
    }

    /**
     * The order matters. The bean is created, block times are reset to -1, defaults are pushed
     * only for a bean not loaded from file, and the fields are read from the bean. Listeners are
     * added last, so none of the writes here pass through validation or handleMemberProp;
     * prepInitialValues picks the values up instead.
     */
    public void _init(BeanConfigCategoryInfo categoryInfo, String fromFile, boolean loadedFromFile, Boolean enabled, String layerPattern, ImplTypeEnum implTypeDefault)  {
        m_dynBean = new DynamicConfigBean(categoryInfo);
        m_loadFromFile = fromFile;
        m_loadedFromFile = loadedFromFile;

        // Reset block time properties
        resetBlockTimes();

        // Any failure, including the explicit one below, is rethrown as a RuntimeException that
        // carries only the original's text, not the cause.
        try {
             if (m_dynBean != null) {
                 // A bean loaded from file keeps whatever the file set. Otherwise missing
                 // properties are added with defaults.
                 if (!loadedFromFile) {
                    // The caller's default, when given, overrides the field's current value.
                    ImplTypeEnum implTypeTmp = implType;
                    if (implTypeDefault != null ) implTypeTmp = implTypeDefault;

                    // An existing value is kept: it is read and written back unchanged.
                    if (m_dynBean.getPropertyValue(PROP_IMPLTYPE) ==null)
                         m_dynBean.addProperty(PROP_IMPLTYPE, implTypeTmp.toString());
                     else {
                         String implTypeValue=(String)m_dynBean.getPropertyValue(PROP_IMPLTYPE);
                         m_dynBean.setPropertyValue(PROP_IMPLTYPE, implTypeValue);
                    }

                    // A new bean starts with action NONE. An existing action is written back as
                    // is.
                    ActionEnum actionTmp = ActionEnum.NONE;
                    if (m_dynBean.getPropertyValue(PROP_ACTION) ==null)
                            m_dynBean.addProperty( PROP_ACTION, actionTmp.toString());
                    else {
                             String actionTmpValue=(String)m_dynBean.getPropertyValue(PROP_ACTION );
                            m_dynBean.setPropertyValue(PROP_ACTION,actionTmpValue);
                    }

                    // The else pairs with the inner if, so a null enabled leaves the property
                    // untouched; otherwise it is added or overwritten.
                    if (enabled != null)
                        if (m_dynBean.getPropertyValue(PROP_ENABLED) == null)
                           m_dynBean.addProperty(PROP_ENABLED, enabled);
                        else
                           m_dynBean.setPropertyValue(PROP_ENABLED, enabled);
                    // Same pattern as enabled: a null layerPattern leaves any stored pattern in
                    // place.
                    if (layerPattern != null)
                        if (m_dynBean.getPropertyValue(PROP_LAYER_PATTERNS) == null)
                           m_dynBean.addProperty(PROP_LAYER_PATTERNS, layerPattern);
                        else
                           m_dynBean.setPropertyValue(PROP_LAYER_PATTERNS, layerPattern);
                 }
            } else {
                 throw new RuntimeException("While creating SocketInterceptorPropertyBean: m_dynBean can't be null");
             }
        } catch (Throwable tr) {
            throw new RuntimeException("While creating SocketInterceptorPropertyBean: " + tr);
        }

        // Set initial values
        prepInitialValues();

        // Add vetoable and property change listeners
         m_dynBean.addPropertyChangeListener(this);
         m_dynBean.addVetoableChangeListener(this);

    }
    /**
     * Every property whose name ends in "BlockTime" is set to -1, global ones such as
     * readBlockTime and layer ones such as layer.A.readBlockTime alike. Other properties are only
     * logged in verbose mode.
     */
    private void resetBlockTimes() {
        // Reset config bean
        if (SocketInterceptor.isVerbose()) SocketInterceptor.debug("SocketInterceptorPropertyBean: reseting config bean");
        Iterator iter = m_dynBean.getAllPropertyInfos();
        while (iter.hasNext()) {
            BeanPropertyInfo info = (BeanPropertyInfo)iter.next();
            String attrName = info.getName();
            Integer resetVal = s_resetIntTriggerValue;
            if (SocketInterceptor.isVerbose()) {
                // Throttle window handed to throttleMsg. The same message text is printed only
                // when throttleMsg returns true for it.
                int seconds = 60;
                String msg = "SocketInterceptorPropertyBean: name=" + attrName + "," +
                             "value=" + info.getPropertyValue(m_dynBean)
                             ;
                if (SocketInterceptor.throttleMsg(msg, seconds))
                    SocketInterceptor.debug(msg);
            }
            if (attrName.endsWith(PROP_BLOCKTIME_SUBSTR))
                // Property is a block time property
                 m_dynBean.setPropertyValue(info, resetVal);
        }
    }

    /**
     * Copies bean values into the fields and the SocketInterceptor. A missing or non-boolean
     * enabled or overridePC counts as false, a missing simulate time keeps 0, and a missing layer
     * pattern keeps the empty list, so no layer-scoped name validates.
     */
    private void prepInitialValues() {
        // Logs the field before it is reassigned below.
        SocketInterceptor.info("SocketInterceptorPropertyBean: PROP_ENABLED=" +PROP_ENABLED  +" m_enabled="+ m_enabled);

        Boolean overridepc = getBooleanValueProp(PROP_OVERRIDEPC);
        m_bOverridePC = overridepc == null? false : overridepc.booleanValue();

        // A String value goes through Boolean.valueOf, so "TRUE" enables and "yes" disables.
        Boolean bb = getBooleanValueProp(PROP_ENABLED);
        m_enabled = bb == null? false : bb.booleanValue();
        SocketInterceptor.setEnabled(m_enabled);

        Integer timeout = getIntValue(m_dynBean.getPropertyValue(PROP_SIMULATE_TIMEOUT_BLOCKTIMESEC));
        if (timeout != null) m_simulateTimeoutBlockTimeSec = timeout;

        String implTypeValue = (String) m_dynBean.getPropertyValue(PROP_IMPLTYPE ) ;
        // The manager's default is used only when the bean has no impl type at all.
        if (SocketInterceptorPropertyMgr.getImplTypeDefault() != null && implTypeValue == null) {
            implTypeValue = SocketInterceptorPropertyMgr.getImplTypeDefault().toString();
        }
        assignImplTypeMemberVariable(implTypeValue);

        String layerPattern = (String) m_dynBean.getPropertyValue(PROP_LAYER_PATTERNS);
        if (layerPattern != null)
           m_layerPatterns = getLayerPatterns(layerPattern);

        Integer outputLevel =  getIntValue(m_dynBean.getPropertyValue(PROP_OUTPUTLEVEL));
        if (outputLevel != null) SocketInterceptor.setOutputlevel(outputLevel);
    }
    /**
     * The baseline is NATIVE, raised to WINSOCK when isOkToRunWinsockMode allows it. Only an exact
     * "NATIVE" or "JAVA_ONLY" then overrides it. A null, unknown or "WINSOCK" value keeps the
     * baseline, so "WINSOCK" on a host where winsock mode is not OK yields NATIVE.
     */
    private void assignImplTypeMemberVariable(String implTypeValue) {
        implType = ImplTypeEnum.NATIVE;
        if (SocketInterceptor.isOkToRunWinsockMode())
            implType = ImplTypeEnum.WINSOCK;

        if (implTypeValue != null && implTypeValue.equals(ImplTypeEnum.NATIVE + "")) {
            implType = ImplTypeEnum.NATIVE;
        }
        if (implTypeValue != null && implTypeValue.equals(ImplTypeEnum.JAVA_ONLY + "")) {
            implType = ImplTypeEnum.JAVA_ONLY;
        }
    }

    public boolean isEnabled() { return m_enabled; }
    public Date getLastActionTime() { return  m_lastActionTime;}
    public String getLoadFromFile() { return m_loadFromFile; }
    public boolean isLoadedFromFile() { return m_loadedFromFile; }

    /**
     * Refreshes first so a pending property change is applied before the shared object is
     * returned.
     */
    TimeoutValues getGlobalTimeout() {
        checkAndDoRefresh();
        return m_globalTimeout;
    }

    /**
     * Collects every property whose name ends in "Timeout": global ones, layer ones like
     * layer.A.readTimeout, and doneAdjustingTimeout. A value that is not an integer maps to null.
     */
    public Map getAllTimeouts() {
        Map result = new HashMap();
        Iterator iter = m_dynBean.getAllPropertyInfos();
        while (iter.hasNext()) {
            BeanPropertyInfo info = (BeanPropertyInfo)iter.next();
            String name = info.getName();
            if (!name.endsWith("Timeout")) continue;
            Integer value = getIntValueProp(name);
            result.put(name, value);
        }
        return result;
    }


    /**
     * The flag is cleared before the rebuild. A setNeedRefresh that lands during the rebuild
     * therefore leaves it true, and the next caller rebuilds again.
     */
    private void checkAndDoRefresh() {
        synchronized (m_refreshLock) {
            if (m_needValueRefresh) {
                m_needValueRefresh = false;
                fetchGlobalTimeout();
                m_layerTimeouts = new Memoizer(new PopulateTimeoutValues());
            }
        }
    }

    /**
     * Called from propertyChange for every validated change that is neither a member property nor
     * a forceDrop. It takes no lock and relies on the volatile write.
     */
    private void setNeedRefresh() {
        m_needValueRefresh = true;
    }

    /**
     * Starts from 30000/90000/30000 with zero block times and overlays the global properties in
     * place, which is safe because the object is new. A missing or non-integer property reaches
     * populateTimeoutValues as -1 through getTimeoutIntProp.
     */
    void fetchGlobalTimeout() {
        TimeoutValues timeout = new TimeoutValues(CONNECT_DEFAULT, READ_DEFAULT, WRITE_DEFAULT,0,0,0);
        populateTimeoutValues(timeout, false,
                        PROP_CONNECT_TIMEOUT, PROP_READ_TIMEOUT, PROP_WRITE_TIMEOUT,
                        PROP_CONNECT_BLOCKTIME, PROP_READ_BLOCKTIME, PROP_WRITE_BLOCKTIME );
        // Published only after it is fully populated, so readers of the volatile field never see a
        // half-filled object.
        m_globalTimeout = timeout;
    }

    /**
     * Starts from the shared global values and overlays each layer key in array order, so later
     * keys win for the fields they set. For example, with keys A then B, where A sets read 5000
     * and B sets read 7000, the result has read 7000. A null layerKeys returns the shared global
     * instance itself.
     */
    public TimeoutValues fetchEffectiveTimeout(boolean useCache, String[] layerKeys) {
        TimeoutValues timeout = null;
        checkAndDoRefresh();
        timeout = m_globalTimeout;

        if (layerKeys != null) {
            // Update with layer specific values
            for (int i=0; i<layerKeys.length; i++) {
                TimeoutValues layerTimeout = null;
                // Each overlay below passes copyOnWrite true, so m_globalTimeout and cached layer
                // results are copied, never changed.
                String curKey = layerKeys[i];
                // With useCache false, the layer's properties are read fresh from the bean on
                // every call instead of going through m_layerTimeouts.
                if (useCache) {
                    layerTimeout = m_layerTimeouts.getValue(curKey);
                } else {
                    // Don't use cache
                    layerTimeout = populateTimeoutValues(s_notSetTimeouts, true,
                                    makePropName(curKey,  PROP_CONNECT_TIMEOUT), makePropName(curKey,  PROP_READ_TIMEOUT), makePropName(curKey,  PROP_WRITE_TIMEOUT),
                                    makePropName(curKey,  PROP_CONNECT_BLOCKTIME), makePropName(curKey,  PROP_READ_BLOCKTIME), makePropName(curKey, PROP_WRITE_BLOCKTIME) );
                }

                // Update timeout with layer values
                timeout = populateTimeoutValues(timeout, true, layerTimeout);
            }
        }
        return timeout;
    }

    /**
     * Builds one layer's values from its layer.<key>.<suffix> properties on top of
     * s_notSetTimeouts, the same way as the branch that skips the cache.
     */
    private class PopulateTimeoutValues implements Computable<String, TimeoutValues>
    {
        public TimeoutValues getValue(String curKey) {

            return populateTimeoutValues(s_notSetTimeouts, true,
                            makePropName(curKey, PROP_CONNECT_TIMEOUT), makePropName(curKey, PROP_READ_TIMEOUT), makePropName(curKey, PROP_WRITE_TIMEOUT),
                            makePropName(curKey, PROP_CONNECT_BLOCKTIME), makePropName(curKey, PROP_READ_BLOCKTIME), makePropName(curKey, PROP_WRITE_BLOCKTIME) );
        }
    }

    /**
     * For example, ("DAL.datasource.X", "readTimeout") gives "layer.DAL.datasource.X.readTimeout".
     * The extra 50 is only the initial buffer size.
     */
    private String makePropName(String layerKey, String propName) {
        StringBuilder sb = new StringBuilder(layerKey.length() + 50);
        sb.append(PROP_LAYER_PART); sb.append(PROP_SEPERATOR);
        sb.append(layerKey);
        sb.append(PROP_SEPERATOR); sb.append(propName);
        return sb.toString();
    }

    /**
     * Resolves each name through getTimeoutIntProp, so a missing or non-integer property becomes
     * -1.
     */
    TimeoutValues populateTimeoutValues(TimeoutValues original, boolean copyOnWrite,
                                        String connectName, String readName, String writeName,
                                        String connectBlockName, String readBlockName, String writeBlockName) {
        return populateTimeoutValues(original, copyOnWrite, getTimeoutIntProp(connectName), getTimeoutIntProp(readName), getTimeoutIntProp(writeName), getTimeoutIntProp(connectBlockName), getTimeoutIntProp(readBlockName), getTimeoutIntProp(writeBlockName));
    }

    /**
     * Applies another TimeoutValues' six fields as overrides onto original.
     */
    TimeoutValues populateTimeoutValues(TimeoutValues original, boolean copyOnWrite, TimeoutValues from) {
        return populateTimeoutValues(original, copyOnWrite,
                        from.getConnectTimeout(), from.getReadTimeout(), from.getWriteTimeout(),
                        from.getConnectBlockTime(), from.getReadBlockTime(), from.getWriteBlockTime());
    }

    /**
     * Helper method to populate a TimeoutValues object
     *
     * @param original TimeoutValues object to start from (modified in place unless copyOnWrite is set)
     * @param copyOnWrite if true, original is copied before the first value is set
     * @param connectTimeout Connect timeout value
     * @param readTimeout Read timeout value
     * @param writeTimeout Write timeout value
     * @param connectBlockTime Connect block time value
     * @param readBlockTime Read block time value
     * @param writeBlockTime Write block time value
     * @return The TimeoutValues object that had values populated
     */
    TimeoutValues populateTimeoutValues(TimeoutValues original, boolean copyOnWrite,
                                int connectTimeout,   int readTimeout,   int writeTimeout,
                                int connectBlockTime, int readBlockTime, int writeBlockTime) {
        // Aliases original until the first field that TimeoutValues.isSet accepts. If none is
        // accepted, original itself is returned even when copyOnWrite is true.
        TimeoutValues timeout = original;

        // Connect
        if (TimeoutValues.isSet(connectTimeout)) {
            // Copies only on the first set field; later fields write into that copy.
            timeout = getNewCopyIfNeeded(original, timeout, copyOnWrite);
            timeout.setConnectTimeout(connectTimeout);
        }

        // Read
        if (TimeoutValues.isSet(readTimeout)) {
            timeout = getNewCopyIfNeeded(original, timeout, copyOnWrite);
            timeout.setReadTimeout(readTimeout);
        }

        // Write
        if (TimeoutValues.isSet(writeTimeout)) {
            timeout = getNewCopyIfNeeded(original, timeout, copyOnWrite);
            timeout.setWriteTimeout(writeTimeout);
        }

        // Connect block time
        if (TimeoutValues.isSet(connectBlockTime)) {
            timeout = getNewCopyIfNeeded(original, timeout, copyOnWrite);
            timeout.setConnectBlockTime(connectBlockTime);
        }

        // Read block time
        if (TimeoutValues.isSet(readBlockTime)) {
            timeout = getNewCopyIfNeeded(original, timeout, copyOnWrite);
            timeout.setReadBlockTime(readBlockTime);
        }

        // Write block time
        if (TimeoutValues.isSet(writeBlockTime)) {
            timeout = getNewCopyIfNeeded(original, timeout, copyOnWrite);
            timeout.setWriteBlockTime(writeBlockTime);
        }

        return timeout;
    }

    /**
     * Returns a copy only while copying is requested and timeout still points at original;
     * otherwise it returns timeout as is.
     */
    TimeoutValues getNewCopyIfNeeded(TimeoutValues original, TimeoutValues timeout, boolean copyOnWrite) {
        if (copyOnWrite && original == timeout) {
            return original.makeCopy();
        }
        return timeout;
    }


    protected Integer getIntValueProp(String propName) {
        Object value=m_dynBean.getPropertyValue(propName);
        return getIntValue(value);
    }

    /**
     * Helper method to get a timeout value, -1 if the property is missing or not an integer
     */
    private int getTimeoutIntProp(String propName) {
        // Unboxes, or falls back to -1 when the property is missing or not an integer.
        Integer value = getIntValueProp(propName);

        if (value != null) {
            return value;
        }

        return -1;
    }

    /**
     * An Integer is returned as is and a String is parsed: "250" gives 250, while "2.5" or " 250"
     * gives null after a warning. Any other type gives null.
     */
    protected Integer getIntValue(Object value) {
        Integer intVal = null;
        if (value == null) return intVal;
        if (value instanceof java.lang.Integer) {
            return (Integer)value;
        }
        else if (value instanceof java.lang.String) {
            String strVal = (String)value;
            try {
                intVal = new Integer(strVal);
            }
            catch (NumberFormatException ex) {
                SocketInterceptor.warn(ex);
            }
            return intVal;
        }
        return intVal;
    }

    /**
     * Returns null when the property is absent.
     */
    public Boolean getBooleanValueProp(String propName) {
        return getBooleanValueProp(propName, null);
    }

    /**
     * Get boolean value of given property, or def if it is not set
     */
    public Boolean getBooleanValueProp(String propName, Boolean def) {
        Boolean ret = def;

        if (propName != null) {
            Object value=null;
            value=m_dynBean.getPropertyValue(propName);

            // A stored value of another type yields null here even when def is non-null, because
            // getBooleanValue returns null for it.
            if (value != null) ret = getBooleanValue(value);
        }

        return ret;
    }

    /**
     * Get boolean interpretation of given object
     */
    protected Boolean getBooleanValue(Object value) {
        if (value == null) return null;

        Boolean boolVal = null;

        if (value instanceof java.lang.Boolean) {
            boolVal = (Boolean) value;
            return boolVal;
        }
        else if (value instanceof java.lang.String) {
            String strVal = (String)value;
            // Boolean.valueOf ignores case and treats any text other than "true" as false.
            boolVal = Boolean.valueOf(strVal);
            return boolVal;
        }
        else return null;
    }

    public void cleanup() { /*nothing to clean up*/ }

    public PropertyUpdateStatus setProperty(String propName, Object value) throws
                    DynamicBeanPropertyCreationException {
        return setPropertyDirect(propName, value);
    }

    /**
     * A new property is added and reported as SUCCESS; an existing one gets the bean's own status.
     * The calling thread then sleeps one second before returning, and an interrupt only ends the
     * wait early with a log message.
     */
    public PropertyUpdateStatus setPropertyDirect(String propName, Object value) throws
                    DynamicBeanPropertyCreationException {
           PropertyUpdateStatus status = null;
           if (!m_dynBean.hasProperty(propName)) {
               m_dynBean.addProperty(propName, value);
               status = PropertyUpdateStatus.SUCCESS;
           } else {
               status = m_dynBean.setPropertyValue(propName, value);
           }

           // Wait here for the property to be updated
           try {
               Thread.sleep(1000);
           }
           catch (InterruptedException e)
           {
               SocketInterceptor.finest("finished waiting for dyn bean to update");
           }
           // Only logged; the returned status does not depend on it.
           boolean isUpdated=m_dynBean.hasProperty(propName);
           SocketInterceptor.finer("dynamic config bean update complete.isUpdated=" + isUpdated);
           return status;
        }

        /**
         * Converts to text and delegates; a null Boolean is passed on as a null String.
         */
        public void setBooleanValuePropDirect(String propName, Boolean value) throws DynamicBeanPropertyCreationException {
            if (value != null) {
                String sValue = value.toString();
                setBooleanValuePropDirect(propName, sValue);
            }
            else {
                setBooleanValuePropDirect(propName, (String)null);
            }
        }


        /**
         * A new property is stored as the given String. An existing Boolean property gets the
         * parsed Boolean, keeping its type: stored TRUE with value "false" becomes FALSE. Other
         * existing types get the String.
         */
        public void setBooleanValuePropDirect(String propName, String value) throws DynamicBeanPropertyCreationException {

           if (!m_dynBean.hasProperty(propName)) {
               m_dynBean.addProperty(propName, value);
           } else {
              Object obj=m_dynBean.getPropertyValue(propName);
              if (obj instanceof Boolean) {
                  Boolean bVal = Boolean.valueOf(value);
                  m_dynBean.setPropertyValue(propName, bVal);
              }
              else {
                  m_dynBean.setPropertyValue(propName, value);
              }
           }
        }



    /**
     * Writes the value and then applies it to the fields directly through handlePropertyChange,
     * whose status is discarded. A non-Boolean value is stringified first, so null becomes the
     * text "null".
     */
    public void setBooleanValueProp(String propName, Object value) throws DynamicBeanPropertyCreationException {
            if (value instanceof Boolean) {
                setBooleanValuePropDirect(propName, (Boolean)value);
            }
            else {
                setBooleanValuePropDirect(propName, "" + value);
            }
            handlePropertyChange( propName, value);
    }
    /**
     * Reports only whether handleMemberProp owns the name; it does not validate the value.
     */
    private PropertyUpdateStatus handlePropertyChange(String propName, Object value)  {
        boolean ret = handleMemberProp(propName, value);
        return ret ? PropertyUpdateStatus.SUCCESS : new PropertyUpdateStatus(false, "failed to update property(" + propName +") =" + value+")");
    }

    /**
     * Boxes the int so the Object overload stores an Integer.
     */
    public PropertyUpdateStatus setProperty(String name, int value) throws
                DynamicBeanPropertyCreationException {
        Integer intVal = value;
        return setProperty(name, intVal);
    }

    public PropertyUpdateStatus setLayerPatternProperty(String layerPattern) throws DynamicBeanPropertyCreationException {
        return setProperty(PROP_LAYER_PATTERNS, layerPattern);
    }

    public String getLayerPatternProperty() {
        return (String) m_dynBean.getPropertyValue(PROP_LAYER_PATTERNS);
    }

    // look for the layer keyword and then try the set of valid layer properties matching names
    private String getLayerPart(String name, Set<String> validPropNames) {
           // Make sure name begins with "layer."
           int pos = name.indexOf(PROP_LAYER_AND_SEP);
           // The name must start with "layer.".
           if (pos != 0) return null;
           // Make sure name ends with:  ".<suffix>"
           pos = name.lastIndexOf(PROP_SEPERATOR);
           // For "layer.A.B.forceDrop", the last '.' is at 9 (past the 6-character prefix), so the
           // layer part is "A.B". For "layer.X", the last '.' is at 5 and the name is rejected.
           if (pos <= PROP_LAYER_AND_SEP.length()) return null;
           String layerSpecific = name.substring(PROP_LAYER_AND_SEP.length(), pos);
           // Rejects names whose suffix after the last '.' is shorter than two characters.
           if (pos >= name.length() - PROP_SEPERATOR.length()-1 )
                return null;
           String suffix = name.substring(pos+1);
           // Continuing the example, the suffix "forceDrop" is in the set, so "A.B" is returned.
           if (validPropNames.contains(suffix))
                     return layerSpecific;
           return null;
    }
    /**
     * Returns true for every name it owns, including ignored ones, and false otherwise. On false,
     * propertyChange treats the change as a forceDrop or a timeout change.
     */
    private boolean handleMemberProp(String name, Object value) {
        boolean handled = true;

        if (name.equals(PROP_ENABLED)) {
            // On the propertyChange path the value has already passed isValidPropNameAndValue,
            // which requires a boolean interpretation.
            Boolean curVal = getBooleanValue(value);

                m_enabled=curVal;
                SocketInterceptor.setEnabled(m_enabled);
        } else if (name.equals(PROP_LOAD_FACTORY_ON_STARTUP)) {
            // ignore this one.
        }
        else if (name.equals(PROP_SIMULATE_TIMEOUT_BLOCKTIMESEC)) {
            // Reads the value back from the bean instead of using the value argument.
            m_simulateTimeoutBlockTimeSec = getIntValue(m_dynBean.getPropertyValue(PROP_SIMULATE_TIMEOUT_BLOCKTIMESEC)) ;
        } else if (name.equals(PROP_EBOX_ENV) || name.equals(PROP_OVERRIDEPC)) {
            if (value instanceof Boolean)  m_bOverridePC = (Boolean)value;
                    else m_bOverridePC = Boolean.parseBoolean(value.toString());
        } else if (name.equals(PROP_IMPLTYPE )) {
            // Only a String or an ImplTypeEnum is recognised; anything else leaves sVal null,
            // which keeps the baseline type.
            String sVal = null;
            if (value instanceof java.lang.String) sVal = (String) value;
            if (value instanceof ImplTypeEnum) sVal = ((ImplTypeEnum) value).toString();

            assignImplTypeMemberVariable(sVal);
        } else if (name.equals(PROP_OUTPUTLEVEL)) {

            Integer outputLevel = -1;
            // Like the simulate time, this reads from the bean and not from the value argument.
            outputLevel =  getIntValue(m_dynBean.getPropertyValue(PROP_OUTPUTLEVEL));
            if (outputLevel != null) SocketInterceptor.setOutputlevel(outputLevel);

        } else if (name.equals(PROP_ACTION )) {
            String action = "";
            action = (String) value ;

            // Only REINIT acts. Resetting to NONE goes through setProperty, which sleeps a second,
            // and the NONE value it writes does nothing further here.
            if (action != null && action.equals( ActionEnum.REINIT+"")) {
                m_lastActionTime = new Date();
                SocketInterceptor.reInitialize();

                try {
                   setProperty(PROP_ACTION,  ActionEnum.NONE + "");
                } catch (DynamicBeanPropertyCreationException e) {
                    SocketInterceptor.error(e);
                }

            }
        } else if (name.equals(PROP_LAYER_PATTERNS)) {
            // Re-parses the stored pattern, replacing the whole list in one volatile write.
            String layerPattern = (String)m_dynBean.getPropertyValue(PROP_LAYER_PATTERNS);
           m_layerPatterns = getLayerPatterns(layerPattern);
        } else
            handled = false;

        return handled;
      }
    public enum ActionEnum { NONE, REINIT }


    /**
     * Writes through setPropertyDirect, so the bean's listeners see the change. A creation failure
     * is only logged.
     */
    public void propertyChange(String name,  Object value) {
        try {
            setPropertyDirect(name, value);
        } catch (DynamicBeanPropertyCreationException e) {
            SocketInterceptor.error(e);
        }
    }


    /**
     * A change that fails validation is dropped silently. Member properties update fields;
     * forceDrop with a value other than -1 closes sockets and resets itself; any other change
     * marks timeouts stale. The change history is recorded as successful on every path that gets
     * past validation.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // Validate property (throws PropertyVetoException if invalid property)
        try {
            validateProp(evt);
        }
        catch (PropertyVetoException ex) {
            return;
        }

        BeanPropertyInfo info = BaseConfigBean.getBeanPropertyInfo(evt);

        String name = info.getName();

        Object value = evt.getNewValue();

        PropertyChangeHistory changeHistory = m_dynBean.createChangeHistory(evt);
        changeHistory.updateStart();
        if (!handleMemberProp(name, value)) {
           // A bare global "forceDrop" also validates. getLayerPart returns null for it, so no
           // sockets close, but it is still reset to -1.
           if (name.endsWith(PROP_FORCE_DROP)) {
                // Validation has already required an integer for this name.
                Integer intVal = getIntValue(value);
                 if (intVal.intValue() == s_resetIntTriggerValue) {
                        // Skip -1 reset value
                 } else {
                    String layer = getLayerPart(name, LAYER_SUFFIXES_SET);
                    if (layer != null) {
                        // The "DAL.datasource." prefix is removed only at the start:
                        // layer.DAL.datasource.FOO.forceDrop closes the sockets for "FOO".
                        int pos = layer.indexOf(DEFAULT_ASSOCIATION_KEY_PREFIX);
                        if (pos == 0)
                            layer = layer.substring(DEFAULT_ASSOCIATION_KEY_PREFIX.length());
                        SocketInterceptor.closeAssociatedSockets(layer);
                    }
                    // This write fires another change, which the -1 check above skips.
                    m_dynBean.setPropertyValue(info, s_resetIntTriggerValue);
                 }

           }
           else {
              setNeedRefresh();
           }

        }

        changeHistory.updateSuccess("Update successful");
        m_dynBean.addChangeHistory(changeHistory);
    }

    /*
    * Validate that a property change is valid doing nothing if valid and throwing PropertyVetoException if invalid.
    */
    public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
        // Throws PropertyVetoException so the bean can reject the value; propertyChange repeats
        // the same check.
        validateProp(evt);
    }

    /**
     * A change without bean property info throws IllegalArgumentException rather than a veto.
     */
    private void validateProp(PropertyChangeEvent evt) throws PropertyVetoException {
        BeanPropertyInfo info = BaseConfigBean.getBeanPropertyInfo(evt);
        if (info == null) throw new IllegalArgumentException("info can't be null");

        String name = info.getName();

        Object value = evt.getNewValue();
        if (!isValidPropNameAndValue(name, value)) {
            String msg = "Invalid attribute: " + name + " set to " + value;
            if (m_htInvalidPropMsg.get(name) != null) {
                // substitute more informative msg
                msg = (String) m_htInvalidPropMsg.get(name);
            }
            SocketInterceptor.warn(msg);
            throw new PropertyVetoException(msg, evt);
        }
    }

    /**
     * Parses "DAL.*.read;A.B" into [[DAL, *, read], [A, B]]. StringTokenizer skips empty tokens,
     * so ";;" adds nothing, and a pattern made only of dots is dropped.
     */
    private List<List<String>> getLayerPatterns(String pattern) {
        StringTokenizer st = new StringTokenizer(pattern, ";");
        List<List<String>> l = new ArrayList<List<String>>(5);
        while(st.hasMoreTokens())
        {
            String pt = st.nextToken();
            StringTokenizer pst = new StringTokenizer(pt, ".");
            List<String> parts = null;
            
            while(pst.hasMoreTokens())
            {
                if(parts == null)
                {
                    parts = new ArrayList<String>(5);
                }
                
                parts.add(pst.nextToken());
            }
            
            if (parts != null) l.add(parts);
        }
        
        return l;
    }
    
    // Validate property of the following forms:
    //   <KEY>
    // or
    //   layer.<KEY1>.KEY2...layer.KEY<N>.<KEY>
    private boolean validateProp(String propName, Set<String> validPropNames) {
        // Check if valid normal key
        //
        if (validPropNames.contains(propName))
            return true;

        // A name that LayerParser cannot parse is invalid. Otherwise its layer detail must match
        // at least one pattern, so an empty pattern list rejects every layer-scoped name.
        LayerParser lp = LayerParser.parseLayer(propName, validPropNames);
        if (lp == null)
            return false;
        
        List<String> layerDetail = lp.m_layerDetail;
        for(List<String> pattern : m_layerPatterns)
        {
            if(matchPattern(pattern, layerDetail))
                return true;
        }
        
        return false;
    }
    
    /**
     * Lengths must be equal, and "*" matches any one segment. For example, [DAL, *, X] matches
     * [DAL, datasource, X] but not [DAL, X].
     */
    private boolean matchPattern(List<String> pattern, List<String> layer)
    {
        if(pattern.size() != layer.size())
            return false;
        
        for(int i = 0; i < pattern.size(); i++)
        {
            String pStr = pattern.get(i);
            if(pStr.equals(WILDCARD_PATTERN))
                continue;
            
            String lStr = layer.get(i);
            
            if(!pStr.equals(lStr))
                return false;
        }
        
        return true;
    }

    /**
     * The value must convert to an integer before the name is checked.
     */
    private boolean validateIntProp(String propName, Object value, Set<String> validPropNames) {
        Integer v = getIntValue(value);
        if (v == null) return false;
        else return validateProp(propName, validPropNames);
    }

    private boolean isValidPropNameAndValue(String name, Object value) {
        // Clears any message left from an earlier check of this name.
        m_htInvalidPropMsg.remove(name);

        // These four names accept any value that getBooleanValue can interpret, meaning a Boolean
        // or any String.
        if (name.equals(PROP_ENABLED) ||  name.equals(PROP_EBOX_ENV)  || name.equals(PROP_OVERRIDEPC) || name.equals(PROP_LOAD_FACTORY_ON_STARTUP)) {
            Boolean boolVal = getBooleanValue(value);
            return boolVal != null;
        }
        else if(name.equals(PROP_LAYER_PATTERNS)) {
            // TODO:  better validation (value parsing)
            return value instanceof String;
        }
        else if(name.equals(PROP_ACTION)) {
            return value instanceof String;
        }
        else if (name.equals(PROP_IMPLTYPE )) {

            // A WINSOCK value then requires isOkToRunWinsockMode. A JAVA_ONLY value also requires
            // the Java factory to be installed plus at least one of okToLoadJSI, overridePC or
            // batch mode. For example, batch mode with the factory installed is enough even when
            // the other two are false.
            boolean isType = value instanceof java.lang.String || value instanceof ImplTypeEnum;
            boolean ok = false;
            if (isType) {
                if (value.equals(ImplTypeEnum.JAVA_ONLY.toString()) || value.equals(ImplTypeEnum.WINSOCK.toString()) || value.equals(ImplTypeEnum.NATIVE.toString()))
                    ok=true;
                 if (value.equals(ImplTypeEnum.WINSOCK.toString()))
                    if (SocketInterceptor.isOkToRunWinsockMode()) ok = true;
                    else ok = false;
                if (value.equals(ImplTypeEnum.JAVA_ONLY.toString())) {
                    boolean okToLoadJSI = SocketInterceptorPropertyMgr.isOKToLoadJavaOnly();
                    Boolean overridePC =  getBooleanValueProp(SocketInterceptorPropertyBean.PROP_OVERRIDEPC , Boolean.FALSE );
                    Boolean factory = SocketInterceptor.isJavaFactoryInstalled();
                    Boolean batchmode = SocketInterceptor.getBatchMode();
                    if (!(okToLoadJSI || overridePC || batchmode) || !factory) {
                        // Stored so validateProp uses this text as the veto message.
                        m_htInvalidPropMsg.put(name, "SocketInterceptor PC 3144 is off  can't set JAVA_ONLY mode, at this time. okToLoadJSI=" + okToLoadJSI+",overridePC=" + overridePC+",factory="+factory);
                        ok = false;
                    }
                }
            }
            if (!ok) SocketInterceptor.warn("BAD IMPLTYPE="+value);
            return ok;
        } else if (name.equals(PROP_SIMULATE_TIMEOUT_BLOCKTIMESEC)) {
            // Only a boxed Integer passes, so the String "5" is rejected here, although
            // outputLevel and doneAdjustingTimeout accept numeric strings.
            return value instanceof Integer;
        }
        else if (name.equals( PROP_DONE_ADJUSTING_TIMEOUT)) {
            return getIntValue(value) != null;
        }
        
        else if (name.equals( PROP_OUTPUTLEVEL)) {
            return getIntValue(value) != null;
        }
        else
            return validateIntProp(name, value, LAYER_SUFFIXES_SET);
    }

    public ImplTypeEnum getImplType() {
        return implType;
    }

    public Integer getSimulateTimeoutBlockTimeSec() {
        return m_simulateTimeoutBlockTimeSec;
    }

    public void setSimulateTimeoutBlockTimeSec ( Integer simulateTimeout) {
        m_simulateTimeoutBlockTimeSec = simulateTimeout;
    }

    public DynamicConfigBean getM_dynBean() { return m_dynBean; }
    public Boolean isOverridePC() { return m_bOverridePC;}

}
