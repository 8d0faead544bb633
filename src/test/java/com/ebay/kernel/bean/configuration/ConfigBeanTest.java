package com.ebay.kernel.bean.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ebay.kernel.cmdrunner.CommandRunnerPropertyBean;
import com.ebay.kernel.configuration.ConfigurationAttribute;
import com.ebay.kernel.configuration.ConfigurationAttributeList;
import com.ebay.kernel.configuration.ConfigurationException;
import com.ebay.kernel.configuration.ConfigurationHelper;
import com.ebay.kernel.configuration.ConfigurationManager;
import com.ebay.kernel.configuration.dao.rt.ConfigurationCategoryXmlDAO;
import com.ebay.kernel.configuration.rt.ConfigurationCategory;
import com.ebay.kernel.configuration.rt.NullExternalResolver;
import com.ebay.kernel.context.RuntimeContext;
import com.ebay.kernel.gzip.ConfigurableGzipBean;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.rt.CalLogConfigBean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs C1 (config beans as categories of the ConfigurationManager) and C2
 * (ConfigurationHelper.updateConfigurationAttributes), with the veto, type conversion and
 * persistence rules they rest on. The beans are created as the program creates them.
 */
public class ConfigBeanTest {

	/**
	 * Category id under which the manager lists ConfigurableGzipBean; every test here reads and
	 * updates the bean through it.
	 */
	private static final String GZIP_CATEGORY = "ebay.gzip.ConfigurableGzipBean";

	private static File s_store;

	@BeforeClass
	public static void persistentStore() throws Exception {
		// The persistent store is process-wide. A store set elsewhere is reused, and a temp
		// directory is made only when none is set. The persistence test writes its category file
		// into whichever directory this resolves to.
		if (RuntimeContext.getPersistentStore() == null) {
			s_store = Files.createTempDirectory("configbeantest").toFile();
			RuntimeContext.setPersistentStore(s_store.toURI().toURL());
		} else {
			// The store is held as a URL. Going through toURI gives a File that new File(dir,
			// name) can resolve against.
			s_store = new File(RuntimeContext.getPersistentStore().toURI());
		}
	}

	/**
	 * Builds a one-attribute update with the value as text, the form updateConfigurationAttributes
	 * takes. The helper must then convert it to the property's type.
	 */
	private static ConfigurationAttributeList attrs(String name, String value) {
		ConfigurationAttributeList list = new ConfigurationAttributeList();
		list.add(new ConfigurationAttribute(name, value));
		return list;
	}

	/** C1: the bean's category is in the manager, with its attributes, and follows the bean. */
	@Test
	public void beanCategoryShowsItsPropertiesInTheManager() throws Exception {
		ConfigurableGzipBean bean = ConfigurableGzipBean.getBean();
		ConfigurationManager cm = ConfigurationManager.getInstance();

		assertTrue(cm.getConfigurationCategoryIds(false).contains(GZIP_CATEGORY));
		// The manager hands back the typed value (an Integer), not its text, so a String here
		// would not be equal.
		assertEquals(Integer.valueOf(bean.getCompressionLevel()),
			cm.getAttributeValue(GZIP_CATEGORY, "GzipLevel"));

		bean.setCompressionLevel(3);
		assertEquals(3, bean.getCompressionLevel());
		assertEquals(Integer.valueOf(3), cm.getAttributeValue(GZIP_CATEGORY, "GzipLevel"));
	}

