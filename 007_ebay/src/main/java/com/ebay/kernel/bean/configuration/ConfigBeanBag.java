package com.ebay.kernel.bean.configuration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The config beans of the JVM, for the console and for configuration management. Beans are held
 * weakly: a bean nothing else holds disappears from the bag once collected.
 */
public final class ConfigBeanBag {

	/**
	 * Guarded by its own monitor, because ArrayList is not thread-safe.
	 */
	private static final List<WeakReference<BaseConfigBean>> s_beans =
		new ArrayList<WeakReference<BaseConfigBean>>();

	private ConfigBeanBag() {
	}

	/**
	 * Adds an initialized bean. Adding the same bean twice keeps one entry.
	 */
	static void add(BaseConfigBean bean) {
		synchronized (s_beans) {
			// Each pass also drops references to collected beans, so dead entries do not pile up.
			// Beans are compared by identity, so equal but distinct beans are both kept.
			for (Iterator<WeakReference<BaseConfigBean>> i = s_beans.iterator(); i.hasNext();) {
				BaseConfigBean b = i.next().get();
				if (b == null) {
					i.remove();
				} else if (b == bean) {
					return;
				}
			}
			s_beans.add(new WeakReference<BaseConfigBean>(bean));
		}
	}

	/**
	 * @return the live beans, in the order they were initialized
	 */
	private static List<BaseConfigBean> liveBeans() {
		List<BaseConfigBean> result = new ArrayList<BaseConfigBean>();
		synchronized (s_beans) {
			for (Iterator<WeakReference<BaseConfigBean>> i = s_beans.iterator(); i.hasNext();) {
				BaseConfigBean b = i.next().get();
				if (b == null) {
					i.remove();
				} else {
					result.add(b);
				}
			}
		}
		return result;
	}

	/**
	 * @return an iterator over a snapshot of the live beans
	 */
	public static Iterator getBeans() {
		// Beans added after this call are not in the snapshot. The snapshot holds them strongly,
		// so listed beans stay alive while the iterator is held.
		return Collections.unmodifiableList(liveBeans()).iterator();
	}

	/**
	 * @return the number of live beans
	 */
	public static int size() {
		return liveBeans().size();
	}

	/**
	 * @param bean a config bean
	 * @return an iterator over the bean's {@link BeanPropertyInfo}s
	 */
	public static Iterator getPropertyInfos(BaseConfigBean bean) {
		return bean.getAllPropertyInfos();
	}

	/**
	 * @param categoryId a configuration category id
	 * @return the live beans of that category
	 */
	static List<BaseConfigBean> getBeans(String categoryId) {
		List<BaseConfigBean> result = new ArrayList<BaseConfigBean>();
		for (BaseConfigBean b : liveBeans()) {
			// A null id matches no bean and gives an empty list. Each call takes a fresh snapshot.
			if (categoryId != null && categoryId.equals(b.getConfigCategoryId())) {
				result.add(b);
			}
		}
		return result;
	}
}
