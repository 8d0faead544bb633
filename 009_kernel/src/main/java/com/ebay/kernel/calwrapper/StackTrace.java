package com.ebay.kernel.calwrapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;

/**
 * Simple class generates string stack trace
 */
public class StackTrace {
	private StackTrace(){}
    /**
     * Get the stack trace of the given exception as string
     *
     * @param th exception
     * @return the stack trace as a string
     */
    public static String getStackTrace( Throwable th ){
        // A null argument returns a placeholder instead of throwing.
        if( th == null ){ return "<null exception>"; }

        ByteArrayOutputStream oByteStream = new ByteArrayOutputStream();
        PrintStream oPrintStream = new PrintStream( oByteStream );
        th.printStackTrace( oPrintStream );

        // Decoded with the platform default charset, the same one the PrintStream used to encode.
        return oByteStream.toString();
    }

    /**
     * Get the stack trace of the given SQL exception as string
     *
     * @param th exception
     * @return the stack trace as a string
     */
    public static String getStackTrace( SQLException th ){
        // The flag defaults to true. fillInStackTrace overwrites the trace of the exception passed
        // in with the current call stack, so the caller's exception is changed.
        if( th == null ){ return "<null SQLException>"; }
        //replace the stack trace with the current one, showing the caller
        if ( s_replaceSqlStackTrace )
        {
            th.fillInStackTrace();
        }

        ByteArrayOutputStream oByteStream = new ByteArrayOutputStream();
        PrintStream oPrintStream = new PrintStream( oByteStream );
        th.printStackTrace( oPrintStream );
        
        return oByteStream.toString();
    }    
    
    
    
    /**
     * Get the current stack trace as string;  prefer getStackTrace( Throwable ), where possible.
     *
     * @return the stack trace as a string
     */
    public static String getStackTrace(){
        // The trace begins with this method's own frame.
        Throwable oThrowable = new Throwable();
        oThrowable.fillInStackTrace();
        return getStackTrace(oThrowable);
    }
    

    public static void setReplaceSqlStackTrace(boolean value)
    {
        s_replaceSqlStackTrace = value;
    }
    
    private static boolean s_replaceSqlStackTrace = true; 
}
