/*
 * Holds one thread's data for a resource listing. This covers id, name, state, group, stack trace,
 * CPU time for the interval and in total, each as a percentage, a deadlock flag, and a separate
 * string id and URL. Only the id and interval CPU time are set at construction. Every other field
 * stays null, zero or false until its setter is called. Equality and hash code depend only on the
 * thread id, so two entries for the same thread are equal whatever their other values.
 */
package com.ebay.configuration.console.helper;

class ThreadResourceInfo {
  private long threadId = 0;
  private String calThreadId = null;
  private String calThreadUrl = null;
  private String name = null;
  private Thread.State state = null;
  private ThreadGroup group = null;
  private long cpuTime = 0;
  private StackTraceElement[] stackTrace = null;
  private long totalCpuTime = 0;
  private double cpuTimePercent = 0.0;
  private double totalCpuTimePercent = 0.0;
  private boolean isInDeadLock = false;
  
  ThreadResourceInfo(long id, long cpu) {
	threadId = id;
	cpuTime = cpu;
  }

  boolean isInDeadLock() {
	return isInDeadLock;
  }

  void setInDeadLock(boolean deadLock) {
	isInDeadLock = deadLock;
  }

  double getCpuTimePercent() {
	return cpuTimePercent;
  }

  void setCpuTimePercent(double percent) {
	this.cpuTimePercent = percent;
  }

  double getTotalCpuTimePercent() {
	return totalCpuTimePercent;
  }

  void setTotalCpuTimePercent(double percent) {
	this.totalCpuTimePercent = percent;
  }
  
  long getTotalCpuTime() {
	return totalCpuTime;
  }

  void setTotalCpuTime(long time) {
	this.totalCpuTime = time;
  }

  long getCpuTime() {
	return cpuTime;
  }

  void setCpuTime(long time) {
	this.cpuTime = time;
  }

  long getThreadId() {
	return threadId;
  }

  void setThreadId(long id) {
	threadId = id;
  }

  ThreadGroup getGroup() {
	return group;
  }

  void setGroup(ThreadGroup group) {
	this.group = group;
  }

  String getName() {
	return name;
  }

  void setName(String n) {
	name = n;
  }
  
  StackTraceElement[] getStackTrace() {
	return stackTrace;
  }

  void setStackTrace(StackTraceElement[] stack) {
    // The array reference is stored as passed.
    stackTrace = stack;
  }

  Thread.State getState() {
	return state;
  }

  void setState(Thread.State s) {
	state = s;
  }

  String getCalThreadId() {
	  return calThreadId;
  }

  void setCalThreadId(String calId) {
	  this.calThreadId = calId;
  }
  
  String getCalThreadUrl() {
	return calThreadUrl;
  }

  void setCalThreadUrl(String u) {
	this.calThreadUrl = u;
  }

  public boolean equals(Object o) {
    if (o == null || !(o instanceof ThreadResourceInfo)) return false;
    ThreadResourceInfo info = (ThreadResourceInfo) o;
    // Because only threadId counts, changing the id of an entry already in a hash-based collection
    // leaves it in the wrong bucket.
    return info.threadId == threadId;
  }

  public int hashCode() {
    // The cast keeps only the low 32 bits, so ids differing only above bit 31 share a hash code
    // but remain unequal.
    return (int) threadId;
  }
}
