package com.ebay.kernel.jvm;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Resolves com.ibm.jvm.Dump reflectively, so this class loads on any JVM and fails only when a
 * dump is requested.
 */
class IbmJvmProvider implements JvmProvider
{
    //
    // Cached method objects
    //
    private Method m_heapDumpMethod;
    private Method m_javaDumpMethod;
    private Method m_coreDumpMethod;
    
    /**
     * IBM provider does java, heap and core dumps
     */
    public IbmJvmProvider() { }

    
    /**
     * Perform a java dump
     * @exception JvmProviderException
     */
    public void doJavaDump() {
        if ( m_javaDumpMethod == null ) {
            // getMethod() throws outside the try below, so its JvmProviderException is not wrapped
            // again; the field stays null and the next call retries the lookup.
            m_javaDumpMethod = getMethod("JavaDump");
        }
        
        try {
            long start = System.currentTimeMillis();
            // The Dump methods are static and take no arguments, so the target and the argument
            // array are both null.
            m_javaDumpMethod.invoke(null, (Object[])null);
            Logger.getInstance(IbmJvmProvider.class).log( 
                LogLevel.WARN, "IBM JavaDump requested, total time for dump='"
                + (System.currentTimeMillis() - start) + "' millis."
                );
        }
        catch ( Exception e ) {
            // Reflection failures and exceptions thrown by the dump itself (as
            // InvocationTargetException) all surface as JvmProviderException.
            throw new JvmProviderException(e);
        }
    }
    
    /**
     * Perform a heap dump
     * @exception JvmProviderException
     */
    public void doHeapDump() {
        if ( m_heapDumpMethod == null ) {
            m_heapDumpMethod = getMethod("HeapDump");
        }
        
        try {
            long start = System.currentTimeMillis();
            m_heapDumpMethod.invoke(null, (Object[])null);
            Logger.getInstance(IbmJvmProvider.class).log( 
                LogLevel.WARN, "IBM HeapDump requested, total time for dump='"
                + (System.currentTimeMillis() - start) + "' millis."
                );
        }
        catch ( Exception e ) {
            throw new JvmProviderException(e);
        }
    }
    
    /**
     * Perform a core dump
     * @exception JvmProviderException
     */
    public void doCoreDump() {
        if ( m_coreDumpMethod == null ) {
            // On this JVM a core dump is produced by the method named SystemDump.
            m_coreDumpMethod = getMethod("SystemDump");
        }
        
        try {
            long start = System.currentTimeMillis();
            m_coreDumpMethod.invoke(null, (Object[])null);
            Logger.getInstance(IbmJvmProvider.class).log( 
                LogLevel.WARN, "IBM CoreDump requested, total time for dump='"
                + (System.currentTimeMillis() - start) + "' millis."
                );
        }
        catch ( Exception e ) {
            throw new JvmProviderException(e);
        }
    }

    /**
     * Get a dump generation method
     * @param withName Method name JavaDump, HeapDump or SystemDump
     * @return A Method
     * @exception JvmProviderException
     */
    private Method getMethod(String withName) {
        try {
            // Class.forName() runs on every lookup, but each Method is looked up once and then
            // cached by its caller.
            return getNativeClass().getMethod(withName, (Class[])null);
       }
       catch ( NoSuchMethodException e ) {
           throw new JvmProviderException(
               "Method='" + withName + "' could not be found on class='" 
               + "com.ibm.jvm.Dump" 
               + "'"
               );
       }
    }
    
    /**
     * Get the IBM dump class
     * @return A Class
     * @exception JvmProviderException
     */
    private Class getNativeClass() throws JvmProviderException {
        try {
            return Class.forName("com.ibm.jvm.Dump");
        }
        catch ( ClassNotFoundException e ) {
            throw new JvmProviderException(
                "Class='com.ibm.jvm.Dump' could not be found. Are you sure this is an IBM JRE?");
        }
    }
    
    /**
     * Starts profiling; not supported, only logs a warning
     * 
     * @param props
     */
    public void startProfiling(Properties props)
    {
        Logger.getInstance(IbmJvmProvider.class).log( 
                LogLevel.WARN, "Unable to start profiling for this JRE."
                );
    }

    /**
     * Stops profiling; not supported, only logs a warning
     */
    public void stopProfiling()
    {
        Logger.getInstance(IbmJvmProvider.class).log(
                LogLevel.WARN, "Unable to stop profiling for this JRE."
                );
    }

    /**
     * Rotate old Jvm Dump files
     * @param dumpBacklog   Number of files to backup
     */
    public void rotateDumpLogs( int dumpBacklog ) {
        // Passes the IBM file name patterns so the shared backlog handler can find this JVM's dump
        // files.
        JvmDumpBacklogHandler.rotateDumpLogs(dumpBacklog, new IbmJvmDumpFileNames());
    }
    
    
    /**
     * IBM JVM specific dump file names
     */
    public final class IbmJvmDumpFileNames implements JvmDumpFilePattern {
        /**
         * Return the file name pattern for Java core dumps
         * 
         * @return The unique pattern for Java core dump file names
         */
        public String getJavaCoreDumpPattern() {
            return "javacore.*txt";
        }
        
        /**
         * Return the file name pattern for core dumps
         * 
         * @return The unique pattern for core dump file names
         */
        public String getCoreDumpPattern() {
            return "core.*dmp";
        }
        
        /**
         * Return the file name pattern for heap dumps
         * 
         * @return The unique pattern for heap dump file names
         */
        public String getHeapDumpPattern() {
            return "heapdump.*phd";
        }
    }
}
