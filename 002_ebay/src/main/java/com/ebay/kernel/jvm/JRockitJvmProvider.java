package com.ebay.kernel.jvm;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Reaches the JRockit DiagnosticCommand reflectively, so this class loads on any JVM. Only
 * profiling is supported; the dump calls just log.
 */
class JRockitJvmProvider implements JvmProvider {

    //
    // Cached method objects
    //
    private Method m_startProfilingMethod;
    private Method m_stopProfilingMethod;

    //
    // JRockit JVM and DiagnosticCommand classes and method
    //
    private String JROCKIT_JVM_FACTORY_CLASS = "com.bea.jvm.JVMFactory";
    private String JROCKIT_JVM_CLASS = "com.bea.jvm.JVM";
    
    private Object m_DiagnosticCommand;
    /**
     * JRockit provider does profiling; initialization failures are ignored
     */
    public JRockitJvmProvider() {
        // Failures are swallowed and m_DiagnosticCommand stays null; later profiling calls then
        // fail inside their try blocks and surface as JvmProviderException.
        try {
            init();
        }
        catch(Exception e) {
        }
    }

    /**
     * Get hold of the required methods for calling using reflection 
     
     * @exception JvmProviderException
     */
    public void init() {
        // Both lookups happen before anything is invoked, so a missing class throws from
        // getMethod() unwrapped.
        Method getJvmMethod = getMethod(JROCKIT_JVM_FACTORY_CLASS,"getJVM");
        Method getDiagnosticCommandMethod = getMethod(JROCKIT_JVM_CLASS,"getDiagnosticCommand");
        Object jvm;
       
        
        try {
            // getJVM is static, so the target is null.
            jvm = getJvmMethod.invoke(null, (Object[])null);
            Logger.getInstance(JRockitJvmProvider.class).log(
                LogLevel.WARN, "Got the JRockit JVM " + jvm
                );
            // getDiagnosticCommand is an instance method called on the JVM object obtained above.
            m_DiagnosticCommand = getDiagnosticCommandMethod.invoke(jvm, (Object[])null);
            Logger.getInstance(JRockitJvmProvider.class).log(
                LogLevel.WARN, "Got the DiagnosticCommand "
                );
                   
        }
        catch ( Exception e ) {
            throw new JvmProviderException(e);
        }
    }
    

    /**
     * Perform a java dump; not supported, only logs a warning
     */
    public void doJavaDump() {
        Logger.getInstance(JRockitJvmProvider.class).log( 
                LogLevel.WARN, "Unable to provide JavaDump for this JRE."
                );
    }

    /**
     * Perform a heap dump; not supported, only logs a warning
     */
    public void doHeapDump() {
        Logger.getInstance(JRockitJvmProvider.class).log( 
                LogLevel.WARN, "Unable to provide HeapDump for this JRE."
                );
    }

    /**
     * Perform a core dump; not supported, only logs a warning
     */
    public void doCoreDump() {
        Logger.getInstance(JRockitJvmProvider.class).log( 
                LogLevel.WARN, "Unable to provide CoreDump for this JRE."
                );
    }

    /**
     * Get a method without parameters
     * @param klass Class name
     * @param withName Method name
     * @return A Method
     * @exception JvmProviderException
     */
    private Method getMethod(String klass, String withName) {
        return getMethod(klass, withName, null);
    }
    
    /**
     * Get a method
     * @param klass Class name
     * @param withName Method name
     * @param paramTypes Parameter types
     * @return A Method
     * @exception JvmProviderException
     */
    private Method getMethod(String klass, String withName, Class[] paramTypes) {
        try {
            return getNativeClass(klass).getMethod(withName, paramTypes);
        }
        catch ( NoSuchMethodException e ) {
            throw new JvmProviderException(
                "Method='" + withName + "' could not be found on class='" 
                + "com.bea.jvm.DiagnosticCommand" 
                + "'"
             );
        }
    }

    /**
     * Get a class
     * @param klass The class name
     * @return A Class
     * @exception JvmProviderException
     */
    private Class getNativeClass(String klass) throws JvmProviderException {
        try {
            return Class.forName(klass);
        }
        catch ( ClassNotFoundException e ) {
            throw new JvmProviderException(
                    "Class='" + klass + "' could not be found. Are " +
                            "you sure this is an JRockit JRE?");
        }
    }

    /**
     * Start profiling
     * @param props Properties passed for profiling
     * @exception JvmProviderException
     */
    public void startProfiling(Properties props) {
        Class[] paramTypes = {String.class};
        // The properties must hold Integer and Boolean objects, not strings. A missing key fails
        // on unboxing and a string value fails the cast; both happen before the try, so they
        // propagate unwrapped.
        int duration = (Integer)props.get("ProfilingDuration");
        int depth = (Integer)props.get("ProfilingDepth");
        boolean profileLatency = (Boolean)props.get("ProfileLatency");
        
        // Start and stop each cache their own copy of the same execute(String) method.
        if ( m_startProfilingMethod == null ) {
            m_startProfilingMethod = getMethod ("com.bea.jvm.DiagnosticCommand", "execute", paramTypes);
        }
        
        try {
            long start = System.currentTimeMillis();
            // With duration 60, depth 64 and latency on, the command is "startjrarecording
            // filename=../logs/jrarecrording_<start millis>.jra recordingtime=60 tracedepth=64
            // latency=true". The path is relative to the working directory.
            StringBuilder recordString = new StringBuilder("startjrarecording filename=../logs/jrarecrording_");
            recordString.append(start).append(".jra");
            recordString.append(" recordingtime=").append(duration);
            recordString.append(" tracedepth=").append(depth);
            // The latency option is added only when it is true.
            if(profileLatency) {
                recordString.append(" latency=").append(true);
            }
            Object[] params = new Object[] {recordString.toString()};
            m_startProfilingMethod.invoke(m_DiagnosticCommand,params);
            Logger.getInstance(JRockitJvmProvider.class).log( 
                LogLevel.WARN, "JRockit profile requested, Command executed : "
                 + recordString
                );
        }
        catch ( Exception e ) {
            throw new JvmProviderException(e);
        }
    }
    
    /**
     * Stop Profiling
     * @exception JvmProviderException
     */
    public void stopProfiling() {
        Class[] paramTypes = {String.class};
        if ( m_stopProfilingMethod == null ) {
            m_stopProfilingMethod = getMethod ("com.bea.jvm.DiagnosticCommand", "execute", paramTypes);
        }
        
        try {
            long start = System.currentTimeMillis();
            Object[] params = new Object[] {"stopjrarecording"};
            m_stopProfilingMethod.invoke(m_DiagnosticCommand, params);
            Logger.getInstance(JRockitJvmProvider.class).log( 
                LogLevel.WARN, "Stopping of JRockit profile requested, total time for profiling='"
                + (System.currentTimeMillis() - start) + "' millis."
                );
        }
        catch ( Exception e ) {
            throw new JvmProviderException(e);
        }
    }
    
    /**
     * Does nothing on this JVM.
     */
    public void rotateDumpLogs(int dumpBacklog) {
        
    }
    

}
