/*
 * Counts requests, errors, cache misses, busy compiles and timings for one XSL transform
 * component, and reports them to a monitoring tool as a list of string maps. Callers invoke the
 * update methods as events occur. Each update bumps a component-wide field and then, for each
 * non-null path given, a per-path XsltRequestStat in m_xslFileStats, creating it the first time
 * that path is seen. getProperties reads everything into one summary map followed by one map per
 * path. A daemon timer started by the constructor zeroes the one-minute counter every 60 seconds
 * and the ten-minute counter on every tenth run.
 */
package com.ebay.kernel.util.xsl;

import com.ebay.kernel.component.ComponentStatus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each XslTransform code instance has one instance of this class.
 * A monitoring tool can use this information to show the current
 * state of the XslTransform.
 */
public class XslTransformComponentStatus implements ComponentStatus
{
  private String     m_name;

  /**
   * Created once by the constructor and run by its own Timer for the life of the process; the
   * field only keeps the reference.
   */
  private TimerTask m_counterTimerTask = null;

  protected long m_totalRequestCount  = 0L;
  /**
   * Incremented together with m_totalRequestCount and zeroed by the timer task every 60 seconds.
   * It holds the count since the last reset, not a sliding window.
   */
  protected long m_1minRequestCount   = 0L;
  /**
   * Zeroed on every tenth timer run, so it counts requests since the last 600-second boundary.
   */
  protected long m_10minRequestCount  = 0L;
  protected long m_errorRequestCount  = 0L;
  protected long m_notFoundInCacheCount = 0L;
  protected long m_busyCompileCount = 0L;
  protected long m_totalTime          = 0L;
  /**
   * Zero doubles as "no sample yet": a later delta replaces a zero minimum. With deltas 0 then 5,
   * the minimum becomes 0 and then 5.
   */
  protected long m_minTime            = 0L;
  protected long m_maxTime            = 0L;

  protected long m_coprocTotalTime = 0L;
  protected long m_coprocMinTime = 0L;
  protected long m_coprocMaxTime = 0L;

  protected long m_socketReuseCount = 0L;
  protected long m_totalConnectionsCreated = 0L;

  /**
   * Keyed by XSL path string. This class only ever adds entries; inserts are synchronized on the
   * map itself, while lookups and counter increments are not.
   */
  protected Map<String, XsltRequestStat>  m_xslFileStats = new HashMap<>();

  /**
   * Constructor for XslTransformComponentStatus
   * @param name the name of the XslTransform instance
   */
  public XslTransformComponentStatus(String name)
  {
    m_name = name;
    // Starting the timer here means the windowed counters begin resetting 60 seconds after
    // construction.
    createCounterTimerTask();
  }

  /**
   * Return the name of this component.
   */
  public String getName()
  {
    return m_name;
  }

  /**
   * Set the name of this component.
   * @param name    name of this component
   */
  protected void setName (String name)
  {
    m_name = name;
  }

  /**
   * Return a list of properties.
   * @return a list of properties.
   */
  public List<Map<String, String>> getProperties()
  {
    List<Map<String, String>> list = new ArrayList<>();
    Map<String, String> prop = new HashMap<>();

    prop.put("Total Requests Processed", String.valueOf(m_totalRequestCount));
    prop.put("Requests in last 1 min", String.valueOf(m_1minRequestCount));
    prop.put("Requests in last 10 min", String.valueOf(m_10minRequestCount));
    prop.put("Transform Error Count", String.valueOf(m_errorRequestCount));
    prop.put("NotInCache Count", String.valueOf(m_notFoundInCacheCount));
    prop.put("BusyCompile Count", String.valueOf(m_busyCompileCount));
    float average = 0;
    // Guards the division so a component with no requests reports an average of 0. For example,
    // m_totalTime 250 over 4 requests gives 62.5.
    if ( m_totalRequestCount != 0 )
    {
      average = (float) m_totalTime / m_totalRequestCount;
    }
    prop.put("Min/Max/Avg (ms)", m_minTime + " / " + m_maxTime + " / " + format(average));

    average = 0;
    if ( m_totalRequestCount != 0 )
    {
      // The coprocessing average uses the overall request count as its divisor, not the number of
      // coprocessing samples.
      average = (float) m_coprocTotalTime / m_totalRequestCount;
    }
    prop.put("Coproc Min/Max/Avg (ms)", m_coprocMinTime + " / " + m_coprocMaxTime + " / " + format(average));

    prop.put("Socket Reuse Count", "" + m_socketReuseCount);
    prop.put("Socket Connections Created", "" + m_totalConnectionsCreated);

    // The summary map is always element 0. Per-file maps follow in HashMap iteration order, which
    // has no fixed order.
    list.add(prop);

    Iterator<String> iter = m_xslFileStats.keySet().iterator();
    while( iter.hasNext() )
    {
      prop = new HashMap<>();
      String filePath = iter.next();
      XsltRequestStat stat = m_xslFileStats.get(filePath);

      prop.put("File Path", filePath);
      prop.put("Request Count", ""+stat.m_requests);
      prop.put("Error Count", ""+stat.m_errors);
      prop.put("File NotInCache Count", ""+stat.m_notFoundInCache);
      prop.put("File BusyCompile Count", ""+stat.m_busyCompileCount);
      average = 0;
      // A path entry first created by a timing update has m_requests 0, so this guard keeps its
      // average at 0 instead of dividing by zero.
      if ( stat.m_requests != 0 )
      {
        average = (float) stat.m_totalTime / stat.m_requests;
      }
      prop.put("File Min/Max/Avg (ms)", stat.m_minTime + " / " + stat.m_maxTime + " / " + format(average));

      average = 0;
      if ( stat.m_requests != 0 )
      {
        average = (float) stat.m_coprocTotalTime / stat.m_requests;
      }
      prop.put("Coproc File Min/Max/Avg (ms)", stat.m_coprocMinTime + " / " + stat.m_coprocMaxTime + " / " + format(average));

      list.add(prop);
    }

    return list;
  }

