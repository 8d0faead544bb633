package com.ebay.kernel.util;

import com.ebay.kernel.exception.BaseRuntimeException;
import com.ebay.kernel.message.Message;

import java.util.Iterator;

/**
 * A simple run-time exception thrown by
 * {@link com.ebay.kernel.util.ObjectFactory}
 * 
 */
public class ObjectFactoryException extends BaseRuntimeException {

    // Generated serial version UID.
    private static final long serialVersionUID = -876328028367921798L;

    /**
     * Construct an object factory exception with the given description message
     * and {@link Throwable}.
     * 
     * @param message   Message wrapper for a description message.
     * @param cause     The original {@link Throwable} that triggered this exception.
     */
    @Deprecated
    public ObjectFactoryException(Message message, Throwable cause) {
        super(message, cause);
    }
    
    /**
     * Construct an object factory exception with the given description message.
     * 
     * @param message  Message wrapper for a description message.
     */
    @Deprecated
    public ObjectFactoryException(Message message) {
        super(message);
    }

    /**
     * Construct an object factory exception with a specific class trying to be instantiated,
     * the parms necessary, and the original throwable that be wrapped.
     * 
     * @param className the class name of the target object
     * @param argTypes an array containing an object's Class objects.
     * @param cause the original throwable to be wrapped
     */
    public ObjectFactoryException(String className, Class[] argTypes, Throwable cause) {
        super(createMessage(className, argTypes, cause), cause);
    }
    
    /**
     * Shared empty array so a null argTypes is listed as "()" instead of failing when the iterator
     * is built.
     */
    private static final Class[] EMTPY_ARG_TYEPES = new Class[0];
    
    /**
     * Create a message string based on these parms
     * @param className the class name of the target object
     * @param argTypes an array containing an object's Class objects.
     * @param cause the original throwable to be wrapped
     * @return the message describing the failed object creation
     */
    protected static String createMessage(String className, Class[] argTypes, Throwable cause) {
        final ArrayIterator<Class> argTypeIteror = new ArrayIterator<Class>(argTypes == null ? EMTPY_ARG_TYEPES : argTypes);
        // Adapts the Class iterator into class names for StringUtils.join. Every iterator it
        // returns shares the one argTypeIteror, so the iterable can be walked only once.
        final Iterable<String> argTypeIterable = new Iterable<String>() {
            public Iterator<String> iterator() {
                return new Iterator<String>() {
                    
                    public boolean hasNext() {
                        return argTypeIteror.hasNext();
                    }

                    public String next() {
                        Class argType = argTypeIteror.next();
                        // A null element in argTypes throws NullPointerException here.
                        return argType.getName();
                    }

                    public void remove() {
                        argTypeIteror.remove();
                    }
                    
                };
            }   
        };
        String parms = StringUtils.join(argTypeIterable, ", ");
        // cause must be non-null. Example: "Foo" with {String.class, int.class} gives "Unable to
        // create object for Foo(java.lang.String, int), " plus the cause message, or "null" if
        // that message is null.
        String message = "Unable to create object for " + className + "(" + parms + "), " + cause.getMessage();
        return message;
    }
}
