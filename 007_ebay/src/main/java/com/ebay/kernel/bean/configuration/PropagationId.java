package com.ebay.kernel.bean.configuration;

import java.io.Serializable;

/**
 * The propagation id of the PropertyChangeEvents that config beans fire. It tells listeners where
 * a change came from: the bean's own setter (the application), or the configuration manager
 * (the console, a config command, ConfigurationHelper). A caller of the bean can also attach its
 * own data, to recognise the events caused by its own changes.
 */
public class PropagationId implements Serializable {

	private static final long serialVersionUID = 4728417346016208755L;

	private final boolean m_beanOriginated;
	/**
	 * Transient, so custom data is not serialized and a deserialized id answers null for it; the
	 * origin flag survives.
	 */
	private final transient Object m_customData;

	/**
	 * @param beanOriginated true when the change was made through the bean
	 * @param customData data the changing party attached, or null
	 */
	public PropagationId(boolean beanOriginated, Object customData) {
		m_beanOriginated = beanOriginated;
		m_customData = customData;
	}

	/**
	 * @return true when the change was made through the bean (by the application), false when
	 * it came through the configuration manager
	 */
	public boolean isBeanOriginated() {
		return m_beanOriginated;
	}

	/**
	 * @return the data attached by the party that made the change, or null
	 */
	public Object getCustomData() {
		return m_customData;
	}

	@Override
	public String toString() {
		return "PropagationId {beanOriginated=" + m_beanOriginated + ", customData=" + m_customData + "}";
	}
}
