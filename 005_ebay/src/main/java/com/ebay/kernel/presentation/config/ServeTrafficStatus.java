/*
 * Defines three traffic statuses, each with a numeric id and a name, plus one shared converter
 * that turns configuration strings into statuses and statuses back into strings. convert treats
 * null or empty input as DISABLED, then matches the three names ignoring case, and otherwise reads
 * the text as an id for get.
 */
package com.ebay.kernel.presentation.config;

import com.ebay.kernel.BaseEnum;
import com.ebay.kernel.configuration.ObjectTypeConverter;

/**
 * A type safe enum to represent ServeTraffic Status, which indicates whether this server is serving real traffic or not.
 */
public class ServeTrafficStatus extends BaseEnum {

	private static final long serialVersionUID = -8838913789562095159L;

	static final ServeTrafficStatus DISABLED = new ServeTrafficStatus(1, "TrafficDisabled");
	public static final ServeTrafficStatus ENABLED = new ServeTrafficStatus(2, "TrafficEnabled");
	public static final ServeTrafficStatus SOFT_MARK_DOWN = new ServeTrafficStatus( 3, "ServeTrafficSoftMarkdown");
	
	private static ObjectTypeConverter s_converter;

	public static final ServeTrafficStatus get(int id) {
		return (ServeTrafficStatus) getEnum(ServeTrafficStatus.class, id);
	}

	private ServeTrafficStatus(int id, String name) {
		super(id, name);
	}

	/**
	 * Synchronized so that concurrent first callers build one converter and share it; later calls
	 * return the cached instance.
	 */
	public static synchronized ObjectTypeConverter getTypeConverter() {
		if (s_converter != null) {
			return s_converter;
		}
		s_converter = new ObjectTypeConverter() {
			@Override
			public Object convert(String strVal) {
				if (strVal == null || strVal.length() == 0) {
					return ServeTrafficStatus.DISABLED; // Default traffic status
				} else if (ServeTrafficStatus.DISABLED.getName().equalsIgnoreCase(strVal)) {
					return ServeTrafficStatus.DISABLED;
				} else if (ServeTrafficStatus.ENABLED.getName().equalsIgnoreCase(strVal)) {
					return ServeTrafficStatus.ENABLED;
				} else if (ServeTrafficStatus.SOFT_MARK_DOWN.getName().equalsIgnoreCase(strVal)) {
					return ServeTrafficStatus.SOFT_MARK_DOWN;
				} else {
					// Text that is neither empty nor a known name must be a decimal id: "2" gives
					// ENABLED, while "abc" makes parseInt throw NumberFormatException.
					int value = Integer.parseInt(strVal);
					return ServeTrafficStatus.get(value);
				}
			}

			// Returns the id as a string; SOFT_MARK_DOWN is reported with the ENABLED id.
			@Override
			public String getStringValue(Object obj) {
				ServeTrafficStatus status;
				if (obj instanceof ServeTrafficStatus) {
					status = (ServeTrafficStatus) obj;
					// Round trip: SOFT_MARK_DOWN is written as "2", which convert reads back as
					// ENABLED, so a soft markdown is lost once it is stored as a string.
					if (status == ServeTrafficStatus.SOFT_MARK_DOWN) {
						status = ServeTrafficStatus.ENABLED;
					}
					return Integer.toString(status.getId());
				}
				return super.getStringValue(obj);
			}
		};
		return s_converter;
	}
}
