package com.ebay.kernel.executor;

import com.ebay.kernel.configuration.ObjectTypeConverter;

/**
 * Defines executor type.
 *
 */
public enum ExecutorType {
	/**
	 * Cached executor whose thread count grows and shrinks based on the volume.
	 * Properties: Idle timeout (time interval at which inactive threads are terminated)
	 */
	CACHED,

	/**
	 * Bounded executor with explicitly constrained thread count and queue size.
	 * Properties: Core size (minimum number of threads), max size (maximum number of threads), queue size (max depth of queue)
	 */
	BOUNDED,

	/**
	 * Fixed thread count executor whose queue is effectively unbounded.
	 * Properties: Core size (number of threads)
	 */
	FIXED;

	// Unknown values fall back to BOUNDED
	private static final ObjectTypeConverter s_converter = new ObjectTypeConverter() {
		@Override
        public Object convert(String value) {
			// The match ignores case, so "fixed" and "Fixed" both give FIXED.
			for (ExecutorType executorType : ExecutorType.values()) {
				if (executorType.name().equalsIgnoreCase(value)) {
					return executorType;
				}
			}
			// A null or unrecognised value also gives BOUNDED, so a typo in configuration silently
			// selects BOUNDED rather than failing.
			return BOUNDED;
		}
	};

	public static ObjectTypeConverter getTypeConverter() {
		return s_converter;
	}
}
