package com.ebay.kernel.initialization;

import com.ebay.kernel.initialization.Initializable.CharacteristicEnum;

/**
 * The context handed to every module and initializable while it is initialized
 * or shut down.
 * <p>
 * The characteristic restricts an initialization pass: when it is null or
 * {@link CharacteristicEnum#NONE} (or {@link CharacteristicEnum#FORCE_LAZY_INIT})
 * a module initializes all of its initializables; otherwise only those that
 * carry the characteristic.
 */
public interface InitializationContext {

	/**
	 * Writes a progress line of the initialization.
	 *
	 * @param message the text to write
	 */
	void out(String message);

	/**
	 * @return the characteristic of the current initialization pass, or null
	 */
	CharacteristicEnum getCharacteristic();

	/**
	 * Sets the characteristic of the next initialization pass.
	 *
	 * @param characteristic the characteristic, or null for a full pass
	 */
	void setCharacteristic(CharacteristicEnum characteristic);
}
