package com.ebay.raptorio.init.compatibility;

import com.ebay.kernel.initialization.InitializationStatus;

import java.lang.management.ManagementFactory;
import java.util.Date;

/**
 * Tells when the application's initialization started, for figures measured
 * "since start" (e.g. the CPU use of threads on the console's threads page).
 */
public final class InitializationManagerFactory {

	/**
	 * One instance, created when the class loads; the class keeps no state of its own.
	 */
	private static final InitializationManagerFactory s_instance = new InitializationManagerFactory();

	private InitializationManagerFactory() {
	}

	public static InitializationManagerFactory getInstance() {
		return s_instance;
	}

	/**
	 * The start of the initialization is the JVM's start time plus the time
	 * that passed before the kernel's initializer ran (recorded by
	 * PrimordialInitializer in {@link InitializationStatus}); before that is
	 * recorded, it is the JVM's start time.
	 *
	 * @return the time the initialization started
	 */
	public Date getInitStartTime() {
		long jvmStartTime = ManagementFactory.getRuntimeMXBean().getStartTime();
		// Both values are milliseconds: a JVM start of 1,000,000 and 2,500 ms of preprocessing
		// give a Date of 1,002,500.
		return new Date(jvmStartTime + InitializationStatus.getInstance().getPreProcessingTime());
	}
}
