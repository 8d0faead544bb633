package com.ebay.kernel.initialization;

import com.ebay.kernel.component.Registration;
import com.ebay.kernel.context.RuntimeContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Initializes modules one after the other on the calling thread. Every module
 * comes after the modules it depends on; apart from that the modules keep the
 * order of the list (a depth-first walk of the top-level modules and their
 * dependencies). Shutdown goes in the reverse order.
 */
public abstract class BaseInitializationProcessor implements InitializationProcessorIntf {

	private final List<ModuleInterface> m_initOrder;

	/** How many modules of m_initOrder were handed to their manager; shutdown starts there. */
	private int m_highestInitIndex = 0;

	private InitializationState m_state = InitializationState.PRISTINE;

	private final String m_tag;

	private final String m_componentTag;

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
		if (topLevelModules == null || topLevelModules.length == 0) {
			throw new EmptyModuleSetException();
		}
		m_tag = tag == null ? "" : tag;
		m_componentTag = componentTag == null ? "" : componentTag;
		m_initOrder = calcInitOrder(topLevelModules);
	}

	/**
	 * Lists every module reachable from the top-level modules, each after its
	 * dependencies.
	 */
	static List<ModuleInterface> calcInitOrder(ModuleInterface[] topLevelModules)
		throws InvalidModuleSetException
	{
		List<ModuleInterface> order = new ArrayList<ModuleInterface>();
		Map<ModuleInterface, Boolean> done = new IdentityHashMap<ModuleInterface, Boolean>();
		List<ModuleInterface> path = new ArrayList<ModuleInterface>();
		for (ModuleInterface module : topLevelModules) {
			if (module == null) {
				throw new NullModuleException();
			}
			visit(module, order, done, path);
		}
		return order;
	}

	private static void visit(ModuleInterface module, List<ModuleInterface> order,
		Map<ModuleInterface, Boolean> done, List<ModuleInterface> path)
		throws InvalidModuleSetException
	{
		if (done.containsKey(module)) {
			return;
		}
		int pathIndex = indexOf(path, module);
		if (pathIndex >= 0) {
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
				if (dependentModule == null) {
					throw new NullModuleException("parent:  '" + module.getClass().getName()
						+ "', check to make sure that the module is not refering to itself");
				}
				visit(dependentModule, order, done, path);
			}
		}
		path.remove(path.size() - 1);
		done.put(module, Boolean.TRUE);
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
	 * Initializes the modules in order. The first module that fails stops the
	 * initialization: its name is recorded as the server's error module
	 * (RuntimeContext) and an InitializationException naming it is thrown.
	 * Once all modules are initialized, the managers that asked for it are
	 * notified.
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
		String initTag = m_tag.equals("") ? getClass().getName() : m_tag;
		try {
			context.out("initializing '" + initTag + "' {");
			long startTime = System.currentTimeMillis();
			List<InitializationManagerInterface> notifyUponInitDone =
				new ArrayList<InitializationManagerInterface>();
			for (int i = 0; i < m_initOrder.size(); i++) {
				ModuleInterface module = m_initOrder.get(i);
				InitializationManagerInterface initManager = module.getInitializationManager();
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
				if (initManager.isNotifyUponInitDone()) {
					notifyUponInitDone.add(initManager);
				}
			}
			for (InitializationManagerInterface initManager : notifyUponInitDone) {
				initManager.notifyInitDone();
			}
			long endTime = System.currentTimeMillis();
			context.out("initializing '" + initTag + "' } DONE - time " + (endTime - startTime) + "ms");
			m_state = InitializationState.INITAILIZED;
			recordStatus(initTag, m_componentTag, endTime - startTime);
		} finally {
			if (m_state != InitializationState.INITAILIZED) {
				m_state = InitializationState.INITAILIZED_FAILED;
				context.out("initializing FAILED '" + initTag + "' }");
			}
		}
	}

	/**
	 * Records the first module that failed as the server's error module.
	 */
	static void moduleFailed(String moduleName) {
		synchronized (RuntimeContext.class) {
			if (RuntimeContext.getErrorModule() == null) {
				RuntimeContext.setErrorModule(moduleName);
			}
		}
	}

	/**
	 * Adds the time of an initialization to the InitializationStatus page.
	 */
	static void recordStatus(String initTag, String componentTag, long time) {
		Map<String, Object> prop = new HashMap<String, Object>(3);
		prop.put("InitTag", initTag);
		if (componentTag != null && componentTag.length() > 0) {
			prop.put("ComponentTag", componentTag);
		}
		prop.put("InitProcessorTime", "" + time);
		InitializationStatus status = InitializationStatus.getInstance();
		synchronized (status) {
			status.addProperty(prop);
		}
		Registration.registerComponent(status);
	}

	/**
	 * Shuts the modules that were handed to their managers down, in reverse
	 * order. A failure stops the shutdown and is passed on; the module that
	 * failed is the first one of the next call.
	 *
	 * @throws NullPointerException if context is null
	 * @see InitializationProcessorIntf#shutdown(InitializationContext)
	 */
	public synchronized void shutdown(InitializationContext context) {
		if (context == null) {
			throw new NullPointerException();
		}
		try {
			while (m_highestInitIndex > 0) {
				ModuleInterface module = m_initOrder.get(m_highestInitIndex - 1);
				module.getInitializationManager().doShutdown(context);
				m_highestInitIndex--;
			}
			m_state = InitializationState.SHUTDOWN;
		} finally {
			if (m_state != InitializationState.SHUTDOWN) {
				m_state = InitializationState.SHUTDOWN_FAILED;
			}
		}
	}
}