	/**
	 * C2: a change through ConfigurationHelper is converted to the property's type, reaches the
	 * field and the change listener, and is recorded in the change history.
	 */
	@Test
	public void helperUpdateReachesFieldAndListener() throws Exception {
		ConfigurableGzipBean bean = ConfigurableGzipBean.getBean();
		final List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
		PropertyChangeListener listener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				events.add(evt);
			}
		};
		bean.addPropertyChangeListener(ConfigurableGzipBean.GZIP_LEVEL, listener);
		try {
			// The target always differs from the current level, so the update is a real change. If
			// it equalled the current value, no event or history entry could be expected.
			int target = bean.getCompressionLevel() == 7 ? 8 : 7;
			ConfigurationAttributeList changed = ConfigurationHelper.getInstance()
				.updateConfigurationAttributes(GZIP_CATEGORY, attrs("GzipLevel", String.valueOf(target)));

			// The returned list holds the attributes that actually changed: one here.
			assertEquals(1, changed.size());
			assertEquals(target, bean.getCompressionLevel());
			assertEquals(1, events.size());
			assertEquals(Integer.valueOf(target), events.get(0).getNewValue());
			// A change made through the helper is marked as not originating in the bean. The
			// bean's own setters are the other source.
			assertFalse(((PropagationId) events.get(0).getPropagationId()).isBeanOriginated());
			List<PropertyChangeHistory> history = ConfigChangeHistory.getInstance().getChangeHistory();
			// History is appended in order, so this change is the last entry.
			PropertyChangeHistory last = history.get(history.size() - 1);
			assertEquals(GZIP_CATEGORY, last.getCategoryId());
			// History keeps the new value as the text that was sent, while the event carries the
			// converted Integer.
			assertEquals(String.valueOf(target), last.getNewValue());
			assertTrue(last.isSucceeded());
		} finally {
			// getBean returns a shared bean used by every test in the class, so the listener must
			// not outlive this test.
			bean.removePropertyChangeListener(ConfigurableGzipBean.GZIP_LEVEL, listener);
		}
	}

	/** A property whose type brings its own converter (a log level) is set from its name. */
	@Test
	public void logLevelIsSetFromText() throws Exception {
		CalLogConfigBean bean = CalLogConfigBean.getInstance();
		ConfigurationHelper.getInstance().updateConfigurationAttributes("ebay.kernel.CalLogConfig",
			attrs("LogLevel", "WARN"));
		assertEquals(LogLevel.WARN, bean.getLogLevel());
	}

	/** A vetoed value is refused through the manager and through the setter; nothing changes. */
	@Test
	public void vetoedLevelIsRefusedAndFieldKeepsItsValue() throws Exception {
		ConfigurableGzipBean bean = ConfigurableGzipBean.getBean();
		// Set a known starting level through the setter, so a refused update can be checked
		// against it.
		bean.setCompressionLevel(6);
		try {
			ConfigurationHelper.getInstance().updateConfigurationAttributes(GZIP_CATEGORY,
				attrs("GzipLevel", "12"));
			fail("gzip level 12 must be vetoed");
		} catch (ConfigurationException expected) {
			// The refusal message names the rejected value.
			assertTrue(expected.getMessage(), expected.getMessage().contains("12"));
		}
		assertEquals(6, bean.getCompressionLevel());
		assertEquals(Integer.valueOf(6),
			ConfigurationManager.getInstance().getAttributeValue(GZIP_CATEGORY, "GzipLevel"));

		// The setter is vetoed too, but it does not throw: the field silently keeps 6. So 0 and 12
		// are both outside the accepted range.
		bean.setCompressionLevel(0);
		assertEquals(6, bean.getCompressionLevel());
	}

	/** Text that does not convert to the property's type is refused; nothing changes. */
	@Test
	public void unconvertibleValueIsRefused() throws Exception {
		ConfigurableGzipBean bean = ConfigurableGzipBean.getBean();
		// The known starting level differs from the previous test's 6, so a leftover value cannot
		// pass the check.
		bean.setCompressionLevel(2);
		try {
			ConfigurationHelper.getInstance().updateConfigurationAttributes(GZIP_CATEGORY,
				attrs("GzipLevel", "fast"));
			fail("'fast' is no gzip level");
		} catch (ConfigurationException expected) {
			// reported by the type conversion
		}
		assertEquals(2, bean.getCompressionLevel());
	}

	/** A persistent category is written to its file and read back by the next bean. */
	@Test
	public void persistentCategoryIsWrittenAndReadBack() throws Exception {
		String id = "test.configbean.PersistedRunner";
		File file = new File(s_store, "persisted-runner.xml");
		Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		// Only maxThreads is listed, as a typed Integer. persist-updates makes the helper write
		// changes back to this file.
		w.write("<config-categories xmlns=\"http://www.ebay.com\">"
			+ "<config-category id=\"" + id + "\" persist-updates=\"true\">"
			+ "<attribute name=\"CmdRunner_maxThreads\" type=\"java.lang.Integer\" value=\"42\"/>"
			+ "</config-category></config-categories>");
		w.close();

		BeanConfigCategoryInfo info = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(id, null,
			"Test", true, true, file.toURI().toString(), "persisted runner");
		CommandRunnerPropertyBean bean = new CommandRunnerPropertyBean("persisted", info);
		// 42 comes from the file, not from the bean's default, so a pass proves the category was
		// loaded from its URL.
		assertEquals(42, bean.getMaxThreads());

		ConfigurationHelper.getInstance().updateConfigurationAttributes(id,
			attrs("CmdRunner_maxThreads", "43"));
		assertEquals(43, bean.getMaxThreads());

		// A separate DAO reads the file itself, so this proves 43 was written to disk and not only
		// held in memory.
		ConfigurationCategory stored = new ConfigurationCategoryXmlDAO(file.toURI().toURL(),
			new NullExternalResolver(), false).loadConfigurationCategory(id);
		assertNotNull(stored);
		assertEquals(Integer.valueOf(43), stored.getAttribute("CmdRunner_maxThreads").getValue());
		// minThreads was not in the original file. The whole category is written, including
		// properties the file did not list.
		assertEquals(Integer.valueOf(3), stored.getAttribute("CmdRunner_minThreads").getValue());
	}

	/** Asking twice for the same bean category fails unless the existing one is asked for. */
	@Test
	public void categoryIdIsDescribedOnce() throws Exception {
		// Category ids are registered process-wide, so this test uses an id no other test touches.
		BeanConfigCategoryInfo first = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(
			"test.configbean.Once", null, "Test", false, false, null, "once");
		try {
			BeanConfigCategoryInfo.createBeanConfigCategoryInfo("test.configbean.Once", null, "Test",
				false, false, null, "once");
			fail("a category id is described once");
		} catch (ConfigCategoryCreateException expected) {
			// the id is taken
		}
		// With the trailing true, a repeat request returns the very same info object (identity,
		// not equals) instead of throwing.
		assertTrue(first == BeanConfigCategoryInfo.createBeanConfigCategoryInfo(
			"test.configbean.Once", null, "Test", false, false, null, "once", true));
	}
}