  /**
   * Return status of this component.
   * @return    status, always "created"
   */
  public String getStatus()
  {
    return "created";
  }

  /**
   * Return alias of this component.
   * @return  alias of this component.
   */
  public String getAlias()
  {
    return m_name.toLowerCase();
  }

  // Update Stats when a transform fails
  public void updateErrorStats(String[] xslPaths)
  {
    // The component-wide count rises even when xslPaths is null; only the per-path work is
    // skipped.
    m_errorRequestCount++;

    if( xslPaths == null )
    {
      return;
    }

    for(int i = 0; i < xslPaths.length; i++)
    {
      XsltRequestStat stat = m_xslFileStats.get(xslPaths[i]);
      if( stat == null )
      {
        // A new entry starts with one request as well as one error, so a path first seen through a
        // failure still shows a request.
        stat = new XsltRequestStat();
        stat.m_requests = 1;
        stat.m_errors = 1;
        synchronized( m_xslFileStats )
        {
          m_xslFileStats.put(xslPaths[i], stat);
        }
      }
      else
      {
        stat.m_errors++;
      }
    }
  }

  // Single-path variant
  public void updateErrorStats(String xslPath)
  {
    // Same as the array form for a single path. A null path still counts toward the component-wide
    // errors.
    m_errorRequestCount++;

    if( xslPath == null )
    {
      return;
    }

      XsltRequestStat stat = m_xslFileStats.get(xslPath);
      if( stat == null )
      {
        stat = new XsltRequestStat();
        stat.m_requests = 1;
        stat.m_errors = 1;
        synchronized( m_xslFileStats )
        {
          m_xslFileStats.put(xslPath, stat);
        }
      }
      else
      {
        stat.m_errors++;
      }
  }

  // Update Stats when a transform object is not found in the cache
  public void updateNotInCacheStats(String[] xslPaths)
  {
    // Counted once per call, however many paths the call carries.
    m_notFoundInCacheCount++;

    if( xslPaths == null )
    {
      return;
    }

    for(int i = 0; i < xslPaths.length; i++)
    {
      XsltRequestStat stat = m_xslFileStats.get(xslPaths[i]);
      if( stat == null )
      {
        // A new entry records the miss and one request, following the same seeding rule as the
        // error path.
        stat = new XsltRequestStat();
        stat.m_requests = 1;
        stat.m_notFoundInCache = 1;
        synchronized( m_xslFileStats )
        {
          m_xslFileStats.put(xslPaths[i], stat);
        }
      }
      else
      {
        stat.m_notFoundInCache++;
      }
    }
  }

  // Single-path variant
  public void updateNotInCacheStats(String xslPath)
  {
    // A single path, counted just like one element of the array form.
    m_notFoundInCacheCount++;

    if( xslPath == null )
    {
      return;
    }

      XsltRequestStat stat = m_xslFileStats.get(xslPath);
      if( stat == null )
      {
        stat = new XsltRequestStat();
        stat.m_requests = 1;
        stat.m_notFoundInCache = 1;
        synchronized( m_xslFileStats )
        {
          m_xslFileStats.put(xslPath, stat);
        }
      }
      else
      {
        stat.m_notFoundInCache++;
      }
  }

