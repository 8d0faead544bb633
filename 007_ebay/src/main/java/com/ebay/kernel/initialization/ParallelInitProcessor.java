package com.ebay.kernel.initialization;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.message.Args;
import com.ebay.kernel.message.Message;
import com.ebay.kernel.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Initializes modules on a pool of threads: a module starts as soon as all the
 * modules it depends on have finished, so independent modules run side by side
 * (the "new parallel" initialization, system property com.ebay.ParallelInit).
 * Each module runs as a {@link CallableModule}. Shutdown goes in the reverse
 * order in which the modules finished.
 */
public class ParallelInitProcessor extends AbstractInitializationProcessor {

	private static final Logger s_logger = Logger.getInstance(ParallelInitProcessor.class);

	/** The modules to initialize, each after its dependencies. */
	private final List<CallableModule> m_initOrder = new ArrayList<CallableModule>();

	/** For each module, the modules it depends on. */
	private final Map<CallableModule, Set<CallableModule>> m_dependencies =
		new HashMap<CallableModule, Set<CallableModule>>();

	/** The modules that finished their initialization, in the order they finished. */
	private final List<CallableModule> m_initialized = new ArrayList<CallableModule>();

	/**
	 * @param topLevelModules the modules to initialize; the modules they depend
	 *        on are initialized too
	 * @param initTag names this initialization in the output, "" for the class name
	 * @param componentTag names the part of the start-up this initialization
	 *        belongs to in the status page, "" for none
	 * @param context the context the modules are initialized with
	 * @throws InvalidModuleSetException if there are no modules, a module is
	 *         null, or the dependencies form a cycle
	 */
	public ParallelInitProcessor(ModuleInterface[] topLevelModules, String initTag,
		String componentTag, InitializationContext context) throws InvalidModuleSetException
	{
		super(topLevelModules, initTag, componentTag);
		// Keyed by identity, so two modules that are equal() but distinct objects keep their own
		// dependency lists.
		Map<ModuleInterface, ModuleInterface[]> dependentModules =
			new IdentityHashMap<ModuleInterface, ModuleInterface[]>();
		Map<ModuleInterface, CallableModule> callables = new IdentityHashMap<ModuleInterface, CallableModule>();
		for (ModuleInterface module : calcInitOrder(topLevelModules, dependentModules)) {
			// Each module comes after its dependencies, so their callables exist already.
			CallableModule callable = new CallableModule(context, module);
			callable.setVisited(true);
			// A set, so a dependency listed twice counts only once in the unfinished counts of
			// initializeModules; insertion order is kept.
			Set<CallableModule> dependencies = new LinkedHashSet<CallableModule>();
			ModuleInterface[] modules = dependentModules.get(module);
			if (modules != null) {
				for (ModuleInterface dependentModule : modules) {
					dependencies.add(callables.get(dependentModule));
				}
			}
			callables.put(module, callable);
			m_dependencies.put(callable, dependencies);
			m_initOrder.add(callable);
		}
	}

	/**
	 * Initializes the modules on a thread pool, each once its dependencies have
	 * finished. After the first failure no further module is started; the
	 * running ones are waited for, and an InitializationException naming the
	 * failed modules is thrown. Failures that modules' own parallel work
	 * recorded in a {@link ParallelInitializationContext} fail the
	 * initialization too. Then the managers that asked for it are notified.
	 */
	protected void initializeModules(InitializationContext context) throws InitializationException {
		// At most one thread per module and at most processors + 1: 3 modules on 8 cores give 3
		// threads, 40 modules give 9. m_initOrder must not be empty, since a pool size of 0 is
		// rejected.
		int poolSize = Math.min(m_initOrder.size(), Runtime.getRuntime().availableProcessors() + 1);
		ExecutorService pool = Executors.newFixedThreadPool(poolSize, new InitThreadFactory());
		try {
			// Modules waiting for dependencies, with the count of unfinished ones.
			Map<CallableModule, Integer> waiting = new HashMap<CallableModule, Integer>();
			ExecutorCompletionService<CallableModule> completion =
				new ExecutorCompletionService<CallableModule>(pool);
			Map<Future<CallableModule>, CallableModule> running =
				new HashMap<Future<CallableModule>, CallableModule>();
			for (CallableModule callable : m_initOrder) {
				callable.addContext(context);
				int unfinished = 0;
				for (CallableModule dependency : m_dependencies.get(callable)) {
					// A dependency finished by an earlier call counts as done, so a repeated call
					// starts only what is left.
					if (!m_initialized.contains(dependency)) {
						unfinished++;
					}
				}
				if (m_initialized.contains(callable)) {
					continue;
				}
				if (unfinished == 0) {
					running.put(completion.submit(callable), callable);
				} else {
					waiting.put(callable, Integer.valueOf(unfinished));
				}
			}

			List<CallableModule> failedModules = new ArrayList<CallableModule>();
			List<Throwable> failures = new ArrayList<Throwable>();
			// Ends once nothing runs; modules still waiting then, behind a failed dependency, are
			// never started.
			while (!running.isEmpty()) {
				Future<CallableModule> future = completion.take();
				CallableModule callable = running.remove(future);
				try {
					// The module's exception arrives wrapped in ExecutionException; its cause is
					// kept at the same index as the module in failedModules.
					future.get();
				} catch (ExecutionException e) {
					failedModules.add(callable);
					failures.add(e.getCause());
					continue;
				}
				// Recorded even after an earlier failure, so modules that did finish are still
				// shut down by shutdownModules.
				m_initialized.add(callable);
				context.out("initialized module " + callable);
				// After the first failure no dependent is started; the loop only drains the
				// modules already running.
				if (!failedModules.isEmpty()) {
					continue;
				}
				// Walking m_initOrder starts the modules freed by the same completion in init
				// order.
				for (CallableModule dependent : m_initOrder) {
					Integer unfinished = waiting.get(dependent);
					if (unfinished == null || !m_dependencies.get(dependent).contains(callable)) {
						continue;
					}
					// This was its last unfinished dependency: a count of 2 becomes 1 on the first
					// finish, and the module starts on the second.
					if (unfinished.intValue() == 1) {
						waiting.remove(dependent);
						running.put(completion.submit(dependent), dependent);
					} else {
						waiting.put(dependent, Integer.valueOf(unfinished.intValue() - 1));
					}
				}
			}

			// Module failures take precedence; parallel-work failures are then not checked.
			if (!failedModules.isEmpty()) {
				throwModuleFailures(failedModules, failures);
			}
			checkParallelWork(context);

			// Reached only when every module and all parallel work succeeded; managers are
			// notified in init order on this thread.
			for (CallableModule callable : m_initOrder) {
				InitializationManagerInterface initManager = callable.getModule().getInitializationManager();
				if (initManager.isNotifyUponInitDone()) {
					initManager.notifyInitDone();
				}
			}
		} catch (InterruptedException e) {
			// Interruption while waiting ends the initialization; the finally block interrupts the
			// modules still running.
			throw new InitializationException(e);
		} finally {
			pool.shutdownNow();
		}
	}

