/*
 * Reports invocation counters for every adapter returned by
 * SvcInvocationActionManagerAdapter.getAllAdapters, either as XML or as registered component
 * properties. getAllSvcInvcInfoAsXml walks the adapters, optionally keeping only one exact class
 * name, and renders each through getSvcInvcInfoAsXmlElement. When nothing is filtered, it also
 * lists the distinct adapter class names. registerComponentStatus registers two components: one
 * with request and connection counters for every adapter, and one with MUX-specific counters for
 * MuxSvcInvocationActionManager adapters. Each report reads the adapters afresh at call time.
 */
package com.ebay.kernel.service.invocation.report;

import com.ebay.kernel.component.ComponentStatus;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.service.invocation.SvcInvocationConfig;
import com.ebay.kernel.service.invocation.actionmanager.SvcInvocationActionManagerAdapter;
import com.ebay.kernel.service.invocation.client.socket.mux.MuxSvcInvocationActionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class used for tracking service invocation information for each
 * SvcInvocationActionManagerAdapter instance.
 * 
 */
public class SvcInvcInfo {

	/**
	 * Gets information about service invocation as XML
	 * 
	 * @return Information about service invocation as XML
	 */
	public static String getAllSvcInvcInfoAsXml(String xslHref) {
		// Passing null as siamType means no filtering, and the SiamTypes section is then included.
		return getAllSvcInvcInfoAsXml(xslHref, null);
	}

	/**
	 * Gets information about service invocation as XML
	 * @param xslHref
	 * @param siamType type of siam, e.g. com.ebay.kernel.service.invocation.client.socket.mux.MuxSvcInvocationActionManager
	 * @return Information about service invocation as XML
	 */
	public static String getAllSvcInvcInfoAsXml(String xslHref, String siamType) {
		StringBuilder buff = new StringBuilder();
		buff.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");

		if (xslHref != null) {
			buff.append("<?xml-stylesheet type=\"text/xsl\" href=\"").append(
					xslHref).append("\"?>");
		}

		buff.append("<SvcInvcInfo>");
		buff.append("<services>");
		Iterator itr = SvcInvocationActionManagerAdapter.getAllAdapters();
		// Used as a set: keys are adapter class names and values are null, so repeated types
		// collapse to one entry. HashMap order is undefined, so the order of SiamTypes entries may
		// vary between calls.
		Map adapterTypes = new HashMap();
		while (itr.hasNext()) {
			SvcInvocationActionManagerAdapter adapter = (SvcInvocationActionManagerAdapter) itr
					.next();
			// Matching compares against the runtime class's fully qualified name. A siamType of
			// the MUX class name therefore keeps only adapters whose class is exactly that, not
			// its subclasses.
			if (siamType != null){
				if(siamType.equals(adapter.getClass().getName())){
					buff.append(getSvcInvcInfoAsXmlElement(adapter));
				}
			}
			else{
				buff.append(getSvcInvcInfoAsXmlElement(adapter));
				// Types are collected only on the unfiltered path, since a filtered report shows
				// one type at most.
				adapterTypes.put(adapter.getClass().getName(), null);
			}
		}

		buff.append("</services>");
		// The SiamTypes block is left out when filtering or when there are no adapters, so an
		// empty registry yields <SvcInvcInfo><services></services></SvcInvcInfo>.
		if (siamType == null && !adapterTypes.isEmpty()) {
			// append siam type info
			buff.append("<SiamTypes>");
			for (itr = adapterTypes.keySet().iterator(); itr.hasNext();) {
				// Each class name becomes an empty element name; dots are legal in XML names, so a
				// fully qualified name works as is.
				buff.append("<").append(itr.next()).append("/>");
			}
			buff.append("</SiamTypes>");
		}
		buff.append("</SvcInvcInfo>");
		return buff.toString();
	}

