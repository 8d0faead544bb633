/*
 * Tracks an always-reload flag separately for each thread behind one shared instance: callers
 * bracket work with beginAlwaysReload and endAlwaysReload, and isAlwaysReload reports only the
 * calling thread's current value.
 */
package com.ebay.af.common;

public class SubObjectLoadControlImpl implements SubObjectLoadControl {

	  private static SubObjectLoadControlImpl s_lcvImpl = new SubObjectLoadControlImpl();

	  private static ThreadLocal<Boolean> s_loadControl =
	  new ThreadLocal<Boolean>(){
	    // Threads that never called beginAlwaysReload read false here.
	    synchronized protected Boolean initialValue(){
	      return Boolean.FALSE;
	    }
	  };


	  /**
	   * @return singleton instance
	   */
	  public static SubObjectLoadControlImpl getInstance(){
	    return s_lcvImpl;
	  }


	  public void beginAlwaysReload(){
	    s_loadControl.set(Boolean.TRUE);
	  }


	  public void endAlwaysReload(){
	    s_loadControl.set(Boolean.FALSE);
	  }


	  public boolean isAlwaysReload(){
	    return s_loadControl.get().booleanValue();
	  }
	}
