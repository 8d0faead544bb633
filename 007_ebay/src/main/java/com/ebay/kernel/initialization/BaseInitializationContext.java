package com.ebay.kernel.initialization;

import com.ebay.kernel.initialization.Initializable.CharacteristicEnum;

/**
 * Initialization context that writes its progress lines to System.out, the
 * start-up console of the server.
 */
public class BaseInitializationContext implements InitializationContext {

	/**
	 * Volatile because a context may be read by the worker threads of a
	 * parallel processor while the thread that owns it changes it between
	 * passes.
	 */
	private volatile CharacteristicEnum m_characteristic = null;

	public BaseInitializationContext() {
	}

	/**
	 * @see InitializationContext#out(String)
	 */
	public void out(String message) {
		// Every line goes straight to System.out, with no prefix.
		System.out.println(message);
	}

	/**
	 * @see InitializationContext#getCharacteristic()
	 */
	public CharacteristicEnum getCharacteristic() {
		return m_characteristic;
	}

	/**
	 * @see InitializationContext#setCharacteristic(CharacteristicEnum)
	 */
	public void setCharacteristic(CharacteristicEnum characteristic) {
		// Null selects a full pass in BaseInitializationManager.doInitialize.
		m_characteristic = characteristic;
	}
}