	/**
	 * Logs each failure, an Error at FATAL and others at ERROR, reports the first failed module,
	 * and always throws. The two lists are aligned by index.
	 */
	private void throwModuleFailures(List<CallableModule> failedModules, List<Throwable> failures) {
		StringBuilder failed = new StringBuilder();
		for (int i = 0; i < failedModules.size(); i++) {
			Throwable exception = failures.get(i);
			String complaint = failedModules.get(i) + " had exception "
				+ StringUtils.serializeStackTrace(exception);
			if (i > 0) {
				failed.append(", ");
			}
			failed.append(complaint);
			s_logger.log(exception instanceof Error ? LogLevel.FATAL : LogLevel.ERROR, complaint);
		}
		moduleFailed(failedModules.get(0).toString());
		Message message = new Message(MessageId.EXCEPTION_OCCURED_DURING_INITIALIZATION,
			Args.with(failed.toString()));
		throw new InitializationException(message);
	}

	/**
	 * Does nothing unless the context is a ParallelInitializationContext with recorded failures;
	 * otherwise logs them all and throws.
	 */
	private void checkParallelWork(InitializationContext context) {
		if (!(context instanceof ParallelInitializationContext)) {
			return;
		}
		ParallelInitializationContext.WorkExceptionIterator iter =
			((ParallelInitializationContext)context).getWorkExceptions();
		if (!iter.hasNext()) {
			return;
		}
		StringBuilder failed = new StringBuilder();
		while (iter.hasNext()) {
			ParallelInitializationContext.WorkExceptionInfo info = iter.next();
			String complaint = info.getWorkTag() + " had exception "
				+ StringUtils.serializeStackTrace(info.getException());
			failed.append(complaint);
			if (iter.hasNext()) {
				failed.append(", ");
			}
			s_logger.log(info.getException() instanceof Error ? LogLevel.FATAL : LogLevel.ERROR, complaint);
		}
		throw new InitializationException(new Message(MessageId.PARALLEL_WORK_EXCEPTION,
			Args.with(failed.toString())));
	}

	/**
	 * Lists the modules in their init order before the start line.
	 */
	protected void beforeInitialize(InitializationContext context) {
		context.out("module init order:");
		for (int i = 0; i < m_initOrder.size(); i++) {
			context.out(i + ":  " + m_initOrder.get(i));
		}
	}

	/**
	 * Shuts the initialized modules down in the reverse order in which they
	 * finished. A failure stops the shutdown and is passed on; the module that
	 * failed is the first one of the next call.
	 */
	protected void shutdownModules(InitializationContext context) {
		while (!m_initialized.isEmpty()) {
			CallableModule callable = m_initialized.get(m_initialized.size() - 1);
			callable.getModule().getInitializationManager().doShutdown(context);
			// Removed only after doShutdown returns, so a module whose shutdown throws stays last
			// and comes first in the next call.
			m_initialized.remove(m_initialized.size() - 1);
		}
	}

	/**
	 * Names the pool threads "ParallelInit-n".
	 */
	private static class InitThreadFactory implements ThreadFactory {

		/**
		 * Shared by all pools, so numbering continues from one pool to the next.
		 */
		private static final AtomicInteger s_count = new AtomicInteger();

		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ParallelInit-" + s_count.incrementAndGet());
			// Daemon threads do not keep the JVM running if a module never returns.
			thread.setDaemon(true);
			return thread;
		}
	}
}
