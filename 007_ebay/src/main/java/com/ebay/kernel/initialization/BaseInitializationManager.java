package com.ebay.kernel.initialization;

import com.ebay.kernel.initialization.Initializable.CharacteristicEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of the initialization managers of modules. A subclass passes the
 * modules it depends on to the constructor and registers its initializables
 * with getInitializationHelper().add(...), in the order they must run.
 */
public abstract class BaseInitializationManager implements InitializationManagerInterface {

	private final ModuleInterface[] m_dependentModules;

	private final InitializationHelper m_initializationHelper = new InitializationHelper();

	private InitializationState m_state = InitializationState.PRISTINE;

	/**
	 * @param dependentModules the modules that must be initialized before this
	 *        one; null or empty for none
	 */
	protected BaseInitializationManager(ModuleInterface[] dependentModules) {
		// The array is stored as given and returned as is by getDependentModules.
		m_dependentModules = dependentModules;
	}

	/**
	 * @return the list of initializables of this module
	 */
	protected InitializationHelper getInitializationHelper() {
		return m_initializationHelper;
	}

	/**
	 * @see InitializationManagerInterface#getDependentModules()
	 */
	public ModuleInterface[] getDependentModules() {
		return m_dependentModules;
	}

	/**
	 * A module may be initialized lazily unless its manager overrides this.
	 *
	 * @see InitializationManagerInterface#isLazyInitable()
	 */
	public boolean isLazyInitable() {
		return true;
	}

	/**
	 * @see InitializationManagerInterface#getState()
	 */
	public synchronized InitializationState getState() {
		return m_state;
	}

	/**
	 * @see InitializationManagerInterface#getInitializablesWithCharacteristic(CharacteristicEnum)
	 */
	public Initializable[] getInitializablesWithCharacteristic(CharacteristicEnum characteristic) {
		List<Initializable> result = new ArrayList<Initializable>();
		for (Initializable initializable : m_initializationHelper.getInitializables()) {
			if (initializable.hasCharacteristic(characteristic)) {
				result.add(initializable);
			}
		}
		return result.toArray(new Initializable[result.size()]);
	}

	/**
	 * A full pass (characteristic null, NONE or FORCE_LAZY_INIT) runs every
	 * initializable in registration order and sets the module's state; it does
	 * nothing when the module is already initialized, since a module can be
	 * reached by several processors. A pass with another characteristic runs
	 * only the initializables that carry it and leaves the module's state
	 * alone. The first failure stops the pass and is passed on.
	 *
	 * @see InitializationManagerInterface#doInitialize(InitializationContext)
	 */
	public synchronized void doInitialize(InitializationContext context) {
		CharacteristicEnum characteristic = context.getCharacteristic();
		boolean fullPass = characteristic == null
			|| characteristic == CharacteristicEnum.NONE
			|| characteristic == CharacteristicEnum.FORCE_LAZY_INIT;

		// Characteristic passes ignore the module state, so they also run before a full pass. Each
		// initializable's own doInitialize skips it if it already succeeded.
		if (!fullPass) {
			for (Initializable initializable : getInitializablesWithCharacteristic(characteristic)) {
				initializable.doInitialize(context);
			}
			return;
		}

		// A module reached by several processors is initialized once; a failed module is retried
		// on the next full pass.
		if (m_state == InitializationState.INITAILIZED) {
			return;
		}
		try {
			// This iterates over a copy, so initializables added during the pass are not run in
			// it.
			for (Initializable initializable : m_initializationHelper.getInitializables()) {
				initializable.doInitialize(context);
			}
			m_state = InitializationState.INITAILIZED;
		} finally {
			if (m_state != InitializationState.INITAILIZED) {
				m_state = InitializationState.INITAILIZED_FAILED;
			}
		}
	}

	/**
	 * Shuts every initializable down in the reverse order of registration (each
	 * one only if it was initialized). A failure does not stop the others; the
	 * first one is passed on afterwards and the state is SHUTDOWN_FAILED.
	 *
	 * @see InitializationManagerInterface#doShutdown(InitializationContext)
	 */
	public synchronized void doShutdown(InitializationContext context) {
		Initializable[] initializables = m_initializationHelper.getInitializables();
		RuntimeException firstException = null;
		Error firstError = null;
		// Reverse order undoes the initializables last to first, so each one is shut down before
		// the ones registered earlier.
		for (int i = initializables.length - 1; i >= 0; i--) {
			try {
				initializables[i].doShutdown(context);
			} catch (RuntimeException e) {
				// Only the first failure is kept, whether exception or error. Later ones are
				// dropped.
				if (firstException == null && firstError == null) {
					firstException = e;
				}
			} catch (Error e) {
				if (firstException == null && firstError == null) {
					firstError = e;
				}
			}
		}
		// At most one of firstError and firstException is ever set, so the order of these checks
		// does not matter.
		if (firstError != null) {
			m_state = InitializationState.SHUTDOWN_FAILED;
			throw firstError;
		}
		if (firstException != null) {
			m_state = InitializationState.SHUTDOWN_FAILED;
			throw firstException;
		}
		// The state becomes SHUTDOWN even for a module that was never initialized, since each
		// initializable skips itself then.
		m_state = InitializationState.SHUTDOWN;
	}

	/**
	 * @see InitializationManagerInterface#isNotifyUponInitDone()
	 */
	public boolean isNotifyUponInitDone() {
		for (Initializable initializable : m_initializationHelper.getInitializables()) {
			if (initializable.isNotifyUponInitDone()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @see InitializationManagerInterface#notifyInitDone()
	 */
	public void notifyInitDone() {
		for (Initializable initializable : m_initializationHelper.getInitializables()) {
			if (initializable.isNotifyUponInitDone()) {
				initializable.notifyInitDone();
			}
		}
	}

	/**
	 * The ordered list of a module's initializables.
	 */
	public static final class InitializationHelper {

		private final List<Initializable> m_initializables = new ArrayList<Initializable>();

		InitializationHelper() {
		}

		/**
		 * Registers an initializable; they run in the order they are added.
		 *
		 * @param initializable the initializable
		 * @throws NullPointerException if initializable is null
		 */
		public synchronized void add(Initializable initializable) {
			if (initializable == null) {
				throw new NullPointerException("initializable");
			}
			m_initializables.add(initializable);
		}

		/**
		 * Returns a copy, so callers iterate without holding this lock.
		 */
		synchronized Initializable[] getInitializables() {
			return m_initializables.toArray(new Initializable[m_initializables.size()]);
		}
	}
}
