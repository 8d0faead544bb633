package com.ebay.kernel.bean.configuration;

/**
 * A utility class used to keep track of the current configuration profile for the
 * executing user context.
 *
 * Currently this context only specifies the current config profile.
 */
public class ConfigProfileContext {
    public static final String CONFIG_PROFILE_HEADER_NAME = "X-EBAY-CONFIG-PROFILE-ID";
    public static final String CONFIG_PROFILE_PARAM_NAME = "configProfileId";

    private String m_profile;
    /**
     * Inheritable, so threads started from a request thread see the profile that was current when
     * they were created.
     */
    private static ThreadLocalContext s_Context = new ThreadLocalContext();

    public String getProfile() {
        return m_profile;
    }

    /**
     * Returns the current config profile context for the executing user.
     * @return Returns the current config profile context for the executing user.
     */
    public static ConfigProfileContext getContext() {
        // Never null, because initialValue creates a context the first time a thread asks.
        return(ConfigProfileContext)s_Context.get();
    }

    /**
     * Reset the configuration profile context for the current user.
     */
    public static void reset() {
        // Clears the profile on the existing context instead of replacing it, so references
        // already held see the reset.
        ConfigProfileContext ctx = getContext();
        ctx.m_profile = null;
    }

    /**
     * Set the configuration profile for the current user.
     *
     * @param profile The configuration profile.
     */
    public void setProfile(String profile) {
        m_profile = profile;
    }

    /**
     * ThreadLocal class to store configuration profile context.
     */
    private static class ThreadLocalContext extends InheritableThreadLocal {
        /**
         * @see InheritableThreadLocal#initialValue()
         */
        protected Object initialValue() {
            return new ConfigProfileContext();
        }

        /**
         * @see InheritableThreadLocal#childValue(Object)
         */
        @Override
        protected Object childValue(Object parentValue) {
            // Inherit current config profile from parent
            ConfigProfileContext parentContext = (ConfigProfileContext) parentValue;
            // A copy rather than the parent's instance, so setting a profile in the child leaves
            // the parent alone.
            ConfigProfileContext childContext = new ConfigProfileContext();
            childContext.m_profile = parentContext.m_profile;
            return childContext;
        }
    }
}
