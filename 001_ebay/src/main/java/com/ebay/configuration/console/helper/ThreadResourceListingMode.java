/*
 * Lists the thread resource listing modes, each paired with a display string. getEnum maps a
 * string back to its mode case-insensitively.
 */
package com.ebay.configuration.console.helper;

/**
 * <p>Types of resource utilization output, such as snapshot mode and compact mode.</p>
 */
enum ThreadResourceListingMode {
  NORMAL("Normal"),
  COMPACT("Compact"),
  SNAPSHOT("Snapshot"),
  SORTBYTOTAL("SortByTotal"),
  DEADLOCK("DeadLock");

  private final String value;

  ThreadResourceListingMode(String value) {
	this.value = value;
  }

  String getValue() {
	return value;
  }

  /**
   * Performs a linear search over values(). For example, "snapshot" returns SNAPSHOT, while an
   * unknown or null string returns null.
   */
  static ThreadResourceListingMode getEnum(String value) {
	final ThreadResourceListingMode[] vals = ThreadResourceListingMode.values();
	for (int i = 0; i < vals.length; i++) {
	  if (vals[i].getValue().equalsIgnoreCase(value)) {
		return vals[i];
	  }
	}
	return null;
  }
}
