package com.ebay.kernel.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ebay.kernel.bean.configuration.ConfigChangeHistory;
import com.ebay.kernel.bean.configuration.PropertyChangeHistory;
import com.ebay.kernel.configuration.ConfigurationAttribute;
import com.ebay.kernel.configuration.ConfigurationAttributeList;
import com.ebay.kernel.configuration.ConfigurationException;
import com.ebay.kernel.configuration.ConfigurationHelper;
import com.ebay.kernel.configuration.ConfigurationManager;

import org.junit.Test;

/**
 * Job C1, dynamic beans: the log service's DynamicConfigBean is externally mutable, so a new
 * attribute set through the configuration manager becomes a bean property, reaching its change
 * listener (which sets the component's log level and records the change); a value its veto
 * listener refuses is not added.
 */
public class DynamicLoggingChangeMgrTest {

	/**
	 * The configuration manager is shared by all tests. Each test therefore uses its own attribute
	 * name, which is not yet in this category.
	 */
	private static final String CATEGORY = "ebay.kernel.logservice";

	/**
	 * Builds a one-attribute list for updateConfigurationAttributes.
	 */
	private static ConfigurationAttributeList attrs(String name, String value) {
		ConfigurationAttributeList list = new ConfigurationAttributeList();
		list.add(new ConfigurationAttribute(name, value));
		return list;
	}

	@Test
	public void newComponentLevelBecomesAPropertyAndSetsTheLevel() throws Exception {
		// The bean must exist before the update, or the attribute would not reach the manager's
		// listeners.
		DynamicLoggingChangeMgr.getInstance().initConfigBean();

		ConfigurationHelper.getInstance().updateConfigurationAttributes(CATEGORY,
			attrs("test.dynlog.component", "SEVERE"));

		assertEquals("SEVERE", ConfigurationManager.getInstance().getAttributeValue(CATEGORY,
			"test.dynlog.component"));
		// the manager's change listener records each level change it applied
		PropertyChangeHistory last = null;
		// The change history is shared and may hold several entries for the same property. Keep
		// the last one that names a responsible party.
		for (PropertyChangeHistory h : ConfigChangeHistory.getInstance().getChangeHistory()) {
			if ("test.dynlog.component".equals(h.getPropertyName()) && h.getResponsibleParty() != null) {
				last = h;
			}
		}
		assertNotNull(last);
		assertTrue(last.isSucceeded());
		assertEquals("SEVERE", last.getNewValue());
	}

	/**
	 * A refused value must throw and must also leave nothing behind in the category.
	 */
	@Test
	public void badLevelIsVetoedAndNotAdded() throws Exception {
		DynamicLoggingChangeMgr.getInstance().initConfigBean();
		try {
			ConfigurationHelper.getInstance().updateConfigurationAttributes(CATEGORY,
				attrs("test.dynlog.other", "LOUD"));
			fail("LOUD is no log level");
		} catch (ConfigurationException expected) {
			// vetoed by the manager's listener
		}
		try {
			// Reading an attribute the category lacks throws ConfigurationException, and that
			// exception is how absence is shown.
			ConfigurationManager.getInstance().getAttributeValue(CATEGORY, "test.dynlog.other");
			fail("the refused attribute must not be added");
		} catch (ConfigurationException expected) {
			// not in the category
		}
	}
}
