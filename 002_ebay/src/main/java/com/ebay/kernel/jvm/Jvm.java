package com.ebay.kernel.jvm;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A class that helps the application get access to thread dumps internally.
 * The JVM vendors and JDKs use this to get around the varying platforms and
 * levels of provisioning services.
 */
public class Jvm
{
    /**
     * Singleton
     */
    private static final Jvm s_singleton = new Jvm();
    
    /**
     * A reference to the provider
     */
    private JvmProvider m_jvmProvider;
    
    /**
     * Jvm vendor Ids
     */
    public static final int VENDOR_SUN = 1;
    public static final int VENDOR_IBM = 2;
    public static final int VENDOR_BEA = 3;

    /**
     * Read once at class initialization; later changes to these properties are not seen.
     */
    private static String m_versionFull = System.getProperty("java.fullversion");
    private static String m_versionString = System.getProperty("java.version");
    private static String m_vendor = System.getProperty("java.vm.vendor");
            
    /**
     * Sun is the default when no IBM or BEA marker is found.
     */
    private static int m_vendorId = VENDOR_SUN;
    private static int m_versionMajor = 0;
    private static int m_versionMinor = 0;
    private static int m_versionPatch = 0;
    
    static
    {
        if ( m_vendor != null && m_vendor.indexOf("IBM") >=0 ) {
            m_vendorId = VENDOR_IBM;
        }
        else if ( m_versionString != null && m_versionString.indexOf("IBM") >=0 ) {
            m_vendorId = VENDOR_IBM;
        }
        else if ( m_versionFull != null && m_versionFull.indexOf("IBM") >=0 ) {
            m_vendorId = VENDOR_IBM;
        }
        
        // Checked after the IBM tests, so a vendor string containing BEA overrides them.
        if( m_vendor != null && m_vendor.indexOf("BEA") >=0 ) {
            m_vendorId = VENDOR_BEA;
        }

        // "1.5.0_22" splits into 1, 5, 0, 22, giving major 1, minor 5, patch 0; any fourth token
        // is ignored. "11.0.2" gives major 11, minor 0, patch 2.
        StringTokenizer st = new StringTokenizer(m_versionString, "._");
        
        if ( st != null && st.countTokens() > 0 ) {
            m_versionMajor = parseVersionPart(st.nextToken());
            
            if ( st.hasMoreTokens() ) {
                m_versionMinor = parseVersionPart(st.nextToken());
            }
            
            if ( st.hasMoreTokens() ) {
                m_versionPatch = parseVersionPart(st.nextToken());
            }
        }
    }
    
    /**
     * Parses the leading digits of a version token; a token without leading digits gives 0.
     */
    private static int parseVersionPart(String token) {
        int end = 0;
        while ( end < token.length() && Character.isDigit(token.charAt(end)) ) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(token.substring(0, end));
    }
    
    /**
     * returns the full (raw) version string from java.fullversion
     */
    public static String getVersionFull() {
        return m_versionFull;
    }
    
    /**
     * returns the full (raw) vendor string from java.vm.vendor
     */
    public static String getVendor() {
        return m_vendor;
    }
    
    /**
     * returns the major version number
     */
    public static int getVersionMajor() {
        return m_versionMajor;
    }
    
    public static int getVersionMinor() {
        return m_versionMinor;
    }
    
    public static int getVersionPatch() {
        return m_versionPatch;
    }
    
    public static int getVendorId() {
        return m_vendorId;
    }   

    /**
     * returns a String representing the JVM: the vendor followed by the
     * non-zero version parts
     */
    public static String asString()
    {
    	// Zero parts are skipped; for "1.5.0_22" the result is the vendor followed by " 1.5".
    	return m_vendor 
    		+ (m_versionMajor == 0 ? "" :  (" " + m_versionMajor))
     		+ (m_versionMinor == 0 ? "" :  ("." + m_versionMinor))
    		+ (m_versionPatch == 0 ? "" :  ("." + m_versionPatch));
    }
    
   public static boolean isJava13()
   {
       return (m_versionMajor == 1) && (m_versionMinor == 3);
   }
   
   public static boolean isJava5()
   {
       return (m_versionMajor == 1) && (m_versionMinor == 5);
   }

   /**
    * Same test as isJava5().
    */
   public static boolean isJava15()
   {
       return isJava5();
   }   
    
   /**
    * Hidden constructor
    */
   private Jvm() { }
    
   /**
    * Get the Jvm instance
    */
   public static Jvm getInstance()
   {
       // Created during class initialization, after the static block above has set the vendor and
       // version.
       return s_singleton;
   }
    
   /**
    * Perform a java dump
    * @exception JvmProviderException
    */
   public void doJavaDump() {
       getJvmProvider().doJavaDump();
   }
    
   /**
    * Perform a heap dump
    * @exception JvmProviderException
    */
   public void doHeapDump() {
       getJvmProvider().doHeapDump();
   }
    
   /**
    * Perform a core dump
    * @exception JvmProviderException
    */
   public void doCoreDump() {
       getJvmProvider().doCoreDump();
   }
    
   /**
    * Call startProfiling
    */
  public void doStartProfiling(Properties props) {
       getJvmProvider().startProfiling(props);
   }

   /**
    * Call stopProfiling()
    */
  public void doStopProfiling() {
      getJvmProvider().stopProfiling();
  }

  /**
   * Rotate dump files
   * @param dumpBacklog Number of log files to save before rotating
   * @exception JvmProviderException
   */
  public void doRotateDumpLogs(int dumpBacklog) {
      getJvmProvider().rotateDumpLogs(dumpBacklog);
  }    
  
  /**
   * The provider is chosen on first use and kept for the life of the singleton; the check is
   * unsynchronized.
   */
  private JvmProvider getJvmProvider() {
      if ( m_jvmProvider == null ) {
          m_jvmProvider = JvmProviderFactory.loadJvmProvider();
      }
      return m_jvmProvider;
  }
}
