package com.ebay.kernel.internal;

import com.ebay.kernel.initialization.InitializationException;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * The MarkerClassLoader is a class loader that supports loading a 'marker class' - a trivial
 * class suitable for use as either a user defined request context or end point marker.
 * Classes loaded using the MarkerClassLoader will have the same ClassLoader instance
 * and therefore appear to be the same when used as marker classes.
 */
public final class MarkerClassLoader extends ClassLoader
{
    /**
     * Singleton instance, created once under the class lock
     */
    private static MarkerClassLoader s_insatnce;
    
    /**
     * Set on the first call to getInstance() whether or not creation succeeds, so a failed
     * creation is never retried and later calls return null.
     */
    private static boolean s_initialized = false;
    private static Logger s_loggerCache = null;
    /**
     * Lazily caches the logger; in this class it is called only from the synchronized
     * getInstance().
     */
    private static Logger getLogger()
    {
    	if (s_loggerCache == null) {
    		s_loggerCache = Logger.getInstance(MarkerClassLoader.class);
    	}
    	
    	return s_loggerCache;
    }
    
    /**
     * Get the MarkerClassLoader instance to use.
     * 
     * @return The singleton instance, or null if it could not be created
     */
    private static final synchronized ClassLoader getInstance()
    {
        //
        // Synchronized get-or-create, attempted only once
        //
        if (s_insatnce == null && !s_initialized)
        {
        	// Set before the attempt, so after a failure every caller gets null and
        	// loadMarkerClass() reports ClassNotFoundException instead of retrying.
        	s_initialized = true;
        	
            try 
            {
                // Creating a ClassLoader is permission-checked when a security manager is
                // installed; doPrivileged runs the constructor with this class's permissions
                // rather than the caller's.
                AccessController.doPrivileged(new PrivilegedAction<Object>() {
                    public Object run()
                    {
                        try {
                            s_insatnce = new MarkerClassLoader();
                        }
                        catch(Exception e) { throw new InitializationException(e); }
                        return null;
                    }
                });
            }
            catch (Throwable t)
            {
                // Any failure, including the wrapped InitializationException, is only logged, and
                // s_insatnce stays null.
                getLogger().log(LogLevel.ERROR, "Unable to instantiate DcpMarkerClassLoader", t);
            }
        }
        
        return s_insatnce;
    }

    /**
     * Use a MarkerClassLoader instance to load a trivial class with the 
     * given name.
     * 
     * @param name
     *            The name of the class to load
     * @return The loaded marker class
     * @throws ClassNotFoundException
     */
    static public Class<?> loadMarkerClass(String name) throws ClassNotFoundException
    {
        ClassLoader cl = getInstance();
        
        if (cl == null) {
        	throw new ClassNotFoundException("Unable to load class " + name + " due to errors loading MarkerClassLoader instance");
        }
        
        // loadClass() asks the parent loader first, so a real class with this name wins; only
        // unknown names reach findClass(). A name already defined by this loader returns the
        // cached Class, which is why repeated loads yield the same marker class.
        return cl.loadClass(name);
    }
    
    /**
     * This version takes a package name, a class name prefix, and a 
     * request or endpoint name. It generates a class using the fully
     * qualified package and class name - package.prefix followed by the
     * request name with invalid characters replaced by '_'.
     * 
     * @param pkgName
     * @param prefix
     * @param name
     *            The request or end point name
     * @return The class
     * @throws ClassNotFoundException
     */
    static public Class<?> loadMarkerClass(String pkgName, 
                                           String prefix, String name) 
    throws ClassNotFoundException
    {
        // Builds pkgName + "." + prefix + sanitized name; for example "a.b", "Req", "get-item"
        // gives "a.b.Reqget_item". A null or empty pkgName drops the dot, and a null name leaves
        // just the package and prefix.
        StringBuilder sb = new StringBuilder();
        if (pkgName != null && pkgName.length() != 0) {
            sb.append(pkgName);
            sb.append('.');
        }
        if (prefix != null) {
            sb.append(prefix);
        }
        // Make sure only a-z A-Z 0-9 _
        if (name != null)
        {
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if ((c >= 'a' && c <= 'z') ||
                    (c >= 'A' && c <= 'Z') ||
                    (c >= '0' && c <= '9') ||
                    (c == '_'))
                {
                    sb.append(c);
                }
                else
                {
                    // Each disallowed character becomes one '_', so "a-b" and "a.b" both map to
                    // "a_b" and load the same class.
                    sb.append('_');
                }
            }
        }
        String className = sb.toString();
        
