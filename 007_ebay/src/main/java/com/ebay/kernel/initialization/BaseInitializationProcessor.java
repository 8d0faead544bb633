package com.ebay.kernel.initialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Initializes modules one after the other on the calling thread. Every module
 * comes after the modules it depends on; apart from that the modules keep the
 * order of the list (a depth-first walk of the top-level modules and their
 * dependencies). Shutdown goes in the reverse order.
 */
public abstract class BaseInitializationProcessor extends AbstractInitializationProcessor {

	/**
	 * Modules in initialization order, computed once in the constructor. Every initialize and
	 * shutdown call walks this list, and shutdown walks it backwards.
	 */
	private final List<ModuleInterface> m_initOrder;

	/** How many modules of m_initOrder were handed to their manager; shutdown starts there. */
	private int m_highestInitIndex = 0;

	/**
	 * @param topLevelModules the modules to initialize; the modules they
	 *        depend on are initialized too
	 * @param tag names this initialization in the output, "" for the class name
	 * @throws InvalidModuleSetException if there are no modules, a module is
	 *         null, or the dependencies form a cycle
	 */
	protected BaseInitializationProcessor(ModuleInterface[] topLevelModules, String tag)
		throws InvalidModuleSetException
	{
		this(topLevelModules, tag, "");
	}

	/**
	 * @param topLevelModules the modules to initialize
	 * @param tag names this initialization in the output, "" for the class name
	 * @param componentTag names the part of the start-up this initialization
	 *        belongs to in the status page, "" for none
	 * @throws InvalidModuleSetException if there are no modules, a module is
	 *         null, or the dependencies form a cycle
	 */
	protected BaseInitializationProcessor(ModuleInterface[] topLevelModules, String tag,
		String componentTag) throws InvalidModuleSetException
	{
		super(topLevelModules, tag, componentTag);
		m_initOrder = calcInitOrder(topLevelModules, null);
	}

	/**
	 * Initializes the modules in order. The first module that fails stops the
	 * initialization: its name is recorded as the server's error module
	 * (RuntimeContext) and an InitializationException naming it is thrown.
	 * Once all modules are initialized, the managers that asked for it are
	 * notified.
	 */
	protected void initializeModules(InitializationContext context) throws InitializationException {
		List<InitializationManagerInterface> notifyUponInitDone =
			new ArrayList<InitializationManagerInterface>();
		for (int i = 0; i < m_initOrder.size(); i++) {
			ModuleInterface module = m_initOrder.get(i);
			InitializationManagerInterface initManager = module.getInitializationManager();
			// The index is raised before doInitialize, so a module that throws is still counted
			// and shutdown reaches it too. It only ever grows here, so a second initialize call
			// cannot lower it.
			if (i + 1 > m_highestInitIndex) {
				m_highestInitIndex = i + 1;
			}
			String moduleName = module.getClass().getName();
			context.out("initializing module " + moduleName);
			long moduleStart = System.currentTimeMillis();
			try {
				initManager.doInitialize(context);
			} catch (RuntimeException e) {
				moduleFailed(moduleName);
				throw new InitializationException("initialization of module " + moduleName
					+ " failed: " + e, e);
			} catch (Error e) {
				moduleFailed(moduleName);
				throw e;
			}
			context.out("initialized module " + moduleName + " - time "
				+ (System.currentTimeMillis() - moduleStart) + "ms");
			// Notifications wait until every module has initialized. If any module fails, no
			// manager is notified.
			if (initManager.isNotifyUponInitDone()) {
				notifyUponInitDone.add(initManager);
			}
		}
		for (InitializationManagerInterface initManager : notifyUponInitDone) {
			initManager.notifyInitDone();
		}
	}

	/**
	 * Shuts the modules that were handed to their managers down, in reverse
	 * order. A failure stops the shutdown and is passed on; the module that
	 * failed is the first one of the next call.
	 */
	protected void shutdownModules(InitializationContext context) {
		// The index is lowered only after doShutdown returns. If it throws, the failed module
		// stays covered. Example: 3 of 5 modules reached gives shutdown of indexes 2, 1 and 0.
		while (m_highestInitIndex > 0) {
			ModuleInterface module = m_initOrder.get(m_highestInitIndex - 1);
			module.getInitializationManager().doShutdown(context);
			m_highestInitIndex--;
		}
	}
}
