package com.ebay.kernel.socketintercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ebay.kernel.bean.configuration.DynamicBeanPropertyCreationException;

import org.junit.Test;

/**
 * M4: the socket interceptor's dynamic configuration, loaded through
 * SocketInterceptorPropertyMgr, applied to the interceptor and to the per-layer timeouts.
 */
public class SocketInterceptorPropertyMgrTest
{
    @Test
    public void layerSettingsAreAppliedToTheInterceptor() throws Exception
    {
        // Turns the interceptor on and allows only layers that match DAL.datasource.*. Each test
        // reloads this, so neither depends on the order the tests run in.
        SocketInterceptorPropertyMgr.loadConfigOverride(Boolean.TRUE, "DAL.datasource.*");
        SocketInterceptorPropertyBean bean = SocketInterceptorPropertyMgr.getConfigBean();
        assertTrue(SocketInterceptor.isEnabled());

        // A timeout for a layer that the layer patterns allow overrides the global one ...
        bean.setProperty("layer.DAL.datasource.orders.readTimeout", 2500);
        TimeoutValues orders = bean.fetchEffectiveTimeout(true, new String[] {"DAL.datasource.orders"});
        assertEquals(2500, orders.getReadTimeout());
        // No connect timeout was set for this layer, so the global 30000 applies.
        assertEquals(30000, orders.getConnectTimeout());

        // ... and one for a layer outside the patterns is refused.
        try {
            // DAL.query.orders does not match DAL.datasource.*, so the bean vetoes creating the
            // property.
            bean.setProperty("layer.DAL.query.orders.readTimeout", 2500);
            fail("layer outside the patterns accepted");
        } catch (DynamicBeanPropertyCreationException expected) {
            // vetoed
        }

        // Here (not 32-bit Windows, no Java socket factory) the interceptor runs NATIVE.
        SocketInterceptorPropertyMgr.initSocketInterceptor();
        // The enum and the bean's property text must agree on the chosen implementation.
        assertEquals(SocketInterceptorPropertyBean.ImplTypeEnum.NATIVE, SocketInterceptor.getImplType());
        assertEquals("NATIVE", bean.getProperty(SocketInterceptorPropertyBean.PROP_IMPLTYPE));
    }

    @Test
    public void globalForceDropIsTakenAndReset() throws Exception
    {
        SocketInterceptorPropertyMgr.loadConfigOverride(Boolean.TRUE, "DAL.datasource.*");
        SocketInterceptorPropertyBean bean = SocketInterceptorPropertyMgr.getConfigBean();

        // forceDrop without a layer is a valid name; once handled it is set back to -1.
        bean.setProperty(SocketInterceptorPropertyBean.PROP_FORCE_DROP, 1);
        // The value is already back at -1 right after setProperty returns, so the handling runs
        // inside the set.
        assertEquals(-1, bean.getProperty(SocketInterceptorPropertyBean.PROP_FORCE_DROP));
    }
}