        return loadMarkerClass(className);
    }
    
    /**
     * Using a MarkerClassLoader, load the marker class, and instantiate.
     * @param name The class name
     * @return An instance of Object of the loaded and instantiated marker class
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    static public Object newMarkerInstance(String name) 
    throws ClassNotFoundException, IllegalAccessException, InstantiationException 
    {
        Class clazz = loadMarkerClass(name);
        
        // Works because the generated image declares a public no-argument constructor.
        return clazz.newInstance();
    }
    
    /**
     * This version takes a package name, a class name prefix, and a 
     * request or endpoint name. It generates a class using the fully
     * qualified package and class name - package.prefix followed by the
     * request name with invalid characters replaced by '_'.
     * 
     * @param pkgName
     * @param prefix
     * @param name
     *            The request or end point name
     * @return An instance of the loaded and instantiated marker class
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    static public Object newMarkerInstance(String pkgName,
                                           String prefix, String name) 
    throws ClassNotFoundException, IllegalAccessException, InstantiationException 
    {
        Class clazz = loadMarkerClass(pkgName, prefix, name);
        
        return clazz.newInstance();
    }
    

    
    /**
     * The no-argument ClassLoader constructor makes the system class loader the parent.
     */
    private MarkerClassLoader() 
    {
    }
    
    
    private byte[] buildClassImage(String name)  throws IOException
    {
        // Class file names use '/' between package parts.
        name = name.replace('.', '/');
        
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        
        dos.writeInt(0xcafebabe);   // Magic
        dos.writeInt(49);           // Version 49 = JDK1.5
        dos.writeShort(10);         // Constant pool entries + 1
        
        //
        // Constant pool
        //
        dos.writeByte(10);          // Constant pool entry 1, Method reference
        // Entry 1 refers to java/lang/Object (entry 3) and <init>()V (entry 7); the generated
        // constructor calls it as the super constructor.
        dos.writeShort(3);          // Class entry reference 
        dos.writeShort(7); 

        dos.writeByte(7);           // Constant pool entry 2, Class reference
        dos.writeShort(8);          // Name reference         
        
        dos.writeByte(7);           // Constant pool entry 3, Class reference
        dos.writeShort(9);          // Name reference
        
        dos.writeByte(1);           // Constant pool entry 4, UTF8
        dos.writeShort(6);          // Length
        dos.writeBytes("<init>");   // ..
        
        dos.writeByte(1);           // Constant pool entry 5, UTF8
        dos.writeShort(3);          // Length
        dos.writeBytes("()V");      // ..
        
        dos.writeByte(1);           // Constant pool entry 6, UTF8
        dos.writeShort(4);          // Length
        dos.writeBytes("Code");     // ..
        
        dos.writeByte(12);          // Constant pool entry 7, Name and type
        dos.writeShort(4);          // Name
        dos.writeShort(5);          // Type
        
        // name.length() counts chars and writeBytes() writes one byte per char, so the length and
        // the bytes agree.
        dos.writeByte(1);           // Constant pool entry 8, Class reference UTF8
        dos.writeShort(name.length());
        dos.writeBytes(name);
        
        dos.writeByte(1);           // Constant pool entry 9, Class reference UTF8
        dos.writeShort(16);
        dos.writeBytes("java/lang/Object");

        // 49 = 0x31 = ACC_PUBLIC (0x01) | ACC_FINAL (0x10) | ACC_SUPER (0x20).
        dos.writeShort(49);         // Public final class (modifier) (super)
        dos.writeShort(2);          // Class name
        dos.writeShort(3);          // Superclass
        
        //
        // Interface count
        //
        dos.writeShort(0);
        
        //
        // Field count
        //
        dos.writeShort(0);
        
        dos.writeShort(1);          // 1 method ('default' initializer)
        // 1 = ACC_PUBLIC, so Class.newInstance() can call the constructor.
        dos.writeShort(1);          // Flags
        dos.writeShort(4);          // Name
        dos.writeShort(5);          // Descriptor
        dos.writeShort(1);          // Attribute count
        
        
        dos.writeShort(6);          // Attribute name
        // 17 = max stack 2 + max locals 2 + code length 4 + code 5 + exception table length 2 +
        // attribute count 2.
        dos.writeInt(17);           // Length
        
        //
        // Attribute
        //
        dos.writeShort(1);          // Max stack
        dos.writeShort(1);          // Max locals
        // 5 = aload_0 (1 byte) + invokespecial with a 2-byte index (3 bytes) + return (1 byte).
        dos.writeInt(5);            // Code length
        dos.writeByte(42);          // aload_0
        // The operand 0x0001 is constant pool entry 1, the Object.<init> method reference.
        dos.writeByte(183);         // invokespecial 0x00 0x01
        dos.writeByte(0);
        dos.writeByte(1);
        dos.writeByte(177);         // return
        dos.writeShort(0);          // Exception table length (0)
        // These four zero bytes serve as two u2 counts: the Code attribute's own attribute count
        // (the last 2 of its 17 bytes) and the class file's attribute count. Writing only a short
        // here would truncate the class file.
        dos.writeInt(0);            // Attribute count (0)
                
        
        dos.flush();
        
        return(os.toByteArray());
    }
    
    //--------------------------------------------------------------------------
    //------------------------ ClassLoader methods -----------------------------
    //--------------------------------------------------------------------------
    
    /**
     * Load the class definition and an image that represents a trivial default
     * constructable class, and define the custom class.
     * 
     * {@inheritDoc}
     */
    @Override
    protected Class<?> findClass(String className) throws ClassNotFoundException
    {
        byte data[] = null;
        
        try {
            // findClass() is reached only after the parent loader failed to find the name.
            data = buildClassImage(className);
        }
        catch (IOException e) {
            throw new ClassNotFoundException("Class " + className + 
                " cannot be loaded because of error constructing the image: " + e.toString(),
                e);
        }

        // className must match the name written into constant pool entry 8, otherwise
        // defineClass() rejects the image.
        return defineClass(className, data, 0, data.length);
    }
}