	/**
	 * Get information about service invocation as an XML element
	 */
	public static String getSvcInvcInfoAsXmlElement(
			SvcInvocationActionManagerAdapter adapter) {
		// The adapter must return a non-null config, because its name and category are read below.
		SvcInvocationConfig config = adapter.getSvcConfig();
		StringBuilder buff = new StringBuilder();
		// The counters are written in a fixed order: totals, then previous window, then current
		// window, then the window length in seconds. Adapter-specific extra elements are inserted
		// just before category, and a null category is written as an empty element.
		buff.append("<service>")
				.append("<name>")
				.append(config.getSvcName())
				.append("</name>")
				.append("<TotalNumSvcInvc>")
				.append(adapter.getTotalNumSvcInvc())
				.append("</TotalNumSvcInvc>")
				.append("<TotalNumFailure>")
				.append(adapter.getTotalNumFailure())
				.append("</TotalNumFailure>")
				.append("<NumSvcInvcInPreviousWindow>")
				.append(adapter.getNumSvcInvcInPreviousWindow())
				.append("</NumSvcInvcInPreviousWindow>")
				.append("<NumFailureInPreviousWindow>")
				.append(adapter.getNumFailureInPreviousWindow())
				.append("</NumFailureInPreviousWindow>")
				.append("<NumSvcInvcInCurrentWindow>")
				.append(adapter.getNumSvcInvcInCurrentWindow())
				.append("</NumSvcInvcInCurrentWindow>")
				.append("<NumFailureInCurrentWindow>")
				.append(adapter.getNumFailureInCurrentWindow())
				.append("</NumFailureInCurrentWindow>")
				.append("<InfoCollectionWindowInSec>")
				.append(adapter.getInfoCollectionWindowInSec())
				.append("</InfoCollectionWindowInSec>")
				.append(adapter.getExtraDataAsXmlElements())
				.append("<category>")
				.append(config.getConfigCategoryId() == null ? "" : config
						.getConfigCategoryId()).append("</category>").append(
						"</service>");
		return buff.toString();
	}