  // Update Stats when a compile is busy
  public void updateBusyCompileStats(String[] xslPaths)
  {
    // Counted once per call; each listed path then gets its own increment.
    m_busyCompileCount++;

    if( xslPaths == null )
    {
      return;
    }

    for(int i = 0; i < xslPaths.length; i++)
    {
      XsltRequestStat stat = m_xslFileStats.get(xslPaths[i]);
      if( stat == null )
      {
        // A new entry records the busy compile and one request.
        stat = new XsltRequestStat();
        stat.m_requests = 1;
        stat.m_busyCompileCount = 1;
        synchronized( m_xslFileStats )
        {
          m_xslFileStats.put(xslPaths[i], stat);
        }
      }
      else
      {
        stat.m_busyCompileCount++;
      }
    }
  }

  // Single-path variant
  public void updateBusyCompileStats(String xslPath)
  {
    // A null path still counts toward the component-wide busy-compile total.
    m_busyCompileCount++;

    if( xslPath == null )
    {
      return;
    }

      XsltRequestStat stat = m_xslFileStats.get(xslPath);
      if( stat == null )
      {
        stat = new XsltRequestStat();
        stat.m_requests = 1;
        stat.m_busyCompileCount = 1;
        synchronized( m_xslFileStats )
        {
          m_xslFileStats.put(xslPath, stat);
        }
      }
      else
      {
        stat.m_busyCompileCount++;
      }
  }

  // Update Stats when an request is completed
  public void updateTimingStats(String[] xslPaths, long delta)
  {
    // Total, minimum and maximum are kept together. With deltas 40, 15 and 90, the total ends at
    // 145, the minimum at 15 and the maximum at 90.
    m_totalTime += delta;
    if( delta < m_minTime || m_minTime == 0L )
    {
      m_minTime = delta;
    }

    if( delta > m_maxTime )
    {
      m_maxTime = delta;
    }

    if( xslPaths == null )
    {
      return;
    }

    // Every listed path receives the whole delta. A request using two stylesheets adds its full
    // time to both entries.
    for(int i = 0; i < xslPaths.length; i++)
    {
      XsltRequestStat stat = m_xslFileStats.get(xslPaths[i]);
      if( stat == null )
      {
        // A new entry is seeded from this one sample and leaves m_requests at 0, unlike the other
        // updaters.
        stat = new XsltRequestStat();
        stat.m_totalTime = delta;
        stat.m_maxTime = delta;
        stat.m_minTime = delta;
        synchronized( m_xslFileStats )
        {
          m_xslFileStats.put(xslPaths[i], stat);
        }
      }
      else
      {
        stat.m_totalTime += delta;
        if( delta < stat.m_minTime || stat.m_minTime == 0L )
        {
          stat.m_minTime = delta;
        }
        if( delta > stat.m_maxTime )
        {
          stat.m_maxTime = delta;
        }
      }
    }
  }

  // Update Stats when a coprocessing request is completed
  public void updateCoprocTimingStats(String[] xslPaths, long delta)
  {
    // Applies the same total/min/max scheme to separate coprocessing fields, so coprocessing time
    // never mixes with transform time.
    m_coprocTotalTime += delta;
    if( delta < m_coprocMinTime || m_coprocMinTime == 0L )
    {
      m_coprocMinTime = delta;
    }

    if( delta > m_coprocMaxTime )
    {
      m_coprocMaxTime = delta;
    }

    if( xslPaths == null )
    {
      return;
    }

    for(int i = 0; i < xslPaths.length; i++)
    {
      XsltRequestStat stat = m_xslFileStats.get(xslPaths[i]);
      if( stat == null )
      {
        // Seeds only the coprocessing fields; a path first seen here has no request or transform
        // timing yet.
        stat = new XsltRequestStat();
        stat.m_coprocTotalTime = delta;
        stat.m_coprocMaxTime = delta;
        stat.m_coprocMinTime = delta;
        synchronized( m_xslFileStats )
        {
          m_xslFileStats.put(xslPaths[i], stat);
        }
      }
      else
      {
        stat.m_coprocTotalTime += delta;
        if( delta < stat.m_coprocMinTime || stat.m_coprocMinTime == 0L )
        {
          stat.m_coprocMinTime = delta;
        }
        if( delta > stat.m_coprocMaxTime )
        {
          stat.m_coprocMaxTime = delta;
        }
      }
    }
  }

