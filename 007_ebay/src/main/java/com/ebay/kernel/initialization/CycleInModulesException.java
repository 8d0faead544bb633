package com.ebay.kernel.initialization;

/**
 * Thrown when the dependencies of a set of modules form a cycle, so no module
 * of the cycle can be initialized first.
 */
public class CycleInModulesException extends InvalidModuleSetException {

	private static final long serialVersionUID = 8402671140523378166L;

	/**
	 * Handlers of InvalidModuleSetException, declared by the processor constructors, catch this
	 * too.
	 */
	public CycleInModulesException(String message) {
		super(message);
	}
}
