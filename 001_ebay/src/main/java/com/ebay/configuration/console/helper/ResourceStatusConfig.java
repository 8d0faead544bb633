/*
 * Holds the settings for rendering thread resource status: sampling interval size, stack trace
 * depth, how many threads to list, display type, sort column, an optional filter string and a
 * listing mode. Each field starts from a static default. The constructor then overwrites every
 * field except the filter. Any setting can be changed later through its setter.
 */
package com.ebay.configuration.console.helper;

/**
 * <p>Configuration to render resource status.</p>
 */
class ResourceStatusConfig {
  private static int DEFAULT_STACK_TRACE_DEPTH = 8;
  private static int DEFAULT_INTERVAL_SIZE = 500;
  private static int DEFAULT_THREAD_LISTING_COUNT = 25;
  private static int NORMAL_DISPLAY = 2;
  private static String DEFAULT_SORT_COLUMN = "cpuUsage";
  private int intervalSize = DEFAULT_INTERVAL_SIZE;
  private int stackTraceDepth = DEFAULT_STACK_TRACE_DEPTH;
  private int threadListingCount = DEFAULT_THREAD_LISTING_COUNT;
  private int displayType = NORMAL_DISPLAY;
  /**
   * The constructor does not set this, so it stays null until setFilterStr is called.
   */
  private String filterStr = null;
  private String sortColumn = DEFAULT_SORT_COLUMN;
  private ThreadResourceListingMode mode = ThreadResourceListingMode.NORMAL;

  /**
   * Stores all six arguments as given with no range or null check, so a null sort column or mode
   * replaces the default.
   */
  ResourceStatusConfig(int interval,
		int depth,
		int count,
		int display,
		String sort,
		ThreadResourceListingMode listMode) {
	this.intervalSize = interval;
	this.stackTraceDepth = depth;
	this.threadListingCount = count;
	this.displayType = display;
	this.sortColumn = sort;
	this.mode = listMode;
  }

  ThreadResourceListingMode getMode() {
	return mode;
  }

  void setMode(ThreadResourceListingMode m) {
	this.mode = m;
  }
  
  String getFilterStr() {
	return filterStr;
  }

  void setFilterStr(String f) {
	this.filterStr = f;
  }
  
  int getIntervalSize() {
	return intervalSize;
  }

  void setIntervalSize(int size) {
	intervalSize = size;
  }

  int getStackTraceDepth() {
	return stackTraceDepth;
  }

  void setStackTraceDepth(int depth) {
	this.stackTraceDepth = depth;
  }

  int getThreadListingCount() {
	return threadListingCount;
  }

  void setThreadListingCount(int count) {
	this.threadListingCount = count;
  }

  int getDisplayType() {
	return displayType;
  }

  void setDisplayType(int type) {
	this.displayType = type;
  }

  String getSortColumn() {
	return sortColumn;
  }

  void setSortColumn(String col) {
	this.sortColumn = col;
  }
}
