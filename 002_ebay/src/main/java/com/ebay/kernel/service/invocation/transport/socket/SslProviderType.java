package com.ebay.kernel.service.invocation.transport.socket;

import com.ebay.kernel.BaseEnum;

/**
 * The SSL providers a socket configuration can use, each naming the {@link SslWrapper} class
 * that implements it.
 */
public class SslProviderType extends BaseEnum
{
   private static final long serialVersionUID = 1L;

   /**
    * The JSSE of the running JVM.
    */
   public static final SslProviderType DEFAULT_JVM_JSSE =
      new SslProviderType(0, "SUN_JSSE",
         "com.ebay.kernel.service.invocation.transport.socket.SslWrapperImpl");

   /**
    * The class is named by a string, so renaming or moving it breaks this only at run time.
    */
   private final String m_implClassName;

   /**
    * Private, so the only providers are the constants of this class.
    */
   private SslProviderType(int id, String name, String implClassName)
   {
      super(id, name);
      m_implClassName = implClassName;
   }

   /**
    * @return the name of the SslWrapper class of this provider
    */
   public String getImplClassName()
   {
      return m_implClassName;
   }
}
