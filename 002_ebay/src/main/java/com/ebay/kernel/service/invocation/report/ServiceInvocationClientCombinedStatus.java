/*
 * Publishes a single status component named "Service Client" that groups the service-client
 * reports by child alias. The instance is built when the class initializes. Its constructor
 * registers itself and then has SvcInvcClientStatus and SvcInvcInfo register their own components,
 * so one class load sets up the whole group. Every getter returns a constant, and the property
 * list is always empty.
 */
package com.ebay.kernel.service.invocation.report;

import com.ebay.kernel.component.ComplexComponentStatus;
import com.ebay.kernel.component.Registration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ServiceInvocationClientCombinedStatus implements ComplexComponentStatus {

	/**
	 * Built eagerly, so the constructor's registrations run when the class is first initialized,
	 * not when getInstance is first called.
	 */
	private static final ServiceInvocationClientCombinedStatus INSTANCE = new ServiceInvocationClientCombinedStatus();
	public static final String COMPONENT_NAME = "Service Client";
	private static final String COMPONENT_ALIAS = "ServiceClient";
	private static final String COMPONENT_STATUS = "Created";
	/**
	 * The first two aliases match the aliases of the components registered by SvcInvcClientStatus
	 * and SvcInvcInfo.
	 */
	private static final List<String> childComponents =
			Collections.unmodifiableList(Arrays.asList("serviceclientstatus", "serviceclientinvocation", "NioSvcInvStatistics"));
		
	/**
	 * Private so that the eager INSTANCE is the only caller, which keeps this registration
	 * sequence to one run.
	 */
	private ServiceInvocationClientCombinedStatus() {
		Registration.registerComponent(this);
		SvcInvcClientStatus.registerComponentStatus();
		SvcInvcInfo.registerComponentStatus();
	}

	public static ServiceInvocationClientCombinedStatus getInstance() {
		return INSTANCE;
	}

	@Override
	public String getName() {
		return COMPONENT_NAME;
	}

	@Override
	public String getAlias() {
		return COMPONENT_ALIAS;
	}

	@Override
	public String getStatus() {
		return COMPONENT_STATUS;
	}
	
	@Override
	public List getProperties() {
		return Collections.emptyList();
	}

	@Override
	public List<String> getComponentStatuses() {
		return childComponents;
	}
}