	/**
	 * Register components to gather the service invocation related
	 * statistics.
	 */
	public static void registerComponentStatus() {
		// Its alias, serviceclientinvocation, is the second child listed by
		// ServiceInvocationClientCombinedStatus.
		ComponentStatus component = new ComponentStatus() {
			@Override
			public String getName() {
				return "Service Client Invocation";
			}

			@Override
			public List<Map<String,Object>> getProperties() {
				// Every value except Name is turned into a String by concatenating it with "", so
				// consumers see text rather than numbers.
				List<Map<String,Object>> propList = new ArrayList<Map<String,Object>>();
				Iterator itr = SvcInvocationActionManagerAdapter
						.getAllAdapters();
				while (itr.hasNext()) {
					Map<String,Object> prop = new HashMap<String,Object>();
					SvcInvocationActionManagerAdapter adapter = (SvcInvocationActionManagerAdapter) itr
							.next();
					SvcInvocationConfig config = adapter.getSvcConfig();
					prop.put("Name", config.getSvcName());
					prop.put("Total Num Svc Invc", ""
							+ adapter.getTotalNumSvcInvc());
					prop.put("Total Num Failure", ""
							+ adapter.getTotalNumFailure());
					prop.put("Num Svc Invc In Previous Window", ""
							+ adapter.getNumSvcInvcInPreviousWindow());
					prop.put("Num Failure In Previous Window", ""
							+ adapter.getNumFailureInPreviousWindow());
					prop.put("Num Svc Invc In Current Window", ""
							+ adapter.getNumSvcInvcInCurrentWindow());
					prop.put("Num Failure In Current Window", ""
							+ adapter.getNumFailureInCurrentWindow());
					prop.put("Info Collection Window In Sec", ""
							+ adapter.getInfoCollectionWindowInSec());

					// Now add info about external connection established with
					// target systems
					prop.put("Total Num Conn Invc", ""
							+ adapter.getTotalNumConnectionRequest());
					// Connection counters follow the same total, previous-window and
					// current-window pattern as the request counters above.
					prop.put("Total Num Conn Failure", ""
							+ adapter.getTotalNumConnectionFailure());
					prop.put("Num Conn Invc In Previous Window", ""
							+ adapter.getNumConnectionInvcInPreviousWindow());
					prop.put("Num Conn Failure In Previous Window", ""
							+ adapter.getNumConnectionFailureInPreviousWindow());
					prop.put("Num Conn Invc In Current Window", ""
							+ adapter.getNumConnectionInvcInCurrentWindow());
					prop.put("Num Conn Failure In Current Window", ""
							+ adapter.getNumConnectionFailureInCurrentWindow());

					// A null category becomes "" here, matching the XML element form.
					prop
							.put("Category Id", config.getConfigCategoryId() == null ? ""
									: config.getConfigCategoryId());
					propList.add(prop);
				}
				return propList;
			}

			@Override
			public String getStatus() {
				return "created";
			}

			@Override
			public String getAlias() {
				return "serviceclientinvocation";
			}
		};
		Registration.registerComponent(component);

		// A separate component with its own alias, muxserviceclientinvocation, that reports only
		// MUX adapters.
		ComponentStatus muxComponent = new ComponentStatus() {
			@Override
			public String getName() {
				return "MUX Service Client Invocation";
			}

			@Override
			public List getProperties() {
				// Unlike the first component, values here are boxed Integers, so a consumer gets
				// numbers rather than strings.
				List propList = new ArrayList();
				Iterator itr = SvcInvocationActionManagerAdapter
						.getAllAdapters();
				while (itr.hasNext()) {
					// A map is built for every adapter, but only MUX adapters add theirs to the
					// list. When there are no MUX adapters, the result is an empty list.
					Map prop = new HashMap();
					SvcInvocationActionManagerAdapter adapter = (SvcInvocationActionManagerAdapter) itr
							.next();
					// instanceof also accepts subclasses, unlike the exact class-name match in
					// getAllSvcInvcInfoAsXml.
					if (adapter instanceof MuxSvcInvocationActionManager) {
						MuxSvcInvocationActionManager muxAdapter = (MuxSvcInvocationActionManager) adapter;
						// All the counters below come from this one collector, read in three
						// groups: running totals, previous window and current window.
						MuxSvcInvocationActionManager.MuxInfoCollector mic = muxAdapter.getInfoCollector();
						SvcInvocationConfig config = muxAdapter.getSvcConfig();
						prop.put("Name", config.getSvcName());
						prop.put("ClientTimeoutsTotal", new Integer(mic
								.getClientTimeoutsTotal()));
						prop.put("ConnectionFailuresTotal", new Integer(mic
								.getConnectionFailuresTotal()));
						prop.put("ConnectionTimeoutsTotal", new Integer(mic
								.getConnectionTimeoutsTotal()));
						prop.put("ConnectionSuccessTotal", new Integer(mic
								.getConnectionSuccessTotal()));
						prop.put("DecodeErrorsTotal", new Integer(mic
								.getDecodeErrorsTotal()));
						prop.put("EncodeErrorsTotal", new Integer(mic
								.getEncodeErrorsTotal()));
						prop.put("ReadErrorsTotal", new Integer(mic
								.getReadErrorsTotal()));
						prop.put("ReadIOErrorsTotal", new Integer(mic
								.getReadIOErrorsTotal()));
						prop.put("RnfeTotal", new Integer(mic
								.getRnfeTotal()));
						prop.put("SelectorFailuresTotal", new Integer(mic
								.getSelectorFailuresTotal()));
						prop.put("ServerTimeoutsTotal", new Integer(mic
								.getServerTimeoutsTotal()));
						prop.put("SuccessTotal", new Integer(mic
								.getSuccessTotal()));
						prop.put("WriteErrorsTotal", new Integer(mic
								.getWriteErrorsTotal()));
						prop.put("WriteIOErrorsTotal", new Integer(mic
								.getWriteIOErrorsTotal()));

						// These are the same counters as the totals group, limited to the previous
						// collection window.
						prop.put("ClientTimeoutsInPrevWindow", new Integer(mic
								.getClientTimeoutsInPrevWindow()));
						prop.put("ConnectionFailuresInPrevWindow", new Integer(mic
								.getConnectionFailuresInPrevWindow()));
						prop.put("ConnectionSuccessInPrevWindow", new Integer(mic
								.getConnectionSuccessInPrevWindow()));
						prop.put("ConnectionTimeoutsInPrevWindow", new Integer(mic
								.getConnectionTimeoutsInPrevWindow()));
						prop.put("DecodeErrorsInPrevWindow", new Integer(mic
								.getDecodeErrorsInPrevWindow()));
						prop.put("EncodeErrorsInPrevWindow", new Integer(mic
								.getEncodeErrorsInPrevWindow()));
						prop.put("ReadErrorsInPrevWindow", new Integer(mic
								.getReadErrorsInPrevWindow()));
						prop.put("ReadIOErrorsInPrevWindow", new Integer(mic
								.getReadIOErrorsInPrevWindow()));
						prop.put("RnfeInPrevWindow", new Integer(mic
								.getRnfeInPrevWindow()));
						prop.put("SelectorFailuresInPrevWindow", new Integer(mic
								.getSelectorFailuresInPrevWindow()));
						prop.put("ServerTimeoutsInPrevWindow", new Integer(mic
								.getServerTimeoutsInPrevWindow()));
						prop.put("SuccessInPrevWindow", new Integer(mic
								.getSuccessInPrevWindow()));
						prop.put("WriteErrorsInPrevWindow", new Integer(mic
								.getWriteErrorsInPrevWindow()));
						prop.put("WriteIOErrorsInPrevWindow", new Integer(mic
								.getWriteIOErrorsInPrevWindow()));

						// These are the same counters again, for the current collection window.
						prop.put("ClientTimeoutsInCurrentWindow", new Integer(mic
								.getClientTimeoutsInCurrentWindow()));
						prop.put("ConnectionFailuresInCurrentWindow", new Integer(mic
								.getConnectionFailuresInCurrentWindow()));
						prop.put("ConnectionSuccessInCurrentWindow", new Integer(mic
								.getConnectionSuccessInCurrentWindow()));
						prop.put("ConnectionTimeoutsInCurrentWindow", new Integer(mic
								.getConnectionTimeoutsInCurrentWindow()));
						prop.put("DecodeErrorsInCurrentWindow", new Integer(mic
								.getDecodeErrorsInCurrentWindow()));
						prop.put("EncodeErrorsInCurrentWindow", new Integer(mic
								.getEncodeErrorsInCurrentWindow()));
						prop.put("ReadErrorsInCurrentWindow", new Integer(mic
								.getReadErrorsInCurrentWindow()));
						prop.put("ReadIOErrorsInCurrentWindow", new Integer(mic
								.getReadIOErrorsInCurrentWindow()));
						prop.put("RnfeInCurrentWindow", new Integer(mic
								.getRnfeInCurrentWindow()));
						prop.put("SelectorFailuresInCurrentWindow", new Integer(mic
								.getSelectorFailuresInCurrentWindow()));
						prop.put("ServerTimeoutsInCurrentWindow", new Integer(mic
								.getServerTimeoutsInCurrentWindow()));
						prop.put("SuccessInCurrentWindow", new Integer(mic
								.getSuccessInCurrentWindow()));
						prop.put("WriteErrorsInCurrentWindow", new Integer(mic
								.getWriteErrorsInCurrentWindow()));
						prop.put("WriteIOErrorsInCurrentWindow", new Integer(mic
								.getWriteIOErrorsInCurrentWindow()));

						// A null category is reported as "", as in the first component.
						prop.put("Category Id", config.getConfigCategoryId() == null ? ""
								: config.getConfigCategoryId());
						propList.add(prop);
					}
				}

				return propList;
			}

			@Override
			public String getStatus() {
				return "created";
			}

			@Override
			public String getAlias() {
				return "muxserviceclientinvocation";
			}
		};
		// Both components are registered on every call, each as a newly built anonymous object.
		Registration.registerComponent(muxComponent);
	}
}
