package com.ebay.kernel.configuration;

import static org.junit.Assert.assertEquals;

import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.ConfigProfileContext;
import com.ebay.kernel.bean.configuration.OverrideableDynamicConfigBean;

import org.junit.Test;

/**
 * An overrideable bean read under a config profile that neither the remote service nor a
 * profile properties file knows gives its own value (with DEBUG logging on, as by default).
 */
public class RemoteConfigurationTest {

	@Test
	public void unknownProfileLeavesTheBeansOwnValue() throws Exception {
		OverrideableDynamicConfigBean bean = new OverrideableDynamicConfigBean(
			BeanConfigCategoryInfo.createBeanConfigCategoryInfo("test.remote.Overrideable", null,
				"Test", false, false, null, "overrideable"));
		bean.addProperty("Timeout", "30");
		// Neither the remote service nor a properties file knows this profile, so the bean's own
		// "30" must come through.
		ConfigProfileContext.getContext().setProfile("noSuchProfile");
		try {
			assertEquals("30", bean.getPropertyValue("Timeout"));
		} finally {
			// Reset in finally so the profile does not carry over to later tests on this thread.
			ConfigProfileContext.reset();
		}
	}
}
