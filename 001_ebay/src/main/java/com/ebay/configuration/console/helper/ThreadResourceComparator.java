/*
 * Orders ThreadResourceInfo entries by a column named in a case-insensitive string. The columns
 * are name, id, group name, state name and total CPU time; any other value, including null, falls
 * back to per-interval CPU time. Descending order is produced by negating the column comparison.
 */
package com.ebay.configuration.console.helper;

import java.util.Comparator;

class ThreadResourceComparator implements Comparator<ThreadResourceInfo> {
  private String sortColumn = null;
  private boolean ascending = true;

  ThreadResourceComparator(String sort, boolean asc) {
	sortColumn = sort;
	ascending = asc;
  }

  ThreadResourceComparator(String sort) {
    // The two CPU columns sort descending and every other column ascending. For example,
    // "cpuUsage" sorts highest first and "name" sorts A to Z. A null sort column gets ascending
    // order even though it compares CPU time.
    this(sort, ("cpuUsage".equalsIgnoreCase(sort) ||
                "totalCpuUsage".equalsIgnoreCase(sort) ? false : true));
  }

  public int compare(ThreadResourceInfo i1, ThreadResourceInfo i2) {
	int returnValue = 0;

    if ("name".equalsIgnoreCase(sortColumn)) {
	  returnValue = compareString(i1.getName(), i2.getName());
    } else if ("id".equalsIgnoreCase(sortColumn)) {
      returnValue = compareLong(i1.getThreadId(), i2.getThreadId());
    } else if ("group".equalsIgnoreCase(sortColumn)) {
      // A missing group or state compares as "", so it sorts before any named one in ascending
      // order.
      String h1 = i1.getGroup() == null ? "" : i1.getGroup().getName();
      String h2 = i2.getGroup() == null ? "" : i2.getGroup().getName();
      returnValue = compareString(h1, h2);
    } else if ("state".equalsIgnoreCase(sortColumn)) {
      String s1 = i1.getState() == null ? "" : i1.getState().name();
      String s2 = i2.getState() == null ? "" : i2.getState().name();
      returnValue = compareString(s1, s2);
    } else if ("totalCpuUsage".equalsIgnoreCase(sortColumn)) {
      returnValue = compareLong(i1.getTotalCpuTime(), i2.getTotalCpuTime());
    } else {
      returnValue = compareLong(i1.getCpuTime(), i2.getCpuTime());
    }

    if (ascending) {
      return returnValue;
    } else {
      return -returnValue;
    }
  }

  /**
   * Returns -1, 0 or 1 from explicit comparisons rather than subtracting, so large CPU times
   * cannot overflow the result.
   */
  private int compareLong(long v1, long v2) {
    if (v1 > v2) {
      return 1;
    } else if (v1 == v2) {
      return 0;
    } else {
      return -1;
    }
  }

  private int compareString(String s1, String s2) {
      // When either string is null, s1 null gives -1, so a null name sorts before a non-null one
      // in ascending order.
      if (s1 == null || s2 == null) {
        if (s1 == null) return -1;
        else return 1;
      } else {
        return s1.compareTo(s2);
      }
  }
}
