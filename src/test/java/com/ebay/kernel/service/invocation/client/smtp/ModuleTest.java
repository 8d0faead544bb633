package com.ebay.kernel.service.invocation.client.smtp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.ebay.kernel.initialization.ParallelInitializationContext;

/**
 * Job V3 (startup): initializing the smtp Module reads PoolConfig.properties and sets up a
 * connection pool for each logical host it names, with the settings of
 * DefaultSmtpConnectionConfig.xml.
 */
public class ModuleTest {

	@Test
	public void initializeSetsUpThePoolsOfPoolConfig() {
		// Runs the same initialization as at start-up; afterwards the pool manager must know the
		// "default" logical host.
		Module.getInstance().getInitializationManager().doInitialize(new ParallelInitializationContext());

		// On failure, the message lists every logical host the manager does know.
		assertTrue(Arrays.toString(SmtpConnectionPoolMgr.getInstance().getAllLogicalHosts()),
			Arrays.asList(SmtpConnectionPoolMgr.getInstance().getAllLogicalHosts()).contains("default"));
		assertNotNull(SmtpConnectionPoolMgr.getInstance().getSmtpConnectionMgr("default"));
	}
}