  // Single-path variant
  public void updateTimingStats(String xslPath, long delta)
  {
    // Matches the array form for one path. A null path updates only the component-wide timing.
    m_totalTime += delta;
    if( delta < m_minTime || m_minTime == 0L )
    {
      m_minTime = delta;
    }

    if( delta > m_maxTime )
    {
      m_maxTime = delta;
    }

    if( xslPath == null )
    {
      return;
    }

      XsltRequestStat stat = m_xslFileStats.get(xslPath);
      if( stat == null )
      {
        stat = new XsltRequestStat();
        stat.m_totalTime = delta;
        stat.m_maxTime = delta;
        stat.m_minTime = delta;
        synchronized( m_xslFileStats )
        {
          m_xslFileStats.put(xslPath, stat);
        }
      }
      else
      {
        stat.m_totalTime += delta;
        if( delta < stat.m_minTime || stat.m_minTime == 0L )
        {
          stat.m_minTime = delta;
        }
        if( delta > stat.m_maxTime )
        {
          stat.m_maxTime = delta;
        }
      }
  }

  // Update Stats when a request is made
  public void updateRequestStats(String[] xslPaths)
  {
    // All three counters move together; only the timer task brings the windowed two back to zero.
    m_totalRequestCount++;
    m_1minRequestCount++;
    m_10minRequestCount++;

    if( xslPaths == null )
    {
      return;
    }

    for(int i = 0; i < xslPaths.length; i++)
    {
      XsltRequestStat stat = m_xslFileStats.get(xslPaths[i]);
      if( stat == null )
      {
        // The first request for a path starts its count at 1; later calls increment it.
        stat = new XsltRequestStat();
        stat.m_requests = 1;
        synchronized( m_xslFileStats )
        {
          m_xslFileStats.put(xslPaths[i], stat);
        }
      }
      else
      {
        stat.m_requests++;
      }
    }
  }

  // Single-path variant
  public void updateRequestStats(String xslPath)
  {
    // Same counting as the array form for a single path.
    m_totalRequestCount++;
    m_1minRequestCount++;
    m_10minRequestCount++;

    if( xslPath == null )
    {
      return;
    }

      XsltRequestStat stat = m_xslFileStats.get(xslPath);
      if( stat == null )
      {
        stat = new XsltRequestStat();
        stat.m_requests = 1;
        synchronized( m_xslFileStats )
        {
          m_xslFileStats.put(xslPath, stat);
        }
      }
      else
      {
        stat.m_requests++;
      }
  }

  private void createCounterTimerTask()
  {
     // Create timer task to reset 1min and 10min request stats
     m_counterTimerTask = new TimerTask()
     {
        // Counts runs since the last ten-minute reset. It lives in the anonymous task and is
        // touched only by the timer thread.
        long iterations = 0;
        public void run()
        {
           // Reset 1min counter every minute
           m_1minRequestCount = 0;

           // Reset 10min counter every 10 minutes
           // Run 10 times, then reset counter reset the
           // iteration to 0.
           iterations++;
           // At a 60-second period, the tenth run falls 600 seconds after the previous reset,
           // which then starts over.
           if ( iterations == 10 )
           {
              m_10minRequestCount = 0;
              iterations = 0;
           }
        }
     };

     // A daemon thread does not keep the JVM running. Each instance of this class creates its own
     // Timer thread.
     Timer timer = new Timer(true); // Run timer thread as daemon thread.
     // Both the first delay and the period are 60000 ms, so the first reset comes one minute after
     // construction.
     timer.schedule(m_counterTimerTask, 60000, 60000); // Fire event every 60 seconds, after 60 seconds.
  }

  /**
   * Formats without grouping and with at most two fraction digits, using the default locale's
   * symbols. For example, 1234.5 becomes "1234.5", not "1,234.5".
   */
  protected String format(float value)
  {
     DecimalFormat formatter = new DecimalFormat();
     formatter.setGroupingUsed(false);
     formatter.setMaximumFractionDigits(2);
     return formatter.format(new Float(value).doubleValue());
  }

  /** Class to hold Xslt transform stats.
  */
  static class XsltRequestStat
  {
    /**
     * Per-path counterpart of the component-wide fields. A zero minimum again means that no sample
     * has been recorded.
     */
    long m_requests = 0L;
    long m_errors = 0L;
    long m_totalTime = 0L;
    long m_minTime = 0L;
    long m_maxTime = 0L;

    long m_coprocTotalTime = 0L;
    long m_coprocMinTime = 0L;
    long m_coprocMaxTime = 0L;

    long m_notFoundInCache = 0L;
    long m_busyCompileCount = 0L;
  }
}
