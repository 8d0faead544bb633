/*
 * Decides, per thread, whether CAL sampling is active and holds that thread's sampler. One shared
 * instance fetches the sampling config bean and registers it with JmxManager when the class is
 * first used. start may attach a policy to the calling thread, with a chance set by the bean's
 * sampling rate. setup stores the thread's sampler, and stop clears both, calling finish on the
 * sampler first. Policy and sampler live in ThreadLocals, so each thread that starts sampling must
 * call stop to release them.
 */
package com.ebay.kernel.cal.java.sample;

import com.ebay.aero.kernel.jmx.JmxManager;
import com.ebay.kernel.cal.mxbean.CalSamplingConfigMXBean;
import com.ebay.kernel.cal.mxbean.CalSamplingConfigMXBeanImpl;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalSamplingManager implements ICalSampleLifecycle, ICalSamplerHolder, ICalSamplePolicyLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(CalSamplingManager.class);

    /**
     * Created eagerly, so loading this class runs createAndRegisterConfigBean.
     */
    private static final CalSamplingManager INSTANCE = new CalSamplingManager();

    private static final Random random = new Random();

    private final ThreadLocal<ICalSampler> samplerCtx = new ThreadLocal<ICalSampler>();
    private final ThreadLocal<ICalSamplePolicy> policyCtx = new ThreadLocal<ICalSamplePolicy>();

    private CalSamplingConfigMXBeanImpl calSamplingConfigMXBean;

    public static CalSamplingManager getInstance(){
        return INSTANCE;
    }

    private CalSamplingManager() {
        createAndRegisterConfigBean();
    }

    private void createAndRegisterConfigBean() {
        try{
            calSamplingConfigMXBean = CalSamplingConfigMXBeanImpl.getInstance();

            // If JmxManager already holds a bean for this one, that registered instance is kept
            // and registered again. If getInstance throws, the field stays null and
            // isSamplingEnabled then returns false. Any exception is logged, not rethrown.
            if (JmxManager.get(calSamplingConfigMXBean) != null){
                calSamplingConfigMXBean = (CalSamplingConfigMXBeanImpl)JmxManager.get(calSamplingConfigMXBean);
            }
            JmxManager.register(calSamplingConfigMXBean);
        }
        catch (Exception ex) {
            LOGGER.error("Failed to create or register cal sampling config bean, exception: " + ex.toString(),ex);
        }
    }

    public CalSamplingConfigMXBean getCalSamplingConfigMXBean(){
        return calSamplingConfigMXBean;
    }

    @Override
    public ICalSampler getSampler() {
        return samplerCtx.get();
    }

    @Override
    public void setup(ICalSampler sampler) {
        samplerCtx.set(sampler);
    }

    @Override
    public ICalSamplePolicy getPolicy() {
        return policyCtx.get();
    }

    @Override
    public void start(ICalSamplePolicy policy) {
        // nextInt(100) yields 0..99, so a rate of 30 passes on draws 0 to 29, about 30 percent of
        // calls. A rate of 0 never passes and 100 or more always passes. A losing draw leaves any
        // policy already on the thread untouched.
        if(isSamplingEnabled() &&
           calSamplingConfigMXBean.getSamplingRate() > random.nextInt(100)){
            policyCtx.set(policy);
        }
    }

    @Override
    public void stop() {
        // The policy is cleared unconditionally. The sampler is removed only after its finish call
        // returns.
        policyCtx.remove();
        ICalSampler sampler = samplerCtx.get();
        if(sampler != null){
            sampler.finish();
            samplerCtx.remove();
        }
    }

    public boolean isSamplingEnabled(){
        return calSamplingConfigMXBean != null && calSamplingConfigMXBean.isSamplingEnabled();
    }
}
