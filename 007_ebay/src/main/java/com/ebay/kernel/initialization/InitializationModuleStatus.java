package com.ebay.kernel.initialization;

import com.ebay.kernel.component.ComponentStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Status page of the modules: one row per module created (every
 * {@link BaseModule} adds itself), with its initialization state, whether it
 * may be initialized lazily and the modules it depends on.
 */
public class InitializationModuleStatus implements ComponentStatus {

	private static final InitializationModuleStatus s_instance = new InitializationModuleStatus();

	/**
	 * Guarded by this object's lock, which addModule, getStatus and getProperties all take.
	 * Modules are never removed.
	 */
	private final List<ModuleInterface> m_modules = new ArrayList<ModuleInterface>();

	public static InitializationModuleStatus getInstance() {
		return s_instance;
	}

	private InitializationModuleStatus() {
	}

	/**
	 * Adds a module to the page.
	 */
	synchronized void addModule(ModuleInterface module) {
		m_modules.add(module);
	}

	public String getName() {
		return "Initialization Modules";
	}

	public String getAlias() {
		return "initializationmodules";
	}

	/**
	 * @return "n of m modules initialized"
	 */
	public synchronized String getStatus() {
		int initialized = 0;
		for (ModuleInterface module : m_modules) {
			// Only INITAILIZED counts; failed, pristine and shut-down modules add only to the
			// total. Example: 3 initialized, 1 failed and 1 pristine give "3 of 5 modules
			// initialized".
			if (module.getInitializationManager().getState() == InitializationState.INITAILIZED) {
				initialized++;
			}
		}
		return initialized + " of " + m_modules.size() + " modules initialized";
	}

	public synchronized List getProperties() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(m_modules.size());
		for (ModuleInterface module : m_modules) {
			InitializationManagerInterface manager = module.getInitializationManager();
			// Each row holds four properties.
			Map<String, Object> prop = new HashMap<String, Object>(4);
			prop.put("Module", module.getClass().getName());
			prop.put("State", String.valueOf(manager.getState()));
			prop.put("LazyInitable", String.valueOf(manager.isLazyInitable()));
			StringBuilder dependents = new StringBuilder();
			ModuleInterface[] dependentModules = manager.getDependentModules();
			if (dependentModules != null) {
				for (ModuleInterface dependent : dependentModules) {
					if (dependents.length() > 0) {
						dependents.append(", ");
					}
					// A null dependency shows as "null", so it does not stop the page.
					dependents.append(dependent == null ? "null" : dependent.getClass().getName());
				}
			}
			prop.put("DependentModules", dependents.toString());
			list.add(prop);
		}
		return list;
	}
}
