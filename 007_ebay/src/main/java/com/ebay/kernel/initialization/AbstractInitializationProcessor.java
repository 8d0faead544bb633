package com.ebay.kernel.initialization;

import com.ebay.kernel.component.Registration;
import com.ebay.kernel.context.RuntimeContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the initialization processors share: the tags that name an
 * initialization, its state, the order of the modules (each after the modules
 * it depends on), and the frame of {@link #initialize} and {@link #shutdown}:
 * the output lines, the state changes and the InitializationStatus entry.
 * Subclasses say how the modules are initialized and shut down.
 */
public abstract class AbstractInitializationProcessor implements InitializationProcessorIntf {

	/**
	 * Read and written only inside synchronized methods, so guarded by this.
	 */
	private InitializationState m_state = InitializationState.PRISTINE;

	private final String m_tag;

	private final String m_componentTag;

	/**
	 * @param topLevelModules the modules to initialize
	 * @param tag names this initialization in the output, "" for the class name
	 * @param componentTag names the part of the start-up this initialization
	 *        belongs to in the status page, "" for none
	 * @throws InvalidModuleSetException if there are no modules
	 */
	protected AbstractInitializationProcessor(ModuleInterface[] topLevelModules, String tag,
		String componentTag) throws InvalidModuleSetException
	{
		if (topLevelModules == null || topLevelModules.length == 0) {
			throw new EmptyModuleSetException();
		}
		// A null tag or component tag is treated as "".
		m_tag = tag == null ? "" : tag;
		m_componentTag = componentTag == null ? "" : componentTag;
	}

	/**
	 * Lists every module reachable from the top-level modules, each after its
	 * dependencies (a depth-first walk that keeps the order of the list).
	 *
	 * @param dependencies if not null, receives for each module the modules it
	 *        depends on, as its manager returned them
	 * @throws InvalidModuleSetException if a module is null or the
	 *         dependencies form a cycle
	 */
	static List<ModuleInterface> calcInitOrder(ModuleInterface[] topLevelModules,
		Map<ModuleInterface, ModuleInterface[]> dependencies) throws InvalidModuleSetException
	{
		List<ModuleInterface> order = new ArrayList<ModuleInterface>();
		// Modules are compared by reference, so what their equals and hashCode do does not matter.
		Map<ModuleInterface, Boolean> done = new IdentityHashMap<ModuleInterface, Boolean>();
		// path holds the chain of modules being visited; meeting one of them again means a cycle.
		List<ModuleInterface> path = new ArrayList<ModuleInterface>();
		for (ModuleInterface module : topLevelModules) {
			if (module == null) {
				throw new NullModuleException();
			}
			visit(module, order, done, path, dependencies);
		}
		return order;
	}

	private static void visit(ModuleInterface module, List<ModuleInterface> order,
		Map<ModuleInterface, Boolean> done, List<ModuleInterface> path,
		Map<ModuleInterface, ModuleInterface[]> dependencies) throws InvalidModuleSetException
	{
		// A shared dependency is listed only once. If A and B both depend on C, the order is C, A,
		// B.
		if (done.containsKey(module)) {
			return;
		}
		int pathIndex = indexOf(path, module);
		if (pathIndex >= 0) {
			// The message lists the cycle from the repeated module back to itself, e.g. "A, B, A".
			StringBuilder buf = new StringBuilder("cycle in modules:  ");
			for (int i = pathIndex; i < path.size(); i++) {
				buf.append(path.get(i).getClass().getName()).append(", ");
			}
			buf.append(module.getClass().getName());
			throw new CycleInModulesException(buf.toString());
		}
		path.add(module);
		ModuleInterface[] dependentModules = module.getInitializationManager().getDependentModules();
		if (dependentModules != null) {
			for (ModuleInterface dependentModule : dependentModules) {
				// A null dependency often comes from a module that refers to itself while still
				// under construction, hence the hint in the message.
				if (dependentModule == null) {
					throw new NullModuleException("parent:  '" + module.getClass().getName()
						+ "', check to make sure that the module is not refering to itself");
				}
				visit(dependentModule, order, done, path, dependencies);
			}
		}
		// The module leaves the path only after all its dependencies are listed, so it is always
		// added after them.
		path.remove(path.size() - 1);
		done.put(module, Boolean.TRUE);
		if (dependencies != null) {
			// The array is stored exactly as the manager returned it, possibly null.
			dependencies.put(module, dependentModules);
		}
		order.add(module);
	}

	private static int indexOf(List<ModuleInterface> path, ModuleInterface module) {
		for (int i = 0; i < path.size(); i++) {
			if (path.get(i) == module) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the state of this initialization
	 */
	public synchronized InitializationState getState() {
		return m_state;
	}

	/**
	 * Writes the start line, initializes the modules with
	 * {@link #initializeModules}, writes the end line with the time taken and
	 * adds that time to the InitializationStatus page. If anything fails, the
	 * state becomes INITAILIZED_FAILED and a FAILED line is written.
	 *
	 * @throws NullPointerException if context is null
	 * @see InitializationProcessorIntf#initialize(InitializationContext)
	 */
	public synchronized void initialize(InitializationContext context)
		throws InitializationException
	{
		if (context == null) {
			throw new NullPointerException();
		}
		// An empty tag falls back to the class name.
		String initTag = m_tag.equals("") ? getClass().getName() : m_tag;
		try {
			beforeInitialize(context);
			context.out("initializing '" + initTag + "' {");
			// The time covers only initializeModules, not beforeInitialize.
			long startTime = System.currentTimeMillis();
			initializeModules(context);
			long endTime = System.currentTimeMillis();
			context.out("initializing '" + initTag + "' } DONE - time " + (endTime - startTime) + "ms");
			// The state is set before recordStatus. If recording then fails, the state stays
			// INITAILIZED and no FAILED line is written, but the exception still propagates.
			m_state = InitializationState.INITAILIZED;
			recordStatus(initTag, m_componentTag, endTime - startTime);
		} finally {
			// This runs for any throwable, including one from beforeInitialize, in which case no
			// start line was written. The failure continues to propagate after the FAILED line.
			if (m_state != InitializationState.INITAILIZED) {
				m_state = InitializationState.INITAILIZED_FAILED;
				context.out("initializing FAILED '" + initTag + "' }");
			}
		}
	}

	/**
	 * Called by {@link #initialize} before the start line is written; does
	 * nothing unless overridden.
	 */
	protected void beforeInitialize(InitializationContext context) {
	}

	/**
	 * Initializes the modules and then notifies the managers that asked for
	 * it.
	 *
	 * @throws InitializationException if a module failed
	 */
	protected abstract void initializeModules(InitializationContext context)
		throws InitializationException;

	/**
	 * Shuts the modules down with {@link #shutdownModules}; the state becomes
	 * SHUTDOWN, or SHUTDOWN_FAILED if that fails.
	 *
	 * @throws NullPointerException if context is null
	 * @see InitializationProcessorIntf#shutdown(InitializationContext)
	 */
	public synchronized void shutdown(InitializationContext context) {
		if (context == null) {
			throw new NullPointerException();
		}
		try {
			shutdownModules(context);
			m_state = InitializationState.SHUTDOWN;
		} finally {
			// Any throwable from shutdownModules leaves SHUTDOWN_FAILED and is passed on.
			if (m_state != InitializationState.SHUTDOWN) {
				m_state = InitializationState.SHUTDOWN_FAILED;
			}
		}
	}

	/**
	 * Shuts the initialized modules down, in reverse order.
	 */
	protected abstract void shutdownModules(InitializationContext context);

	/**
	 * Records the first module that failed as the server's error module.
	 */
	static void moduleFailed(String moduleName) {
		// The lock makes the check and the set atomic among callers of this method, so the first
		// failure recorded wins.
		synchronized (RuntimeContext.class) {
			if (RuntimeContext.getErrorModule() == null) {
				RuntimeContext.setErrorModule(moduleName);
			}
		}
	}

	/**
	 * Adds the time of an initialization to the InitializationStatus page.
	 */
	private static void recordStatus(String initTag, String componentTag, long time) {
		Map<String, Object> prop = new HashMap<String, Object>(3);
		prop.put("InitTag", initTag);
		if (componentTag != null && componentTag.length() > 0) {
			prop.put("ComponentTag", componentTag);
		}
		// The time is stored as a String.
		prop.put("InitProcessorTime", "" + time);
		InitializationStatus status = InitializationStatus.getInstance();
		// Processors in different threads may record at the same time.
		synchronized (status) {
			status.addProperty(prop);
		}
		Registration.registerComponent(status);
	}
}
